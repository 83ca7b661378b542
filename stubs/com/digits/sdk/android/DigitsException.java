// Stand-in for Digits' failure (a sign-in service not served by any registry).
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {
    public DigitsException(String message) {
        super(message);
    }
}
