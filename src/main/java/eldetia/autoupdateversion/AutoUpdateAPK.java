/*
 * Constructing an instance starts the check at once. checkUpdate posts the app version and channel
 * code on a new thread, and parseUpdate runs on that same thread and sends exactly one message to
 * updateHandler. UpdateHandle then passes that message to onUpdateEnd on the handler's thread. The
 * static handler class reaches the instance through s_instance, so it always acts on the most
 * recently constructed checker.
 */
package eldetia.autoupdateversion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import eldetia.game.config.config;

import org.json.JSONObject;

/**
 * Asks the server for the newest APK on a background thread and hands the result to the callback
 * through updateHandler: 0 once a newer APK's download has started, else 1 (the installed version
 * goes on, also when the request or the reply fails).
 */
public class AutoUpdateAPK {

    /**
     * Static so that the static UpdateHandle class can reach the checker; each constructor call
     * replaces it.
     */
    private static AutoUpdateAPK s_instance;
    private Context m_context = null;
    private ValueCallback<Integer> m_pCallback;
    private static final int UPDATE_CHECKCOMPLETED = 1;
    // 与AutoGetUUID一样，绑定在构造它的线程上
    Handler updateHandler = new UpdateHandle();

    public AutoUpdateAPK(Context p_context, ValueCallback<Integer> callback)
    {
        m_pCallback = callback;
        s_instance = this;
        m_context = p_context;
        checkUpdate();
    }

    //1 请求服务器
    public void checkUpdate() {
        new Thread() {
            @Override
            public void run() {
                String url = config.GetInstance().getProperty("UpdateAPKUrl");
                String resp = null;
                try {
                    Log.i("", "update url=" + url);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("appVersion", config.GetInstance().getProperty("AppVersion"));
                    // ChannelCode is sent as a number; a non-numeric value throws here and is
                    // caught below, which leaves resp null.
                    jsonParam.put("channelCode", Integer.valueOf(config.GetInstance().getProperty("ChannelCode")));
                    resp = NetHelper.httpStringPost(url, jsonParam);
                } catch (Exception e) {
                    Log.e("", "检查更新失败，应该是无法连接到" + url, e);
                }
                // Runs after a failure too: a null response fails inside parseUpdate's try and is
                // caught there, so the callback still receives 1.
                parseUpdate(resp);
            }
        }.start();
    }

    //2 回包检查：版本不同时带上新APK的下载地址
    public void parseUpdate(String response) {
        String apkUrl = null;
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            // Only string equality is tested, so any different version gives a url. For example, a
            // reply of 2.0.0 against an installed 1.0.0 sets apkUrl, while an equal string leaves
            // it null.
            if (!data.getString("version").equals(config.GetInstance().getProperty("AppVersion"))) {
                apkUrl = data.getString("url");
            }
        } catch (Throwable t) {
            Log.e("", "Could not parse malformed JSON: \"" + response + "\"");
        }
        // One message per check; apkUrl stays null on an equal version, a missing field or
        // unparsable JSON.
        updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_CHECKCOMPLETED, apkUrl));
    }

    private void onUpdateEnd(String p_apkUrl) {
        if (p_apkUrl == null) {
            m_pCallback.onReceiveValue(1);
            return;
        }
        // Hands the URL to whatever app handles ACTION_VIEW, then reports 0 so the caller knows a
        // download began.
        m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_apkUrl)));
        m_pCallback.onReceiveValue(0);
    }

    private static class UpdateHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_CHECKCOMPLETED) {
                s_instance.onUpdateEnd((String) msg.obj);
            }
        }
    }
}
