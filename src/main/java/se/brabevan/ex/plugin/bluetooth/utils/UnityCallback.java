package se.brabevan.ex.plugin.bluetooth.utils;

import com.unity3d.player.UnityPlayer;

/**
 * Sends each message to a method of a Unity game object.
 */
public class UnityCallback implements PluginCallback {
    private final String objectName;
    private final String methodName;

    public UnityCallback(String objectName, String methodName) {
        this.objectName = objectName;
        this.methodName = methodName;
    }

    @Override
    public void call(String message) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }
}
