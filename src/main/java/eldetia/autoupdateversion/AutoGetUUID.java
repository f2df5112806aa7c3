/*
 * Fetches a numeric uuid from the server. The constructor logs device details and starts a
 * background thread that posts device and config fields as JSON to GetUUIDUrl. The thread reads
 * data.uuid from the reply and sends it through a Handler bound to the constructing thread. There,
 * the static onGetUUIDEnd passes it to the callback of the most recently constructed instance, and
 * every failure yields 0.
 */
package eldetia.autoupdateversion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;

import demo.SystemUtil;

import eldetia.game.config.config;

import org.json.JSONObject;

public class AutoGetUUID {

    /**
     * Overwritten by each constructor call; onGetUUIDEnd reads it to find the callback.
     */
    private static AutoGetUUID s_instance;
    private Context m_context = null;
    private ValueCallback<Integer> m_pCallback;
    private static final int UUID_CHECKCOMPLETED = 1;
    /**
     * Created during construction, so the Handler binds to the constructing thread's Looper, and
     * the callback runs there rather than on the network thread.
     */
    Handler uuidHandler = new UuidHandle();

    /**
     * The callback and context are stored before getUUID starts the thread, so the reply can
     * always reach them.
     */
    public AutoGetUUID(Context p_context,ValueCallback<Integer> callback)
    {
        m_pCallback =callback;
        s_instance = this;
        m_context = p_context;
        showSystemParameter();
        getUUID();
    }

    private void showSystemParameter()
    {
        String TAG="系统参数：";
        Log.e(TAG, "手机厂商：" + SystemUtil.getDeviceBrand());
        Log.e(TAG, "手机型号：" + SystemUtil.getSystemModel());
        Log.e(TAG, "手机当前系统语言：" + SystemUtil.getSystemLanguage());
        Log.e(TAG, "Android系统版本号：" + SystemUtil.getSystemVersion());
        Log.e(TAG, "AndroidId：" + SystemUtil.getAndroidId(m_context));
        // A missing or non-numeric ChannelCode makes Integer.valueOf throw here, outside any try.
        Log.e(TAG, "ChannelCode：" + Integer.valueOf(config.GetInstance().getProperty("ChannelCode")));
        Log.e(TAG, "AppVersion：" + config.GetInstance().getProperty("AppVersion"));
    }
    public static void DelInstance() {
        s_instance = null;
    }
    public static AutoGetUUID getInstance() {
        return s_instance;
    }
    /**
     * Static, so the value goes to whichever instance s_instance currently holds.
     */
    public static void onGetUUIDEnd(int uuid) {
        AutoGetUUID.getInstance().m_pCallback.onReceiveValue(uuid);
    }

    //1 请求服务器
    public void getUUID() {
        //1检查uuid

        new Thread() {
            @Override
            public void run() {
                //1.1 获取uuid
                String url = config.GetInstance().getProperty("GetUUIDUrl");
                try {
                    Log.i("", "uuid url=" + url);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("macId", SystemUtil.getAndroidId(m_context));
                    jsonParam.put("model",  SystemUtil.getSystemModel());
                    jsonParam.put("channelCode",  Integer.valueOf(config.GetInstance().getProperty("ChannelCode")));
                    jsonParam.put("appVersion",  config.GetInstance().getProperty("AppVersion"));
                    jsonParam.put("sysType", "android");
                    jsonParam.put("sysVersion", SystemUtil.getSystemVersion());
                    String resp = NetHelper.httpStringPost(url, jsonParam);
                    parseUUID(resp);
                } catch (Exception e) {
                    Log.e("", "an error occured when collect crash info", e);
                    // Any failure while building or posting the request, including a bad
                    // ChannelCode, delivers 0 in place of a uuid.
                    uuidHandler.sendMessage(uuidHandler.obtainMessage(UUID_CHECKCOMPLETED, 0));
                }
            }
        }.start();
    }

    //2 回包检查
    public void parseUUID(String response) {
        try {
            //解析uuid，解析失败时返回0
            JSONObject obj = new JSONObject(response);
            // getString throws when code or msg is missing, so the reply must carry both keys even
            // though only data is used.
            String code = obj.getString("code");
            String msg = obj.getString("msg");
            JSONObject data = obj.getJSONObject("data");
            // For a reply like {"code":"0","msg":"ok","data":{"uuid":42}} this yields 42.
            int uuid = data.getInt("uuid");
            uuidHandler.sendMessage(uuidHandler.obtainMessage(UUID_CHECKCOMPLETED, uuid));
        } catch (Throwable t) {
            Log.e("", "Could not parse malformed JSON: \"" + response + "\"");
            uuidHandler.sendMessage(uuidHandler.obtainMessage(UUID_CHECKCOMPLETED, 0));
        }
    }
    public Context getContext() {
        return m_context;
    }

    private static class UuidHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UUID_CHECKCOMPLETED) {
                // obj holds the boxed Integer put in by obtainMessage, so the cast always matches.
                onGetUUIDEnd((Integer) msg.obj);
            }
        }
    }
}
