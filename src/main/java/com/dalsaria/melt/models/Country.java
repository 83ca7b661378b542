package com.dalsaria.melt.models;

import java.util.Locale;

/**
 * A region as libphonenumber knows it, e.g. code "US", with its dialling code.
 */
public class Country {
    public String code;
    public String name;
    public int callingCode;

    public Country(String code, int callingCode) {
        this.code = code;
        this.name = new Locale("", code).getDisplayCountry();
        this.callingCode = callingCode;
    }

    @Override
    public String toString() {
        return name + " (+" + callingCode + ")";
    }
}
