/*
 * Shows the game manual in a WebView. Each HTML page is read from the downloaded content zip and
 * decoded character by character before it is loaded as data. Link clicks are sent through
 * ManualWebViewClient back into readManualPage. If the content is invalid or the zip can't be
 * opened, dialog 0 reports the error and finishes the activity. On a device with exactly two
 * displays, the WebView height is set to the display height when focus changes.
 */
package com.draratro.android.psone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.draratro.playstation.NCJA10093_T.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ManualActivity extends Activity {

    WebView manualView;

    /** The parent url of the web contents */
    private String contentPath = null;

    private ZipFile manualZip = null;

    /**
     * Read a page from the manual.
     * @param page the name of the page
     * @return the text of the page
     */
    final String readManualPage(String page) {
        // Entries live under "manual/". Any exception, including a missing entry, makes the method
        // return null.
        String pageText = null;
        try {
            ZipEntry entry = manualZip.getEntry("manual/" + page);
            InputStream stream = manualZip.getInputStream(entry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "US-ASCII"));
            // The array is sized from the entry's uncompressed size, since US-ASCII maps each byte
            // to one char.
            int size = (int)entry.getSize();
            char[] contents = new char[size];
            reader.read(contents, 0, size);
            reader.close();
            stream.close();
            for (int i = 0; i < size; ++i) {
                // Each char is rotated by bit shifts and masked to 7 bits. Example: 0x10 gives
                // 0x80 | 0x01 = 0x81, masked to 0x01.
                contents[i] = (char)(((contents[i] << 3) | (contents[i] >> 4)) & 0x7f);
            }
            pageText = new String(contents);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return pageText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.manualview);

        manualView = findViewById(R.id.manualView);
        manualView.getSettings().setJavaScriptEnabled(true);
        manualView.getSettings().setBuiltInZoomControls(true);
        manualView.getSettings().setUseWideViewPort(true);
        manualView.setFocusableInTouchMode(false);
        // Link clicks are handled by ManualWebViewClient, which loads pages through
        // readManualPage.
        manualView.setWebViewClient(new ManualWebViewClient(this));

        // Built the same way as CommonFunctions' destUri, so it points at the downloaded content.
        contentPath = com.android.helper.ContentUtils.getContentPath(getString(R.string.content_url), getPackageName());
        if (com.android.helper.ContentUtils.isContentValid(contentPath)) {
            try {
                manualZip = new ZipFile(com.android.helper.ContentUtils.getFilePath(contentPath));
            } catch (Exception e) {
                e.printStackTrace();
                showDialog(0);
                return;
            }
            manualView.clearHistory();
            manualView.clearCache(false);
            // The manual always opens on page "000".
            manualView.loadDataWithBaseURL(null, readManualPage("000"), "text/html", "utf-8", null);

        } else {
            showDialog(0);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case 0:
            builder.setMessage(R.string.game_manual_found_error);
            // Both the OK button and the Back key close this dialog and finish the activity.
            builder.setPositiveButton(R.string.string_dialog_ok, new ManualFinishListener(this, id));
            builder.setOnKeyListener(new ManualKeyListener(this, id));
            dialog = builder.create();
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // manualZip is null when the content was invalid or failed to open, so it is closed only
        // if it was opened.
        if (manualZip != null) {
            try {
                manualZip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any exception, including DualScreenInfo's RuntimeException, is swallowed, so a failure
        // leaves the layout unchanged.
        try {
            DualScreenInfo displayInfo = DualScreenInfo.getInstance(this);
            if (displayInfo.getDisplayCount() == 2) {
                int height = displayInfo.getDisplayHeight();
                WebView view = findViewById(R.id.manualView);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
                view.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {

        }
    }

}
