package lorvetia.httpfileserver;

import G.M;

import T.x_2;
import T.y_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.E_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

/**
 * Hosts SettingsFragment and applies window insets to the toolbar and the settings container.
 */
public class SettingsActivity extends e.j_2 {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Put the settings fragment into its container (op 2 replaces) and commit
		E_2 fragmentManager = ((androidx.fragment.app.r_2) r.c_2).m;
		androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
		transaction.e(R.id.settings, new SettingsFragment(), null, 2);
		transaction.d(false);
		Toolbar toolbar = findViewById(R.id.toolbar);
		u(toolbar);
		androidx.activity.result.c ab = k();
		if (ab != null) {
			ab.j0(true);
		}
		f0.p_2 toolbarInsets = new f0.p_2(1);
		// Inset listeners are only attached on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
			M.u(toolbar, toolbarInsets);
		}
		View content = findViewById(R.id.settings);
		f0.p_2 contentInsets = new f0.p_2(2);
		if (Build.VERSION.SDK_INT >= 21) {
			M.u(content, contentInsets);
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

	public static class SettingsFragment extends T.t_2
	{
		/**
		 * Inflates R.xml.prefs while the manager is in editing mode (e = true), so editor changes
		 * made during inflation are applied together. Then it shows the screen for rootKey, or the
		 * root when rootKey is null, and applies version and feature specific enabling.
		 */
		@Override
		public final void H(String rootKey) {
			// Inflate the preference hierarchy from XML and set it as the shown screen
			y_2 manager = U;
			if (manager == null) {
				// The preference manager U only exists after the fragment's onCreate.
				throw new RuntimeException("This should be called after super.onCreate.");
			}
			Context context = A();
			manager.e = true;
			x_2 inflater = new x_2(context, manager);
			XmlResourceParser parser = context.getResources().getXml(R.xml.prefs);
			PreferenceGroup inflated;
			try {
				inflated = inflater.c(parser);
			} finally {
				parser.close();
			}
			PreferenceScreen root = (PreferenceScreen) inflated;
			Preference target = root;
			target.k(manager);
			SharedPreferences.Editor editor = manager.d;
			if (editor != null) {
				editor.apply();
			}
			manager.e = false;
			if (rootKey != null) {
				target = root.z(rootKey);
				if (!(target instanceof PreferenceScreen)) {
					throw new IllegalArgumentException(E1.a_2.i("Preference object with key ", rootKey,
							" is not a PreferenceScreen"));
				}
			}
			PreferenceScreen screen = (PreferenceScreen) target;
			y_2 current = U;
			PreferenceGroup previous = current.g;
			// Swaps screens only when the target differs, detaching the previous one first;
			// message 1 is queued at most once.
			if (screen != previous) {
				if (previous != null) {
					previous.n();
				}
				current.g = screen;
				if (screen != null) {
					W = true;
					if (X) {
						Handler handler = Z;
						if (!handler.hasMessages(1)) {
							handler.obtainMessage(1).sendToTarget();
						}
					}
				}
			}
			// The background and preview options are only enabled when notifications are enabled.
			if (AppUtils.isEnabled()) {
				Preference bg = G("background");
				bg.u(true);
				bg.w("You will no longer need to keep the application open. Disabling battery optimization is recommended.");
			}
			if (AppUtils.isEnabled()) {
				Preference prv = G("preview");
				prv.u(true);
				prv.w("");
				G("maxPreviewSize").u(true);
				Preference disp = G("displayMode");
				disp.u(true);
				disp.w("%s");
			}
			Preference ext = G("external_storage");
			// External storage access is turned off below API 21.
			if (Build.VERSION.SDK_INT < 21) {
				ext.u(false);
				ext.w("Not applicable on Android 4.4 and lower. You can access external storage via the filesystem.");
			}
			G("ipConfirmation").e = new I.d_2(6, this);
			Preference autostart = G("autostart");
			// Autostart is turned off on API 35 and above.
			if (Build.VERSION.SDK_INT >= 35) {
				autostart.u(false);
				autostart.w("Autostart unavailable on Android 15+");
			}
		}
	}
}
