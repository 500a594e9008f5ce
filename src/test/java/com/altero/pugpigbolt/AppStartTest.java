package com.altero.pugpigbolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.webview.PugpigConsentBridgeService;
import com.altero.pugpigbolt.ui.webview.WebContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does: App from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsWebContentAndHandsOnParkedDeepLink() {
        assertSame(App.INSTANCE, RuntimeEnvironment.getApplication());
        Uri parked = Uri.parse("https://example.com/story/7");
        LauncherActivity.futureDeepLink = parked;

        try (ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            LauncherActivity activity = controller.get();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(fragment instanceof WebContentFragment);
            WebView webView = (WebView) fragment.getView();
            assertTrue(shadowOf(webView).getJavascriptInterface("PugpigConsentBridge") instanceof PugpigConsentBridgeService);
            assertEquals("https://example.com/timeline/index.html", shadowOf(webView).getLastLoadedUrl());

            // Started intents come newest first: the permission request, then the parked link.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(parked, opened.getData());
            assertNull(LauncherActivity.futureDeepLink);
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }
}
