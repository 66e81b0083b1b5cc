package com.minetix.zhaofei.websocket;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Plays the engine's part: one page with the feature settings given as arguments
 * (feature.key=value, e.g. webSocket.isGlobal=false), and its WebSocketModule. Each line of
 * standard input is a script call, "method {json parameters}"; every callback is printed.
 */
public class WebSocketExample {

    /**
     * Each argument is feature.key=value; values stay strings, and a later argument with the same
     * feature and key replaces an earlier one.
     */
    public static void main(String[] args) throws Exception {
        JSONObject features = new JSONObject();
        for (String arg : args) {
            // The limit of 3 keeps any further dots or equals signs in the value, so "a.b=c.d"
            // gives "a", "b" and "c.d"; an argument lacking either separator throws below and ends
            // the program.
            String[] setting = arg.split("[.=]", 3);
            if (!features.has(setting[0])) {
                features.put(setting[0], new JSONObject());
            }
            features.getJSONObject(setting[0]).put(setting[1], setting[2]);
        }
        WebSocketModule module = new WebSocketModule(new UZWebView(features));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps spaces inside the JSON; a blank line yields one empty part and
            // is skipped.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            String name = call[0];
            try {
                JSONObject params = new JSONObject(call.length > 1 ? call[1] : "{}");
                // Only public jsmethod_ methods taking a UZModuleContext can be called; an unknown
                // name throws NoSuchMethodException, which is printed below.
                Method method = WebSocketModule.class.getMethod("jsmethod_" + name, UZModuleContext.class);
                method.invoke(module, new UZModuleContext(params, (ret, err, finished) ->
                        System.out.println(name + " ret " + ret + (err == null ? "" : " err " + err))));
            } catch (InvocationTargetException e) {
                System.out.println(name + " failed: " + e.getCause());
            } catch (Exception e) {
                System.out.println(name + " failed: " + e);
            }
        }
        // The page goes away; a global connection would otherwise keep the program alive.
        module.onClean();
        System.exit(0);
    }
}
