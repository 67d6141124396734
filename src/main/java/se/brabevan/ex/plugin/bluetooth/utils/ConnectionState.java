/*
 * Lists the three connection states a link can be reported in.
 */
package se.brabevan.ex.plugin.bluetooth.utils;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
