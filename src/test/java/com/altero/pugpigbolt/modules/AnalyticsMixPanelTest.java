package com.altero.pugpigbolt.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.MixpanelServer;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mixpanel as the app creates it from its config, with the config's server pointed at a loopback recorder. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMixPanelTest {
    private static final String USER_ID = "http://schema.pugpig.com/user/id";

    private MixpanelServer server;
    private MixpanelAPI api;
    private BoltConfig.MixPanelConfig config;

    @Before
    public void startServer() throws IOException {
        server = new MixpanelServer();
        api = server.api;
        config = App.getConfig().mixpanel;
        config.server = server.url;
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void eventsAndScreensReachTheServerWithTheirProperties() throws Exception {
        // The app's own provider reports the screen; the posts go where the last provider points.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(config, false);
        mixpanel.sendEvent("E", "Cat", null, Map.of("pugpigSubscriberStatus", "active", "http://schema.pugpig.com/x/y", "z"));

        api.flush();
        JSONObject event = server.await("/track", "\"E\"").getJSONObject("properties");
        assertEquals("4.6.6", event.getString("pugpigBoltVersion"));
        assertEquals("42", event.getString("pugpigConfigurationVersion"));
        assertEquals("17", event.getString("pugpigTimelineVersion"));
        assertEquals("Cat", event.getString("category"));
        assertEquals("active", event.getString("pugpigSubscriberStatus"));
        assertEquals("z", event.getString("y"));
        assertEquals("Pugpig Bolt", event.getString("pugpigAppName"));
        assertEquals("Altero", event.getString("pugpigAccountName"));
        assertEquals("altero", event.getString("pugpigAccountCode"));
        assertEquals("ACC-1", event.getString("pugpigAccountExternalID"));
        assertEquals("The Daily Bolt", event.getString("pugpigPublicationName"));
        assertEquals("dailybolt", event.getString("pugpigPublicationCode"));
        assertEquals("PUB-1", event.getString("pugpigPublicationExternalID"));
        assertEquals("LauncherActivity", server.await("/track", "setScreen").getJSONObject("properties").getString("pugpigScreenName"));
    }

    @Test
    public void userIdIsNamespacedInAggregateModeAndAnEmptyIdDoesNothing() {
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(config, true);
        String anonymous = api.getDistinctId();
        mixpanel.setUserInfo(Map.of(USER_ID, ""), null);
        assertEquals(anonymous, api.getDistinctId());

        mixpanel.setUserInfo(Map.of(USER_ID, "42"), null);
        assertEquals("dailybolt.42", api.getDistinctId());
    }

    @Test
    public void logoutIsSentUnderTheOldIdentityThenResets() throws Exception {
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(config, false);
        mixpanel.setUserInfo(Map.of(USER_ID, "42"), null);
        mixpanel.sendEvent("BoltLogout", "", null, Map.of());
        assertNotEquals("42", api.getDistinctId());
        api.flush();
        assertEquals("42", server.await("/track", "BoltLogout").getJSONObject("properties").getString("distinct_id"));
    }

    @Test
    public void statusIsMirroredToPeopleOnlyOnceIdentifiedAndWhenItChanges() throws Exception {
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(config, false);
        mixpanel.sendEvent("Before", "", null, Map.of("pugpigSubscriberStatus", "lapsed"));
        mixpanel.setUserInfo(Map.of(USER_ID, "42", "http://schema.pugpig.com/user/plan", "gold"), null);
        mixpanel.sendEvent("First", "", null, Map.of("pugpigSubscriberStatus", "active"));
        mixpanel.sendEvent("Again", "", null, Map.of("pugpigSubscriberStatus", "active"));
        api.flush();
        server.await("/track", "Again");
        server.await("/engage", "gold");

        int sets = 0;
        for (JSONObject record : server.received) {
            String text = record.toString();
            assertFalse(record.optString("path").startsWith("/engage") && text.contains("lapsed"));
            sets += record.optString("path").startsWith("/engage") && text.contains("\"active\"") ? 1 : 0;
        }
        assertEquals(1, sets);
    }

    @Test
    public void destroyedActivityFlushesAndOptOutStopsTracking() throws Exception {
        AnalyticsMixPanel mixpanel = new AnalyticsMixPanel(config, false);
        mixpanel.sendEvent("Queued", "", null, Map.of());
        Robolectric.buildActivity(Activity.class).setup().destroy();
        server.await("/track", "Queued");

        mixpanel.setEnabled(false);
        assertTrue(api.hasOptedOutTracking());
        mixpanel.setEnabled(true);
        assertFalse(api.hasOptedOutTracking());
    }
}
