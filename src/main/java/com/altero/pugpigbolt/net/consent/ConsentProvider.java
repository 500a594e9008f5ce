package com.altero.pugpigbolt.net.consent;

/** A consent management platform, asked by the web content through the consent bridge. */
public interface ConsentProvider {
    enum Status {
        unknown,
        not_required,
        required,
        obtained,
        no_provider
    }

    /** The stored consent value under the key, "" when there is none. */
    String getConsentData(String key);

    Status getConsentStatus();
}
