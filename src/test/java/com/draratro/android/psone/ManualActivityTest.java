/*
 * Tests the manual screen under Robolectric. It writes a content zip whose entries hold pages in
 * their stored form, launches ManualActivity and checks what its WebView loads, including the page
 * reached by following a link. With no content file it checks the not-found dialog, and that its
 * OK button and the back key each finish the activity.
 */
package com.draratro.android.psone;

import android.app.Dialog;
import android.view.KeyEvent;

import com.draratro.playstation.NCJA10093_T.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static com.draratro.android.psone.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {

    /** A manual page as the content stores it: each 7-bit character rotated right by 3. */
    private static String page(String text) {
        StringBuilder stored = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Rotating right by 3 within 7 bits: for '<' (0x3C), c >> 3 is 0x07, and c << 4 masked
            // to 7 bits is 0x40, giving 0x47 ('G'); bits above 0x7f are lost, so text must be
            // 7-bit.
            stored.append((char) (((c >> 3) | (c << 4)) & 0x7f));
        }
        return stored.toString();
    }

    @Test
    public void showsPageZeroAndFollowsLinks() throws Exception {
        // Arguments come in name/text pairs; page 000 links to page 001 by a relative href.
        writeZip(content(), "manual/000", page("<a href=\"001\">Controls</a>"), "manual/001", page("<p>Controls</p>"));
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        ShadowWebView view = shadowOf(activity.manualView);
        // The WebView gets plain text although the zip holds the rotated form, so the activity
        // turns page 000 back before loading it.
        assertEquals("<a href=\"001\">Controls</a>", view.getLastLoadDataWithBaseURL().data);
        // A true return means the client handles the link itself, and its next loadDataWithBaseURL
        // carries page 001.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(activity.manualView, "001"));
        assertEquals("<p>Controls</p>", view.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void missingContentShowsNotFoundWhoseOkAndBackClose() {
        content().delete();
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertEquals(text(R.string.game_manual_found_error), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A second launch tests the back key; dialog() gives the latest dialog, which is now this
        // activity's.
        activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
