// Stand-in for the progress-bar web view of com.tamic.jswebview (not served by any registry here):
// a WebView under a thin progress bar that follows the page's loading progress.
package com.tamic.jswebview.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class ProgressBarWebView extends LinearLayout {
    private final NumberProgressBar progressBar;
    private final WebView webView;

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new NumberProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (3 * getResources().getDisplayMetrics().density)));
        webView = new WebView(context) {
            @Override
            public void setWebChromeClient(final WebChromeClient client) {
                super.setWebChromeClient(new ProgressClient(client));
            }
        };
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient());
    }

    public NumberProgressBar getProgressBar() {
        return progressBar;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public static class NumberProgressBar extends android.widget.ProgressBar {
        public NumberProgressBar(Context context) {
            super(context, null, android.R.attr.progressBarStyleHorizontal);
            setMax(100);
        }

        public void setReachedBarColor(int color) {
            setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    /** Passes every call on to the page's own client and shows the loading progress. */
    private class ProgressClient extends WebChromeClient {
        private final WebChromeClient client;

        ProgressClient(WebChromeClient client) {
            this.client = client;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            client.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, android.webkit.ValueCallback<android.net.Uri[]> callback,
                                         FileChooserParams params) {
            return client.onShowFileChooser(view, callback, params);
        }
    }
}
