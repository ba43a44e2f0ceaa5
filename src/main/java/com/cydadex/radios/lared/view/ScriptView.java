/*
 * Shows an HTML fragment from a BodyItem in a WebView without scroll bars, with JavaScript and DOM
 * storage turned on, and picks a base URL by looking for marker substrings in the content before
 * loading it.
 */
package com.cydadex.radios.lared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cydadex.radios.lared.network.api.model.BodyItem;

public class ScriptView extends WebView {

    public ScriptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void setBodyItem(BodyItem item) {
        String content = item.getContent();
        // The first matching marker wins and sets the site used as base URL, against which
        // relative references in the content resolve. Content with no marker goes through plain
        // loadData, and a null content throws at the first contains call.
        if (content.contains("instagram-media")) {
            loadDataWithBaseURL("https://www.instagram.com", item.getContent(), "text/html", null, null);
        } else if(content.contains("twitter-tweet") || content.contains("twitter-video")){
            loadDataWithBaseURL("https://twitter.com", item.getContent(), "text/html", null, null);
        } else if (content.contains("facebook") || content.contains("twitter-video")){
            loadDataWithBaseURL("https://facebook.com", item.getContent(), "text/html", null, null);
        }
        else {
            loadData(item.getContent(), "text/html", null);
        }
    }
}
