package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

/** One analytics service; Analytics hands every call to each provider. */
public abstract class AnalyticsProvider {
    /** Set when one account gathers several publications, so user ids must be kept apart. */
    protected final boolean isAggregate;

    protected AnalyticsProvider(BoltConfig.AnalyticsProviderConfig config, boolean aggregate) {
        this.isAggregate = aggregate;
    }

    public abstract void sendEvent(String key, String category, String label, Map<String, String> parameters);

    public abstract void setScreen(Activity activity, String screenName, Map<String, String> parameters);

    public abstract void setEnabled(boolean enable);

    public abstract void setUserInfo(Map<String, String> dimensions, Map<String, List<String>> metaArrays);
}
