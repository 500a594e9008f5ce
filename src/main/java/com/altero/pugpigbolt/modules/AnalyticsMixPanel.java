/*
 * Sends app analytics to Mixpanel and keeps a Mixpanel user profile in step with the app's user.
 * The constructor gets the SDK instance, points it at the configured or default server,
 * re-identifies with the current distinct ID and registers for activity callbacks so data is
 * flushed when any activity is destroyed. Events go through sendEvent, which uses props to build
 * the property set. Once setUserInfo has run with a user ID, props also writes changed status
 * parameters to the profile, caching each one to skip repeat writes. A "BoltLogout" event clears
 * that flag and the caches.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks {
    private final MixpanelAPI mixpanel;
    private final String server;

    /**
     * Set only by setUserInfo after a non-empty user ID, and cleared on logout; while false, props
     * adds status parameters to events but never writes them to the profile.
     */
    private boolean canSetUserDimensions = false;
    /**
     * Last status values written to the profile; null means the next value seen is always written.
     */
    private String cachedSubscriberStatus;
    private String cachedNotificationStatus;
    private String cachedHasSingleIssuePurchases;

    public AnalyticsMixPanel(BoltConfig.MixPanelConfig config, boolean aggregate) {
        super(config, aggregate);
        MPLog.setLevel(AppUtils.isDebugMode() ? Log.VERBOSE : Log.WARN);

        mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, true, null, null, false);

        // A null or empty configured server falls back to the public Mixpanel endpoint, and every
        // later network-facing call sets this value again.
        server = TextUtils.isEmpty(config.server) ? "https://api.mixpanel.com" : config.server;
        mixpanel.setServerURL(server);
        // Re-identifying with the SDK's existing distinct ID binds events and the people profile
        // to the same identity before any explicit user ID is known.
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.getPeople().identify(mixpanel.getDistinctId());

        // Only an Application context can register the callbacks; with any other context,
        // onActivityDestroyed never runs and no flush happens on destroy.
        if (App.getContext() instanceof Application) {
            ((Application)App.getContext()).registerActivityLifecycleCallbacks(this);
        }

        App.getLog().i("Mixpanel Identity %s", mixpanel.getDistinctId());
    }

    @Override
    public void sendEvent(String key, String category, String label, Map<String, String> parameters) {
        // Ensure the correct server URL is set
        mixpanel.setServerURL(server);

        // Properties are built, and profile writes made, before tracking, so the profile already
        // holds a changed status when the event is sent.
        JSONObject properties = props(category, parameters);
        mixpanel.track(key, properties);

        // Reset runs after the logout event is tracked, so that event is still attributed to the
        // outgoing identity; later events get a fresh distinct ID, and no profile writes until the
        // next identity, which gets the statuses afresh.
        if ("BoltLogout".equals(key)) {
            mixpanel.reset();
            canSetUserDimensions = false;
            cachedSubscriberStatus = cachedNotificationStatus = cachedHasSingleIssuePurchases = null;
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // The flush is requested before the opt-in state changes, so events queued under the old
        // setting are sent first.
        if (mixpanel != null) {
            mixpanel.setServerURL(server);
            mixpanel.flush();
            if (enable) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> parameters) {
        // Puts the screen name into the caller's map and sends it as a "setScreen" event; the
        // empty category keeps "category" out of the properties.
        parameters.put("pugpigScreenName", screenName);
        sendEvent("setScreen", "", null, parameters);
    }

    /**
     * Builds event properties in a fixed order: version fields, the optional category, every
     * parameter under its short dimension name, then the app identifiers. Because profile writes
     * happen here, each call can also change the user profile.
     */
    private JSONObject props(String category, Map<String, String> parameters) {
        JSONObject props = new JSONObject();
        JSONUtils.put(props, "pugpigBoltVersion", "4.6.6");
        JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(props, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());
        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(props, "category", category);
        }

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String mxPanelKey = entry.getKey();
            String mxPanelValue = entry.getValue();
            // Entries with a null key or value are skipped, which also keeps the switch below from
            // getting a null key.
            if (mxPanelKey != null && mxPanelValue != null) {
                if (canSetUserDimensions) {
                    switch (mxPanelKey) {
                    case "pugpigSubscriberStatus":
                        // Example: with the cache null, "active" is written and cached; a later
                        // event with "active" writes nothing; after a logout the cache is null
                        // again, so "active" is written once more.
                        if (!mxPanelValue.equals(cachedSubscriberStatus)) {
                            cachedSubscriberStatus = mxPanelValue;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(mxPanelKey), entry.getValue());
                        }
                        break;

                    case "pugpigNotificationsAllowedStatus":
                        if (!mxPanelValue.equals(cachedNotificationStatus)) {
                            cachedNotificationStatus = mxPanelValue;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(mxPanelKey), entry.getValue());
                        }
                        break;

                    case "pugpigHasSingleIssuePurchases":
                        if (!mxPanelValue.equals(cachedHasSingleIssuePurchases)) {
                            cachedHasSingleIssuePurchases = mxPanelValue;
                            mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(mxPanelKey), entry.getValue());
                        }
                        break;

                    default:
                        break;
                    }
                }
                // Every non-null parameter reaches the event properties, whether or not it was
                // written to the profile.
                JSONUtils.put(props, Analytics.Dimension.shortDimensionFor(mxPanelKey), mxPanelValue);
            }
        }

        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;
        JSONUtils.put(props, "pugpigAppName", appIdentifiers.app_name);
        JSONUtils.put(props, "pugpigAccountName", appIdentifiers.account_name);
        JSONUtils.put(props, "pugpigAccountCode", appIdentifiers.account_code);
        JSONUtils.put(props, "pugpigAccountExternalID", appIdentifiers.account_external_id);
        JSONUtils.put(props, "pugpigPublicationName", appIdentifiers.publication_name);
        JSONUtils.put(props, "pugpigPublicationCode", appIdentifiers.publication_code);
        JSONUtils.put(props, "pugpigPublicationExternalID", appIdentifiers.publication_external_id);

        return props;
    }

    @Override
    public void setUserInfo(Map<String, String> dimensions, Map<String, List<String>> metaArrays) {
        String id = Analytics.UserDimension.userID(dimensions);
        // Without a user ID nothing changes, so canSetUserDimensions keeps its earlier value.
        if (TextUtils.isEmpty(id)) return;

        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;

        if (isAggregate) {
            // In aggregate mode the ID is scoped by publication; for example, code "news" and ID
            // "42" give "news.42".
            id = appIdentifiers.publication_code + "." + id;
        }
        canSetUserDimensions = true;

        mixpanel.setServerURL(server);
        MixpanelAPI.People people = mixpanel.getPeople();

        // Identify runs and the "User ID" property is set only when the ID differs from the
        // current distinct ID, so repeat calls with the same user keep the identity unchanged.
        if (!TextUtils.equals(id, mixpanel.getDistinctId())) {
            mixpanel.identify(id);
            people.set("User ID", id);
            App.getLog().d("Mixpanel explicit identity: %s", id);
        }

        for (String k : dimensions.keySet()) {
            // The user ID key is skipped because it is already used as the identity above.
            if (k.equals("http://schema.pugpig.com/user/id")) {
                continue;
            }
            String v = Analytics.UserDimension.stringValue(k, dimensions);
            people.set(Analytics.UserDimension.shortDimensionFor(k), v);
        }
        people.set("Pugpig App Name", appIdentifiers.app_name);
        people.set("Pugpig Account Name", appIdentifiers.account_name);
        people.set("Pugpig Account Code", appIdentifiers.account_code);
        people.set("Pugpig Account External ID", appIdentifiers.account_external_id);
        people.set("Pugpig Publication Name", appIdentifiers.publication_name);
        people.set("Pugpig Publication Code", appIdentifiers.publication_code);
        people.set("Pugpig Publication External ID", appIdentifiers.publication_external_id);
    }

    //
    // Activity lifecycle callbacks
    //

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity triggers a flush, so queued events are sent without waiting for
        // the SDK's own schedule.
        mixpanel.flush();
    }
}
