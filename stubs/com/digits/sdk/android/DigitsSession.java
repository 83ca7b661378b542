// Stand-in for Digits' session (a sign-in service not served by any registry).
package com.digits.sdk.android;

public class DigitsSession {
    public final String phoneNumber;

    DigitsSession(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
