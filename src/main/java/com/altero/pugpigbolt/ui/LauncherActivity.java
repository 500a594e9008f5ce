package com.altero.pugpigbolt.ui;

import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.WebContentFragment;

/** The app's first screen: the web content. */
public class LauncherActivity extends BaseActivity {
    /** A deep link that came while no activity was alive, handled when this activity starts. */
    public static Uri futureDeepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WebContentFragment())
                    .commit();
        }

        if (futureDeepLink != null) {
            Uri deepLink = futureDeepLink;
            futureDeepLink = null;
            App.handleDeepLink(this, deepLink, new App.DeepLinkSource("LauncherFutureDeepLink"), false);
        }

        App.getAnalytics().getPush().requestPermission(this);
    }
}
