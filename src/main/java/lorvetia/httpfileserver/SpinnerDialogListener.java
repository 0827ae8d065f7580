/*
 * When the dialog is confirmed, stores the spinner's selected interface name in the activity,
 * shows it in interfaceView and rebuilds the displayed URL from it.
 */
package lorvetia.httpfileserver;

import android.content.DialogInterface;
import android.widget.Spinner;

public final class SpinnerDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Spinner spinner;
    public SpinnerDialogListener(MainActivity a, Spinner s) {
        activity = a;
        spinner = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.interfaceName = spinner.getSelectedItem().toString();
        activity.interfaceView.setText(activity.interfaceName);
        activity.updateUrl();
    }
}
