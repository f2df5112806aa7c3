package demo;

import android.app.Activity;

import eldetia.game.IMarket.IPluginRuntimeProxy;

/**
 * What the activity hands to the game engine.
 */
public class RuntimeProxy implements IPluginRuntimeProxy {

    private final Activity m_activity;

    public RuntimeProxy(Activity p_activity) {
        m_activity = p_activity;
    }
}
