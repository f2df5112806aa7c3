/*
 * Implements the plug-in contract with a WebView. Options collected by game_plugin_set_option
 * before init decide what gets loaded, game_plugin_init creates the view and loads the page, and
 * pause, resume and destroy are forwarded to that view. The runtime proxy is stored but not
 * otherwise used here.
 */
package eldetia.game.Market;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import eldetia.game.IMarket.IPlugin;
import eldetia.game.IMarket.IPluginRuntimeProxy;

/**
 * The plain engine: the game at option gameUrl is a web game, run in a WebView.
 */
public class GameEngine implements IPlugin {

    private final Context m_context;
    /**
     * Setting a key again overwrites it, so the last value given before init wins.
     */
    private final Map<String, String> m_options = new HashMap<>();
    private IPluginRuntimeProxy m_proxy;
    private WebView m_webView;

    public GameEngine(Context p_context) {
        m_context = p_context;
    }

    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy p_proxy) {
        m_proxy = p_proxy;
    }

    public void game_plugin_set_option(String p_key, String p_value) {
        m_options.put(p_key, p_value);
    }

    public void game_plugin_init(int p_nParam) {
        m_webView = new WebView(m_context);
        m_webView.getSettings().setJavaScriptEnabled(true);
        // 页面在游戏里打开，不跳到浏览器
        m_webView.setWebViewClient(new WebViewClient());
        // gameUrl must already be set; init must also precede game_plugin_get_view and the
        // lifecycle calls, since all of them use m_webView.
        m_webView.loadUrl(m_options.get("gameUrl"));
    }

    public View game_plugin_get_view() {
        return m_webView;
    }

    public void game_plugin_onPause() {
        m_webView.onPause();
    }

    public void game_plugin_onResume() {
        m_webView.onResume();
    }

    public void game_plugin_onDestory() {
        m_webView.destroy();
    }
}
