/*
 * Extracts a YouTube video id from a URL and builds a thumbnail image URL from it.
 */
package com.cydadex.radios.lared.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoUtil {

    public static String getYouTubeId(String youTubeUrl) {
        // The id is the text after watch?v=, /videos/, /embed/ or youtu.be/, up to #, & or ?;
        // watch?v=abc&t=5 yields abc, and no match returns null.
        String pattern = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    public static String getYouTubeThumbUrl(final String url, final boolean hqDefault) {
        return "http://img.youtube.com/vi/" + getYouTubeId(url) + "/" + (hqDefault ? "hqdefault" : "default") + ".jpg";
    }
}
