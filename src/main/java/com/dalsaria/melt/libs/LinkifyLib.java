/*
 * Turns text in a TextView into tappable links. Emails, web addresses and phone numbers get
 * standard schemes. Mentions and hashtags get schemes read from string resources. Each pass calls
 * Linkify.addLinks with a pattern, a scheme prefix and a TransformFilter that shapes the matched
 * text into the link target.
 */
package com.dalsaria.melt.libs;

import android.content.Context;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.dalsaria.melt.Constants;
import com.dalsaria.melt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyLib {
	public static void addUrls(TextView textView) {
		final Linkify.TransformFilter httpStripFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
                return match.group().replace("http://", "");
			}
		};
		Linkify.addLinks(textView, Patterns.EMAIL_ADDRESS, "mailto:", null, httpStripFilter);
		// A web address keeps its own scheme; one written without gets the plain one.
		final Linkify.TransformFilter webTransformFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
				return url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url;
			}
		};
		// The empty prefix leaves the scheme to the filter above.
		Linkify.addLinks(textView, Patterns.WEB_URL, "", null, webTransformFilter);
		Linkify.addLinks(textView, Patterns.PHONE, "tel:", null, httpStripFilter);
	}
	
	public static void addMentions(TextView textView, final Context context) {
	    final Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
	        @Override
	        public final String transformUrl(final Matcher match, String url) {
	           // Only capture group 1 of MENTION_REGEX goes after the profile scheme, so
	           // characters outside that group stay out of the link.
	           return match.group(1);
	        }
	    };

        Pattern mentionsPattern = Pattern.compile(Constants.MENTION_REGEX);
        Linkify.addLinks(textView, mentionsPattern, context.getString(R.string.profile_link_scheme), null, mentionFilter);
	}
	
	public static void addHashtags(TextView textView, final Context context) {
		final Linkify.TransformFilter hashtagFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String url) {
				// As with mentions, group 1 of HASHTAG_REGEX becomes the link target after the
				// hashtag scheme.
				return match.group(1);
			}
		};

        Pattern hashtagsPattern = Pattern.compile(Constants.HASHTAG_REGEX);
        Linkify.addLinks(textView, hashtagsPattern, context.getString(R.string.hashtag_link_scheme), null, hashtagFilter);
	}
}
