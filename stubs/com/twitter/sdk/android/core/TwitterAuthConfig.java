// Stand-in for the Twitter kit's TwitterAuthConfig (not served by any registry): holds the key pair.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String mConsumerKey;
    private final String mConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }
}
