/*
 * Shows one web page in a WebView, taking the URL, an optional suffix and an optional toolbar
 * title from the intent extras or, after recreation, from the saved state. The suffix is added to
 * the first load and to later navigations that lack it. Back and the toolbar home button step
 * through page history before closing, and onSaveInstanceState writes the three values plus the
 * WebView's history so onCreate can restore them.
 */
package com.mellelor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.posservice.app.R;

/**
 * This class is a simple wrapper of WebView for displaying web pages.
 * If a URL suffix is given, it is appended to the initial URL and to every URL
 * the page navigates to that does not already contain it.
 */
public class ActWebView extends ActBase {

    private WebView webView;
    private String url;
    private String urlSuffix;
    private String title;

    /**
     * The activity closes only once the WebView has no earlier page to return to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_view);
        // Saved state is preferred because onSaveInstanceState writes the same three keys the
        // intent uses.
        Bundle arg = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (arg != null) {
            url = arg.getString("com.mellelor.ActWebView.KEY_URL", "");
            urlSuffix = arg.getString("com.mellelor.ActWebView.KEY_URL_SUFFIX", "");
            title = arg.getString("com.mellelor.ActWebView.KEY_TITLE", "");
        }
        // A null or empty URL ends the activity at once; the early return skips creating the
        // WebView.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        ActionBar abIncompletePayments = getSupportActionBar();
        if (abIncompletePayments != null) {
            abIncompletePayments.setDisplayHomeAsUpEnabled(true);
            if (!TextUtils.isEmpty(title))
                abIncompletePayments.setTitle(title);
        }

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Only the String overload below adds the suffix; the request overload calls super, whose
        // default forwards to that String overload.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For a page "p" and suffix "s", "ps" is loaded instead and true cancels the
                // original load; a URL already containing "s" passes through unchanged, so the
                // suffix is never added twice.
                if (TextUtils.isEmpty(urlSuffix) || TextUtils.isEmpty(url) || url.contains(urlSuffix))
                    return super.shouldOverrideUrlLoading(view, url);
                else {
                    view.loadUrl(url + urlSuffix);
                    return true;
                }
            }
        });

        // A fresh load happens only when there is no saved state or the WebView could not restore
        // its history, which restoreState signals by returning null.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            if (TextUtils.isEmpty(urlSuffix))
                webView.loadUrl(url);
            else
                webView.loadUrl(url + urlSuffix);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@Nullable MenuItem item) {
        // The up button behaves like back: it steps back through page history and closes only when
        // there is none.
        int id = item != null ? item.getItemId() : 0;
        switch (id) {
            case android.R.id.home: {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("com.mellelor.ActWebView.KEY_URL", url);
        outState.putString("com.mellelor.ActWebView.KEY_URL_SUFFIX", urlSuffix);
        outState.putString("com.mellelor.ActWebView.KEY_TITLE", title);
        // webView is null when onCreate finished early on an empty URL, so only the three values
        // are saved then.
        if (webView != null)
            webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
