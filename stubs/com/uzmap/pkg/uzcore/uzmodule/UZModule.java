// Stand-in for the engine's module base class (a host program that no registry serves).
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** Answers from the feature settings of the page that this module was created for. */
    public String getFeatureValue(String feature, String key) {
        return webView.getFeatureValue(feature, key);
    }

    /** Called by the engine when the page goes away. */
    protected void onClean() {
    }
}
