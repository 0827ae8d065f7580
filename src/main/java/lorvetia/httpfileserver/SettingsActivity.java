/*
 * Hosts the preference screen under a toolbar with an up arrow, and adjusts individual preferences
 * as they load. Options tied to notifications are enabled only when AppUtils.isEnabled() is true.
 * External storage is disabled below Android 5.0, and autostart is disabled on Android 15 and
 * later.
 */
package lorvetia.httpfileserver;



import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Put the settings fragment into its container (op 2 replaces) and commit
		getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The action bar exists only after setSupportActionBar, and it is checked for null before
		// the up arrow is shown.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		insets.InsetsListener toolbarInsets = new insets.InsetsListener(1);
		// Insets listeners are attached only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(toolbar, toolbarInsets);
		}
		View content = findViewById(R.id.settings);
		insets.InsetsListener contentInsets = new insets.InsetsListener(2);
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(content, contentInsets);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.prefs, rootKey);
			// Each findPreference result is used without a null check, so every key looked up here
			// must exist in R.xml.prefs.
			if (AppUtils.isEnabled()) {
				Preference bg = findPreference("background");
				bg.setEnabled(true);
				bg.setSummary("You will no longer need to keep the application open. Disabling battery optimization is recommended.");
			}
			if (AppUtils.isEnabled()) {
				Preference prv = findPreference("preview");
				prv.setEnabled(true);
				prv.setSummary("");
				findPreference("maxPreviewSize").setEnabled(true);
				Preference disp = findPreference("displayMode");
				disp.setEnabled(true);
				disp.setSummary("%s");
			}
			Preference ext = findPreference("external_storage");
			// Disables the external storage option on API levels below 21 and explains that
			// storage is reached through the filesystem instead.
			if (Build.VERSION.SDK_INT < 21) {
				ext.setEnabled(false);
				ext.setSummary("Not applicable on Android 4.4 and lower. You can access external storage via the filesystem.");
			}
			findPreference("ipConfirmation").setOnPreferenceChangeListener(new ActionClickListener(6, this));
			Preference autostart = findPreference("autostart");
			// From Android 15, autostart cannot be switched on here, which matches the check
			// BootReceiver makes on the stored preference.
			if (Build.VERSION.SDK_INT >= 35) {
				autostart.setEnabled(false);
				autostart.setSummary("Autostart unavailable on Android 15+");
			}
		}
	}
}
