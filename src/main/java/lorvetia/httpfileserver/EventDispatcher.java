package lorvetia.httpfileserver;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

import common.ServiceHelper;

public final class EventDispatcher implements Runnable {
    public final ServiceHelper owner;
    public final Boolean state;
    public EventDispatcher(ServiceHelper sh, Boolean s) {
        owner = sh;
        state = s;
    }

    @Override
    public void run() {
        // Refreshes only observers whose lifecycle is at least STARTED. Events for stopped
        // observers are dropped, not queued.
        for (Event.LifecycledObserver obs : (ArrayList<Event.LifecycledObserver>) owner.target) {
            if (obs.owner.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                obs.listener.activity.refreshServerState();
            } else {
                Log.d("EVT", "Event was thrown away");
            }
        }
    }
}
