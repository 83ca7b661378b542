/*
 * Reads a user's profile from JSON: id and flags, text fields, age, birth date, friend count and a
 * nested image. birth_date holds month*100 + day, which birthMonth, birthDay and formatBirthDate
 * split apart. The has methods treat an empty string or a zero as unset. bioTags pulls hashtags
 * from the bio with the same Constants.HASHTAG_REGEX that LinkifyLib uses for hashtag links.
 */
package com.dalsaria.melt.models;

import com.dalsaria.melt.Constants;
import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.DateLib;
import com.dalsaria.melt.objects.AnJSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class User extends AnObject {
    public User(String jsonString) {
        super(jsonString);
    }

    public User(JSONObject jsonObject) {
        super(jsonObject);
    }

    public User(AnJSONObject jsonObject) {
        super(jsonObject);
    }

    public int id() {
        return mData.getInt("id");
    }

    public boolean hasGem() {
        return mData.getBoolean("has_gem");
    }

    public boolean isFriend() {
        return mData.getBoolean("is_friend");
    }

    public boolean isVerified() {
        return mData.getBoolean("is_verified");
    }

    public boolean isInitialized() {
        return mData.getBoolean("is_initialized");
    }

    public String username() {
        return mData.getString("username");
    }

    public String bio() {
        return mData.getString("bio");
    }

    public String name() {
        return mData.getString("name");
    }

    public String password() {
        return mData.getString("password");
    }

    public String gender() {
        return mData.getString("gender");
    }

    public String email() {
        return mData.getString("email");
    }

    public String phone() {
        return mData.getString("phone");
    }

    public int age() {
        return mData.getInt("age");
    }

    public String location() {
        return mData.getString("location");
    }

    public int birthDate() {
        return mData.getInt("birth_date");
    }

    public String occupation() {
        return mData.getString("occupation");
    }

    public int friendCount() {
        return mData.getInt("friend_count");
    }

    public Image image() {
        return mData.getImage("image");
    }

    public void setName(String name) {
        mData.put("name", name);
    }

    public boolean hasPhone() {
        return !phone().equals("");
    }

    public boolean hasAge() {
        int age = age();
        // Only ages 13 through 99 count, so 12 or 100 reads as no age.
        return age > 12 && age < 100;
    }

    public boolean hasBio() {
        return !bio().equals("");
    }

    public boolean hasName() {
        return !name().equals("");
    }

    public boolean hasBirthDate() {
        // Zero means no birth date; formatBirthDate follows the same rule.
        return birthDate() != 0;
    }

    public boolean isGenderMale() {
        return gender().equals("m");
    }

    public int birthMonth() {
        // Month and day are packed as month*100 + day: 1225 gives month 12 and day 25.
        return birthDate()/100;
    }

    public int birthDay() {
        return birthDate()%100;
    }

    public ArrayList<String> bioTags() {
        ArrayList<String> tags = new ArrayList<>();

        Pattern pattern = Pattern.compile(Constants.HASHTAG_REGEX);
        Matcher matcher = pattern.matcher(bio());

        while(matcher.find()) {
            // Adds capture group 1 of each match, in order of appearance, keeping any duplicates.
            tags.add(matcher.group(1));
        }

        return tags;
    }

    public static String formatBirthDate(int birthDate) {
        if (birthDate == 0) {
            return "";
        } else {
            int month = birthDate/100;
            int day = birthDate%100;
            // The zero-padded month is parsed as MM and printed as the full month name in US
            // English, so 3 becomes "03" and then March.
            String monthStr = DateLib.convertFormat(String.format("%02d", month), "MM", "MMMM");
            String dayStr = String.format("%02d", day);

            // The day stays zero-padded, so 1205 formats as December 05.
            return monthStr + " " + dayStr;
        }
    }

    public static int genderResId(String gender) {
        // Any value other than m, including an empty string, maps to the female string.
        return gender.equals("m")
            ? R.string.text_male
            : R.string.text_female;
    }
}
