/*
 * Runs a long-lived Android service that watches network devices and keeps a foreground
 * notification in step with their combined status. Two runnables on one handler thread drive the
 * work: a device check every 8 seconds and a USB device count poll every 2 seconds. Both go
 * through checkDevices, which adds newly detected devices, rechecks status and interfaces, and
 * broadcasts STATUS_CHANGED when anything differs. Receivers let other components start or stop
 * monitoring, read the in-memory log, and add, list, enable, refresh or remove devices.
 * startMonitoring and stopMonitoring share the monitoring and destroyed flags under the service's
 * lock, and every repost of a runnable checks monitoring first.
 */
package com.ralvaza.networkmonitor;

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
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.ralvaza.networkmonitor.scanner.TnrIpAddressRequestBroadcastReceiver;

import app.detector.DetectorManager;
import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import network.NetworkDeviceManager;
import status.NetworkStatus;
import status.StatusChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends Service {
	public static final String TAG  = "MonitorService";
	
    /**
     * The foreground ID is shared by every startForeground call, so each update replaces the one
     * ongoing notification; the device ID likewise makes each new-device alert replace the
     * previous one.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 12016;
    public static final int DEVICE_NOTIFICATION_ID = 12026;
    
    public static final String HANDLER_THREAD_NAME = "monitor.service";
    public static final String ACTION_USB_PERMISSION = "com.ralvaza.networkmonitor.USB_PERMISSION";
    // a signature permission: only apps signed like this one may send the control and network actions
    public static final String CONTROL_PERMISSION = "com.ralvaza.networkmonitor.permission.NETWORK_CONTROL";
    public static final String NOTIFICATION_TITLE = "Network Monitor";
    public static final String NEW_DEVICE_MESSAGE = "Found and configured a new network device";
   
    
    /**
     * Set by the constructor, so both statics point at the most recently constructed service.
     */
    public static MonitorService instance = null;
    public static Context appContext = null;
    
    public static  MonitorService getInstance() {
    	return instance;
    }
    
    public static Context getAppContext() {
    	return appContext;
    }
    
	/**
	 * Scans the running services reported by ActivityManager and is true only when one has this
	 * class name and is in the foreground state.
	 */
	public static boolean isServiceRunningForeground(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
				return true;
			}
		}
		return false;
	}
	
	public static final StringBuilder logBuilder = new StringBuilder();
	/**
	 * Writes to logcat and also keeps a rolling in-memory copy of recent messages, one per line,
	 * that the get-log action returns.
	 */
	public static final void log(String tag, String msg) {
		Log.d(tag, msg);
		if (logBuilder == null) {
			return;
		}
		
		synchronized (logBuilder) {
			try {
				// Trimming starts once the buffer holds 1000 or more chars. Example: with 1200
				// chars and a 50-char message, the oldest 51 chars go before 51 are appended, so
				// the length stays 1200. If the message is longer than the whole buffer, all but
				// the last char is dropped.
				if (logBuilder.length() >= 1000) {
					if (logBuilder.length() < msg.length()) {
						logBuilder.delete(0, logBuilder.length() - 1);
					} else {
						logBuilder.delete(0, msg.length() + 1);
					}
				}
			} catch (Exception ex) {
				
			}
			logBuilder.append(msg).append("\n");
		}
	}
	
	public static final void logMessage(String msg) {
		log(TAG, msg);
	}
	
	/**
	 * Text and icon of the last foreground notification posted, used to skip reposting an
	 * identical one.
	 */
	public int statusIcon;
	public String  statusText;
	
	/**
	 * Both flags are read and written under the service's lock; destroyed is set only in onDestroy
	 * and stops any later start or notification update.
	 */
	public boolean                      monitoring = false;
	public boolean						 destroyed  = false;
	public NetworkStatus				 status     = NetworkStatus.Active;
	
	public TnrIpAddressRequestBroadcastReceiver tnrIpReceiver;
	
	/**
	 * The handler thread is started here, before any runnable can be posted, so handler is usable
	 * for the service's whole life.
	 */
	public MonitorService() {
	    instance = this;
		
		HandlerThread thread = new HandlerThread(HANDLER_THREAD_NAME);
		thread.start();
		handler = new Handler(thread.getLooper());
		
		appContext = this;
	}

	public void cancelNotification(int notificationId) {
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}
	
	/**
	 * Only logs a denial; a granted USB permission needs no action here.
	 */
	public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	
					if(!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Log.d(TAG, "permission denied for device " + device);
					}
				}
			}
		}
	};
	
	// if there is a device, check it out
    public void checkDevices() {
    	logMessage("checkDevices()");
		// Catching every exception keeps the calling runnable alive so it can still reschedule
		// itself.
		try {
	    	refreshDevices();
		} catch (Exception e) {
			logMessage("error during refresh " + e.getLocalizedMessage());
			Log.e(TAG, "error during fresh", e);
		}
    }
    
    /**
     * Runs on the handler thread. A newly detected device is registered and announced, then the
     * thread sleeps 3 seconds, which also delays any other queued poll, before status is
     * rechecked.
     */
    public final void refreshDevices() {
		NetworkDevice deviceProfile = DetectorManager.detectNewDevice();
		if (deviceProfile != null) {
			logMessage("Device Detected: " + deviceProfile.name);
			NetworkDeviceManager.addDevice(deviceProfile);		
			
			showNotification(DEVICE_NOTIFICATION_ID, NOTIFICATION_TITLE, NEW_DEVICE_MESSAGE, R.drawable.notification_new_device);
			// pause before updating the status
			try { Thread.sleep(3000); }
			catch (Exception ex) { }
		}
		
		// Status must be computed first because updateNotification picks its text and icon from
		// the status field set here.
		updateStatus();
		updateNotification();
    }
    
    /**
     * Reschedules itself every 8 seconds only while monitoring is true; the check runs under the
     * lock so it cannot race stopMonitoring's clearing of the queue.
     */
    public final Runnable deviceCheckRunnable = new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "network device checking....");
	    		MonitorService.this.checkDevices();
	    		
	    		synchronized (MonitorService.this) {
		    		if (MonitorService.this.monitoring) {
		    			handler.postDelayed(this, 8000);
		    		}
	    		}
			}
		};
		
	/**
	 * Last seen status and interface name per managed device, kept between passes. In this class
	 * they are touched only by updateStatus, which is reached only via checkDevices on the handler
	 * thread.
	 */
	public final Map<NetworkDevice, NetworkStatus> statusByNetwork = new HashMap<NetworkDevice, NetworkStatus>();
	public final Map<NetworkDevice, String> interfaceByNetwork = new HashMap<NetworkDevice, String>();
	public final Set<NetInterface> knownInterfaces = new HashSet<NetInterface>();
	
	// number of attached USB devices seen by the last poll
	public int deviceCount = 0;
		
	public final String nullToEmpty(String input) {
		if (input == null) {
			return "";
		}
		return input;
	}
	
	/**
	 * Compares each managed device's fresh status and interface name with the last recorded ones
	 * and collects any differences. An interface change is recorded only on a pass where the
	 * status is unchanged. The result is the status with the highest severity across all devices,
	 * starting from Active; for example, one Active and one Error device gives Error if Error's
	 * severity is the greater.
	 */
	public final void updateStatus() {
		NetworkStatus monitorServiceStatus = NetworkStatus.Active;
		
		boolean valueChanged = false;
		List<String> changes = new ArrayList<String>();
		
		Iterator<NetworkDevice> iterator =NetworkDeviceManager.snapshotDevices().iterator();
		while(iterator.hasNext()) {
			NetworkDevice n = iterator.next();
			
			// get the current status
			NetworkDevice s = StatusChecker.checkStatus(n, true);
			// Devices with no resolvable interface get the empty name, which nullToEmpty also
			// gives for a device with no stored name, so such a device never counts as an
			// interface change.
			NetInterface i = NetInterfaceUtils.getInterfaceFor(n);
			
			String interfaceName = null;
			if (i != null) {
				interfaceName = i.getName();
			} else {
				interfaceName = "";
			}
			
			// A device seen for the first time has no stored status, so it always counts as a
			// change.
			NetworkStatus oldStatus = statusByNetwork.get(n);
			String oldInterfaceName = nullToEmpty(interfaceByNetwork.get(n));
												
			// if there was a change
			if (oldStatus != s.status) {
				// update our records
				statusByNetwork.put(n, s.status);
				
				// and add it to the list of changes
				changes.add(n.toString());
			} else {
				if (interfaceName == null) {
					Log.w(TAG, String.format("%1$s has no interface name.", n.name));
					continue;
				} else if (!interfaceName.equals(oldInterfaceName)) {
					// update our records
					interfaceByNetwork.put(n, interfaceName);
					
					// and add it to the list of changes
					changes.add(n.toString());
				}
			}
						
			// determine the highest importance status of all monitored networks
			if (s.status.severity > monitorServiceStatus.severity) {
				monitorServiceStatus = s.status;
			}
		}

		
		try {
			Collection<NetInterface> existingInterfaces = NetworkDeviceManager.listUnmanagedInterfaces();	
			// A size difference catches removals that the loop below cannot see. Example: known
			// {a, b} and now {a} adds nothing to changes, but the sizes differ so a broadcast
			// still goes out.
			valueChanged = knownInterfaces.size() != existingInterfaces.size();
			
			for (NetInterface iface : existingInterfaces) {
				if (knownInterfaces.contains(iface)) {
					continue;
				}
				
				changes.add(iface.toString());
			}
						
			// The set is replaced only when listing succeeds; after a failure the previous set
			// stays for the next comparison.
			knownInterfaces.clear();
			knownInterfaces.addAll(existingInterfaces);
		} catch (Exception ex) {
			Log.e(TAG, "error occurred ", ex);
		}
		
		// if anything has changed
		// lets send a broadcast reporting the change
		if (changes.size() > 0 || valueChanged) {
			// The broadcast carries the full device list, not only the changed entries.
			Intent intent = new Intent("com.ralvaza.networkmonitor.STATUS_CHANGED");
			addNetworkListExtras(intent);
			getApplicationContext().sendBroadcast(intent);
		}
		
		// Stored last, after any broadcast, for updateNotification to read.
		status = monitorServiceStatus;
	}
	
	/**
	 * Fills two parallel string arrays, one from toString and one from JSON, covering the managed
	 * devices and then the discovered ones. Each managed device is refreshed in place from its
	 * registry entry and a status check before it is listed.
	 */
	public final void addNetworkListExtras(Intent intent) {
		List<String> networks = new ArrayList<String>();
		List<String> networks_json = new ArrayList<String>();
		Iterator<NetworkDevice> iterator = NetworkDeviceManager.snapshotDevices().iterator();
		while(iterator.hasNext()) {
			NetworkDevice n = iterator.next();
			// Devices whose name starts with tun are left out of the list.
			if (n.name != null && n.name.startsWith("tun")) {
				continue;
			}

			NetworkDeviceManager.applyRegistryEntry(n, n.macAddress);
			NetworkDevice updateN = StatusChecker.checkStatus(n, false);
			// The checked IP overwrites the stored one only for DHCP or no-address devices, so a
			// static address stays as configured.
			if (n.addressMode == NetworkDevice.AddressMode.DHCP || n.addressMode == NetworkDevice.AddressMode.NONE) {
				n.ipAddress = updateN.ipAddress;
			}
			n.status = updateN.status;
			n.interfaceName = updateN.interfaceName;
			networks.add(n.toString());
			networks_json.add(n.toJson(false).toString());
		}
				
		// A discovery failure is only logged, so the managed devices are still sent.
		try {
			List<NetworkDevice> discoveredDevices = NetworkDeviceManager.discoverDevices();
			for (NetworkDevice n : discoveredDevices) {
				networks.add(n.toString());
				networks_json.add(n.toJson(false).toString());
			}
		} catch (Exception ex) {
			Log.e(TAG, "error occurred ", ex);
		}
		
		intent.putExtra("networks", networks.toArray(new String[0]));
		intent.putExtra("networks_json", networks_json.toArray(new String[0]));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter commandFilter = new IntentFilter();
    	commandFilter.addAction("start-monitor");
    	commandFilter.addAction("stop-monitor");
    	commandFilter.addAction("get-log");
    	// The control actions are delivered only from senders holding CONTROL_PERMISSION.
    	registerReceiver(controlReceiver, commandFilter, CONTROL_PERMISSION, null);

    	NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    
    	// The channel must exist before the first notification below is built with its ID.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	//You should create the channel only once, and only on API 26+.
	    	NotificationChannel channel = new NotificationChannel("networkmonitor.def", "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(null, null);
	    	channel.setShowBadge(false);
	    	notificationManager.createNotificationChannel(channel);
    	}
		
		IntentFilter perFilter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(usbPermissionReceiver, perFilter);
		
		// Priority 2 places this receiver ahead of lower-priority receivers of the same action
		// when the broadcast is ordered.
		tnrIpReceiver = new TnrIpAddressRequestBroadcastReceiver();
		IntentFilter ipRequestFilter = new IntentFilter("com.ralvaza.networkmonitor.REQUEST_TNR_IP_ADDRESS");
		ipRequestFilter.setPriority(2);
		registerReceiver(tnrIpReceiver, ipRequestFilter);
		
		// Monitoring is still false here, so this posts the paused notification and puts the
		// service in the foreground.
		updateNotification();
		
		// The device manager is cleared, bound to this service, and filled from saved config
		// before the network actions can reach it.
		NetworkDeviceManager.clearDevices();
		Log.d(TAG, "initialize the device manager");
		NetworkDeviceManager.init(this);
		NetworkDeviceManager.loadConfig();
		
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction("com.ralvaza.networkmonitor.ADD_NETWORK");
		networkFilter.addAction("com.ralvaza.networkmonitor.LIST_NETWORK");                    
		networkFilter.addAction("com.ralvaza.networkmonitor.REMOVE_NETWORK");                    
		networkFilter.addAction("com.ralvaza.networkmonitor.REFRESH_NETWORK");                    
		networkFilter.addAction("com.ralvaza.networkmonitor.ENABLE_NETWORK");                    
		registerReceiver(networkReceiver, networkFilter, CONTROL_PERMISSION, null);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onDestroy() {
		// destroyed is set before stopMonitoring so the updateNotification inside it returns at
		// once instead of reposting the foreground notification.
		synchronized (this) {
			destroyed = true;
			stopMonitoring();
			stopForeground(true);
		}

    	// Unregisters the same four receivers that onCreate registered.
    	unregisterReceiver(controlReceiver);
    	unregisterReceiver(usbPermissionReceiver);
		unregisterReceiver(tnrIpReceiver);		
    	unregisterReceiver(networkReceiver);
		
		NetworkDeviceManager.release();
		// quitSafely lets messages already due finish and drops the delayed reposts.
		handler.getLooper().quitSafely();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs off the main thread because the wait below sleeps.
		new Thread() {
			
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// On API 31 and later it makes 30 passes, sleeping 100 ms on each pass where
					// the device manager is not ready, so it waits at most about 3 seconds.
					for (int i = 0; i < 30; i++) {
						if (!NetworkDeviceManager.isServiceReady()) {
							try { Thread.sleep(100); }
							catch (Exception ex) { }
							Log.e(TAG, "connected after: " + i * 100 + "s");
						}
					}
				}
				
				// Monitoring starts after the wait whether or not the manager became ready.
				MonitorService.this.startMonitoring(0);
			}
		}.start();

		// The intent is never read, so a sticky restart with a null intent is handled the same
		// way.
		return Service.START_STICKY;
	}

	@Override  
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; they talk to the service through broadcasts
		// only.
		return null;
	}
	
	/**
	 * Tapping the notification opens NetworkMonitor; CLEAR_TOP with SINGLE_TOP reuses an existing
	 * instance on top of the stack, and the notification removes itself once tapped.
	 */
	public void showNotification(int notificationId, String title, String text, int iconId) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);		
		
		Intent intent = new Intent(this, NetworkMonitor.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			builder = new Notification.Builder(this, "networkmonitor.def");	
		} else {
			builder = new Notification.Builder(this);
		}
		
		Notification notification = builder
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(iconId)
				.setAutoCancel(true).build();
	
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * Only the number of attached USB devices is compared. The first poll that sees any device
	 * triggers a check, because deviceCount starts at 0.
	 */
	public final Runnable usbPollRunnable = new Runnable() {
		@Override
		public void run() {
			UsbManager usbm = (UsbManager) getSystemService(USB_SERVICE);
			int currentDeviceCount = usbm.getDeviceList().size();
			if (currentDeviceCount != deviceCount) {
				deviceCount = currentDeviceCount;
				checkDevices();
			}
			
    		// Reposted every 2 seconds only while monitoring, checked under the same lock as the
    		// device check.
    		synchronized (MonitorService.this) {
	    		if (MonitorService.this.monitoring) {
	    			handler.postDelayed(this, 2 * 1000);
	    		}
    		}
		}
	};
	
	/**
	 * Reloads the device manager from saved config and then broadcasts the full list, so the list
	 * reflects what was just saved; holding the lock keeps it from overlapping start or stop.
	 */
	public final void broadcastStatusChanged() {
		synchronized (this) {
			NetworkDeviceManager.clearDevices();
			NetworkDeviceManager.init(this.getApplicationContext());
			NetworkDeviceManager.loadConfig();

			Intent intent = new Intent("com.ralvaza.networkmonitor.STATUS_CHANGED");
			addNetworkListExtras(intent);
			getApplicationContext().sendBroadcast(intent);		
		}
	}
	
	/**
	 * The notification is built every call, but startForeground is skipped when the service is
	 * already in the foreground showing the same text and icon.
	 */
	public void updateForegroundNotification(String text, int iconId) {
		Intent intent = new Intent(this, NetworkMonitor.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		
		Notification.Builder builder;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			builder = new Notification.Builder(this, "networkmonitor.def");	
		} else {
			builder = new Notification.Builder(this);
		}
		
		Notification notification = builder
				.setContentTitle("Network Monitor")
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setSmallIcon(iconId)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large_icon))
				.build();

		// text.equals is called on the argument, so the first call, when statusText is null,
		// reaches startForeground.
		if (isServiceRunningForeground(appContext, MonitorService.class) && text.equals(statusText) && iconId == statusIcon) {
			log(TAG, "service already running and the last text and icon have not changed");
			return;
		}
		
		statusText = text;
		statusIcon = iconId;
	    startForeground(FOREGROUND_NOTIFICATION_ID, notification);  
	}
	
	/**
	 * Calls made while monitoring is already on, or after destroy, do nothing, so the runnables
	 * are never queued twice.
	 */
	public synchronized void startMonitoring(int delay) {
		if (destroyed) {
			return;
		}
		
		if (!monitoring) {
			Log.d(TAG, "starting monitor service");
			
			monitoring = true;
			// The control action passes 1000 ms; onStartCommand passes 0 and runs the first check
			// as soon as the handler is free.
			if (delay > 0) {
				handler.postDelayed(deviceCheckRunnable, delay);
			} else {
				handler.post(deviceCheckRunnable);
			}
			
			// The first USB poll comes 2 seconds after start.
			handler.postDelayed(usbPollRunnable, 2 * 1000);
			
			updateNotification();
			
			// start the platform dependent device checks
			DetectorManager.init(this);
			
			// set up the internal interfaces
			try {
				// Only logs the wlan0 MAC address; a failure here does not stop the registrations
				// below.
				NetInterface iface = NetInterface.byName("wlan0");
				Log.d(TAG, "initialize internal wlan0: " + NetInterfaceUtils.getMacAddress(iface));
			} catch (Exception ex) {
				Log.e(TAG, "could not initialize wlan0", ex);
			}
			
			// Registers wlan0 as wifi and rmnet0 as cell with the status checker.
			StatusChecker.registerInternalInterface("wlan0", "wifi");

			Log.d(TAG, "initialize internal rmnet0");
			StatusChecker.registerInternalInterface("rmnet0", "cell");
		}
	}
	
	/**
	 * Clears the flag under the lock and empties the handler queue, so neither runnable is
	 * reposted; one already running sees the cleared flag and stops.
	 */
	public synchronized void stopMonitoring() {
		if (monitoring) {
			Log.d(TAG, "pausing monitor service");
			
			monitoring = false;
			// A null token removes every pending callback and message on this handler.
			handler.removeCallbacksAndMessages(null);
			
			updateNotification();	
			
			// pause the platform dependent device checks
			DetectorManager.shutdown();
		}
	}
	
	/**
	 * start-monitor begins after a 1 second delay, stop-monitor pauses, and get-log answers with
	 * the current log buffer.
	 */
	public final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			
			switch (action) {
				case "start-monitor":
					startMonitoring(1000);
				break;
			  	case "stop-monitor":
			  		stopMonitoring();
			  	break;	       
			  	case "get-log":
			  		// setPackage limits the reply to receivers in this app's package.
			  		Intent msgIntent = new Intent("POST_LOG").setPackage(getPackageName());
			  		if (logBuilder != null) {
				        msgIntent.putExtra("log", logBuilder.toString());  
			  		}
			        getApplicationContext().sendBroadcast(msgIntent);
			  	break;	       
			}
		}
	};
	
	public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		// Resolves the target device by MAC first and falls back to the interface name. Each
		// action except LIST ends by reloading config and broadcasting STATUS_CHANGED.
		private final void handleIntent(Intent intent) {
        	String action = intent.getAction();
        	if (action == null) {
        		return;
        	}
        	
        	String macAddress = intent.getStringExtra("macaddr");
        	String interfaceName = intent.getStringExtra("interfaceName");
        	
        	NetworkDevice n = NetworkDeviceManager.findDeviceByMac(macAddress);
        	if (n == null && interfaceName != null) {
        		n = NetworkDeviceManager.findDeviceByInterface(interfaceName);
        	}
        	
        	Log.d(TAG, "received intent: " + action + " " + macAddress + " " + interfaceName);
        	
        	switch (action) {
        		case "com.ralvaza.networkmonitor.LIST_NETWORK":
            		Intent msgIntent = new Intent("com.ralvaza.networkmonitor.NETWORK_LIST");
            		addNetworkListExtras(msgIntent);
        	        getApplicationContext().sendBroadcast(msgIntent);
        		break;
        		
        		case "com.ralvaza.networkmonitor.REFRESH_NETWORK":
            		{
                		Log.d(TAG, "intent received to refresh the network");
    
    	        		broadcastStatusChanged();
            		}
        			
        		break;
        		
        		case "com.ralvaza.networkmonitor.ADD_NETWORK":
            		{
            			// ADD needs a MAC; without one the intent is ignored and nothing is
            			// broadcast.
            			if (macAddress == null) {
            				return;
            			}
            			
            			if (n == null) {
            				n = new NetworkDevice(macAddress);
            			}
	    				// Every field is replaced from the extras, so an extra left out sets that
	    				// field to null or false even on an existing device.
	    				n.name         = intent.getStringExtra("name");
						n.addressMode  = NetworkDevice.AddressMode.fromString(intent.getStringExtra("type"));
						n.ipAddress    = intent.getStringExtra("address");
						n.netmask      = intent.getStringExtra("netmask");
						n.gateway      = intent.getStringExtra("gateway");
						n.dns          = intent.getStringExtra("dns");
						n.defaultRoute = intent.getBooleanExtra("defroute", false);
						
						final String[] types = intent.getStringArrayExtra("networkTypes");
						boolean isr = intent.getBooleanExtra("isr", false);
						
						// isr takes precedence over the given types; with neither, the device gets
						// COT_BOTH.
						if (isr) {
							n.networkTypes = new NetworkDevice.CotType[] { NetworkDevice.CotType.ISRV_SIR };
						}						
						else if (types != null && types.length > 0) {
							n.networkTypes = NetworkDevice.CotType.fromStrings(types);
						} 
						else {
							n.networkTypes = new NetworkDevice.CotType[] { NetworkDevice.CotType.COT_BOTH };
						}

						MonitorService.log(TAG, "Add Network Device: " + n.macAddress);
						// Registry and config are applied after the extras, so saved values can
						// override what the sender set.
						NetworkDeviceManager.applyRegistryEntry(n, n.macAddress);
						NetworkDeviceManager.applyConfig(n);		
						NetworkDeviceManager.addDevice(n);		
						
						// Config is saved only when the disabled flag actually changes.
						boolean disabled = intent.getBooleanExtra("disabled", false);
						if (n.isDisabled() != disabled) {
							n.setDisabled(disabled);
							NetworkDeviceManager.saveConfig();
						}
						
						broadcastStatusChanged();
            		}
        			
        		break;
        		
        		case "com.ralvaza.networkmonitor.ENABLE_NETWORK":
            		{
        				// enable is read as a string; a missing extra or any value other than
        				// true, ignoring case, means disable.
        				boolean enable = Boolean.parseBoolean(intent.getStringExtra("enable"));
            			String interfaceToEnable = null;
            			if (n != null) {
            				n.setDisabled(!enable);
            				
            				MonitorService.logMessage(String.format("%sing Network Device: %s ", enable ? "Enable" : "Disable", n.macAddress));
            				NetworkDeviceManager.addDevice(n);
            				
            				NetInterface iface = n.getNetInterface();
            				if (iface != null) {
            					interfaceToEnable = iface.getName();
            				}
            			}
            			
            			// did we get a device name, use that
            			if (interfaceToEnable != null) {
            				interfaceName = interfaceToEnable;
            			}

            			// The resolved device's own interface wins over the extra; with neither,
            			// nothing is enabled, but the broadcast still goes out.
            			if (interfaceName != null) {
            				NetworkDeviceManager.setInterfaceEnabled(interfaceName, enable);
            				MonitorService.logMessage(String.format("%s Network Device: %s", enable ? "Enabling" : "Disableing", interfaceName));
            			} else {
                			MonitorService.logMessage("Request to enable unknown device");
            			}
            				
            			broadcastStatusChanged();
            		}

        		break;
        		
        		case "com.ralvaza.networkmonitor.REMOVE_NETWORK":
        		{
        			// Every device with a matching name is removed, and then the MAC match below,
        			// which prefers the resolved device's MAC over the extra.
        			String name = intent.getStringExtra("name");
        			if (name != null) {
            			List<NetworkDevice> devices = NetworkDeviceManager.snapshotDevices();
            			for (NetworkDevice device : devices) {
            				if (name.equals(device.name)) {
            					MonitorService.log(TAG, "remove Network Device by name: " + device.name + " " + device.macAddress);
            					NetworkDeviceManager.removeDevice(device.macAddress);
            				}
            			}
        			}
        			
        			if (n != null && n.macAddress != null) {
        				macAddress = n.macAddress;
        			}
        			
        			if (macAddress != null) {
    					MonitorService.log(TAG, "remove Network Device by mac address: " + macAddress);
    					NetworkDeviceManager.removeDevice(macAddress);
        			}
        			
	        		broadcastStatusChanged();
        		}
        		
        		break;
        	}
		}
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// Catching here keeps a malformed intent from crashing the receiver.
    		try {
    			handleIntent(intent);
    		} catch (Exception e) {
    			Log.d(TAG, "error configuring by intent", e);
    		}
        }
    };
    
    /**
     * Final and assigned only in the constructor; both runnables post to it.
     */
    public final Handler handler;

	/**
	 * Chooses the notification text and icon from the monitoring flag and the last computed
	 * status, and does nothing once the service is destroyed.
	 */
	public void updateNotification() {
		synchronized (this) {
			if (destroyed) {
				return;
			}
			
			if (!monitoring) {
				updateForegroundNotification("Monitoring paused.", R.drawable.notification_paused);
			} else {
				String text = "Unknown status.";
				int  iconId = R.drawable.notification_paused;
				
				switch (status) {
					// Unmanaged is shown the same as Active.
					case Unmanaged:
					case Active:
						iconId = R.drawable.notification_active;
						text   = "Monitoring all managed network devices.";
					break;
				
					case Inactive:
						
						// Inactive and Error keep the paused icon and change only the text.
						text   = "Inactive network device present.";
					break;
					
					case Error:
						text   = "Network device error.";
					break;
									
					case Unconfigured:
						iconId = R.drawable.notification_unconfigured;
						text   = "Unconfigured network device present.";
					break;
				}
				
				updateForegroundNotification(text, iconId);
			}
			
		}
	}
}
