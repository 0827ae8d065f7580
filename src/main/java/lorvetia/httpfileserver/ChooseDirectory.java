/*
 * Lets the user pick a folder and returns it to the caller as the "url" extra. The screen starts
 * at initialPath, where ":HOME" shows the storage roots built by storageRoots. Any other path
 * shows its subfolders, sorted, behind an up entry. Item taps and typed paths go to
 * DirectoryItemClickListener and DirectoryNameListener. history and historyIndex let back step
 * through the visited folders.
 */
package lorvetia.httpfileserver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import app.DialogParams;

/**
 * Folder chooser: lists the folders of currentPath, or the storage roots at ":HOME", and returns
 * the chosen path as the extra "url".
 */
public class ChooseDirectory extends AppCompatActivity {
    /**
     * Static, so the value persists between launches in one process; onCreate copies it into
     * currentPath.
     */
    public static String initialPath = ":HOME";
    public static String currentPath;
    public final ArrayList<String> entries = new ArrayList<>();
    /**
     * Display name to absolute path for the entries shown at ":HOME"; it is only rebuilt while at
     * ":HOME".
     */
    public LinkedHashMap<String, String> pathByName = new LinkedHashMap<>();
    public final ArrayList<String> history = new ArrayList<>();
    /**
     * Position in history of the folder last recorded; onBackPressed compares it with currentPath.
     */
    public int historyIndex = 0;
    public ArrayAdapter<String> adapter;
    public TextView pathView;

    /** The primary external storage and every other volume the context reports, by name. */
    public static LinkedHashMap<String, String> storageRoots(Context context) {
        LinkedHashMap<String, String> roots = new LinkedHashMap<>();
        // The primary volume is put first under a fixed label, so it leads the list.
        roots.put("Internal storage", Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            // An app-specific dir such as /storage/1234-5678/Android/data/pkg/files has the volume
            // root /storage/1234-5678 before "/Android/data/". A null entry or a path without that
            // part gives end ≤ 0 and is skipped.
            int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
            if (end <= 0) continue;
            String root = dir.getAbsolutePath().substring(0, end);
            // The primary volume's own app dir yields the same root as "Internal storage", and
            // containsValue keeps it from being listed twice.
            if (!roots.containsValue(root)) roots.put(new File(root).getName(), root);
        }
        return roots;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_directory);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.choose_dir);
        pathView = findViewById(R.id.currentPathView);
        ListView list = findViewById(R.id.dirList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DirectoryItemClickListener(this));
        findViewById(R.id.btnSelect).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("url", currentPath));
            finish();
        });
        findViewById(R.id.btnTypePath).setOnClickListener(v -> {
            EditText input = new EditText(this);
            input.setText(currentPath);
            support.DialogBuilder builder = new support.DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = getText(R.string.type_path);
            params.view = input;
            params.positiveText = "OK";
            params.positiveListener = new DirectoryNameListener(this, input);
            params.negativeText = getText(R.string.cancel);
            builder.create().show();
        });
        // The starting folder becomes the bottom entry of history, where back leaves the screen.
        currentPath = initialPath;
        history.add(currentPath);
        refresh();
    }

    public void refresh() {
        entries.clear();
        pathView.setText(currentPath);
        if (":HOME".equals(currentPath)) {
            pathByName = storageRoots(this);
            entries.addAll(pathByName.keySet());
        } else {
            File[] files = new File(currentPath).listFiles();
            ArrayList<String> dirs = new ArrayList<>();
            // listFiles gives null for a missing or unreadable folder; the toast reports it and
            // the list still shows the up entry.
            if (files == null) {
                Toast.makeText(this, "Cannot read " + currentPath, Toast.LENGTH_SHORT).show();
            } else {
                for (File f : files) if (f.isDirectory()) dirs.add(f.getName());
            }
            Collections.sort(dirs);
            // The up entry is added before the sorted names, so outside ":HOME" it is always at
            // position 0.
            entries.add("../ (UP)");
            entries.addAll(dirs);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (!history.get(historyIndex).equals(currentPath)) {
            // A typed path is not in history: go back to the folder shown before it.
            currentPath = history.get(historyIndex);
            refresh();
        } else if (historyIndex > 0) {
            // Removes the current entry, then steps back one: history [:HOME, /sdcard] at index 1
            // becomes [:HOME] at index 0.
            history.remove(historyIndex--);
            currentPath = history.get(historyIndex);
            refresh();
        } else {
            super.onBackPressed();
        }
    }
}
