package com.altero.pugpigbolt.net.consent;

import android.content.SharedPreferences;
import android.text.TextUtils;

/** Reads the IAB TCF v2 values that a consent platform stores in the SharedPreferences. */
public class TCFConsentProvider implements ConsentProvider {
    private final SharedPreferences preferences;

    public TCFConsentProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getConsentData(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? "" : value.toString();
    }

    @Override
    public Status getConsentStatus() {
        if (!preferences.contains("IABTCF_gdprApplies")) {
            return Status.unknown;
        }
        if (preferences.getInt("IABTCF_gdprApplies", 0) != 1) {
            return Status.not_required;
        }
        return TextUtils.isEmpty(preferences.getString("IABTCF_TCString", null)) ? Status.required : Status.obtained;
    }
}
