package com.dalsaria.melt.libs;

/**
 * This class handles basic logic our contacts
 */
public class ContactLib {
	/**
	 * ***************************************************************************************
	 * Formating
	 * ***************************************************************************************
	 */

	public static String numberToRawNumber(String number) {
		// Keeps digits only. A ten-digit result gets a leading 1, so "(555) 123-4567" and
		// "555.123.4567" become "15551234567".
		String digits = number.replaceAll("[^\\d]", "");
		if (digits.length() == 10) digits = "1" + digits;
		return digits;
	}
}
