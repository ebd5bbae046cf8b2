/*
 * Holds a WebView and a URL, and loads that URL into the view when run, so the load can be posted
 * to any handler that takes a Runnable.
 */
package com.solrora.deesha2;

import android.webkit.WebView;

/**
 * Runnable to load a URL in a WebView
 */
class WebViewLoadRunnable implements Runnable {
    final ActivityHelp activity;
    private final WebView webView;
    private final String url;
    WebViewLoadRunnable(ActivityHelp activity, WebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }
    @Override
    public void run() {webView.loadUrl(url);}

}
