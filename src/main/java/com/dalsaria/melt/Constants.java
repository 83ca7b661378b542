/*
 * Regexes whose group 1 captures a mention name or a hashtag.
 */
package com.dalsaria.melt;

public final class Constants {
    public final static String MENTION_REGEX  = "(?<=^|[^@\\w])@([A-Za-z0-9_-]+)";
    public final static String HASHTAG_REGEX  = "(?<=^|[^a-zA-Z0-9_])#([a-zA-Z0-9_]+)";
}
