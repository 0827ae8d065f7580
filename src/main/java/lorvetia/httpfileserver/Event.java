package lorvetia.httpfileserver;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;

/**
 * Service state holder: the main-thread handler the service posts to, and the observing screens.
 */
public final class Event {
    public Handler handler;
    /**
     * Screens leave this list on their own destroy, through LifecycledObserver.
     */
    public final ArrayList<LifecycledObserver> target = new ArrayList<>();

    /**
     * A main screen that gets the service state while started; it leaves the list when destroyed.
     */
    public static final class LifecycledObserver implements LifecycleEventObserver {
        public final Event event;
        public final CertificateFileCallback listener;
        public final MainActivity owner;

        public LifecycledObserver(Event event, CertificateFileCallback listener, MainActivity owner) {
            this.event = event;
            this.listener = listener;
            this.owner = owner;
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event e) {
            // Leaves both the list and the lifecycle on destroy, so neither keeps the destroyed
            // screen reachable.
            if (e == Lifecycle.Event.ON_DESTROY) {
                event.target.remove(this);
                owner.getLifecycle().removeObserver(this);
            }
        }
    }
}
