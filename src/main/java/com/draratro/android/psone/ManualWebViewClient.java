/*
 * Sends every link click in the manual WebView back through ManualActivity.readManualPage, so link
 * URLs are treated as entry names under "manual/".
 */
package com.draratro.android.psone;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ManualWebViewClient extends WebViewClient {

    /** The manual activity */
    private ManualActivity manualActivity;

    ManualWebViewClient(ManualActivity manualActivity) {
        super();
        this.manualActivity = manualActivity;
    }

    /**
     * Handle the clicking of a link in a web page.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        String pageText = manualActivity.readManualPage(url);
        if (pageText != null) {
            manualActivity.manualView.loadDataWithBaseURL(null, pageText, "text/html", "utf-8", null);
        }
        // Always true, so the WebView never loads the URL itself; when a page can't be read, the
        // current page stays on screen.
        return true;
    }
}
