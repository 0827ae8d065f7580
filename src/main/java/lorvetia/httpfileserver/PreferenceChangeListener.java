/*
 * Reacts to a changed server setting. The "https" key only shows a toast asking for a restart; any
 * other key makes the FileServer reload its settings at once.
 */
package lorvetia.httpfileserver;

import android.content.SharedPreferences;
import android.widget.Toast;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final FileServer server;

    public PreferenceChangeListener(FileServer server) {
        this.server = server;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("https")) //Special handling
            Toast.makeText(server.context, "Enabling or disabling HTTPS requires the server to be" +
                    " restarted", Toast.LENGTH_LONG).show();
        else server.reloadSettings();
    }
}
