// Stand-in for NotificationManagerCompat: b is the system NotificationManager.
package w;

import android.app.NotificationManager;
import android.content.Context;

public class w_2 {
    public final Context context;
    public final NotificationManager b;

    public w_2(Context context) {
        this.context = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The pre-API-20 side channel: on the newer systems this runs on there is none to notify. */
    public void a(q_2 task) {
    }
}
