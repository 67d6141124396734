package se.brabevan.ex.plugin.bluetooth.utils;

/**
 * Where the plugin's messages go.
 */
public interface PluginCallback {
    void call(String message);
}
