/*
 * Starts the game in a full-screen activity: it shows a splash dialog, loads config.ini, then asks
 * the server for a uuid. Once the uuid arrives, it builds the game engine and swaps the splash for
 * the engine's view. With no network, a dialog offers the wireless settings, and returning from
 * them re-enters through onActivityResult, checkApkUpdate and then getUUID. Pause, resume and
 * destroy are forwarded to the engine only after initEngine has set isLoad, and onDestroy also
 * posts a close notice for the current uuid.
 */
package demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import java.io.InputStream;

import eldetia.autoupdateversion.AutoGetUUID;
import eldetia.autoupdateversion.AutoUpdateAPK;
import eldetia.autoupdateversion.NetHelper;
import eldetia.game.IMarket.IPlugin;
import eldetia.game.IMarket.IPluginRuntimeProxy;
import eldetia.game.Market.GameEngine;
import eldetia.game.config.config;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null until initEngine runs, which is why every lifecycle forward checks isLoad first.
     */
    private IPlugin mPlugin = null;
    private IPluginRuntimeProxy mProxy = null;
    /**
     * Set to true only as the last step of initEngine, after mPlugin exists and its view is shown.
     */
    boolean isLoad = false;
    public static SplashDialog mSplashDialog;
    boolean isExit = false;
    /**
     * Stays 0 when no uuid was obtained, because AutoGetUUID delivers 0 on every failure; a
     * nonzero value adds the query parameter and triggers the load notice.
     */
    private int m_uuid;

    /**
     * Request code that settingNetwork passes to startActivityForResult; onActivityResult reacts
     * to this code only.
     */
    public final static int AR_CHECK_UPDATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 隐藏状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //2. 总控启动页
        JSBridge.mMainActivity = this;
        // The splash stays up until initEngine dismisses it after the engine view is set.
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.showSplash();

        //3. 读取游戏配置表
        InputStream inputStream = getClass().getResourceAsStream("/assets/config.ini"); //从asset文件夹下读取
        // Must precede getUUID, because isOpenNetwork and AutoGetUUID both read this config.
        config.GetInstance().init(inputStream);

        //4。直接获取Uuid，是否登陆过，有就是uuid
        getUUID(this);
    }
    /**
     * Runs from the getUUID callback on every outcome, including uuid 0; options are set before
     * game_plugin_init, and the view is fetched only after init.
     */
    public void initEngine()
    {
        mProxy = new RuntimeProxy(MainActivity.this);
        mPlugin = new GameEngine(MainActivity.this);
        mPlugin.game_plugin_set_runtime_proxy(mProxy);
        //不使用localize.js
        mPlugin.game_plugin_set_option("localize", "false");
        //设置游戏入口Url
        String Url = "https://game.example/a/";
        if(m_uuid!=0)
        {
            Url+="?uuid=";
            Url+=String.valueOf(m_uuid);
        }
        mPlugin.game_plugin_set_option("gameUrl",Url);
        mPlugin.game_plugin_init(3);//3。游戏引擎初始化
        View v = mPlugin.game_plugin_get_view();
        //显示游戏
        setContentView(v);
        // The splash is dismissed only after the engine view has become the content, so the screen
        // is never left empty.
        mSplashDialog.dismiss();
        isLoad = true;
    }
    /**
     * Returns true without probing when m_bCheckNetwork is off; otherwise an active network must
     * exist and be both available and connected.
     */
    public boolean isOpenNetwork(Context context) {
        if (!config.GetInstance().m_bCheckNetwork) {
            return true;
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable()
                && connManager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }
    /**
     * p_nType is used as the request code, so the answer from the settings screen comes back to
     * onActivityResult under that value.
     */
    public void settingNetwork(Context context, final int p_nType) {// 提示对话框
        AlertDialog.Builder pBuilder = new AlertDialog.Builder(context);
        pBuilder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?");

        pBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_pDialog, int which) {
                Intent intent;
                try {
                    String sdkVersion = android.os.Build.VERSION.SDK;
                    // Above API 10 (GINGERBREAD_MR1) the public wireless-settings action is used;
                    // older releases target the settings component directly.
                    if (Integer.valueOf(sdkVersion) > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        ComponentName comp = new ComponentName("com.android.settings",
                                "com.android.settings.WirelessSettings");
                        intent.setComponent(comp);
                        intent.setAction("android.intent.action.VIEW");
                    }
                    ((Activity) context).startActivityForResult(intent, p_nType);
                } catch (Exception e) {
                    // When launching settings fails, no activity result follows, so the startup
                    // chain does not resume on its own.
                    e.printStackTrace();
                }
            }
        });

        pBuilder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing "否" ends the activity rather than continuing without network.
                dialog.cancel();
                ((Activity) context).finish();
            }
        });

        AlertDialog alertdlg = pBuilder.create();
        // Tapping outside cannot close the dialog, so the user has to pick one of the two buttons.
        alertdlg.setCanceledOnTouchOutside(false);
        alertdlg.show();
    }
    public void getUUID(Context context) {
        if (isOpenNetwork(context)) {
            new AutoGetUUID(context, new ValueCallback<Integer>() {
                public void onReceiveValue(Integer integer)
                {
                    m_uuid = integer;
                    // The load notice is sent only for a real uuid, but the engine starts either
                    // way.
                    if(m_uuid!=0)
                    {
                        notifyServerLoad();
                    }
                    initEngine();
                }}
            );
        } else {
            // After settings, onActivityResult resumes through checkApkUpdate, which then runs
            // getUUID.
            settingNetwork(context, AR_CHECK_UPDATE);
        }
    }
    /**
     * The post runs on its own thread because Android forbids network calls on the main thread;
     * success or failure is only logged, and m_uuid is read when the thread runs.
     */
    public void notifyServerLoad() {
        new Thread() {
            @Override
            public void run() {
                String url = config.GetInstance().getProperty("GameLoadUrl");
                try {
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("uuid", m_uuid);

                    NetHelper.httpStringPost(url, jsonParam);
                    Log.e("","通知服务器加载成功");
                } catch (Exception e) {
                    Log.e("", "通知服务器加载失败，应该是无法连接到"+url);
                }
            }
        }.start();
    }
    /**
     * Same pattern as notifyServerLoad but posts to GameCloseUrl; the thread is started from
     * onDestroy and outlives the activity.
     */
    public void notifyServerClose() {
        new Thread() {
            @Override
            public void run() {
                String url = config.GetInstance().getProperty("GameCloseUrl");
                try {
                    Log.i("", "close url=" + url);
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("uuid", m_uuid);

                    NetHelper.httpStringPost(url, jsonParam);
                    Log.e("","通知服务器关闭成功");
                } catch (Exception e) {
                    Log.e("", "通知服务器加载关闭，应该是无法连接到"+url);
                }
            }
        }.start();
    }
    /**
     * If IsHandleUpdateAPK is "0" or absent, the callback gets 1 at once; otherwise
     * AutoUpdateAPK's result is passed through unchanged.
     */
    public void checkApkUpdate(final Context context, final ValueCallback<Integer> callback)
    {
        if (isOpenNetwork(context))
        {
            if ("0".equals(config.GetInstance().getProperty("IsHandleUpdateAPK", "0")))
            {
                Log.e("0","==============Java流程 checkApkUpdate 不许要自己管理update");
                callback.onReceiveValue(1);
            } else {
                Log.e("0","==============Java流程 checkApkUpdate");
                new AutoUpdateAPK(context, new ValueCallback<Integer>() {
                    @Override
                    public void onReceiveValue(Integer integer) {
                        Log.e("onRev", ">>>>>>>>>>>>>>>>>>");
                        callback.onReceiveValue(integer);
                    }
                });
            }
        }else {
            // Without network the callback is never invoked; the flow resumes only through
            // onActivityResult.
            settingNetwork(context, AR_CHECK_UPDATE);
        }
    }
    public void checkApkUpdate(final Context context)
    {
        // A result of 1 continues to fetching the uuid, and any other value closes the activity.
        checkApkUpdate(context,new ValueCallback<Integer>()
        {
            public void onReceiveValue(Integer integer)
            {
                if (1==integer)
                {
                    Log.e("initEn", ">>>>>>>>>>>>>>>>>>");
                    getUUID(MainActivity.this);
                }
                else
                {
                    MainActivity.this.finish();
                }
            }
        });
    }
    /**
     * resultCode is ignored; returning from settings re-checks the network, so the settings dialog
     * keeps returning until a connection exists or the user declines.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case AR_CHECK_UPDATE:
                checkApkUpdate(this);
                break;
            default:
                break;
        }
    }
    protected void onPause()
    {
        super.onPause();
        if (isLoad) {
            mPlugin.game_plugin_onPause();
        }
    }
    protected void onResume()
    {
        super.onResume();
        if (isLoad) {
            mPlugin.game_plugin_onResume();
        }
    }
    protected void onDestroy()
    {
        // Posted before teardown with whatever uuid was obtained, possibly 0.
        notifyServerClose();
        super.onDestroy();
        if (isLoad) {
            mPlugin.game_plugin_onDestory();
        }
    }

    /**
     * Only delegates, so the default back-key handling applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
