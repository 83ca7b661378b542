// Stand-in for Digits' AuthCallback (a sign-in service not served by any registry).
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
