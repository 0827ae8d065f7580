// Stand-in for NotificationManagerCompat's side-channel task, by package name.
package w;

public class q_2 {
    public final String packageName;

    public q_2(String packageName) {
        this.packageName = packageName;
    }
}
