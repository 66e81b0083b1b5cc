// Stand-in for the engine's script call (a host program that no registry serves): the call's
// parameters, and the page's callback that success and error hand their results back to.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** The page's callback; err is null on the success side. */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err, boolean finished);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    /** The raw value: a string, a JSON object or array, a number; null when missing. */
    public Object optObject(String name) {
        return params.opt(name);
    }

    public void success(JSONObject ret, boolean finished) {
        callback.onResult(ret, null, finished);
    }

    public void error(JSONObject ret, JSONObject err, boolean finished) {
        callback.onResult(ret, err, finished);
    }
}
