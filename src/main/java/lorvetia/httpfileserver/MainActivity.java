/*
 * Control screen for a file-serving background service. It loads stored preferences and
 * device-managed restrictions into static fields of FileServer, then lets the user pick a root
 * directory, a network interface and a port before starting or stopping ServerService. The root is
 * either a filesystem path from ChooseDirectory or a storage-access tree URI. State is shared
 * through static fields of FileServer and ServerService rather than through intents. onStop writes
 * the choices back under the same keys loadSettings reads, and onResume re-syncs the running flag,
 * the path and the address with its QR code. loadSettings must run before the port field and
 * address are filled, since both read FileServer.port.
 */
package lorvetia.httpfileserver;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import app.DialogParams;
import logging.AppLogger;
import common.ServiceHelper;
import support.ServiceBinder;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate under the default preferences name. It must be set before updateUrl runs,
     * which reads the "https" key from it. onResume rereads it and onStop writes it.
     */
    public SharedPreferences prefs;
    //UI
    public androidx.appcompat.widget.Toolbar toolbar;
    public Button startButton;
    public Button chooseDirButton;
    public Button interfacesButton;
    public TextView pathView;
    public TextView statusView;
    public TextView urlView;
    public TextView interfaceView;
    public EditText portEdit;
    public ImageView qrView;

    /**
     * When true, the root is a document tree URI kept in FileServer.rootUri instead of a path. The
     * value is reread from "external_storage" on every onResume.
     */
    public boolean externalStorage;
    /**
     * Defaults to "wlan0". Its address becomes the server host and the URL shown. The name "lo"
     * suppresses the no-network warning in onClick.
     */
    public String interfaceName;
    /**
     * Refilled each time the interface dialog opens and used as the spinner's backing list. It
     * holds only interfaces that were up at that moment.
     */
    public final ArrayList<String> interfaceNames = new ArrayList<>();
    /**
     * Set to true right after the first warning dialog, but written to preferences only in onStop.
     */
    public boolean warningShown;
    
    /**
     * Created only on API 21 and above. onResume and onDestroy use the same version check before
     * touching it, so it is never dereferenced while null on older devices.
     */
    public ServiceHelper serviceHelper;
    public static final int DEFAULT_REQUEST = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar and the top shadow each get their own listener instance, built with a
        // different argument. They are attached only on API 21 and above.
        insets.InsetsListener listener = new insets.InsetsListener(1);

        if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, listener);
        }
        View shadow = findViewById(R.id.top_shadow);

        listener = new insets.InsetsListener(2);

        if (Build.VERSION.SDK_INT >= 21) {
            ViewCompat.setOnApplyWindowInsetsListener(shadow, listener);
        }

        prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE);
        // Must run before portEdit is filled and updateUrl is called, since both read
        // FileServer.port as it stands after this call.
        loadSettings(this, prefs);

        externalStorage = prefs.getBoolean("external_storage", false);
        // Chooses the URL path in updateUrl: empty when true, "files/" when false.
        staticMode = prefs.getBoolean("staticMode", false);

        warningShown = prefs.getBoolean("warning_shown", false);
        interfaceName = prefs.getString("interface", "wlan0");
        // This flag decides both the title set below and the state of the purchase item in
        // onCreateOptionsMenu.
        AppUtils.enabled = prefs.getBoolean("notification", false);

        if (AppUtils.isEnabled()) setTitle(R.string.app_fullname);

        startButton = (Button) findViewById(R.id.button_start);
        startButton.setOnClickListener(this);
        chooseDirButton = (Button) findViewById(R.id.button_choose_dir);
        chooseDirButton.setOnClickListener(this);
        interfacesButton = (Button) findViewById(R.id.button_interfaces);
        interfacesButton.setOnClickListener(this);
        pathView = (TextView) findViewById(R.id.pathView);
        statusView = (TextView) findViewById(R.id.statusView);
        portEdit = (EditText) findViewById(R.id.portText);
        // Shows the port after loadSettings, which may already be a managed-restriction override.
        portEdit.setText(String.valueOf(FileServer.port));
        urlView = (TextView) findViewById(R.id.urlText);
        urlView.setOnLongClickListener(new MainLongClickListener(this));
        interfaceView = (TextView) findViewById(R.id.interfaceText);
        interfaceView.setText(interfaceName);
        qrView = (ImageView) findViewById(R.id.qrView);
        qrView.setOnLongClickListener(new MainLongClickListener(this));

        updateUrl();

        // Only the in-memory flag changes here. If the process ends before onStop, the dialog
        // shows again next launch.
        if (!warningShown) {
            AppUtils.showMessageDialog(this, "Warning",
                    getString(R.string.warning), null);
            warningShown = true;
        }

        // Below API 30 the legacy write permission is requested at runtime. From API 30 on,
        // all-files access is checked instead, and the dialog is skipped in tree-URI mode, which
        // relies on per-tree grants.
        if (Build.VERSION.SDK_INT < 30) {
            if(checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }else if (!externalStorage && !Environment.isExternalStorageManager()){
            AppUtils.showMessageDialog(this, "Storage permission",
                    getString(R.string.storageMessage), new ActionClickListener(1, this));
        }

        ActivityResultContracts.CreateDocument exportContract = new ActivityResultContracts.CreateDocument();
        // Both launchers are registered in onCreate because AndroidX rejects registration after
        // the activity is started. Export and import share one callback class, told apart by its
        // second argument.
        exportLauncher = registerForActivityResult(exportContract, new CertificateFileCallback(this, 0));

        ActivityResultContracts.GetContent importContract = new ActivityResultContracts.GetContent();
        importLauncher = registerForActivityResult(importContract, new CertificateFileCallback(this, 1));

        // Set before the service can be started from this screen.
        ServerService.filesDir = getFilesDir();

        if(Build.VERSION.SDK_INT >= 21) {
            serviceHelper = new ServiceHelper(this);
            serviceHelper.connect();
        }

        // ServerService.serviceHandler is one shared static object. Its main-looper Handler is
        // created once and reused, and each new activity adds an observer to its target list and
        // to its own lifecycle.
        Event handler2 = ServerService.serviceHandler;
        final CertificateFileCallback activityResultCallback = new CertificateFileCallback(this, 2);
        if (handler2.handler == null) {
            handler2.handler = new Handler(Looper.getMainLooper());
        }

        Event.LifecycledObserver lifecycleObserver = new Event.LifecycledObserver(handler2, activityResultCallback, this);
        handler2.target.add(lifecycleObserver);
        getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * Precedence is preference value, then managed restriction. The restriction Bundle is empty
     * when none are set, so the getInt and getString defaults keep the preference values. Example:
     * pref port 8080 and restriction port 9000 give FileServer.port 9000, and the loop also stores
     * 9000 in prefs. homeEnabled and rootUri are read before the copy, so a restricted value for
     * them reaches FileServer only on the next call.
     */
    public static void loadSettings(Context context, SharedPreferences prefs) {
        FileServer.port = prefs.getInt("port", 8080);
        FileServer.rootPath = prefs.getString("root", Environment.getExternalStorageDirectory().getAbsolutePath());
        // Collapses runs of slashes, e.g. "/storage//emulated///0" becomes "/storage/emulated/0".
        FileServer.rootPath = FileServer.rootPath.replaceAll("/+", "/");
        FileServer.homeEnabled = prefs.getBoolean("home_enabled", false);
        FileServer.rootUri = Uri.parse(prefs.getString("root_uri", ""));

        if (Build.VERSION.SDK_INT >= 21) {
            RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = manager.getApplicationRestrictions();

            FileServer.port = restrictions.getInt("port", FileServer.port);
            FileServer.rootPath = restrictions.getString("root", FileServer.rootPath);

            SharedPreferences.Editor editor = prefs.edit();
            // Only Integer, String and Boolean entries are copied, and any other type is skipped.
            // apply writes asynchronously, while the FileServer fields above are already updated.
            for (String key : restrictions.keySet()) {
                Object value = restrictions.get(key);
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
            editor.apply();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Result of ChooseDirectory. The resultCode is not checked, so only a null intent stops
        // it. ":HOME" sets homeEnabled, keeps the path without a trailing slash and makes rootPath
        // "/". Otherwise a slash is appended and duplicates collapsed, e.g. "/sdcard//Music" gives
        // "/sdcard/Music/".
        if (requestCode == 10) {
            if (resultIntent == null) return;
            String path = resultIntent.getStringExtra("url");
            FileServer.homeEnabled = ":HOME".equals(path);
            if (!path.endsWith("/") && !FileServer.homeEnabled) {
                path += "/";
            }
            path = path.replaceAll("/+", "/");
            pathView.setText(path);
            FileServer.rootPath = FileServer.homeEnabled ? "/" : path;
        }
        // Result of the ACTION_OPEN_DOCUMENT_TREE picker started in onClick.
        if (requestCode == 11) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (resultIntent == null || resultIntent.getData() == null) return;
                Uri uri = resultIntent.getData();
                AppLogger.debug("MainActivity", "Selected directory: " + uri);
                // Accepts only trees from the external storage documents provider, so collections
                // and cloud providers are refused before any grant is taken.
                if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())){
                    AppUtils.showMessageDialog(this, "Unsupported provider",
                            "Please pick a directory from your internal storage, not a collection or a cloud provider.", null);
                    return;
                }
                ContentResolver resolver = getContentResolver();
                // The new grant is taken before the old one is released, so some persisted grant
                // exists throughout; the loop releases only the previous root, unless the same tree
                // was picked again, and stops at the first match.
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                for (UriPermission perm : resolver.getPersistedUriPermissions()) {
                    if (perm.getUri().equals(FileServer.rootUri) && !uri.equals(FileServer.rootUri)) {
                        resolver.releasePersistableUriPermission(FileServer.rootUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        break;
                    }
                }
                pathView.setText(uri.getPath());
                // Assigned only after the loop, which must still find the previous root in
                // FileServer.rootUri to release it.
                FileServer.rootUri = uri;
            }
        }
        // Reached for every request code except the early returns above, which skip the superclass
        // call.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // The toggle follows the static isRunning flag, not a live query of the service.
            // onResume reconciles the two.
            if (!ServerService.isRunning) {
                AppLogger.info("MainActivity", "Starting server...");

                // Check network
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo ethernet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                // Having neither Wi-Fi nor Ethernet connected only triggers a warning; the start
                // continues either way.
                if ((wifi == null || !wifi.isConnected()) && (ethernet == null || !ethernet.isConnected())) {
                    // Not connected
                    boolean apEnabled = false;
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    try {
                        // Hotspot state comes from a non-public WifiManager method through
                        // reflection. Any failure leaves apEnabled false, so the warning is shown.
                        Method method = wm.getClass().getDeclaredMethod("isWifiApEnabled");
                        method.setAccessible(true);
                        apEnabled = (boolean)method.invoke(wm);
                    } catch (Exception e) {
                        AppLogger.error("MainActivity", "Failed to get hotspot state", e);
                    }
                    if (!apEnabled && !"lo".equals(interfaceName)) {
                        Toast.makeText(this, "You are not connected to WiFi or LAN. Use your hotspot if none is available.", Toast.LENGTH_LONG).show();
                    }
                }

                // Unparseable text leaves 0, which fails the range check. Example: "80" is
                // rejected and "8080" is accepted; the bounds 1024 and 65535 are both allowed.
                int requestedPort = 0;
                try {
                    requestedPort = Integer.parseInt(portEdit.getText().toString());
                } catch (Exception e) {}
                if (requestedPort > 65535 || requestedPort < 1024) {
                    AppUtils.showMessageDialog(this, "Invalid port number",
                            "Port number must be in range of 1024 to 65535", null);
                    return;
                }
                // The port is committed before the interface lookup, so it stays changed even if
                // that lookup then aborts the start.
                FileServer.port = requestedPort;

                try {
                    // Host and interface name are updated only when the interface resolves to an
                    // address. Any exception shows a toast and aborts without starting the
                    // service.
                    FileServer.host = AppUtils.findInterfaceAddress(interfaceName).getHostAddress();
                    FileServer.interfaceName = interfaceName;
                } catch (Exception e) {
                    Toast.makeText(this, "Please select a usable network interface.", Toast.LENGTH_LONG).show();
                    return;
                }

                updateUrl();

                // In tree-URI mode with no tree granted, the dialog is shown, but the service
                // below is still started.
                if (Build.VERSION.SDK_INT >= 21 && externalStorage && Uri.EMPTY.equals(FileServer.rootUri)) {
                    AppUtils.showMessageDialog(this, "Root directory",
                            "Please grant access to a directory to use as home",
                            new ActionClickListener(4, this));
                }

                startService(new Intent(this, ServerService.class));
                // The flag is set as soon as the start is requested, without waiting for the
                // service to report.
                ServerService.isRunning = true;

                updateButtons();

            } else {
                AppLogger.info("MainActivity", "Stopping server...");
                stopService(new Intent(this, ServerService.class));
                ServerService.isRunning = false;
            }
        }

        if (v == chooseDirButton) {
            // The tree picker needs API 21 and tree-URI mode. Otherwise the built-in
            // ChooseDirectory is used, with its static initialPath set before launch to ":HOME" or
            // the current root path.
            if (externalStorage && Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.startActivityForResult(intent, 11);
            } else {
                ChooseDirectory.initialPath = FileServer.homeEnabled ? ":HOME" : FileServer.rootPath;
                Intent intent = new Intent(this, ChooseDirectory.class);
                this.startActivityForResult(intent, 10);
            }
        }

        if (v == interfacesButton) {
            Spinner list = new Spinner(this);
            try {
                // Cleared first so reopening the dialog does not duplicate entries. An empty
                // result is treated like a failure and no dialog opens.
                interfaceNames.clear();
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isUp()) {
                        interfaceNames.add(networkInterface.getDisplayName());
                    }
                }
                if (interfaceNames.size() < 1) {
                    throw new Exception("No interfaces");
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.iface_error, Toast.LENGTH_LONG).show();
                AppLogger.error("MainActivity", "Failed to get available interfaces", e);
                return;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, interfaceNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            list.setAdapter(adapter);
            // indexOf returns -1 when the saved interface is not currently up.
            list.setSelection(interfaceNames.indexOf(interfaceName));
            support.DialogBuilder dialog = new support.DialogBuilder(this);
            DialogParams params = (DialogParams) dialog.params;
            params.title = params.context.getText(R.string.select_iface);
            params.view = list;
            // The positive listener gets the spinner itself so it can read the chosen entry when
            // OK is pressed.
            SpinnerDialogListener listener = new SpinnerDialogListener(this, list);
            params.positiveText = "OK";
            params.positiveListener = listener;
            params.negativeText = params.context.getText(R.string.cancel);
            params.negativeListener = null;
            dialog.create().show();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // With the flag set, the purchase item stays visible but is disabled and retitled.
        if (AppUtils.isEnabled()) {
            MenuItem purchase = menu.findItem(R.id.action_purchase);
            purchase.setEnabled(false);
            purchase.setTitle("Thank you for using PRO");
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_purchase:
                // Below API 21 only an information dialog is shown, with no purchase action.
                if (Build.VERSION.SDK_INT < 21) {
                    AppUtils.showMessageDialog(this, "Upgrade to PRO version",
                            "Thank you for your interest in the PRO version. Unfortunately it is no longer possible to purchase it through Google Play on Android <5." +
                                    "We are working on a different purchase method.", null);
                    return true;
                }
                AppUtils.showMessageDialog(this, "Upgrade to PRO version",
                        "The PRO version unlocks additional features displayed on the about page", new ActionClickListener(0, this));
                return true;
            case R.id.action_get_certificate:
                // The certificate file is looked up by FileServer.host, the address chosen at the
                // last start, so its presence depends on that host.
                if (!AppUtils.certFile(FileServer.host).exists()) {
                    AppUtils.showMessageDialog(this, "No certificate",
                            "The certificate doesn't exist yet. Please start the server with HTTPS enabled to generate one", null);
                    return true;
                }
                AppUtils.showMessageDialog(this, "HTTPS Root Certificate (CA)",
                        "The certificate will be exported after you tap on OK. You can import it into you web browser to authenticate the connection. See the documentation for more details.",
                        new ActionClickListener(5, this));
                return true;
            case R.id.action_custom_certificate:
                // The "Reset to default" button is offered only when a custom certificate file
                // already exists.
                boolean useCustom = AppUtils.certFile("custom").exists();
                String message = "Here you can import a custom certificate in .pem format";
                if (useCustom) {
                    message = "You are currently using a custom certificate. Here you can replace it with another certificate in .pem format.";
                }
                support.DialogBuilder builder = new support.DialogBuilder(this);
                DialogParams params = (DialogParams) builder.params;
                params.title = "Custom certificate";
                params.message = message;
                ActionClickListener importAction = new ActionClickListener(3, this);
                params.positiveText = "Import certificate";
                params.positiveListener = importAction;
                params.negativeText = "Cancel";
                params.negativeListener = null;
                if (useCustom) {
                    CertificateResetListener resetAction = new CertificateResetListener();
                    params.neutralText = "Reset to default";
                    params.neutralListener = resetAction;
                }
                builder.create().show();
                return true;
            case R.id.action_servlog:
                Intent logIntent = new Intent(getApplicationContext(), TextViewActivity.class);
                logIntent.putExtra("title", "Server Log (short)");
                logIntent.putExtra("asset", "log");
                logIntent.putExtra("isHtml", true);
                startActivity(logIntent);
                return true;
            case R.id.action_certs:
                String text = "SHA-1: " + AppUtils.sha1Fingerprint + "\n\nSHA-256: " + AppUtils.sha256Fingerprint;
                // Fingerprints are shown only while running with HTTPS enabled; otherwise the text
                // is replaced.
                if (!ServerService.isRunning || !FileServer.HTTPSEnabled) {
                    text = "Certificate is only available when the server is running and HTTPS is enabled";
                }
                AppUtils.showMessageDialog(this, "HTTPS Certificate Fingerprints:", text, null);
                return true;
            case R.id.action_share:
                Intent shareIntent = new Intent(this, ShareActivity.class);
                shareIntent.setAction("action_share_add");
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Compares the flag before and after ServerService.isServiceRunning, which can change it.
        // A change from true to false means the service stopped while this screen was away.
        boolean wasRunning = ServerService.isRunning;
        ServerService.isServiceRunning(this);
        if (wasRunning != ServerService.isRunning) {
            if (wasRunning && !ServerService.isRunning) {
                Toast.makeText(this, "Server was killed when in background. See settings.", Toast.LENGTH_LONG).show();
            }
        }
        updateButtons();

        // Reread because these settings may have changed while another screen was on top.
        externalStorage = prefs.getBoolean("external_storage", false);
        staticMode = prefs.getBoolean("staticMode", false);
        // Shows the tree URI path in tree-URI mode, else ":HOME" when home is enabled, else the
        // filesystem root path.
        pathView.setText(externalStorage ? FileServer.rootUri.getPath() : FileServer.homeEnabled ? ":HOME" : FileServer.rootPath);

        updateUrl();

        if (Build.VERSION.SDK_INT >= 21) {
            serviceHelper.refresh();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Save settings
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("port", FileServer.port);
        editor.putString("root", FileServer.rootPath);
        editor.putString("interface", interfaceName);
        editor.putBoolean("warning_shown", warningShown);
        editor.putString("root_uri", FileServer.rootUri != null ? FileServer.rootUri.toString() : "");
        editor.putBoolean("home_enabled", FileServer.homeEnabled);
        editor.apply();
    }

    @Override
    public final void onBackPressed() {
        // While the server runs without foreground mode, Back is blocked and only shows a hint.
        if (ServerService.isRunning && !ServerService.inForeground) {
            AppUtils.showMessageDialog(this, "Closing the application will stop the server",
                    "Enable \"Run in background\" to avoid this", null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 21) {
            ((ServiceBinder) serviceHelper.target).unbind();
        }
    }

    public final void updateUrl() {
        String address;
        try {
            String https = prefs.getBoolean("https", false) ? "https" : "http";
            String pathName = staticMode ? "" : "files/";
            address = https + "://" + AppUtils.findInterfaceAddress(interfaceName).getHostAddress()
                    + ":" + FileServer.port + "/" + pathName;
            urlView.setText(address);
            qrView.setVisibility(View.VISIBLE);
            qrView.setImageBitmap(AppUtils.loadBitmap(address));
        } catch (Exception e) {
            urlView.setText(R.string.no_iface_ip);
            qrView.setVisibility(View.INVISIBLE);
            AppLogger.warn("MainActivity", "Failed to get IP address: " + e.getMessage());
        }
    }

    public final void updateButtons() {
        // The status line includes FileServer.port only while running.
        startButton.setText(ServerService.isRunning ? R.string.stop_server : R.string.start_server);
        statusView.setText(ServerService.isRunning ? getString(R.string.server_listening, FileServer.port) : getString(R.string.server_not_running));
    }

    public ActivityResultLauncher<String> exportLauncher;

    /**
     * Copies whatever urlView shows, which can be the no-address message when no interface address
     * is available.
     */
    public static void copyAddress(MainActivity context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Server address", context.urlView.getText());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Address copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    public ActivityResultLauncher<String> importLauncher;
    public boolean importingKey;
    /**
     * Set in onCreate and onResume from the "staticMode" preference and read by updateUrl.
     */
    public boolean staticMode;
    public boolean unusedFlag = false;
}
