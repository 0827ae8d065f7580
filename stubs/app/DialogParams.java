// Stand-in: the dialog fields that support.DialogBuilder applies to the real AlertDialog.Builder.
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogParams {
    public Context context;
    public CharSequence title, message, positiveText, negativeText, neutralText;
    public View view;
    public DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
}
