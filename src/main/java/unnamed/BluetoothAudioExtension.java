/*
 * Bridges a remote peer's binary messages to the Android Bluetooth stack so the peer can check,
 * connect and disconnect a device's headset (bit 2) and A2DP (bit 4) audio profiles.
 * onDataReceived parses the 10-byte header and routes types 1 to 4 to sendCheckResponse,
 * connectDevice, sendDisconnectStatus or sendAck, and each of these answers through sendMessage. A
 * connect can need several asynchronous steps (enabling the adapter, bonding, connecting
 * profiles), so the request is parked in the pending fields and resumed from onReceive broadcasts
 * or Handler tasks, ending in at most one sendResult per request. Profile calls go through
 * reflection to one of two ProfileManager implementations, chosen in the constructor by whether
 * the profile listener interface can be loaded. onStateChanged must run with enabled true before
 * any reply leaves, because sendMessage drops everything while the extension is disabled.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An Audio over Bluetooth virtual channel extension.
 */

public class BluetoothAudioExtension extends BroadcastReceiver implements
		ChannelListener, InvocationHandler {

	/**
	 * Reflection failures in this class and both managers are reported here instead of being
	 * thrown to the caller; the managers reach it through getLogger.
	 */
	public static final Logger logger = Logger
			.getLogger("com.lantarex.bluetooth.audio");

	/**
	 * Set only by register. It stays null without Bluetooth hardware, and the check, connect and
	 * disconnect handlers test it first and answer with status 1 in that case.
	 */
	public BluetoothAdapter adapter;
	/**
	 * Application context taken in the constructor; every registerReceiver and unregisterReceiver
	 * call in this class goes through it.
	 */
	public Context context;
	/**
	 * Gate read by sendMessage and written only by onStateChanged, so replies produced while it is
	 * false are dropped without any error.
	 */
	public boolean extensionEnabled;

	/**
	 * Protocol version, lowered to the peer's version when the peer's is
	 * older.
	 */
	public int protocolMajor = 1;
	/**
	 * Both start at 1.1. onDataReceived can only lower them, and sendMessage stamps them into
	 * bytes 0 and 1 of every reply.
	 */
	public int protocolMinor = 1;

	/**
	 * Accesses the Bluetooth profiles that are required to implement the audio
	 * functionality.
	 */
	public ProfileManager profileManager;

	/**
	 * Profile handles used by the managers. LegacyProfileManager.connectProfiles fills them
	 * directly; otherwise invoke fills them when the listener proxy reports profile 1 (headset) or
	 * 2 (A2DP). A null handle makes the matching connect, disconnect and resume calls return
	 * early.
	 */
	public Object headsetProxy = null;
	public Object a2dpProxy = null;

	/**
	 * CHANNEL INFORMATION
	 */
	public RemoteSession session;
	/**
	 * Session and peer of the request in progress, saved each time a request is parked so that
	 * later broadcasts and Handler tasks can address the reply to the right peer.
	 */
	public ExtensionPeer peer;

	/**
	 * PENDING REQUEST
	 */
	public String pendingAddress = "";
	/**
	 * Together with pendingAddress these describe one parked connect request. An empty
	 * pendingAddress means nothing is pending, which checkTask and the adapter and bond broadcasts
	 * test before acting, and each path that completes the request resets all three.
	 */
	public String pendingPin = "";
	public int pendingFlags = 0;

	/**
	 * Cleared only when a new connect message arrives and set by the first sendResult. A later
	 * call for the same request, such as the delayed check firing after a broadcast already
	 * answered, sends nothing.
	 */
	public boolean resultSent = false;

	/**
	 * The no-argument constructor binds the Handler to the constructing thread's Looper, so
	 * connectTask and checkTask run on that thread.
	 */
	public Handler handler = new Handler();

	/**
	 * TASKS POSTED TO THE HANDLER
	 */
	public Runnable connectTask = new Runnable() {
		// Takes a snapshot of the pending request and clears the fields before calling
		// beginPairing. beginPairing stores a new pending request when it must wait again, and
		// clearing afterwards would erase it.
		public void run() {
			String target = pendingAddress;
			String passkey = pendingPin;
			int flags = pendingFlags;
			pendingAddress = "";
			pendingPin = "";
			pendingFlags = 0;

			beginPairing(session, peer, flags, target, passkey);
		}
	};

	public Runnable checkTask = new Runnable() {
		public void run() {
			String target = pendingAddress;
			byte status = 0;
			int[] connectedProfiles = new int[1];

			// This task is posted with a 7000 ms delay by beginPairing. An empty address means
			// another path already answered and reset the request, so the late check does nothing.
			if (target.length() == 0) {
				/**
				 * Answer for this request was already sent.
				 */
				return;
			}

			/**
			 * Resume the sink of the pending device.
			 */
			profileManager.resumeSink(pendingAddress);

			// connectedProfiles[0] receives the profile bits currently up for the target; the
			// returned status byte is ignored here.
			connectionStatusOf(target, connectedProfiles);

			// Example: pendingFlags 6 (both profiles) with only A2DP up gives 6 & ~4 = 2, so a
			// profile is missing. Because something is connected the status is 11; with nothing
			// connected it would be 2, and with both up it stays 0.
			if ((pendingFlags & (~connectedProfiles[0])) != 0) {
				/**
				 * Not every requested profile is connected.
				 */
				status = (byte) (connectedProfiles[0] != 0 ? 11 : 2);
			}

			sendResult(session, peer, status, connectedProfiles[0], target);

			// The reset comes after the reply so that a broadcast arriving later for this device
			// finds no pending request.
			pendingAddress = "";
			pendingPin = "";
			pendingFlags = 0;
		}
	};

	/**
	 * Each platform class is probed by name. A missing class is logged and its field stays null,
	 * and the manager choice depends only on whether the ServiceListener interface loads.
	 */
	public BluetoothAudioExtension(Context context) {
		this.context = context.getApplicationContext();
		try {
			profileListenerClass = Class
					.forName("android.bluetooth.BluetoothProfile$ServiceListener");
			// ProxyProfileManager's constructor reads profileListenerClass, so that field must
			// already be assigned, as the line above does.
			profileManager = new ProxyProfileManager();
			logger.info("Bluetooth audio for IceCreamSandwich");
		} catch (ClassNotFoundException e) {
			profileManager = new LegacyProfileManager();
			logger.info("Bluetooth audio for GingerBread");
		}

		try {
			adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
		} catch (ClassNotFoundException e) {
			logger.severe("BluetoothAdapter not available");
		}

		try {
			headsetClass = Class.forName("android.bluetooth.BluetoothHeadset");
		} catch (ClassNotFoundException e) {
			logger.severe("BluetoothHeadset not available");
		}

		try {
			a2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
		} catch (ClassNotFoundException e) {
			logger.severe("BluetoothA2dp not available");
		}

		try {
			deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (ClassNotFoundException e) {
			logger.severe("BluetoothDevice not available");
		}
	}

	/**
	 * Accesses a specific profile manager implementation.
	 */
	public interface ProfileManager {
		void connectProfiles();

		void disconnectProfiles();

		void resumeSink(String address);

		void connectHfp(BluetoothDevice device);

		boolean disconnectHfp(BluetoothDevice device);

		/**
		 * Both implementations fill connected[0] with bit 2 for a connected headset and bit 4 for
		 * a connected A2DP sink, and return 0 on success or 2 when a reflective call fails.
		 */
		byte queryConnections(String address, int[] connected);

		boolean disconnectA2dp(BluetoothDevice device);

		void connectA2dp(BluetoothDevice device);
	}

	/**
	 * Allows access to profiles on targets lower than Ice Cream Sandwich.
	 *
	 * The profile objects are created directly through their constructors.
	 */
	public class LegacyProfileManager implements ProfileManager {
		/**
		 * Tries to connect to a profile.
		 *
		 * In this case the semantic is: create a profile object.
		 */
		public void connectProfiles() {
			// Scans the public constructors for one that takes a single Context and instantiates
			// it. If none matches, a2dpProxy stays null and every A2DP operation of this manager
			// returns early.
			try {
				Constructor<?> constructors[] =
						getA2dpClass().getConstructors();
				for (int i = 0; i < constructors.length; i++) {
					Class<?> pvec[] = constructors[i].getParameterTypes();
					if (pvec.length != 1) {
						continue;
					}

					if (pvec[0].getName().compareTo("android.content.Context") == 0) {
						a2dpProxy =
								constructors[i].newInstance(getContext());

						break;
					}
				}
			} catch (InstantiationException e) {
				getLogger().severe(
						"Can't instantiate the A2DP profile - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Can't instantiate the A2DP profile - "
								+ "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Can't instantiate the A2DP profile - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Can't instantiate the A2DP profile - "
								+ "Illegal Access");
			}

			try {
				Constructor<?> constructors[] =
						getHeadsetClass().getConstructors();
				for (int i = 0; i < constructors.length; i++) {
					Class<?> pvec[] = constructors[i].getParameterTypes();
					if (pvec.length != 2) {
						continue;
					}
					// The headset constructor must take a Context and a type whose name ends in
					// ServiceListener. A null listener is passed, so no connection callback
					// arrives and invoke plays no part on this path.
					if (pvec[0].getName().compareTo("android.content.Context") == 0
							&& pvec[1].getName().endsWith("ServiceListener")) {
						headsetProxy =
								constructors[i].newInstance(getContext(), null);

						break;
					}
				}
			} catch (InstantiationException e) {
				getLogger().severe(
						"Can't instantiate the headset profile - "
								+ "missing API");
			} catch (SecurityException e) {
				getLogger().severe(
						"Can't instantiate the Headset profile - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Can't instantiate the Headset profile - "
								+ "Illegal Access");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Can't instantiate the Headset profile - "
								+ "Illegal Access");
			}
		}

		/**
		 * Enforces the sink of the pending device to resume its connection.
		 */
		public void resumeSink(String address){
			if(getA2dpProxy() == null){
				/**
				 * The connection is not initialized.
				 */
				return;
			}

			try {
				Set<?> connectedSinks =
						(Set<?>) getA2dpClass().getMethod(
								"getConnectedSinks", new Class[0]
								).invoke(getA2dpProxy(), new Object[0]);

				// Resumes each connected sink whose address matches, without stopping at the first
				// match.
				if(connectedSinks != null && !connectedSinks.isEmpty()){
					for(Object sink: connectedSinks){
						if(((BluetoothDevice) sink).getAddress().
								compareTo(pendingAddress) == 0){
							Method resumeSink =
									getA2dpClass().getMethod(
											"resumeSink",
											new Class[]{ getDeviceClass() }
									);

							resumeSink.invoke(getA2dpProxy(),
									new Object[]{ sink });
						}
					}
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to check connected sinks - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to check connected sinks - "
								+ "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to check connected sinks - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to check connected sinks - "
								+ "Illegal Access");
			}
		}

		/**
		 * The headset profiles needs to be closed at some point.
		 */
		public void disconnectProfiles() {
			// Only the headset handle is closed. Both fields are cleared afterwards, but the reset
			// lines sit inside the try, so they are skipped when close throws.
			try {
				if (getHeadsetProxy() != null) {
					getHeadsetClass()
							.getMethod("close", new Class<?>[0])
							.invoke(getHeadsetProxy(), new Object[0]);
				}

				headsetProxy = null;
				a2dpProxy = null;
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "Illegal Access");
			}
		}

		/**
		 * Makes sure that the device is connected to the audio sink.
		 */
		public void connectA2dp(BluetoothDevice device) {
			if (getA2dpProxy() == null) {
				return;
			}

			// Every connected sink is suspended first, the target included if it is already
			// connected. A failure here is logged, and the connect below still runs because it has
			// its own try.
			try {
				@SuppressWarnings("unchecked")
				Set<BluetoothDevice> connectedSinks = (Set<BluetoothDevice>) getA2dpClass()
						.getMethod("getConnectedSinks", new Class[0]).invoke(
								getA2dpProxy(), new Object[0]);

				/*
				 * Suspend other connections.
				 */
				if (connectedSinks != null && !connectedSinks.isEmpty()) {
					Method suspendSink = getA2dpClass().getMethod(
							"suspendSink", new Class[] { getDeviceClass() });

					for (BluetoothDevice v : connectedSinks) {
						suspendSink.invoke(getA2dpProxy(),
								new Object[] { v });
					}
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect other sinks - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect other sinks - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect other sinks - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect other sinks - " + "Illegal Access");
			}

			try {
				/*
				 * Establish connection with the new device.
				 */
				Method connectSink = getA2dpClass().getMethod("connectSink",
						new Class[] { getDeviceClass() });
				// connectSink is followed by resumeSink on the same device; if connectSink throws,
				// resumeSink is skipped.
				connectSink.invoke(getA2dpProxy(), new Object[] { device });

				Method resumeSink = getA2dpClass().getMethod("resumeSink",
						new Class[] { getDeviceClass() });
				resumeSink.invoke(getA2dpProxy(), new Object[] { device });
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to connect using A2DP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to connect using A2DP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to connect using A2DP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to connect using A2DP - " + "Illegal Access");
			}
		}

		/**
		 * Attempts to disconnect from an existing A2DP sink.
		 */
		public boolean disconnectA2dp(BluetoothDevice device) {
			if (getA2dpProxy() == null) {
				return false;
			}

			try {
				// True only when disconnectSink returns true. A false result and each reflective
				// failure both fall through to false, which disconnectDevice turns into status 2.
				boolean disconnected = ((Boolean) getA2dpClass().getMethod(
						"disconnectSink",
						new Class<?>[] { getDeviceClass() }).invoke(
						getA2dpProxy(), device)).booleanValue();

				if (disconnected) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - " + "Illegal Access");
			}

			return false;
		}

		/**
		 * Checks the state of existing connections.
		 */
		public byte queryConnections(String address, int connected[]) {
			// Reset first so that the caller's array carries no stale bits, even when the query
			// fails early.
			connected[0] = 0;

			try {
				if (getA2dpProxy() != null) {
					@SuppressWarnings("unchecked")
					Set<BluetoothDevice> connectedSinks = (Set<BluetoothDevice>) getA2dpClass()
							.getMethod("getConnectedSinks", new Class[0])
							.invoke(getA2dpProxy(), new Object[0]);

					// Example: the target is both a connected sink and the current headset in
					// state 2, giving 4 | 2 = 6.
					if (connectedSinks != null && !connectedSinks.isEmpty()) {
						for (BluetoothDevice device : connectedSinks) {
							if (device.getAddress().compareTo(address) == 0) {
								// A2DP connected
								connected[0] = connected[0] | 4;
							}
						}
					}
				}

				if (getHeadsetProxy() != null) {
					// This API reports a single current headset, so bit 2 is set only when that
					// one device has the target address and getState returns 2.
					BluetoothDevice headset = (BluetoothDevice) getHeadsetClass()
							.getMethod("getCurrentHeadset", new Class[0])
							.invoke(getHeadsetProxy(), new Object[0]);

					if (headset != null
							&& headset.getAddress().compareTo(address) == 0) {
						int serviceState = ((Integer) getHeadsetClass()
								.getMethod(
										"getState",
										new Class<?>[] { getDeviceClass() })
								.invoke(getHeadsetProxy(),
										new Object[] { headset })).intValue();

						if (serviceState == 2) {
							// HFP connected
							connected[0] = connected[0] | 2;
						}
					}
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to check existing connections - "
								+ "missing API");

				// Any bits set before the failure remain in connected[0] even though 2 is
				// returned.
				return 2;
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to check existing connections - "
								+ "Illegal Access");

				return 2;
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to check existing connections - "
								+ "missing security Clearance");

				return 2;
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to check existing connections - "
								+ "Illegal Access");

				return 2;
			}

			return 0;
		}

		/**
		 * Attempts to disconnect from an existing HFP sink.
		 */
		public boolean disconnectHfp(BluetoothDevice device) {
			if (getHeadsetProxy() == null) {
				return false;
			}

			try {
				boolean disconnected = ((Boolean) getHeadsetClass().getMethod(
						"disconnectHeadset",
						new Class[] { getDeviceClass() }).invoke(
						getHeadsetProxy(), new Object[] { device }))
						.booleanValue();

				if (disconnected == true) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "Illegal Access");
			}

			return false;
		}

		/**
		 * Makes sure that the device is connected to the headset handler.
		 */
		public void connectHfp(BluetoothDevice device) {
			if (getHeadsetProxy() == null) {
				return;
			}

			try {
				BluetoothDevice source = (BluetoothDevice) getHeadsetClass()
						.getMethod("getCurrentHeadset", new Class<?>[0])
						.invoke(getHeadsetProxy(), new Object[0]);

				// If the target is already the current headset it is disconnected first, so
				// connectHeadset is issued even for a device that is already current.
				if (source != null
						&& source.getAddress().compareTo(device.getAddress()) == 0) {
					getHeadsetClass()
							.getMethod(
									"disconnectHeadset",
									new Class<?>[] { getDeviceClass() })
							.invoke(getHeadsetProxy(), new Object[] { source });
				}

				getHeadsetClass().getMethod("connectHeadset",
						new Class<?>[] { getDeviceClass() }).invoke(
						getHeadsetProxy(), new Object[] { device });
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to connect using HFP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "Illegal Access");
			}
		}
	}

	/**
	 * Allows access to profiles using Ice Cream Sandwich's API.
	 */
	public class ProxyProfileManager implements ProfileManager {
		public Object proxy = null;

		public ProxyProfileManager() {
			// The dynamic proxy implements the ServiceListener interface and forwards its
			// callbacks to the outer instance's invoke, which stores the delivered profile
			// handles.
			proxy = Proxy.newProxyInstance(BluetoothAudioExtension.class
					.getClassLoader(),
					new Class[] { getProfileListenerClass() },
					BluetoothAudioExtension.this);
		}

		/**
		 * Requests the profile proxies; they are delivered through invoke.
		 */
		public void connectProfiles() {
			if (getAdapter() == null) {
				getLogger().severe(
						"Failed to create bluetooth adapter,"
								+ " not attempting to connect");
				return;
			}

			try {
				Method getProfileProxy = getAdapterClass().getMethod(
						"getProfileProxy",
						new Class[] {
								Class.forName("android.content.Context"),
								getProfileListenerClass(), int.class });

				// Requests profile 2, then profile 1. The handles arrive later through invoke,
				// under a2dpProxy for 2 and headsetProxy for 1, so they are null until then and
				// any operation in between returns early.
				getProfileProxy.invoke(getAdapter(), new Object[] {
						getContext(), proxy, new Integer(2) });
				getProfileProxy.invoke(getAdapter(), new Object[] {
						getContext(), proxy, new Integer(1) });
			} catch (ClassNotFoundException e) {
				getLogger().severe(
						"Unable to connect to profiles - " + "missing API");
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to connect to profiles - " + "missing API");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to connect to profiles - "
								+ "missing security Clearance");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to connect to profiles - " + "Illegal Access");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to connect to profiles - " + "Illegal Access");
			}
		}

		/**
		 * Closes a potentially open profile connection.
		 *
		 * This should be called whenever the audio extension is disabled.
		 */
		public void disconnectProfiles() {
			try {
				// Each handle is closed under the id it was delivered with (1 headset, 2 A2DP),
				// and then its field is cleared. A failure while closing the headset skips
				// clearing both fields.
				Method closeProfileProxy = getAdapterClass().getMethod(
						"closeProfileProxy",
						new Class[] { int.class,
								Class.forName("android.bluetooth.BluetoothProfile") });

				if (getHeadsetProxy() != null) {
					closeProfileProxy.invoke(getAdapter(), new Object[] {
							new Integer(1), getHeadsetProxy() });
				}

				headsetProxy = null;

				if (getA2dpProxy() != null) {
					closeProfileProxy.invoke(getAdapter(), new Object[] {
							new Integer(2), getA2dpProxy() });
				}

				a2dpProxy = null;
			} catch (ClassNotFoundException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "missing API");
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "missing API");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "missing security Clearance");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "Illegal Access");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from profiles - "
								+ "Illegal Access");
			}
		}

		/**
		 * Enforces an existing sink to resume its connection.
		 */
		public void resumeSink(String address){
			if(getA2dpProxy() == null){
				/**
				 * The connection is not initialized.
				 */
				return;
			}

			try {
				// Uses getConnectedDevices, which returns a List here, in place of the
				// Set-returning getConnectedSinks used by the legacy manager.
				List<?> connectedSinks =
						(List<?>) getA2dpClass().getMethod(
								"getConnectedDevices", new Class[0]
								).invoke(getA2dpProxy(), new Object[0]);

				if(connectedSinks != null && !connectedSinks.isEmpty()){
					for(Object sink: connectedSinks){
						if(((BluetoothDevice) sink).getAddress().
								compareTo(address) == 0){
							Method resumeSink =
									getA2dpClass().getMethod(
											"resumeSink",
											new Class[]{ getDeviceClass() }
									);

							resumeSink.invoke(getA2dpProxy(),
									new Object[]{ sink });
						}
					}
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to check sink - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to check sink - "
								+ "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to check sink - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to check sink - "
								+ "Illegal Access");
			}
		}

		/**
		 * Makes sure that the device is connected to the audio sink.
		 */
		public void connectA2dp(BluetoothDevice device) {
			if (getA2dpProxy() == null) {
				return;
			}

			try {
				List<?> connectedSinks = (List<?>) getA2dpClass().getMethod(
						"getConnectedDevices", new Class<?>[0]).invoke(
						getA2dpProxy(), new Object[0]);

				if (connectedSinks != null && !connectedSinks.isEmpty()) {
					// A missing suspendSink or resumeSink is tolerated by its own inner catch.
					// Only a missing connect method or a failed invocation ends the attempt with a
					// severe log.
					try {
						Method suspendSink = getA2dpClass().getMethod(
								"suspendSink", new Class<?>[] { getDeviceClass() });

						for (Object v : connectedSinks) {
							suspendSink.invoke(getA2dpProxy(),
									new Object[] { v });
						}
					} catch (NoSuchMethodException e) {
						/*
						 * A missing suspendSink API is not fatal.
						 */
						getLogger().info(
								"Missing suspendSink API during A2DP connection."
										+ " Continuing anyway.");
					}
				}

				Method connectMethod = getA2dpClass().getMethod("connect",
						new Class[] { getDeviceClass() });

				connectMethod.invoke(getA2dpProxy(), new Object[] { device });

				try {
					Method resumeSink = getA2dpClass().getMethod("resumeSink",
							new Class[] { getDeviceClass() });

					resumeSink.invoke(getA2dpProxy(), new Object[] { device });
				} catch (NoSuchMethodException e) {
					/**
					 * A missing resumeSink API is not fatal.
					 */
					getLogger().info(
							"Missing resumeSink API during A2DP connection."
									+ " Continuing anyway.");
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to connect using A2DP - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to connect using A2DP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to connect using A2DP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to connect using A2DP - " + "Illegal Access");
			}
		}

		/**
		 * Attempts to disconnect from an existing A2DP sink.
		 */
		public boolean disconnectA2dp(BluetoothDevice device) {
			if (getA2dpProxy() == null) {
				return false;
			}

			try {
				boolean disconnected = ((Boolean) getA2dpClass().getMethod(
						"disconnect", new Class<?>[] { getDeviceClass() })
						.invoke(getA2dpProxy(), new Object[] { device }))
						.booleanValue();

				if (disconnected == true) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - "
								+ "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - "
								+ "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from A2DP - "
								+ "Illegal Access");
			}

			return false;
		}

		/**
		 * Checks the state of existing connections.
		 */
		@SuppressWarnings("unchecked")
		public byte queryConnections(String address, int connected[]) {
			connected[0] = 0;

			try {
				if (getA2dpProxy() != null) {
					List<?> connectedSinks = (List<?>) getA2dpClass()
							.getMethod("getConnectedDevices", new Class[0])
							.invoke(getA2dpProxy(), new Object[0]);

					if (connectedSinks != null && !connectedSinks.isEmpty()) {
						for (BluetoothDevice device : (List<BluetoothDevice>) connectedSinks) {
							if (device.getAddress().compareTo(address) == 0) {
								// A2DP connected
								connected[0] = connected[0] | 4;
							}
						}
					}
				}

				if (getHeadsetProxy() != null) {
					// Unlike the legacy path, every connected headset device is checked, and any
					// of them matching the address sets bit 2 without a separate state query.
					List<?> connectedDevices = (List<?>) getHeadsetClass()
							.getMethod("getConnectedDevices", new Class[0])
							.invoke(getHeadsetProxy(), new Object[0]);

					if (connectedDevices != null
							&& !connectedDevices.isEmpty()) {
						for (BluetoothDevice device : (List<BluetoothDevice>) connectedDevices) {
							if (device.getAddress().compareTo(address) == 0) {
								// HFP connected
								connected[0] = connected[0] | 2;
							}
						}
					}
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to check connections - " + "missing API");

				return 2;
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to check connections - " + "Illegal Access");

				return 2;
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to check connections - "
								+ "missing security Clearance");

				return 2;
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to check connections - " + "Illegal Access");

				return 2;
			}

			return 0;
		}

		/**
		 * Attempts to disconnect from an existing HFP sink.
		 */
		public boolean disconnectHfp(BluetoothDevice device) {
			if (getHeadsetProxy() == null) {
				return false;
			}

			try {
				boolean disconnected = ((Boolean) getHeadsetClass().getMethod(
						"disconnect", new Class[] { getDeviceClass() }).invoke(
						getHeadsetProxy(), new Object[] { device }))
						.booleanValue();

				if (disconnected == true) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to disconnect from HFP - " + "Illegal Access");
			}

			return false;
		}

		/**
		 * Makes sure that the device is connected to the headset handler.
		 */
		public void connectHfp(BluetoothDevice device) {
			if (getHeadsetProxy() == null) {
				return;
			}

			try {
				List<?> connectedDevices = (List<?>) getHeadsetClass()
						.getMethod("getConnectedDevices", new Class[0]).invoke(
								getHeadsetProxy(), new Object[0]);

				// A connected entry with the target's address is disconnected before connect is
				// called, the same reconnect order the legacy manager uses.
				if (connectedDevices != null && !connectedDevices.isEmpty()) {
					for (Object d : connectedDevices) {
						if (((BluetoothDevice) d).getAddress().compareTo(
								device.getAddress()) == 0) {
							getHeadsetClass().getMethod("disconnect",
									new Class[] { getDeviceClass() }).invoke(
									getHeadsetProxy(), new Object[] { d });
						}
					}
				}

				getHeadsetClass().getMethod("connect",
						new Class[] { getDeviceClass() }).invoke(
						getHeadsetProxy(), new Object[] { device });
			} catch (NoSuchMethodException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "missing API");
			} catch (IllegalAccessException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "Illegal Access");
			} catch (SecurityException e) {
				getLogger().severe(
						"Unable to connect using HFP - "
								+ "missing security Clearance");
			} catch (InvocationTargetException e) {
				getLogger().severe(
						"Unable to connect using HFP - " + "Illegal Access");
			}
		}
	}

	/**
	 * Sends the result of a connect request, at most once per request.
	 */
	public final void sendResult(RemoteSession channel, ExtensionPeer peer,
			byte errorCode, int result, String address) {
		// resultSent is set before anything is sent, so the request counts as answered even when
		// sendMessage drops or fails the message.
		if (resultSent) {
			return;
		}

		resultSent = true;

		int length = 15;
		byte[] addr = null;

		// Example: a 17-character address gives a 32-byte message with the error byte at 10, the
		// result int at 11 to 14 and the address at 15 to 31. Any other address length sends 15
		// bytes with no address.
		if (address.length() == 17) {
			addr = address.getBytes();
			length += 17;
		}

		byte[] buffer = newBuffer(length);

		buffer[10] = errorCode;
		writeInt(buffer, 11, result);

		if(addr != null){
			System.arraycopy(addr, 0, buffer, 15, 17);
		}

		sendMessage(channel, peer, buffer, length, 2);
	}

	/**
	 * Begins pairing procedure that will be followed by an authorization prompt
	 * by the Android system.
	 */
	public final void beginPairing(RemoteSession channel, ExtensionPeer peer,
			int flags, String target, String passkey) {
		BluetoothDevice device;

		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
			// reported as error 6.
			device = adapter.getRemoteDevice(target);
		} catch (IllegalArgumentException e) {
			logger.severe(String.format(
					"Invalid Bluetooth address '%s'", target));

			sendResult(channel, peer, (byte) 6, 0, target);

			return;
		}

		int bondState = device.getBondState();

		if (deviceClass == null) {
			logger.severe("BluetoothDevice class not defined");

			// The byte cast makes this -1, so the peer sees 0xFF as the error code.
			sendResult(channel, peer, (byte) -1, 0, target);

			return;
		}

		// Not yet bonded: the request is parked and the receiver listens for pairing and
		// bond-state broadcasts. onReceive re-enters beginPairing once the bond state becomes
		// anything other than BOND_NONE.
		if (BluetoothDevice.BOND_BONDED != bondState) {
			session = channel;
			this.peer = peer;

			pendingAddress = target;
			pendingPin = passkey;
			pendingFlags = flags;

			context.registerReceiver(this, new IntentFilter(
					"android.bluetooth.device.action.PAIRING_REQUEST"));

			context.registerReceiver(this, new IntentFilter(
					"android.bluetooth.device.action.BOND_STATE_CHANGED"));

			// createBond is started only from BOND_NONE; in BOND_BONDING this method just waits
			// for the broadcasts. If createBond returns false or throws, status stays false and
			// error 9 is sent.
			if (BluetoothDevice.BOND_NONE == bondState) {
				boolean status = false;

				try {
					status = (Boolean) deviceClass.getMethod("createBond").invoke(device);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unable to bond with the device", e);
				}

				if (!status) {
					// unregisterReceiver removes this receiver from both filters registered above.
					context.unregisterReceiver(this);

					sendResult(channel, peer, (byte) 9, 0, target);

					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
				}
			}

			return;
		}

		int connected[] = new int[1];
		byte status = 0;
		int missingProfiles;

		connectionStatusOf(target, connected);

		// Example: flags 6 with only the headset connected (2) gives ~2 & 6 = 4, so only A2DP is
		// connected below.
		missingProfiles = (~connected[0]) & flags;

		/*
		 * Set the device as trusted.
		 */
		try {
			Method setTrust = deviceClass.getMethod("setTrust",
					new Class[] { boolean.class });

			// A failure to set trust is only a warning; the profile connections are attempted
			// regardless.
			setTrust.invoke(device, new Object[] { Boolean.TRUE });
		} catch (Exception e) {
			logger.warning("Unable to set device to trusted");
		}

		if ((missingProfiles & 2) == 2) {
			profileManager.connectHfp(device);
		}

		if ((missingProfiles & 4) == 4) {
			profileManager.connectA2dp(device);
		}

		/*
		 * Wait on a timer and later evaluate the state of the connections.
		 *
		 * A 7 seconds grace-period is used here.
		 */
		if (missingProfiles != 0) {
			// Any earlier check is removed so that only one delayed check is pending. The request
			// is parked only if posting succeeds, because checkTask reads the pending fields.
			handler.removeCallbacks(checkTask);

			if (handler.postDelayed(checkTask, 7000)) {
				session = channel;
				this.peer = peer;

				pendingAddress = target;
				pendingPin = passkey;
				pendingFlags = flags;

				return;
			} else {
				logger.warning("Unable to wait to check outcome " + "of connections");
			}
		}

		// This is reached when nothing was missing or the check could not be posted. The status is
		// 0 if every requested profile is connected, else 11 if any profile is connected, otherwise 2.
		connectionStatusOf(target, connected);

		if ((flags & ~connected[0]) == 0) {
			status = 0;
		} else if (connected[0] != 0) {
			status = 11;
		} else {
			status = 2;
		}

		sendResult(channel, peer, status, connected[0], target);
	}

	/**
	 * Answers a check request; the reply carries the requested address.
	 */
	public final void sendCheckResponse(RemoteSession channel, ExtensionPeer peer,
			String address) {
		// Reply layout after the 10-byte header: bytes 10 and 12 carry status codes, byte 11 is 1
		// when the adapter is enabled, bytes 13 to 16 hold -1 when bonded and 0 otherwise, byte 17
		// is the query status, bytes 18 to 21 hold the connected bits, and the address starts at
		// 22.
		int connected[] = new int[1];
		int count = address.length();

		// Example: a 20-character input is cut to 17 bytes, giving a 39-byte reply; an empty
		// address gives 22 bytes with no address.
		if (count > 17) {
			count = 17;
		}

		int length = 22;
		byte[] addr = null;

		if (count > 0) {
			addr = address.getBytes();
			length += count;
		}

		byte[] buffer = newBuffer(length);

		if (adapter == null) {
			/*
			 * Bluetooth is not supported.
			 */
			buffer[10] = 1;
			// With no adapter, bytes 10, 12 and 17 are 1 and every other payload byte stays zero.
			buffer[12] = 1;
			buffer[17] = 1;
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			buffer[10] = 6;
			buffer[12] = 6;
			buffer[17] = 6;
		} else if (!adapter.isEnabled()) {
			buffer[10] = 0;
			buffer[11] = 0;
			buffer[12] = 12;
			buffer[17] = 0;
		} else {
			buffer[10] = 0;
			buffer[11] = 1;

			boolean foundBond = false;

			// Bonded devices are matched by exact string comparison, so the case of the address
			// letters must agree with the address the adapter reports.
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				if (address.compareTo(d.getAddress()) == 0) {
					buffer[12] = 10;

					writeInt(buffer, 13, -1);

					foundBond = true;

					break;
				}
			}

			if (!foundBond) {
				buffer[12] = 0;

				writeInt(buffer, 13, 0);
			}

			// The query status lands in byte 17 and the profile bits in bytes 18 to 21, for
			// example 6 when both profiles are up.
			buffer[17] = connectionStatusOf(address, connected);

			writeInt(buffer, 18, connected[0]);
		}

		if(addr != null){
			System.arraycopy(addr, 0, buffer, 22, count);
		}

		sendMessage(channel, peer, buffer, length, 1);
	}

	public final byte connectionStatusOf(String target, int[] connectedOut) {
		// Every profile query in this class goes through here to the active manager, which returns
		// its status byte and fills connectedOut[0].
		return profileManager.queryConnections(target, connectedOut);
	}

	/**
	 * The 'connect' message protocol.
	 *
	 * Upon success the 'result' returned is a bitwise-or of the connected
	 * profile flags set.
	 */
	public final void connectDevice(RemoteSession channel, ExtensionPeer peer,
			String target, int flags, String passkey) {
		int error;

		// The order of the checks fixes the reported code: no adapter gives 1, a bad address 6,
		// then flags with neither bit 2 nor bit 4 set 5. Example: flags 1 gives 1 & 6 = 0, so the
		// error is 5.
		if (adapter == null) {
			error = 1;
		} else if (!BluetoothAdapter.checkBluetoothAddress(target)) {
			error = 6;
		} else if ((flags & 6) == 0) {
			error = 5;
		} else {
			error = 0;
		}

		if (error != 0) {
			sendResult(channel, peer, (byte) error, 0, target);

			return;
		}

		int connected[] = new int[1];

		// A disabled adapter is turned on asynchronously; the request is parked, and the
		// STATE_CHANGED broadcast resumes it through beginPairing. If enable() returns false,
		// error 12 is sent at once.
		if (adapter.isEnabled() == false) {
			if (adapter.enable()) {
				session = channel;
				this.peer = peer;

				pendingFlags = flags;
				pendingAddress = target;
				pendingPin = passkey;

				context.registerReceiver(this, new IntentFilter(
						"android.bluetooth.adapter.action.STATE_CHANGED"));

				return;
			}

			sendResult(channel, peer, (byte) 12, 0, target);
		} else {
			connectionStatusOf(target, connected);

			/**
			 * If the multiplexed profiles are all connected then inform the
			 * result upstream. Otherwise request them to be connected.
			 */
			if ((connected[0] & flags) == flags) {
				// The result reports flags rather than the full connected mask: flags 2 with both
				// profiles up (6) reports 2.
				sendResult(channel, peer, (byte) 0, flags, target);
			} else {
				session = channel;
				this.peer = peer;

				pendingFlags = flags;
				pendingAddress = target;
				pendingPin = passkey;

				// Pairing and connecting run later on the handler thread through connectTask
				// rather than inside this message callback.
				handler.post(connectTask);

				return;
			}
		}
	}

	/**
	 * Fills in the message header and sends the message over the channel.
	 */
	public final void sendMessage(RemoteSession channel, ExtensionPeer peer, byte[] buffer,
			int length, int type) {
		if (!extensionEnabled) {
			return;
		}

		try {
			// Header: bytes 0 and 1 carry the version, bytes 2 to 5 the big-endian type and byte 6
			// is zero; bytes 7 to 9 stay as allocated. The caller's payload from byte 10 on is not
			// touched.
			buffer[0] = (byte) (protocolMajor & 0xff);

			buffer[1] = (byte) (protocolMinor & 0xff);

			writeInt(buffer, 2, type);

			// reserved
			buffer[6] = 0;

			channel.sendExtensionMessage(peer, buffer, 0, length);

			logger.info("Sent extension message of type " + type);
		} catch (CodedException ex) {
			// The exception is logged with its code and not rethrown, so callers never learn that
			// a reply was lost.
			logger.log(Level.SEVERE,
					"Unable to send message of type " + type
							+ ", error:" + ex.code, ex);
		}
	}

	/**
	 * Writes a 32-bit big endian signed integer.
	 */
	public final void writeInt(byte[] buffer, int offset, int value) {
		// Example: 6 becomes 00 00 00 06 and -1 becomes FF FF FF FF. offset + 3 must lie inside
		// the buffer.
		buffer[offset + 0] = (byte) ((value >> 24) & 0xff);
		buffer[offset + 1] = (byte) ((value >> 16) & 0xff);
		buffer[offset + 2] = (byte) ((value >> 8) & 0xff);
		buffer[offset + 3] = (byte) (value & 0xff);
	}

	/**
	 * Allocates a buffer with the payload after the header set to zero.
	 */
	public final byte[] newBuffer(int length) {
		byte[] buffer = new byte[length];
		// Bytes 0 to 9 are the header, which sendMessage fills in.
		for (int i = 10; i < length; ++i) {
			buffer[i] = 0;
		}

		return buffer;
	}

	/**
	 * Disconnects the connected profiles of the device.
	 *
	 * Returns 0 on success, 6 for a bad address and 2 when not every
	 * connected profile could be disconnected.
	 */
	public final byte disconnectDevice(String target) {
		byte status = 0;
		int results[] = new int[1];

		try {
			// IllegalArgumentException from a bad address maps to 6; reflective failures inside
			// the manager come back as status 2 instead of throwing.
			status = connectionStatusOf(target, results);
		} catch (IllegalArgumentException e) {
			logger.severe(String.format("Invalid Bluetooth address '%s'", target));

			return 6;
		}

		// With a nonzero query status but no connected bits, disconnected and results are both 0, so
		// 0 is returned.
		if (results[0] != 0 || status != 0) {
			BluetoothDevice device = adapter.getRemoteDevice(target);

			if (deviceClass == null) {
				return 2;
			}

			int disconnected = 0;

			if ((results[0] & 2) == 2) {
				if (profileManager.disconnectHfp(device)) {
					disconnected = disconnected | 2;
				}
			}

			if ((results[0] & 4) == 4) {
				if (profileManager.disconnectA2dp(device)) {
					disconnected = disconnected | 4;
				}
			}

			// Example: both profiles connected (6), the HFP disconnect succeeds and the A2DP one
			// fails, so disconnected is 2, which differs from 6, and 2 is returned.
			if (disconnected != results[0]) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Sends an ACK to the peer.
	 */
	public final void sendAck(RemoteSession channel, ExtensionPeer handle) {
		int length = 14;
		byte buffer[] = newBuffer(length);

		// The ACK payload is the int 6 at bytes 10 to 13, sent under type 4, the same type as the
		// request it answers.
		writeInt(buffer, 10, 6);

		sendMessage(channel, handle, buffer, length, 4);
	}

	/**
	 * Reads a 32-bit big endian signed integer.
	 */
	public final int readInt(byte[] buffer, int offset) {
		int value = 0;

		// The top byte needs no mask because the bits from its sign extension are shifted out.
		// Example: bytes FF FF FF FE read as -2.
		value |= (buffer[offset + 0] << 24);
		value |= ((buffer[offset + 1] & 0xff) << 16);
		value |= ((buffer[offset + 2] & 0xff) << 8);
		value |= (buffer[offset + 3] & 0xff);

		return value;
	}

	/**
	 * Disconnects the profile connections and stops disconnects the Bluetooth
	 * profile proxies; also reports disconnected profiles.
	 */
	/*******************************************************************
	 ** INVOCATION HANDLER methods
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// Only the two ServiceListener callbacks are acted on: args[0] is the profile id and
		// args[1] the handle on connect. Ids other than 1 and 2 are ignored, and null is returned
		// for every call.
		if (method.getName().equals("onServiceConnected")) {
			switch (((Integer) args[0]).intValue()) {
			case 1:
				headsetProxy = args[1];
				break;
			case 2:
				a2dpProxy = args[1];
				break;
			}
		} else if (method.getName().equals("onServiceDisconnected")) {
			switch (((Integer) args[0]).intValue()) {
			case 1:
				headsetProxy = null;
				break;
			case 2:
				a2dpProxy = null;
				break;
			}
		}

		return null;
	}

	/**
	 * Disables current and future extension connections.
	 */
	public void cleanup() {
		// Cancels the delayed check, drops all broadcast registrations and releases the profile
		// handles. unregisterReceiver throws when this receiver is not registered, and that
		// exception is swallowed.
		handler.removeCallbacks(checkTask);
		try {
			context.unregisterReceiver(this);

		} catch (Exception e) {
			// Pass by.
		}

		if (profileManager != null) {
			profileManager.disconnectProfiles();
		}
	}

	/**
	 * Responsible for allocating the bluetooth device and channel.
	 */
	public void register(RemoteSession channel) throws CodedException {
		channel.registerExtension("com.lantarex.bluetooth.audio", this);
		// The adapter is looked up after registration, so messages arriving before this line see a
		// null adapter and are answered with status 1.
		adapter = BluetoothAdapter.getDefaultAdapter();

		if(adapter != null){
			logger.info("Bluetooth audio registered successfully");
		}
		else {
			logger.info("Failed to register Bluetooth audio");
		}
	}

	@Override
	public void onStateChanged(RemoteSession channel, ExtensionPeer peer,
			boolean enabled) {
		// cleanup runs on both transitions, so enabling twice closes the old handles before
		// connectProfiles requests new ones.
		cleanup();

		extensionEnabled = enabled;

		if (extensionEnabled) {
			logger.info("BT Audio extension has been enabled");

			profileManager.connectProfiles();
		} else {
			logger.info("BT Audio extension has been disabled");
		}
	}

	/**
	 * Handles a message from the peer. The header holds the protocol version
	 * in its first two bytes and the message type at offset 2.
	 */
	@Override
	public void onDataReceived(RemoteSession channel, ExtensionPeer peer,
			byte[] buffer, int offset, int length) {
		int index = offset;

		// The header is 10 bytes; shorter messages get no reply at all.
		if (length < 10) {
			logger.severe("Message received with incomplete header");
			return;
		}

		// Example: at 1.1 locally, a peer at 1.0 lowers only the minor to 0, and a peer at 0.5
		// sets both to 0.5. A peer at 2.0 changes nothing.
		if (buffer[index] <
				protocolMajor) {
			protocolMajor
					= buffer[index];
			protocolMinor
					= buffer[index + 1];
		}
		else if (buffer[index]
				== protocolMajor){

			if (buffer[index + 1]
					< protocolMinor){

				protocolMinor =
						buffer[index + 1];
			}
		}

		int messageType = readInt(buffer,
				index + 2);

		index += 10;

		switch (messageType) {
		case 1:
			logger.info("Check connection message received");

			// The whole remainder is decoded with the platform default charset and used as the
			// address; sendCheckResponse validates it.
			sendCheckResponse(channel, peer, new String(buffer, index, length
					- 10));

			break;

		case 4:
			sendAck(channel, peer);

			break;

		case 2:
			// The 31 bytes are 10 header, 17 address and 4 flag bytes. The error reply bypasses
			// sendResult, so resultSent is not touched.
			if (length < 31) {
				logger.severe("'Connect' message doesn't have the right size");

				length = 15;
				buffer = newBuffer(length);

				buffer[10] = -1;

				sendMessage(channel, peer, buffer, length,
						2);
			} else {
				logger.info("Connect message received");

				// The address occupies payload bytes 0 to 16 and the flags int bytes 17 to 20,
				// that is message bytes 10 to 30.
				String address = new String(buffer, index,
						17);

				int flags = readInt(buffer,
						index + 17);

				// address followed by the 4-byte flags
				int pinOffset = 17 + 4;

				// index - offset is 10, so the PIN length is length - 31. Example: length 35 gives
				// a 4-byte PIN; length 31 gives an empty PIN, which onReceive treats as no PIN to
				// set.
				String pin = new String(buffer, index + pinOffset,
						length - (index - offset + pinOffset));

				// This re-arms sendResult for the new request. It is the only place resultSent is
				// cleared, so every result path for one connect message sends at most one reply.
				resultSent = false;
				connectDevice(channel, peer, address, flags, pin);
			}
			break;

		case 3:
			String address;

			// 27 bytes are 10 header bytes plus the 17-byte address. A short message gets an
			// 11-byte reply with -1 at byte 10 under type 3.
			if (length < 27) {
				logger.severe("'Disconnect' message doesn't have the "
						+ "right size");

				length = 11;

				buffer = newBuffer(length);
				buffer[10] = -1;

				sendMessage(channel, peer, buffer, length,
						3);
			} else {
				logger.info("Disconnect message received");

				length = 17;
				// Any bytes after the 17-byte address are ignored.
				address = new String(buffer, index, length);

				sendDisconnectStatus(channel, peer, address);
			}
			break;

		default:
			logger.warning("Message recevied with unknown type");

			// Unknown types are answered with a bare header carrying the same type, so the peer
			// can match the reply to its request.
			buffer = new byte[10];
			sendMessage(channel, peer, buffer, 10,
					messageType);
			break;
		}
	}

	/**
	 * Disconnects the device where possible and reports the outcome.
	 */
	public final void sendDisconnectStatus(RemoteSession channel, ExtensionPeer peer,
			String address) {
		byte status;

		// A disabled adapter answers 0 without querying any profile.
		if (adapter == null) {
			status = 1;
		} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			status = 6;
		} else if (adapter.isEnabled()) {
			status = disconnectDevice(address);
		} else {
			status = 0;
		}

		int length = 11;
		byte[] addr = null;

		// Example: a 17-character address gives a 28-byte reply with the status at 10 and the
		// address at 11 to 27; otherwise the reply is 11 bytes.
		if (address.length() == 17) {
			addr = address.getBytes();
			length += 17;
		}

		byte[] buffer = newBuffer(length);

		buffer[10] = status;

		if (addr != null) {
			System.arraycopy(addr, 0, buffer, 11, 17);
		}

		sendMessage(channel, peer, buffer, length, 3);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction())) {
			boolean success = true;

			try {
				BluetoothDevice device = null;
				int variant = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT",
						 Integer.MIN_VALUE);

				/*
				 * Only the pairing variants 0 and 1 are answered with the
				 * pending PIN.
				 */
				if (variant != 0 && variant != 1) {
					// For any other variant no PIN is set and no result is sent from this branch.
					success = false;
				} else if (pendingAddress.length() > 0 && pendingPin.length() > 0) {
					try {
						device = adapter.getRemoteDevice(pendingAddress);
					} catch (IllegalArgumentException e) {
						logger.severe(String.format(
								"Invalid Bluetooth address '%s'", pendingAddress));

						sendResult(session, peer, (byte) 6, 0, pendingAddress);

						return;
					}

					Method convertPinToBytes =
							deviceClass.getMethod("convertPinToBytes", String.class);

					byte[] pinBytes =
							(byte[])convertPinToBytes.invoke(null, pendingPin);

					Method setPin = deviceClass.getMethod("setPin", byte[].class);
					// setPin's return value is negated into success, and result 8 is sent below
					// only when success is true.
					success = !(Boolean) setPin.invoke(device, pinBytes);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to set pin", e);
			}

			if(success)
			{
				sendResult(session, peer, (byte) 8, 0, pendingAddress);
			}
		} else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(intent.getAction()
				)) {

			// Bond broadcasts for requests already answered, or for other devices while nothing is
			// pending, are ignored here.
			if (pendingAddress.length() <= 0) {
				return;
			}

			BluetoothDevice device;

			try {
				device = adapter.getRemoteDevice(pendingAddress);
			} catch (IllegalArgumentException e) {
				logger.severe(String.format(
						"Invalid Bluetooth address '%s'", pendingAddress));

				sendResult(session, peer, (byte) 6, 0, pendingAddress);

				return;
			}

			// BOND_NONE after a bond attempt means bonding failed: the receiver is dropped, the
			// bond process is cancelled, and the error is reported and the request cleared.
			if (BluetoothDevice.BOND_NONE == device.getBondState()) {
				byte error = 9;
				int reason = intent.getIntExtra(
						"android.bluetooth.device.extra.REASON",
						Integer.MIN_VALUE);

				this.context.unregisterReceiver(this);

				try {
					Method cancel =
							deviceClass.getMethod("cancelBondProcess");

					cancel.invoke(device);
				} catch (Exception e) {
					//
					// Pass by.
					//
				}

				/*
				 * The reason codes 1 and 9 are reported with their own error
				 * code.
				 */
				if(reason == 1 || reason == 9){
					// Example: reason 1 or 9 is sent as 3; any other reason, including a missing
					// extra read as Integer.MIN_VALUE, is sent as 9.
					error = 3;
				}

				sendResult(session, peer, error, 0, pendingAddress);

				pendingAddress = "";
				pendingPin = "";
				pendingFlags = 0;
			} else {
				// Bonding or bonded: the request is snapshotted and cleared, and beginPairing runs
				// again. In BOND_BONDING it re-registers the receivers and waits; once bonded it
				// connects the profiles.
				this.context.unregisterReceiver(this);

				String address = pendingAddress;
				String pin = pendingPin;
				int flags = pendingFlags;

				pendingAddress = "";
				pendingPin = "";
				pendingFlags = 0;

				beginPairing(session, peer, flags, address, pin);
			}
		} else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
			// Adapter broadcasts for requests already answered are ignored here.
			if (pendingAddress.length() == 0) {
				/*
				 * Answer for this request was already sent.
				 */
				return;
			}

			if (adapter.isEnabled() == false) {
				// While the adapter is turning on, isEnabled is false but the state is not OFF, so
				// the broadcast is ignored and the receiver stays registered.
				if (BluetoothAdapter.STATE_OFF == adapter.getState()) {
					this.context.unregisterReceiver(this);

					sendResult(session, peer, (byte) 12, 0, pendingAddress);

					pendingAddress = "";
					pendingPin = "";
					pendingFlags = 0;
				}
			} else {
				// Once enabled, the receiver is dropped and the parked request moves on to
				// pairing; beginPairing re-registers the receiver if it has to wait for bonding.
				this.context.unregisterReceiver(this);

				String address = pendingAddress;
				String pin = pendingPin;
				int flags = pendingFlags;

				pendingAddress = "";
				pendingPin = "";
				pendingFlags = 0;

				/*
				 * The adapter is enabled; continue with pairing and
				 * connecting to the device.
				 */
				beginPairing(session, peer, flags, address, pin);
			}
		} else {
			logger.severe("Unknown action: " + intent.getAction());
		}
	}

	private Logger getLogger() {
		return logger;
	}

	private Context getContext() {
		return context;
	}

	private Object getHeadsetProxy() {
		return headsetProxy;
	}

	private Object getA2dpProxy() {
		return a2dpProxy;
	}

	private BluetoothAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Filled in the constructor by name lookup; each stays null when its class cannot be loaded,
	 * and the managers read them through the private getters below.
	 */
	public Class profileListenerClass = null;
	public Class adapterClass = null;
	public Class a2dpClass = null;
	public Class headsetClass = null;
	public Class deviceClass = null;

	private Class getProfileListenerClass() {
		return profileListenerClass;
	}

	private Class getA2dpClass() {
		return a2dpClass;
	}

	private Class getHeadsetClass() {
		return headsetClass;
	}

	private Class getDeviceClass() {
		return deviceClass;
	}

	private Class getAdapterClass() {
		return adapterClass;
	}
}
