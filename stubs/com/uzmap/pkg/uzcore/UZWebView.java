// Stand-in for the engine's page (a host program that no registry serves): it only carries the
// app's feature settings that the page was created with.
package com.uzmap.pkg.uzcore;

import org.json.JSONObject;

public class UZWebView {

    /** Feature settings by feature name, e.g. {"webSocket":{"isGlobal":"false"}}. */
    private final JSONObject features;

    public UZWebView(JSONObject features) {
        this.features = features;
    }

    /** The setting's value, or null when the app does not set it. */
    public String getFeatureValue(String feature, String key) {
        JSONObject settings = features.optJSONObject(feature);
        return settings == null ? null : settings.optString(key, null);
    }
}
