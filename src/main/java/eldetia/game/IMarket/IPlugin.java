package eldetia.game.IMarket;

import android.view.View;

/**
 * A game engine plug-in: set its options, init it, show its view and pass on the lifecycle.
 */
public interface IPlugin {

    void game_plugin_set_runtime_proxy(IPluginRuntimeProxy p_proxy);

    void game_plugin_set_option(String p_key, String p_value);

    void game_plugin_init(int p_nParam);

    View game_plugin_get_view();

    void game_plugin_onPause();

    void game_plugin_onResume();

    void game_plugin_onDestory();
}
