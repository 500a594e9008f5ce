/*
 * Connects OneSignal push and in-app messaging to the app's analytics and push interfaces. The
 * constructor starts the SDK and adds a click listener: for a notification with a launch URL, it
 * records the open with its campaign and passes the URL to the topmost activity as a deep link, or
 * stores it on LauncherActivity when no activity is present. Events and enabling are ignored;
 * screen views become in-app message triggers. setUserInfo logs the OneSignal user in or out and
 * updates tags, using knownUserDimensions to remove tags that are no longer sent.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsOneSignal extends AnalyticsProvider implements Push {
    /**
     * Tags sent by the last setUserInfo call, keyed by short dimension name; only used to work out
     * which tags to remove on the next call.
     */
    private Map<String, String> knownUserDimensions = new HashMap<>();

    public AnalyticsOneSignal(BoltConfig.OneSignalConfig config, boolean aggregate) {
        super(config, aggregate);

        OneSignal.getDebug().setLogLevel(AppUtils.isDebugMode() ? LogLevel.VERBOSE : LogLevel.WARN);
        OneSignal.initWithContext(App.getContext(), config.appId);

        // Async method to respond to click
        OneSignal.getNotifications().addClickListener(event -> {
            String deepLink = event.getNotification().getLaunchURL();
            if (!TextUtils.isEmpty(deepLink)) {
                JSONObject data = event.getNotification().getAdditionalData();
                // The campaign ID comes from the "PPCampaign" field of the additional data, and is
                // null when there is no data.
                String campaignId = data != null ? JSONUtils.string(data, "PPCampaign", null) : null;
                App.getAnalytics().trackNotificationOpen(campaignId);

                // maybe there's no active activity?
                App.getLog().d("AnalyticsOneSignal: handling push deep link %s", deepLink);
                Activity currentActivity = App.topmostActivity();
                Uri action = Uri.parse(deepLink);
                if (currentActivity != null) {
                    App.handleDeepLink(currentActivity, action, new App.DeepLinkSource("OneSignalMessage"), false);
                } else {
                    App.getLog().w("AnalyticsOneSignal - no activity to process deeplink; setting '%s' as future deeplink", action.toString());
                    LauncherActivity.futureDeepLink = action;
                }
            }
        });

        App.getLog().d("AnalyticsOneSignal: Set up complete");
    }

    @Override
    public void sendEvent(String key, String category, String label, Map<String, String> parameters) {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> parameters) {
        OneSignal.getInAppMessages().addTrigger("screenView", screenName);
    }

    //
    // Push

    @Override
    public void onNewToken(String token) {
        App.getLog().i("AnalyticsOneSignal: new token %s", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        App.getLog().i("AnalyticsOneSignal: message received: %s", message != null ? message.getData().toString() : "(null)");
    }

    @Override
    public String getPushIdentifier() {
        return OneSignal.getUser().getPushSubscription().getId();
    }

    @Override
    public String getPushUserIdentifier() {
        return OneSignal.getUser().getOnesignalId();
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage message, String key) {
        // The "custom" entry is parsed as JSON, its "a" field is parsed as JSON again, and the key
        // is read from that inner object.
        return JSONUtils.parse(JSONUtils.parse(message.getData().get("custom")).optString("a")).optString(key);
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        return null;
    }

    @Override
    public String getCampaignFromBundle(Bundle bundle) {
        return null;
    }

    @Override
    public void setEnabled(boolean enable) {
    }

    @Override
    public void setUserInfo(Map<String, String> dimensions, Map<String, List<String>> metaArrays) {
        Map<String, String> previousDimensions = new HashMap<>(knownUserDimensions);
        Map<String, String> newDimensions = new HashMap<>();

        // "authToken" is added with an empty value on every call, so it is always among the tags
        // added below.
        newDimensions.put("authToken", "");
        boolean setOneSignalUserID = false;

        String stringValue;
        for (Map.Entry<String, String> entry: dimensions.entrySet()) {
            if ("http://schema.pugpig.com/user/id".equals(entry.getKey())) {
                // The user ID becomes the OneSignal login rather than a tag.
                OneSignal.login(entry.getValue());
                setOneSignalUserID = true;
                continue;
            }

            stringValue = Analytics.UserDimension.stringValue(entry.getKey(), dimensions);
            if (stringValue != null) {
                // Each value is passed through StringUtils.prefix with a limit of 250 before it is
                // used as a tag value.
                newDimensions.put(Analytics.UserDimension.shortDimensionFor(entry.getKey()), StringUtils.prefix(stringValue, 250));
                // Keys still sent are removed from the previous set, so only dropped keys remain
                // for removal.
                previousDimensions.remove(Analytics.UserDimension.shortDimensionFor(entry.getKey()));
            }
        }

        // When the dimensions have no user ID, the OneSignal user is logged out.
        if (!setOneSignalUserID) {
            OneSignal.logout();
        }

        // Drop tags that are no longer present, then set the current ones
        OneSignal.getUser().removeTags(previousDimensions.keySet());
        OneSignal.getUser().addTags(newDimensions);
        // Stored for the next call to compare against.
        knownUserDimensions = newDimensions;
    }
}
