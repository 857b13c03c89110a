/*
 * Immutable holder whose fields are set once in the constructor; only the name and the privacy
 * policy URL are read back, for the row text and the tap action.
 */
package com.mirevex.app.adapter;

/**
 * One ad provider in the consent form's provider list: id, name and privacy policy URL.
 */
public class AdProviderItem {

    private final String id;
    private final String name;
    private final String privacyPolicyUrl;

    public AdProviderItem(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
