/*
 * Background service that owns the running FileServer and its side tasks. onStartCommand reads
 * preferences, optionally captures logcat to a file, creates notification channels, starts the
 * server and registers for network and hotspot changes. It also prepares the
 * connection-confirmation notification and, when allowed, moves to the foreground; onDestroy
 * undoes this setup. State is shared through static fields such as isRunning and pendingConfirm,
 * and serviceHandler listeners learn of start and stop through a posted EventDispatcher carrying
 * TRUE or FALSE. The nested receivers handle confirm and deny answers, the Stop action and
 * boot-time autostart.
 */
package lorvetia.httpfileserver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import logging.AppLogger;
import w.w_2;

import java.io.File;

public class ServerService extends Service
{
	/**
	 * Cached running flag, written by this service, its receivers and the activities that start or
	 * stop it. isServiceRunning refreshes it from the system.
	 */
	public static boolean isRunning = false;
	public static final Event serviceHandler = new Event();
	public SharedPreferences prefs;
	public FileServer fileServer;
	public w_2 notificationHelper;
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Cleared by ConfirmConnectionReceiver whenever a confirmation answer or a dismissal arrives.
	 */
	public static boolean pendingConfirm = false;
	public boolean started = false, paused = false;
	public static boolean inForeground;
	public NetworkChangeCallback networkCallback;
	public WifiApReceiver wifiApReceiver;
	/**
	 * Seeded from FileServer.ipAddress after the server starts, and compared in onNetworkChanged
	 * to detect an address change.
	 */
	public String lastIp = null;//Current IP

	/**
	 * The logcat capture, started when the debugLog preference is on. It is null otherwise, or
	 * when starting the capture failed.
	 */
	public Process logcatProcess;

	/**
	 * Both are set in onStartCommand before the FileServer is created.
	 */
	public static File filesDir, externalCacheDir;

	@Override
	public final IBinder onBind(Intent intent) { return null; }

