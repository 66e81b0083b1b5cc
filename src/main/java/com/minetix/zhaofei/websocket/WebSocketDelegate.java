/*
 * Holds one WebSocket connection and one listener context in static fields, so every module
 * instance running in global mode shares them. open replaces the client and starts connecting; the
 * client's callbacks run on the socket's own thread and turn each connect, message, close and
 * error into a JSON object. sendListenerContext forwards that object to whichever listener was
 * stored last, and the module's send and close read webSocketClient directly.
 */
package com.minetix.zhaofei.websocket;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketDelegate extends ApplicationDelegate{

    // 用于接收 WebSocket 事件回调
    public static UZModuleContext moduleListenerContext;

    // webSocket
    public static WebSocketClient webSocketClient;

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {

    }

    @Override
    public boolean supportMulti() {
        return true;
    }

    /**
     * 建立webSocket连接
     * @param url  地址
     */
    public static void open(String url) {
        try {
            // Closes any previous client first, so calling open twice leaves no old socket running.
            WebSocketClient previous = webSocketClient;
            if (previous != null) {
                previous.close();
            }
            // Draft_6455 selects the standard RFC 6455 protocol. The earlier client's close is
            // asynchronous, so its Closed event can still reach the listener after this client is
            // created.
            webSocketClient = new WebSocketClient(new URI(url), new Draft_6455()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("status", true);
                        ret.put("evenType", "Connected");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendListenerContext(ret, null);
                }

                @Override
                public void onMessage(String message) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("status", true);
                        ret.put("evenType", "ReturnData");
                        // Each text frame becomes one ReturnData event carrying the raw string,
                        // e.g. {"status":true,"evenType":"ReturnData","data":"hi"}.
                        ret.put("data", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendListenerContext(ret, null);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    try {
                        // Clears the shared field so send and close report "call open first" after
                        // a disconnect, unless a newer client has replaced this one.
                        if (webSocketClient == this) {
                            webSocketClient = null;
                        }
                    } catch (Exception e) {
                    }
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("status", true);
                        ret.put("evenType", "Closed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendListenerContext(ret, null);
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    try {
                        ret.put("status", false);
                        err.put("code", 1);
                        err.put("msg", e.getMessage());
                    } catch (JSONException e1) {
                        e.printStackTrace();
                    }
                    // A non-null err makes sendListenerContext call error instead of success, with
                    // status false and the exception message under msg.
                    sendListenerContext(ret, err);
                }
            };
            // connect returns at once and performs the handshake on a background thread, so open
            // returns before onOpen or onError fires.
            webSocketClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     *   处理需要回调的结果
     * @param ret 传回的Json
     * @param err  null为成功
     */
    public static void sendListenerContext(JSONObject ret, JSONObject err) {
        // Every listener event passes false as the last argument, while the module's direct
        // replies to open, send and close pass true to success.
        if (moduleListenerContext != null) {
            if (err == null) {
                moduleListenerContext.success(ret, false);
            } else {
                moduleListenerContext.error(ret, err, false);
            }
        }
    }
}
