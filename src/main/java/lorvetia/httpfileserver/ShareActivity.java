/*
 * Collects files shared from other apps into FileServer's static shared list and shows where they
 * can be downloaded. onCreate reads the URIs from the launching intent. onResume starts
 * ServerService if none is running and redraws the file list, URL and QR code, and
 * onActivityResult adds files picked later. onDestroy clears the list, and stops the service only
 * if this activity started it.
 */
package lorvetia.httpfileserver;



import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import android.preference.PreferenceManager;

import logging.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ShareActivity extends AppCompatActivity
{
	public static final int DEFAULT_FLAGS = 0;
	//Layout
	public TextView countView, urlView, fileListView;
	public ImageView qrView;
	//Server
	public SharedPreferences prefs;
	public String interfaceName;
	/**
	 * True only when onResume started ServerService itself, so onDestroy leaves a server started
	 * elsewhere running.
	 */
	public boolean ownsServer = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		insets.InsetsListener toolbarInsets = new insets.InsetsListener(1);
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(toolbar, toolbarInsets);
		}
		View content = findViewById(R.id.fl_shareView);
		insets.InsetsListener contentInsets = new insets.InsetsListener(2);
		if (Build.VERSION.SDK_INT >= 21) {
			ViewCompat.setOnApplyWindowInsetsListener(content, contentInsets);
		}
		countView = findViewById(R.id.textShareCount);
		urlView = findViewById(R.id.textShareURL);
		qrView = findViewById(R.id.qrCodeShare);
		fileListView = findViewById(R.id.textShareContents);

		findViewById(R.id.btnAddFiles).setOnClickListener(new ShareClickListener(this, 1));
		findViewById(R.id.btnDone).setOnClickListener(new ShareClickListener(this, 0));

		prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE);
		//Get shared files from intent
		Intent i = getIntent();
		ArrayList<Uri> uris = null;
		// SEND carries at most one stream and SEND_MULTIPLE carries a list. action_share_add
		// starts with nothing, so files can be picked afterwards.
		if (Intent.ACTION_SEND.equals(i.getAction())) {
			uris = new ArrayList<>();
			// A single SEND may carry no stream; then the list stays empty and nothing is shared.
			Uri stream = i.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream != null) uris.add(stream);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
			uris = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} else if ("action_share_add".equals(i.getAction())) {
			uris = new ArrayList<>();
		} else {
			Toast.makeText(this, "Unsupported intent action", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// A missing list, or an empty one, ends the activity. The exception is action_share_add,
		// where an empty start is expected.
		if (uris == null || (uris.isEmpty() && !"action_share_add".equals(i.getAction()))) {
			AppLogger.info("Share", "Nothing to share");
			Toast.makeText(this, "Nothing to share", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Sharing mode is turned on once the URIs are registered, and onDestroy resets both.
		FileServer.addShared(uris);
		FileServer.sharing = true;
	}

	@Override
	public final void onResume() {
		super.onResume();
		interfaceName = prefs.getString("interface", "wlan0");
		// The port from preferences is applied only when a new server is started here. Otherwise
		// the running server's FileServer.port is shown.
		if (!ServerService.isServiceRunning(this)) {
			AppLogger.debug("Share", "Starting server for sharing");
			FileServer.port = prefs.getInt("port", 8080);
			try {
				// An interface without an address throws here, and the activity returns before
				// starting the service or drawing the list, URL or QR code.
				FileServer.host = AppUtils.findInterfaceAddress(interfaceName).getHostAddress();
				FileServer.interfaceName = interfaceName;
			} catch (Exception e) {
				AppUtils.showMessageDialog(this, "Failed to start server",
					"Please launch the application normally and select a usable network interface.", null);
				return;
			}
			//Start server
			try {
				Intent intent = new Intent(this, ServerService.class);
				startService(intent);
				ServerService.isRunning = true;
			} catch (Exception e) {
				AppLogger.warn("Share", "Failed to start server", e);
				Toast.makeText(this, "Server could not be started: " + e.toString(), Toast.LENGTH_LONG).show();
			}
			ownsServer = true;
		}

		// Redrawn on every resume, so files added in onActivityResult appear once the activity is
		// back in front.
		countView.setText(String.format(getString(R.string.share_msg), FileServer.sharedUris.size()));
		StringBuilder fileList = new StringBuilder();
		for (Uri uri : FileServer.sharedUris) {
			// Null entries are skipped, because a picked ClipData item may have no URI.
			if (uri == null) continue;
			AppLogger.verbose("Share", uri.toString());
			fileList.append(AppUtils.queryFileName(this, uri, new AtomicLong())).append("\n");
		}
		fileListView.setText(fileList);
		try {
			String url = (prefs.getBoolean("https", false) ? "https" : "http") + "://" +
				AppUtils.findInterfaceAddress(interfaceName).getHostAddress() +
				":" + FileServer.port + "/share/";
			urlView.setText(url);
			Bitmap qrBitmap = AppUtils.loadBitmap(url);
			qrView.setImageBitmap(qrBitmap);
		} catch (Exception ex) {
			urlView.setText(R.string.no_network_interface);
			qrView.setImageBitmap(null);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only request code 12, and only when the result is OK and data is present.
		if (requestCode != 12) return;
		if (resultCode != RESULT_OK || data == null) return;
		ArrayList<Uri> uris = new ArrayList<>();
		ClipData cd = null;
		// getClipData exists from API 16 and holds multiple selections. When there is none, the
		// single URI from getData is used.
		if (android.os.Build.VERSION.SDK_INT >= 16) cd = data.getClipData();
		if (cd == null) {
			Uri uri = data.getData();
			if (uri == null) {
				AppLogger.error("Share", "No uri to add");
				return;
			}
			uris.add(uri);
		} else {
			for (int i=0; i<cd.getItemCount(); i++) {
				uris.add(cd.getItemAt(i).getUri());
			}
		}
		FileServer.addShared(uris);
	}

	@Override
	public final void onDestroy() {
		// The service is stopped only if this activity started it, but the shared list and the
		// sharing flag are always reset.
		if (ownsServer) {
			Intent i = new Intent(this, ServerService.class);
			stopService(i);
			ServerService.isRunning = false;
		}
		FileServer.sharing = false;
		FileServer.sharedUris.clear();
		AppLogger.info("Share", "Share Activity closed");
		super.onDestroy();
	}
}