	/**
	 * Scans the services the system reports as running for this class name, and stores the answer
	 * in isRunning as well as returning it.
	 */
	public static boolean isServiceRunning(Context ctx)
	{
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (ServerService.class.getName().equals(service.service.getClassName()))
			{
				isRunning = true;
				return true;
			}
		}
		isRunning = false;
		return false;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// One try block covers all of the teardown, so a failure in any step skips the remaining
		// steps. The flag reset and the stopped event below still run.
		try
		{
			fileServer.stop();
			if (logcatProcess != null) {
				logcatProcess.destroy();
				logcatProcess = null;
			}
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// Uses the same version gate as the registration in onStartCommand, so only what was
			// registered is unregistered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				cm.unregisterNetworkCallback(networkCallback);
				unregisterReceiver(wifiApReceiver);
			}
		}
		catch (Exception e)
		{
			AppLogger.error("Error while stopping server", e);
		}
		isRunning = false;
		// Listeners receive FALSE for a stop. When no handler is set, no event is sent.
		Handler handler = (Handler) serviceHandler.handler;
		if (handler != null) {
			handler.post(new EventDispatcher(serviceHandler, Boolean.FALSE));
		}
		AppLogger.info("ServerService", "Service stopped");
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Runs on every start command. Security.addProvider does nothing when a provider with the
		// same name is already installed, so repeated starts add it only once.
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

		prefs = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), MODE_PRIVATE);

		//Debug log to file
		if (prefs.getBoolean("debugLog", false)) {
			Process process = null;
			File logFile = new File(getExternalFilesDir(null), "latest.log");
			String cmd = "logcat -f " + logFile.getAbsolutePath() + "\n";
			try {
				// The old file is deleted first so that each run's log starts empty. If exec
				// throws, process stays null, and so does logcatProcess.
				logFile.delete();
				process = Runtime.getRuntime().exec(cmd);
				AppLogger.info("ServerService", "---- Logcat started ----");
			} catch (Exception e) {
				AppLogger.warn("ServerService", "Failed to start logging to file", e);
			}
			logcatProcess = process;
		}

		// Read before the channel and foreground decisions below, because both of them test
		// AppUtils.isEnabled().
		AppUtils.enabled = prefs.getBoolean("notification", false);
		// Notification channels exist only from Android 8.0. The running channel is created only
		// when notifications are enabled, matching the foreground notification that posts to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel servicePending = new NotificationChannel("conn_confirm", "Connection confirmation",
					NotificationManager.IMPORTANCE_HIGH);
			NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
			mNotificationManager.createNotificationChannel(servicePending);
			if (AppUtils.isEnabled()) {
				CharSequence name = "Server is running";
				NotificationChannel serviceRunning = new NotificationChannel("service_running", name,
					NotificationManager.IMPORTANCE_LOW);
				mNotificationManager.createNotificationChannel(serviceRunning);
			}
		}

		//Initialize server
			externalCacheDir = getExternalCacheDir();
			filesDir = getFilesDir();
		fileServer = new FileServer(this);
		// A failed start is reported but does not end the command: the receivers, the notification
		// setup and isRunning still follow.
		try {
			fileServer.start();
			AppLogger.info("ServerService", "onStartCommand: Server started");
			Toast.makeText(this, "HTTP File Server started", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			String msg = "Error starting server: " + e.getMessage();
			AppLogger.warn("ServerService", msg);
			Toast.makeText(ServerService.this, msg, Toast.LENGTH_LONG).show();
		}
		lastIp = FileServer.ipAddress;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			// Matches Wi-Fi or Ethernet networks that are not restricted; NetworkChangeCallback
			// receives their changes.
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
			builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
			NetworkRequest request = builder.build();
			networkCallback = new NetworkChangeCallback(this);

			wifiApReceiver = new WifiApReceiver(this);
			// Hotspot state changes arrive as a broadcast and are handled by WifiApReceiver.
			IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
			registerReceiver(wifiApReceiver, filter);
			cm.registerNetworkCallback(request, networkCallback);
		}
		notificationHelper = new w_2(this);
		notificationBuilder = new NotificationCompat.Builder(this, "conn_confirm");
		//Connection confirmation notification
		Intent infoIntent = new Intent(this, ConfirmConnectionReceiver.class);
		int flag = 0;
		// FLAG_IMMUTABLE exists from Android 6.0; older versions get no flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flag = PendingIntent.FLAG_IMMUTABLE;

		//Init confirmation notification
		NotificationCompat.Builder builder = notificationBuilder;
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setContentTitle("Connection confirmation");

		// Dismissing the confirmation notification broadcasts infoIntent. That intent carries no
		// action, so ConfirmConnectionReceiver takes neither branch and only clears
		// pendingConfirm.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, infoIntent, flag);
		builder.setDeleteIntent(deleteIntent);

		//Run in foreground
		inForeground = AppUtils.isEnabled() && prefs.getBoolean("background", false);
		if (inForeground) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

			Intent stopIntent = new Intent(this, StopSvcReceiver.class);
			stopIntent.setAction("action_stop");
			PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, flag);
			NotificationCompat.Builder b = new NotificationCompat.Builder(this, "service_running");
			b.setContentTitle("HTTP File Server is running");
			b.setSmallIcon(R.drawable.ic_notification);
			b.setContentIntent(pendingIntent);
			b.addAction(0, "Stop", pendingStopIntent);
			b.setPriority(Notification.PRIORITY_LOW);
			b.setShowWhen(false);
			b.setOngoing(true);

			// Notification id 1 is the ongoing notification: tapping it opens MainActivity, and
			// its Stop action is handled by StopSvcReceiver.
			startForeground(1, b.build());
		}
		isRunning = true;
		// Listeners receive TRUE once setup is done, even if the server failed to start above.
		Handler handler = (Handler) serviceHandler.handler;
		if (handler != null) {
			handler.post(new EventDispatcher(serviceHandler, Boolean.TRUE));
		}
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	public static class ConfirmConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) {
			// The ip extra names the client being asked about. Confirming adds it to
			// FileServer.whitelist, and denying adds it to FileServer.blacklist.
			String ip = intent.getStringExtra("ip");
			w_2 n = new w_2(context);
			if ("action_confirm".equals(intent.getAction()))
			{
				FileServer.whitelist.add(ip);
				AppLogger.info("ServerService", "IP " + ip + " whitelisted");
				n.b.cancel(null, 10);
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
				{
					n.a(new w.q_2(context.getPackageName()));
				}
			}
			else if ("action_deny".equals(intent.getAction()))
			{
				FileServer.blacklist.add(ip);
				AppLogger.info("ServerService", "IP " + ip + " blacklisted");
				n.b.cancel(null, 10);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
				{
					n.a(new w.q_2(context.getPackageName()));
				}
			}
			// Reached for every broadcast, including a dismissal that carries no action.
			pendingConfirm = false;
		}
	}

	public static class StopSvcReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only the action_stop intent built for the notification's Stop button stops the
			// service.
			if ("action_stop".equals(intent.getAction()))
			{
				try {
					Intent i = new Intent(context, ServerService.class);
					context.stopService(i);
					isRunning = false;
				}
				catch (Exception e)
				{
					AppLogger.warn("Service could not be stopped", e);
				}
			}
		}
	}

	/**
	 * Autostart: after boot, starts the server with the saved settings as ShareActivity does.
	 */
	public static class BootReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent) {
			SharedPreferences prefs = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), MODE_PRIVATE);
			// Does nothing unless the autostart preference is on. SettingsActivity disables that
			// preference on Android 15 and later.
			if (!prefs.getBoolean("autostart", false)) return;
			MainActivity.loadSettings(context, prefs);
			try {
				FileServer.interfaceName = prefs.getString("interface", "wlan0");
				// Resolving the host first means a missing interface throws before the service is
				// started. In that case autostart is skipped and only a warning is logged.
				FileServer.host = AppUtils.findInterfaceAddress(FileServer.interfaceName).getHostAddress();
				context.startService(new Intent(context, ServerService.class));
				isRunning = true;
			} catch (Exception e) {
				AppLogger.warn("Autostart", "Server could not be started", e);
			}
		}
	}

	/**
	 * Looks up the current address of the configured interface. It restarts the server when that
	 * address has changed and equals FileServer.ipAddress.
	 */
	public static void onNetworkChanged(ServerService server)
	{
		// Stays empty when the lookup fails, so the comparison below still runs and records the
		// empty address.
		String ip = "";
		try {
			ip = AppUtils.findInterfaceAddress(FileServer.interfaceName).getHostAddress();
		} catch (Exception e) {
			AppLogger.error("ServerService", "onNetworkChanged: Could not get ip", e);
		}
		if (!ip.equals(server.lastIp)) {
			AppLogger.info("ServerService", ":: New IP: " + ip);
			server.lastIp = ip;
			if (ip.equals(FileServer.ipAddress)) {
				Toast.makeText(server, "Network changed, restarting server", Toast.LENGTH_SHORT).show();
				AppLogger.debug("ServerService", "Restarting server");
				server.fileServer.stop();
				// A new FileServer replaces the stopped one rather than restarting it. If the new
				// server fails to start, the field still holds that unstarted instance.
				server.fileServer = new FileServer(server);
				try {
					server.fileServer.start();
				} catch (Exception e) {
					String msg = "Could not restart server: " + e.getMessage();
					AppLogger.warn("ServerService", msg);
					Toast.makeText(server, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * System callback for when a foreground service reaches its allowed run time; the service then
	 * stops itself.
	 */
	@Override public final void onTimeout(int startId, int fgsType) {
		super.onTimeout(startId, fgsType);
		AppLogger.warn("Service has run out of time and must be stopped (Android 15+)");
		this.stopSelf();
	}
}
