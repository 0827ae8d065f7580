/*
 * A long press copies the server address through MainActivity.copyAddress and returns true, so the
 * press is consumed.
 */
package lorvetia.httpfileserver;

import android.view.View;

public final class MainLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public MainLongClickListener(MainActivity ma) {
        activity = ma;
    }

    @Override
    public boolean onLongClick(View view) {
        MainActivity.copyAddress(activity);
        return true;
    }
}
