// Stand-in: an AlertDialog.Builder whose public params are applied when the dialog is created.
package support;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.DialogParams;

public class DialogBuilder extends AlertDialog.Builder {
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        super(context);
        params.context = context;
    }

    /**
     * The library's AlertDialog.Builder keeps a title or message set through its own setters. This
     * create always copies the title and message from params, even when null, so anything set
     * earlier through setTitle or setMessage is replaced.
     */
    @Override
    public AlertDialog create() {
        setTitle(params.title);
        setMessage(params.message);
        if (params.view != null) setView(params.view);
        if (params.positiveText != null) setPositiveButton(params.positiveText, params.positiveListener);
        if (params.negativeText != null) setNegativeButton(params.negativeText, params.negativeListener);
        if (params.neutralText != null) setNeutralButton(params.neutralText, params.neutralListener);
        return super.create();
    }
}
