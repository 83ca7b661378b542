package com.dalsaria.melt.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalsaria.melt.R;
import com.dalsaria.melt.models.Country;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Collections;
import java.util.Comparator;

/**
 * Every region that libphonenumber supports, by name.
 */
public class CountryPickerAdapter extends ArrayAdapter<Country> {

    public CountryPickerAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneUtil.getSupportedRegions()) {
            add(new Country(region, phoneUtil.getCountryCodeForRegion(region)));
        }
        sort(new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareTo(b.name);
            }
        });
    }

    /**
     * The row of a region code; the first row for a code it doesn't know.
     */
    public int getPosition(String code) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).code.equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * All regions share one placeholder flag.
     */
    public int getFlagImageResId(String code) {
        return R.drawable.icon_flag;
    }
}
