/*
 * Keeps the server service in step with the network. A new network sets started and runs the
 * service's network-change handler. A lost network clears started and forgets lastIp unless the
 * service is paused. A link change runs the handler only for the hotspot interface.
 */
package lorvetia.httpfileserver;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import logging.AppLogger;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ServerService service;
    public NetworkChangeCallback(ServerService s) {
        super();
        service = s;
    }

    @Override
    public void onAvailable(Network network) {
        AppLogger.info("ServerService", "New network");
        service.started = true;
        ServerService.onNetworkChanged(service);
    }

    @Override
    public void onLost(Network network) {
        AppLogger.info("ServerService", "Network lost");
        service.started = false;
        if (!service.paused) service.lastIp = null;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        AppLogger.info("ServerService", "Link properties for " + lp.getInterfaceName() + " changed");
        // Link changes on other interfaces are only logged.
        if (FileServer.HOTSPOT_INTERFACE.equals(lp.getInterfaceName()))
            ServerService.onNetworkChanged(service);
    }
}
