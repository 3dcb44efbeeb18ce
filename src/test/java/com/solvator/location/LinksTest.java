/*
 * Checks MainActivity's three link actions (share, copy and view) for the device link and for the
 * tag link, through one helper that clicks each button and inspects what followed. The device link
 * ends in the id from AppUtil.getUDID. The tag link ends in "*" and the tag, and tag buttons
 * refuse to act while the tag is empty.
 */
package com.solvator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareCopyAndViewTheDeviceLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertLinkButtons(activity, R.id.btn_text, R.id.btn_copy, R.id.btn_view,
                "http://geo-portal.example/" + AppUtil.getUDID(app));
    }

    @Test
    public void typedTagIsKeptAndItsLinkSharedCopiedAndViewed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_tag)).setText(" team ");
        assertEquals("team", AppUtil.getTag(app));
        // A fresh activity must show the saved tag, so the field is filled from storage during
        // setup.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("team", ((EditText) next.findViewById(R.id.et_tag)).getText().toString());
        assertLinkButtons(next, R.id.btn_text_tag, R.id.btn_copy_tag, R.id.btn_view_tag, "http://geo-portal.example/*team");
    }

    @Test
    public void tagButtonsWithAnEmptyTagDoNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the queue first means the null checks below prove that these clicks started
        // nothing, not just that setup started nothing.
        shadowOf(activity).clearNextStartedActivities();
        for (int button : new int[] {R.id.btn_text_tag, R.id.btn_copy_tag, R.id.btn_view_tag}) {
            activity.findViewById(button).performClick();
            assertEquals("Please enter some tag value.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // None of the refused copy clicks put anything on the clipboard.
        assertEquals(false, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    /**
     * share, copy and view are button ids; link is the exact text that each of the three must
     * produce.
     */
    private void assertLinkButtons(MainActivity activity, int share, int copy, int view, String link) {
        activity.findViewById(share).performClick();
        // Share goes through a chooser that wraps an ACTION_SEND intent, so the text is read from
        // the inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Follow my location using this link:\n" + link, sent.getStringExtra(Intent.EXTRA_TEXT));

        // Copy puts the bare link, without the share message's prefix, as the first clip item and
        // confirms with a toast.
        activity.findViewById(copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Location URL copied to clipboard", ShadowToast.getTextOfLatestToast());

        activity.findViewById(view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("URL"));
        // Building WebActivity from the very intent that was started checks that the extra reaches
        // loadUrl unchanged.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        assertEquals(link, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
