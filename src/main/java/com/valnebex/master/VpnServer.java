/*
 * Server record. Connection data and credentials are fixed at construction, and only ping can
 * change later, through setPing.
 */
package com.valnebex.master;

public class VpnServer {
    public final String title;
    public final String country;
    public final String ip;
    public final int port;
    public final String flagUrl;
    public final boolean premium;
    public final String socks5Username;
    public final String socks5Password;
    public final String v2rayConfig;
    public long ping;

    public VpnServer(String title, String country, String ip, int port, String flagUrl, boolean premium, String socks5Username, String socks5Password, String v2rayConfig) {
        this.title = title;
        this.country = country;
        // The ip, both credentials and the V2Ray config become empty strings when null, so callers
        // can call isEmpty on them directly. Title, country and flag URL are kept as given and may
        // be null.
        this.ip = ip != null ? ip : "";
        this.port = port;
        this.flagUrl = flagUrl;
        this.premium = premium;
        this.socks5Username = socks5Username != null ? socks5Username : "";
        this.socks5Password = socks5Password != null ? socks5Password : "";
        this.v2rayConfig = v2rayConfig != null ? v2rayConfig : "";
        // -1 marks a ping that has not been measured. ServerAdapter shows any negative ping as "--
        // ms".
        this.ping = -1;
    }

    // Getters
    public String getTitle() { return title; }
    public String getCountry() { return country; }
    public int getPort() { return port; }
    public String getIp() { return ip; }
    public String getFlagUrl() { return flagUrl; }
    public boolean isPremium() { return premium; }
    public String getSocks5Username() { return socks5Username; }
    public String getSocks5Password() { return socks5Password; }
    public String getV2rayConfig() { return v2rayConfig; }

    // Ping getter and setter
    public long getPing() { return ping; }
    public void setPing(long pingMs) {
        this.ping = pingMs;
    }
}
