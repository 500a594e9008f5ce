/*
 * Tests PugpigConsentBridgeService, the JavaScript interface the launcher's WebView registers as
 * "PugpigConsentBridge". The status comes from the app's consent provider and the stored IAB TCF
 * values. With no provider it is no_provider. With no IABTCF_gdprApplies value it is unknown. With
 * 1 it is obtained when a TC string is stored and required when none is. With 0 it is
 * not_required. Results come back as JSON-quoted strings, and getConsentData takes its key
 * JSON-quoted as well.
 */
package com.altero.pugpigbolt.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent bridge as the web content's scripts reach it. */
@RunWith(RobolectricTestRunner.class)
public class PugpigConsentBridgeServiceTest {
    private final PugpigConsentBridgeService bridge = new PugpigConsentBridgeService();

    @Test
    public void webContentGetsConsentStatusAndData() {
        // The values are stored before the launcher is built, so the registered bridge sees them
        // from its first call.
        UserDefaults.settings.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPabc").apply();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // The test takes the instance the WebView actually registered, not one it creates itself.
        PugpigConsentBridgeService registered =
                (PugpigConsentBridgeService) shadowOf(webView).getJavascriptInterface("PugpigConsentBridge");

        assertEquals("\"obtained\"", registered.getConsentStatus());
        assertEquals("\"CPabc\"", registered.getConsentData("\"IABTCF_TCString\""));
    }

    @Test
    public void statusFollowsTheStoredValues() {
        // Nothing is stored yet, so gdprApplies is absent.
        assertEquals("\"unknown\"", bridge.getConsentStatus());
        UserDefaults.settings.edit().putInt("IABTCF_gdprApplies", 1).apply();
        assertEquals("\"required\"", bridge.getConsentStatus());
        // With no TC string stored, the data comes back as a JSON empty string, not null.
        assertEquals("\"\"", bridge.getConsentData("\"IABTCF_TCString\""));
        UserDefaults.settings.edit().putInt("IABTCF_gdprApplies", 0).apply();
        assertEquals("\"not_required\"", bridge.getConsentStatus());
    }

    @Test
    public void withoutAProviderStatusIsNoProviderAndDataEmpty() {
        // Clearing the app-wide provider affects every caller of the bridge, not only this
        // instance.
        App.INSTANCE.consentProvider = null;
        assertEquals("\"no_provider\"", bridge.getConsentStatus());
        assertEquals("\"\"", bridge.getConsentData("\"IABTCF_TCString\""));
    }
}
