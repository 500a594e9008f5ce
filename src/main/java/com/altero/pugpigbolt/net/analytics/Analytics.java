package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands each analytics call to every provider. */
public class Analytics {
    private final List<AnalyticsProvider> providers;

    public Analytics(List<AnalyticsProvider> providers) {
        this.providers = providers;
    }

    public static class Dimension {
        /** The part after the last '/' of a schema URI key, or the key itself. */
        public static String shortDimensionFor(String key) {
            return key.substring(key.lastIndexOf('/') + 1);
        }
    }

    public static class UserDimension extends Dimension {
        /** The value under the key, or null when it is missing or empty. */
        public static String stringValue(String key, Map<String, String> dimensions) {
            String value = dimensions.get(key);
            return TextUtils.isEmpty(value) ? null : value;
        }

        public static String userID(Map<String, String> dimensions) {
            return stringValue("http://schema.pugpig.com/user/id", dimensions);
        }
    }

    /** The provider that handles push notifications. */
    public Push getPush() {
        for (AnalyticsProvider provider : providers) {
            if (provider instanceof Push) {
                return (Push) provider;
            }
        }
        return null;
    }

    public void sendEvent(String key, String category, String label, Map<String, String> parameters) {
        for (AnalyticsProvider provider : providers) {
            provider.sendEvent(key, category, label, parameters);
        }
    }

    public void setScreen(Activity activity, String screenName, Map<String, String> parameters) {
        for (AnalyticsProvider provider : providers) {
            provider.setScreen(activity, screenName, parameters);
        }
    }

    public void setEnabled(boolean enable) {
        for (AnalyticsProvider provider : providers) {
            provider.setEnabled(enable);
        }
    }

    public void setUserInfo(Map<String, String> dimensions, Map<String, List<String>> metaArrays) {
        for (AnalyticsProvider provider : providers) {
            provider.setUserInfo(dimensions, metaArrays);
        }
    }

    public void trackNotificationOpen(String campaignId) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pugpigCampaignID", campaignId);
        sendEvent("BoltNotificationOpen", "Notification", campaignId, parameters);
    }

    public void trackTooltipDisplayed(String id) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pugpigTooltipID", id);
        sendEvent("BoltTooltipDisplayed", "Tooltip", id, parameters);
    }

    public void trackTooltipDismissed(String id, boolean explicit) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("pugpigTooltipID", id);
        parameters.put("pugpigTooltipDismissExplicit", Boolean.toString(explicit));
        sendEvent("BoltTooltipDismissed", "Tooltip", id, parameters);
    }
}
