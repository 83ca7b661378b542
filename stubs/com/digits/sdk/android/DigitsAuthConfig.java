// Stand-in for Digits' DigitsAuthConfig (a sign-in service not served by any registry).
package com.digits.sdk.android;

public class DigitsAuthConfig {
    final AuthCallback callback;

    private DigitsAuthConfig(AuthCallback callback) {
        this.callback = callback;
    }

    public static class Builder {
        private AuthCallback mCallback;

        public Builder withAuthCallBack(AuthCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * Ignores the theme, which Digits applies to its sign-in screens.
         */
        public Builder withThemeResId(int themeResId) {
            return this;
        }

        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(mCallback);
        }
    }
}
