// Stand-in for the consent SDK's ad provider: a() id, b() name, c() privacy policy URL.
package com.google.ads.consent;

public class AdProvider {
    private final String id, name, privacyPolicyUrl;

    AdProvider(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String a() {
        return id;
    }

    public String b() {
        return name;
    }

    public String c() {
        return privacyPolicyUrl;
    }
}
