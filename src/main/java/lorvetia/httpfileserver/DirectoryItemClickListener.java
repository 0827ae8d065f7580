/*
 * Moves the directory chooser to the clicked entry, records the new path in its history and
 * redraws the list. The current path is a static field shared by all ChooseDirectory users.
 * ":HOME" marks the top-level list, whose entries are looked up in pathByName instead of being
 * joined to a parent path.
 */
package lorvetia.httpfileserver;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

public final class DirectoryItemClickListener implements AdapterView.OnItemClickListener {
    public final ChooseDirectory chooser;

    public DirectoryItemClickListener(ChooseDirectory c) {
        chooser = c;
    }

    @Override
    public void onItemClick(AdapterView a, View v, int i, long l) {
        ArrayList<String> entries = chooser.entries;
        if ("../ (UP)".equals(entries.get(i))) {
            String parentPath = new File(ChooseDirectory.currentPath).getParent();
            // Going up from a root such as "/" gives a null parent, so the chooser returns to the
            // ":HOME" list.
            if (parentPath != null) ChooseDirectory.currentPath = parentPath;
            else ChooseDirectory.currentPath = ":HOME"; //Can't go up that far
        } else {
            if (":HOME".equals(ChooseDirectory.currentPath)) //Special case
                ChooseDirectory.currentPath = (String) chooser.pathByName.get(entries.get(i));
            else
                ChooseDirectory.currentPath = new File(ChooseDirectory.currentPath, entries.get(i))
                        .getAbsolutePath();
        }

        chooser.history.add(ChooseDirectory.currentPath);
        chooser.historyIndex++;

        chooser.refresh();
    }
}
