package com.solrora.deesha2;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Class to enable intercepting HTTP(S) hyperlinks in the Help Activity which
 * are opened outside the WebView
 */
class HelpWebViewClient extends WebViewClient {
    final ActivityHelp activity;
    HelpWebViewClient(ActivityHelp activity) {this.activity = activity;}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;
        // Matches "http" in any case followed by at least one character, so https too. Returning
        // false lets the WebView load any other URL itself.
        if (url.matches("(?i)http.+")) {
            // open link outside the WebView
            AppHelper.openUrl(activity, url);
            handled = true;
        }
        return handled;
    }

}
