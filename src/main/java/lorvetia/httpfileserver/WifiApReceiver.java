package lorvetia.httpfileserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hotspot state receiver: a hotspot turned on or off may change the server's address.
 */
public class WifiApReceiver extends BroadcastReceiver {
    public final ServerService service;

    public WifiApReceiver(ServerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each hotspot broadcast is handled the same as any other network change, forwarded to the
        // service given at construction.
        ServerService.onNetworkChanged(service);
    }
}
