// Stand-in for a NotificationCompat.Action: icon, title, intent.
package w;

import android.app.PendingIntent;

public class l_2 {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public l_2(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
