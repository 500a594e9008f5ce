/*
 * Tests how the app's OneSignal wiring drives navigation and analytics under Robolectric.
 * Launching LauncherActivity reports its screen to OneSignal as an in-app trigger.
 * OneSignal.playNotificationClick then runs the click listeners the app registered. With an
 * activity in front, that click starts a VIEW intent and sends a BoltNotificationOpen event to a
 * local Mixpanel server; with none, the link is parked in LauncherActivity.futureDeepLink. Other
 * tests check how setUserInfo maps to the OneSignal login and tags, and how a value is read from
 * an FCM payload.
 */
package com.altero.pugpigbolt.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.MixpanelServer;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OneSignal as the app creates it, driven through the OneSignal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOneSignalTest {
    private static final String STORY = "https://example.com/story/1";

    @Test
    public void tappedNotificationIsTrackedAndOpenedFromTheActivityInFront() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher reports itself under the "screenView" trigger key as soon as it is set up.
        assertEquals("LauncherActivity", OneSignal.getInAppMessages().getTriggers().get("screenView"));

        try (MixpanelServer server = new MixpanelServer()) {
            // The campaign rides in the notification's additional data as "PPCampaign"; the
            // tracked event must carry it as pugpigCampaignID.
            OneSignal.playNotificationClick(STORY, new JSONObject("{\"PPCampaign\": \"c1\"}"));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(STORY), opened.getData());

            // The open event is only checked after the flush, so it has reached the local server
            // before await looks for it.
            server.flush();
            assertEquals("c1", server.await("/track", "BoltNotificationOpen").getJSONObject("properties")
                    .getString("pugpigCampaignID"));
        }
    }

    @Test
    public void linkIsParkedWithoutAnActivityAndIgnoredWithoutAUrl() {
        // A click with no launch URL parks nothing.
        OneSignal.playNotificationClick(null, null);
        assertNull(LauncherActivity.futureDeepLink);
        OneSignal.playNotificationClick(STORY, null);
        assertEquals(Uri.parse(STORY), LauncherActivity.futureDeepLink);
        // futureDeepLink is static, so it is cleared here to keep the parked link out of later
        // tests.
        LauncherActivity.futureDeepLink = null;
    }

    @Test
    public void userInfoLogsInAndReplacesTheTags() {
        // The user id goes to the OneSignal login. The other keys become tags named by their last
        // path segment, and the null second argument shows up as an empty authToken tag.
        App.getAnalytics().setUserInfo(Map.of("http://schema.pugpig.com/user/id", "42",
                "http://schema.pugpig.com/user/plan", "gold", "http://schema.pugpig.com/user/region", "eu"), null);
        assertEquals("42", OneSignal.getUser().getExternalId());
        assertEquals(Map.of("authToken", "", "plan", "gold", "region", "eu"), OneSignal.getUser().getTags());

        // Without an id the user is logged out. Tags are replaced rather than merged, so region
        // disappears, and the 300-character plan is cut to 250 characters.
        App.getAnalytics().setUserInfo(Map.of("http://schema.pugpig.com/user/plan", "x".repeat(300)), null);
        assertNull(OneSignal.getUser().getExternalId());
        assertEquals(Map.of("authToken", "", "plan", "x".repeat(250)), OneSignal.getUser().getTags());
    }

    @Test
    public void payloadValueIsReadFromTheCustomEntry() {
        Bundle data = new Bundle();
        // The payload keeps its additional data under "a" inside the JSON "custom" entry, and the
        // lookup reads from there.
        data.putString("custom", "{\"i\": \"n1\", \"a\": {\"PPCampaign\": \"c2\"}}");
        assertEquals("c2", App.getAnalytics().getPush().retrieveValueFromPayload(new RemoteMessage(data), "PPCampaign"));
    }
}
