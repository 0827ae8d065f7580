/*
 * Delivers an event to each observer registered on the Event. Observers whose lifecycle owner is
 * at least STARTED get their activity's buttons updated; the rest only log that the event was
 * dropped.
 */
package lorvetia.httpfileserver;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;


public final class EventDispatcher implements Runnable {
    public final Event owner;
    public final Boolean state;
    public EventDispatcher(Event sh, Boolean s) {
        owner = sh;
        state = s;
    }

    @Override
    public void run() {
        for (Event.LifecycledObserver obs : (ArrayList<Event.LifecycledObserver>) owner.target) {
            if (obs.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                obs.listener.activity.updateButtons();
            } else {
                Log.d("EVT", "Event was thrown away");
            }
        }
    }
}
