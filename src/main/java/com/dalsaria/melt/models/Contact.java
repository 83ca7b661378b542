/*
 * Holds a contact's display name, formatted number and raw number. A name equal to the number
 * counts as no name.
 */
package com.dalsaria.melt.models;

/**
 * This class handles basic logic our contacts
 */
public class Contact {
    public String name;
    public String number;
    public String rawNumber;

    public Contact(String newName, String newNumber, String newRawNumber) {
        name = newName;
        number = newNumber;
        rawNumber = newRawNumber;
    }

    public boolean hasName() {
        return !name.equals(number);
    }
}
