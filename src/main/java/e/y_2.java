package e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lorvetia.httpfileserver.ServerService;

/**
 * Hotspot state receiver: a hotspot turned on or off may change the server's address.
 */
public class y_2 extends BroadcastReceiver {
    public final int mode;
    public final ServerService service;

    public y_2(int mode, ServerService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ServerService.onNetworkChanged(service);
    }
}
