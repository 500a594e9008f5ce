package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONObject;

/** The app's configuration, as read from the config asset. */
public class BoltConfig {
    public int version;
    public AppIdentifiersConfig appIdentifiers;
    public ContentConfig timeline;
    public ContentConfig storefront;
    public MixPanelConfig mixpanel;
    public OneSignalConfig oneSignal;

    public BoltConfig(JSONObject json) {
        version = json.optInt("version");
        appIdentifiers = new AppIdentifiersConfig(json.optJSONObject("app_identifiers"));
        timeline = json.has("timeline") ? new ContentConfig(json.optJSONObject("timeline")) : null;
        storefront = json.has("storefront") ? new ContentConfig(json.optJSONObject("storefront")) : null;
        JSONObject analytics = json.optJSONObject("analytics");
        mixpanel = new MixPanelConfig(analytics.optJSONObject("mixpanel"));
        oneSignal = new OneSignalConfig(analytics.optJSONObject("onesignal"));
    }

    /** The timeline when one is configured, else the storefront. */
    public ContentConfig timelineOrStorefront() {
        return timeline != null ? timeline : storefront;
    }

    public static class AppIdentifiersConfig {
        public String app_name;
        public String account_name;
        public String account_code;
        public String account_external_id;
        public String publication_name;
        public String publication_code;
        public String publication_external_id;

        public AppIdentifiersConfig(JSONObject json) {
            app_name = JSONUtils.string(json, "app_name", null);
            account_name = JSONUtils.string(json, "account_name", null);
            account_code = JSONUtils.string(json, "account_code", null);
            account_external_id = JSONUtils.string(json, "account_external_id", null);
            publication_name = JSONUtils.string(json, "publication_name", null);
            publication_code = JSONUtils.string(json, "publication_code", null);
            publication_external_id = JSONUtils.string(json, "publication_external_id", null);
        }
    }

    /** Web content the app shows: its address and the version of its feed. */
    public static class ContentConfig {
        public String url;
        public String version;

        public ContentConfig(JSONObject json) {
            url = JSONUtils.string(json, "url", null);
            version = JSONUtils.string(json, "version", null);
        }
    }

    /** What every analytics provider's entry has. */
    public static class AnalyticsProviderConfig {
        public boolean aggregate;

        public AnalyticsProviderConfig(JSONObject json) {
            aggregate = json.optBoolean("aggregate");
        }
    }

    public static class MixPanelConfig extends AnalyticsProviderConfig {
        public String token;
        public String server;

        public MixPanelConfig(JSONObject json) {
            super(json);
            token = JSONUtils.string(json, "token", null);
            server = JSONUtils.string(json, "server", null);
        }
    }

    public static class OneSignalConfig extends AnalyticsProviderConfig {
        public String appId;

        public OneSignalConfig(JSONObject json) {
            super(json);
            appId = JSONUtils.string(json, "app_id", null);
        }
    }
}
