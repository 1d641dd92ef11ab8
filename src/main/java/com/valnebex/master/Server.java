/*
 * Plain holder for a server's name, flag resource id and status string. The fields are set once in
 * the constructor and only read afterwards.
 */
package com.valnebex.master;

public class Server {
    private String name;
    private int flagResId;
    private String status;

    public Server(String name, int flagResId, String status) {
        this.name = name;
        this.flagResId = flagResId;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getFlagResId() {
        return flagResId;
    }

    public String getStatus() {
        return status;
    }
}
