// Stand-in for the SOCKS5 tunnel, a device-level VPN service that can't be had here: it keeps the
// SOCKS5 server it is sent and stays started until told to disconnect, but moves no traffic.
package hev.sockstun;

import android.content.Intent;
import android.net.VpnService;

public class TProxyService extends VpnService {
    private String socks5Address;
    private int socks5Port;
    private String socks5Username;
    private String socks5Password;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "hev.sockstun.DISCONNECT".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && "hev.sockstun.CONNECT".equals(intent.getAction())) {
            socks5Address = intent.getStringExtra("socks5_address");
            socks5Port = intent.getIntExtra("socks5_port", 0);
            socks5Username = intent.getStringExtra("socks5_username");
            socks5Password = intent.getStringExtra("socks5_password");
        }
        return START_STICKY;
    }
}
