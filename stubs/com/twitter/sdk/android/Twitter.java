// Stand-in for the Twitter kit (not served by any registry): the app only initialises it.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    public Twitter(TwitterAuthConfig config) {
    }
}
