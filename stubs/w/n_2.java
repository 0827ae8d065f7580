// Stand-in for NotificationCompat.Builder under the name the code uses; builds through the real one.
package w;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class n_2 {
    public final Context context;
    public final String channel;
    /** The notification whose defaults, icon, flags and deleteIntent are set directly. */
    public final Notification o = new Notification();
    public CharSequence e, f;
    public PendingIntent g;
    public int h;
    public boolean i = true;
    public final ArrayList<l_2> b = new ArrayList<>();

    public n_2(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    /** Limits a text to the length a notification shows. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public Notification a() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(o.icon).setContentTitle(e).setContentText(f).setContentIntent(g).setPriority(h)
                .setShowWhen(i).setDefaults(o.defaults).setDeleteIntent(o.deleteIntent)
                .setOngoing((o.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (l_2 action : b) builder.addAction(action.icon, action.title, action.intent);
        return builder.build();
    }
}
