/*
 * Tests TooltipManager against the launcher's web content. Before each test the launcher is built,
 * and its content fragment, that fragment's view and the app-wide manager are kept. scheduleTip
 * takes the JSON a page script sends, with an id and a source rectangle. It shows a PopupWindow
 * styled from the theme's entry for that id and adds the id to a stored set in UserDefaults. Only
 * one tip shows at a time, and later tips wait until it is closed. A new manager skips ids already
 * in the stored set until clearSeenTips. Display and dismissal are tracked to the local Mixpanel
 * server.
 */
package com.altero.pugpigbolt.ui.tooltips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.MixpanelServer;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tips scheduled on the launcher's web content, as its scripts schedule them. */
@RunWith(RobolectricTestRunner.class)
public class TooltipManagerTest {
    private Fragment fragment;
    private View webView;
    private TooltipManager tips;

    @Before
    public void openLauncher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = fragment.getView();
        tips = App.getTooltipManager();
    }

    /**
     * Builds the tip JSON with a 30×40 source at x 10. For example, tip("search", 0) gives
     * {"id":"search","source":{"x":10,"y":0,"w":30,"h":40}}.
     */
    private static String tip(String id, int y) {
        return "{\"id\":\"" + id + "\",\"source\":{\"x\":10,\"y\":" + y + ",\"w\":30,\"h\":40}}";
    }

    /**
     * Robolectric's most recent popup for the application, or null when none has been shown; the
     * malformed-tip test relies on that null.
     */
    private static PopupWindow latest() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String title(PopupWindow popup) {
        return ((TextView) popup.getContentView().findViewById(R.id.tip_title)).getText().toString();
    }

    @Test
    public void tipShowsInTheThemeAndIsRemembered() {
        tips.scheduleTip(tip("bookmarks", 20), fragment, webView);

        View content = latest().getContentView();
        TextView title = content.findViewById(R.id.tip_title);
        TextView body = content.findViewById(R.id.tip_body);
        ImageButton close = content.findViewById(R.id.tip_close);
        assertTrue(latest().isShowing());
        assertEquals("Bookmarks", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // The title typeface must be the very font object the theme holds for this tip id.
        assertEquals(App.Companion.getTheme().tooltips.get("bookmarks").titleFont(), title.getTypeface());
        assertEquals("Tap the bookmark icon to save a story for later.", body.getText().toString());
        assertEquals(Color.parseColor("#e0e0e0"), body.getCurrentTextColor());
        assertEquals("Dismiss", close.getContentDescription());
        assertNotNull(close.getDrawable());
        assertTrue(content.getBackground() instanceof TooltipDrawable);
        // The shown id is persisted at once; the restart test depends on this.
        assertTrue(UserDefaults.settings.getStringSet("com.altero.bolt.tooltips.shown", null).contains("bookmarks"));
    }

    @Test
    public void secondTipWaitsUntilTheFirstIsClosedAndBothAreTracked() throws Exception {
        try (MixpanelServer server = new MixpanelServer()) {
            tips.scheduleTip(tip("bookmarks", 20), fragment, webView);
            PopupWindow first = latest();
            // A second tip scheduled while one is showing makes no new popup, so the latest popup
            // is still the first.
            tips.scheduleTip(tip("search", 20), fragment, webView);
            assertEquals(first, latest());

            // The close button both dismisses the first tip and shows the waiting one, and this
            // dismissal is tracked as explicit.
            first.getContentView().findViewById(R.id.tip_close).performClick();
            assertFalse(first.isShowing());
            assertEquals("Search", title(latest()));

            server.flush();
            server.await("/track", "BoltTooltipDisplayed");
            assertEquals("true", server.await("/track", "BoltTooltipDismissed").getJSONObject("properties")
                    .getString("pugpigTooltipDismissExplicit"));
        }
    }

    @Test
    public void seenTipIsRememberedByANewManagerUntilCleared() {
        tips.scheduleTip(tip("bookmarks", 20), fragment, webView);
        PopupWindow seen = latest();
        // Dismissed in code rather than through the close button, so no queued tip is involved.
        seen.dismiss();

        // A fresh manager reads the stored set, so bookmarks is skipped and the latest popup stays
        // the dismissed one.
        TooltipManager afterRestart = new TooltipManager();
        afterRestart.scheduleTip(tip("bookmarks", 20), fragment, webView);
        assertEquals(seen, latest());

        afterRestart.clearSeenTips();
        afterRestart.scheduleViewTip("bookmarks", fragment, webView);
        assertTrue(latest().isShowing());
        assertEquals("Bookmarks", title(latest()));
    }

    @Test
    public void unknownEmptyOrMalformedTipsShowNothing() {
        // Each of these inputs shows nothing: an unknown id, an empty id, truncated JSON, and a
        // tip with no source.
        tips.scheduleTip(tip("unknown", 20), fragment, webView);
        tips.scheduleTip(tip("", 20), fragment, webView);
        tips.scheduleTip("{\"id\":", fragment, webView);
        tips.scheduleTip("{\"id\":\"bookmarks\"}", fragment, webView);
        assertNull(latest());
    }

    @Test
    public void arrowPointsDownForASourceInTheLowerHalf() {
        // A source three quarters down the screen, for example y 1500 on a 2000-pixel screen, lies
        // in the lower half. The arrow room is then padded at the bottom.
        tips.scheduleTip(tip("bookmarks", App.getDevice().getScreenHeight() * 3 / 4), fragment, webView);
        assertTrue(latest().getContentView().getPaddingBottom() > 0);
        // Dismissed first so the next tip shows instead of waiting behind this one.
        latest().dismiss();
        tips.scheduleTip(tip("search", 0), fragment, webView);
        assertTrue(latest().getContentView().getPaddingTop() > 0);
        assertEquals(0, latest().getContentView().getPaddingBottom());
    }
}
