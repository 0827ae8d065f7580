/*
 * Sets the chooser's shared current path to the text typed in the dialog and refreshes the
 * listing. The text is used as typed, and no history entry is added.
 */
package lorvetia.httpfileserver;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DirectoryNameListener implements DialogInterface.OnClickListener {
    public final ChooseDirectory chooser;
    public final EditText input;

    public DirectoryNameListener(ChooseDirectory c, EditText i) {
        chooser = c;
        input = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChooseDirectory.currentPath = input.getText().toString();
        chooser.refresh();
    }
}
