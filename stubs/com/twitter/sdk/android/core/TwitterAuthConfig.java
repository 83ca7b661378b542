// Stand-in for the Twitter kit's TwitterAuthConfig (not served by any registry): the app only
// hands it to the kit.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
