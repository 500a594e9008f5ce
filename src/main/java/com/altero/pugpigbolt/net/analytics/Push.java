package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.ui.BaseActivity;
import com.google.firebase.messaging.RemoteMessage;

/** A push notification service. */
public interface Push {
    void onNewToken(String token);

    void onMessageReceived(RemoteMessage message);

    String getPushIdentifier();

    String getPushUserIdentifier();

    void requestPermission(BaseActivity activity);

    String retrieveValueFromPayload(RemoteMessage message, String key);

    Uri getDeeplinkfromBundle(Bundle bundle);

    String getCampaignFromBundle(Bundle bundle);
}
