package com.altero.pugpigbolt.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.MixpanelServer;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.ui.LauncherActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's Mixpanel provider, its posts sent to a loopback recorder. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMixPanelTest {
    private static final String USER_ID = "http://schema.pugpig.com/user/id";

    private MixpanelServer server;
    private Analytics analytics;

    @Before
    public void startServer() throws Exception {
        server = new MixpanelServer();
        analytics = App.getAnalytics();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void eventsAndScreensReachTheServerWithTheirProperties() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        analytics.sendEvent("E", "Cat", null, Map.of("pugpigSubscriberStatus", "active", "http://schema.pugpig.com/x/y", "z"));
        server.flush();

        JSONObject event = server.await("/track", "\"E\"").getJSONObject("properties");
        String[] expected = {"pugpigBoltVersion", "4.6.6", "pugpigConfigurationVersion", "42", "pugpigTimelineVersion", "17",
            "category", "Cat", "pugpigSubscriberStatus", "active", "y", "z", "pugpigAppName", "Pugpig Bolt",
            "pugpigAccountName", "Altero", "pugpigAccountCode", "altero", "pugpigAccountExternalID", "ACC-1",
            "pugpigPublicationName", "The Daily Bolt", "pugpigPublicationCode", "dailybolt", "pugpigPublicationExternalID", "PUB-1"};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i + 1], event.getString(expected[i]));
        }
        assertEquals("LauncherActivity", server.await("/track", "setScreen").getJSONObject("properties").getString("pugpigScreenName"));
    }

    @Test
    public void userIdIsNamespacedInAggregateModeAndAnEmptyIdDoesNothing() {
        AnalyticsMixPanel aggregate = new AnalyticsMixPanel(App.getConfig().mixpanel, true);
        String anonymous = server.api.getDistinctId();
        aggregate.setUserInfo(Map.of(USER_ID, ""), null);
        assertEquals(anonymous, server.api.getDistinctId());

        aggregate.setUserInfo(Map.of(USER_ID, "42"), null);
        assertEquals("dailybolt.42", server.api.getDistinctId());
    }

    @Test
    public void logoutIsSentUnderTheOldIdentityThenResets() throws Exception {
        analytics.setUserInfo(Map.of(USER_ID, "42"), null);
        analytics.sendEvent("BoltLogout", "", null, Map.of());
        assertNotEquals("42", server.api.getDistinctId());
        server.flush();
        assertEquals("42", server.await("/track", "BoltLogout").getJSONObject("properties").getString("distinct_id"));
    }

    @Test
    public void statusIsMirroredToPeopleOnlyOnceIdentifiedAndWhenItChanges() throws Exception {
        App.getConfig().mixpanel.server = server.url;
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(App.getConfig().mixpanel, false);
        mixpanel.sendEvent("Before", "", null, Map.of("pugpigSubscriberStatus", "lapsed"));
        mixpanel.setUserInfo(Map.of(USER_ID, "42", "http://schema.pugpig.com/user/plan", "gold"), null);
        mixpanel.sendEvent("First", "", null, Map.of("pugpigSubscriberStatus", "active"));
        mixpanel.sendEvent("Again", "", null, Map.of("pugpigSubscriberStatus", "active"));
        mixpanel.sendEvent("BoltLogout", "", null, Map.of());
        // The reset's flush must land first: its success drops any flush still pending.
        server.await("/engage", "\"$distinct_id\":\"42\"");
        mixpanel.sendEvent("After", "", null, Map.of("pugpigSubscriberStatus", "lapsed"));
        mixpanel.setUserInfo(Map.of(USER_ID, "43"), null);
        mixpanel.sendEvent("Later", "", null, Map.of("pugpigSubscriberStatus", "active"));
        server.flush();
        server.await("/engage", "\"$distinct_id\":\"43\"");

        int sets = 0;
        for (JSONObject record : server.received) {
            String text = record.toString();
            assertFalse(record.optString("path").startsWith("/engage") && text.contains("lapsed"));
            sets += record.optString("path").startsWith("/engage") && text.contains("\"active\"") ? 1 : 0;
        }
        assertEquals(2, sets);
    }

    @Test
    public void destroyedActivityFlushesAndOptOutStopsTracking() throws Exception {
        analytics.sendEvent("Queued", "", null, Map.of());
        server.api.setServerURL(server.url);
        Robolectric.buildActivity(Activity.class).setup().destroy();
        server.await("/track", "Queued");

        analytics.setEnabled(false);
        assertTrue(server.api.hasOptedOutTracking());
        analytics.setEnabled(true);
        assertFalse(server.api.hasOptedOutTracking());
    }
}
