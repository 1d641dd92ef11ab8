// Stand-in for the V2Ray engine's constants: the connection states it announces.
package dev.dev7.lib.v2ray.utils;

public final class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED,
        DISCONNECTED
    }
}
