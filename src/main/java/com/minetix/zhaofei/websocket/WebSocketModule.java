/*
 * Exposes open, send, close and addEventListener to scripts and runs them in one of two modes,
 * chosen once per instance from the isGlobal feature value. In global mode the calls act on the
 * static client and listener in WebSocketDelegate, which every instance shares. In per-instance
 * mode each module keeps its own client and listener in instance fields and closes them in
 * onClean. open, send and close answer their caller directly, while connection events go to the
 * listener context through the matching sendListenerContext.
 */
package com.minetix.zhaofei.websocket;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketModule extends UZModule {

    /**
     *   底层WebSocket连接
     */
    private WebSocketClient webSocketClient;

    public WebSocketModule(UZWebView webView) {
        super(webView);


    }

    /**
     *  监听是否为全局监听还是局部监听
     */
    private String modulename = "webSocket";
    private Boolean mIsGlobal = true;
    {
        try {
            // This initializer runs after super(webView) and before the rest of the constructor
            // body, so the feature value is read once per instance and the mode never changes
            // afterwards.
            String isGlobal = getFeatureValue(modulename, "isGlobal");
            // A value that is a suffix of "true", such as "true" itself, keeps global mode, and
            // any other string selects per-instance mode; a null value makes endsWith throw, and
            // the catch turns that back into global mode.
            if ("true".endsWith(isGlobal)) {
                mIsGlobal = true;
            } else {
                mIsGlobal = false;
            }
        } catch (Exception e) {
            mIsGlobal = true;
        }
    }

    /**
     * 用于接收 WebSocket 事件回调
     */
    private UZModuleContext moduleListenerContext;


    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        // Only one listener is kept per mode, so a second call replaces the first. In global mode
        // the replacement also redirects events from the client opened by any other instance.
        if (mIsGlobal) {
            WebSocketDelegate.moduleListenerContext = moduleContext;
        } else {
            moduleListenerContext = moduleContext;
        }
    }

    /**
     *  建立webSocket连接
     * @param moduleContext
     */
    public void jsmethod_open(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        // A missing url gets an error reply, and no connection attempt is made.
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            try {
                ret.put("status", false);
                err.put("code", "1");
                err.put("msg", "url不能为空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, false);
        } else {
            if (mIsGlobal) {
                WebSocketDelegate.open(url);
            } else {
                try {
                    // Mirrors WebSocketDelegate.open but stores the client in this instance's
                    // field; closing the earlier client first keeps at most one connection per
                    // instance.
                    WebSocketClient previous = webSocketClient;
                    if (previous != null) {
                        previous.close();
                    }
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
                            // Calls this instance's sendListenerContext rather than the static
                            // one, so only the listener registered on this module hears these
                            // events.
                            sendListenerContext(ret, null);
                        }

                        @Override
                        public void onMessage(String message) {
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("status", true);
                                ret.put("evenType", "ReturnData");
                                ret.put("data", message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendListenerContext(ret, null);
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            try {
                                // Runs on the socket's thread, not the caller's. A close arriving
                                // from an old client leaves a newer client started by a second
                                // open in place.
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
                            sendListenerContext(ret, err);
                        }
                    };
                    webSocketClient.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            // Reached in both modes as soon as connecting has started, so status true does not
            // mean the handshake succeeded; success or failure is reported later, to the listener
            // only.
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
        }
    }

    /**
     * 发送数据
     * @param moduleContext
     */
    public void jsmethod_send(final UZModuleContext moduleContext) {
        // The two branches differ only in which client field they read; both reply with the same
        // error when there is no open connection.
        if (mIsGlobal) {
            // Read once, since the socket's thread may clear the shared field at any time.
            WebSocketClient client = WebSocketDelegate.webSocketClient;
            // A client that is still connecting or already closing cannot send either.
            if (client == null || !client.isOpen()) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("status", false);
                    err.put("code", "1");
                    err.put("msg", "请先调用open接口");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, false);
                return;
            }
            Object data = moduleContext.optObject("data");
            // A missing data argument still sends a frame containing a single space; any other
            // value is sent as its toString text.
            if (data == null) {
                client.send(" ");
            } else {
                client.send(data.toString());
            }

        } else {
            WebSocketClient client = webSocketClient;
            if (client == null || !client.isOpen()) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("status", false);
                    err.put("code", "1");
                    err.put("msg", "请先调用open接口");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, false);
                return;
            }
            Object data = moduleContext.optObject("data");
            if (data == null) {
                client.send(" ");
            } else {
                client.send(data.toString());
            }
        }
        // Reached only after send has returned without throwing in either branch.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     *   关闭连接
     * @param moduleContext
     */
    public void jsmethod_close(final UZModuleContext moduleContext) {
        if (mIsGlobal) {
            WebSocketClient client = WebSocketDelegate.webSocketClient;
            // Only null is checked here, unlike send, so closing a client that is still connecting
            // or already closing is accepted and reports success.
            if (client == null) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("status", false);
                    err.put("code", "1");
                    err.put("msg", "请先调用open接口");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, false);
                return;
            }
            // The field stays set until onClose fires asynchronously, so send also checks that the
            // connection is open.
            client.close();
        } else {
            WebSocketClient client = webSocketClient;
            if (client == null) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("status", false);
                    err.put("code", "1");
                    err.put("msg", "请先调用open接口");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, false);
                return;
            }
            client.close();
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     *   处理需要回调的结果
     * @param ret 传回的Json
     * @param err  null为成功
     */
    public void sendListenerContext(JSONObject ret, JSONObject err) {
        // Same routing as WebSocketDelegate.sendListenerContext but against the per-instance
        // listener; with no listener registered the event is dropped.
        if (moduleListenerContext != null) {
            if (err == null) {
                moduleListenerContext.success(ret, false);
            } else {
                moduleListenerContext.error(ret, err, false);
            }
        }
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Cleanup touches only per-instance state, so in global mode the shared client and
        // listener in WebSocketDelegate stay alive after this module is cleaned.
        if (!mIsGlobal) {
            WebSocketClient client = webSocketClient;
            if (client != null) {
                client.close();
            }
            // The field is cleared at once rather than in onClose, so that client's later onClose
            // sees a different value and leaves the field alone. Its Closed event then finds no
            // listener once the next line has run.
            webSocketClient = null;
            moduleListenerContext = null;
        }
    }
}
