/*
 * Adapts the Samsung enterprise remote-control APIs to the RemoteControlBase contract. Static
 * helpers decide whether the service can run at all: the RemoteInjection class must exist, a
 * native library must load, and the app must hold both MDM permissions or be an active device
 * admin. An instance becomes ready once permissions are present, either in the constructor or on a
 * later getStatusCode poll, which then also registers screenshots, sends a first capture and
 * replays any earlier CI request. Key and pointer events reach a lazily fetched RemoteInjection
 * only while ready. License broadcasts set the unlicensed flag that getStatusCode checks first,
 * focus broadcasts become CI bundles for the callback listener, and release unregisters both
 * receivers.
 */
package com.lantarex.samsungrcs;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.remotecontrol.RemoteInjection;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.RemoteControlBase;

public class SamsungRcsService extends RemoteControlBase
{
	/**
	 * Set once either native library loads, under the class lock in ensureNativeLoaded, so later
	 * calls skip loading.
	 */
	public static boolean nativeLoaded = false;

	public static final Logger LOG = Logger.getLogger("com.lantarex.samsungrcs");

	/**
	 * hasRequiredPermissions needs every entry granted; an empty array would make it return true.
	 */
	public static final String[] REQUIRED_PERMISSIONS = {
		"android.permission.sec.MDM_REMOTE_CONTROL",
		"android.permission.sec.MDM_APP_MGMT"
	};

	// Helper class to receive application focus information
	public static class FocusReceiver extends BroadcastReceiver
	{
		/**
		 * May be null, in which case onReceive logs and drops focus-gained events before building
		 * any bundle.
		 */
		public RemoteControl.g listener;
		/**
		 * Only its frame buffer width and height are read, at each broadcast rather than at
		 * construction, to size the reported focus area.
		 */
		public RemoteControl.DeviceInfo deviceInfo;

		public FocusReceiver(RemoteControl.g listener, RemoteControl.DeviceInfo deviceInfo)
		{
			this.listener = listener;
			this.deviceInfo = deviceInfo;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both extras must be present; after this check any status other than gained is
			// silently ignored.
			String componentName = intent.getStringExtra("application_focus_component_name");
			String focusStatus = intent.getStringExtra("application_focus_status");

			if (componentName == null || focusStatus == null)
			{
				getLogger().info("CI broadcast receiver received invalid intent, ignoring");
				return;
			}

			if (focusStatus.equals("gained"))
			{
				if (listener == null)
				{
					getLogger().info("No custom listener set when try to report CI");
					return;
				}

				// A string not in package/class form yields null, and only a warning is logged.
				ComponentName focusedApp = ComponentName.unflattenFromString(componentName);

				if (focusedApp == null)
				{
					getLogger().warning("Unable to retrieve android component name for: " +
					                    componentName);
				}
				else
				{
					Bundle info = new Bundle();

					// The application that gained focus
					info.putString("package", focusedApp.getPackageName());
					info.putString("class", focusedApp.getClassName());
					// Every reported app is marked non-system, whatever its real origin.
					info.putBoolean("system", false);

					// The top-level view which has gained focus (in this mode we assume that it's
					// occupying the whole screen).
					// The CI reporting interface uses android.graphics.Rect.
					info.putParcelable("area", new Rect(0, 0, deviceInfo.frameBufferWidth,
					                                    deviceInfo.frameBufferHeight));
					ArrayList<Bundle> newItems = new ArrayList<Bundle>(1);
					newItems.add(info);

					Bundle ciInfo = new Bundle();
					// Indicate that this is live information rather than polled
					ciInfo.putBoolean("polled", false);
					// Focus changes are reported asynchronously relative to pointer events
					ciInfo.putBoolean("synchronous", false);
					//  Describes whether the coordinates that apply to the item were exact or
					//  guessed - it doesn't matter in this implementation as we only report top
					//  level information at present
					ciInfo.putBoolean("estimated", true);
					ciInfo.putParcelableArrayList("items", newItems);
					listener.c("com.lantarex.ciReporting", ciInfo);
				}
			}
		}
	}

	/**
	 * Success needs error code 0 and a status other than fail; either outcome reaches the service
	 * through setLicensed.
	 */
	public static class LicenseReceiver extends BroadcastReceiver
	{
		public final SamsungRcsService service;

		public LicenseReceiver(SamsungRcsService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra("edm.intent.extra.license.status");
			// A missing error code defaults to 0, so the status string alone then decides the
			// outcome.
			int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", 0);

			if (errorCode == 0 &&
			    !status.equals("fail"))
			{
				// License activation/validation success
				setLicensed(service, true);
			}
			else
			{
				// License activation/validation failure
				setLicensed(service, false);

				// Result type 801 is logged as validation; any other value, including the 800
				// default for a missing extra, is logged as activation.
				int resultType = intent
				                 .getIntExtra("edm.intent.extra.license.result_type",
				                              800);
				String typeString =
					(resultType == 801 ?
					 	"validation" : "activation");

				getLogger().severe("Samsung RCS " + typeString + " failed with error: " +
				                   errorCode);
			}
		}
	}

	/**
	 * The flag it sets through updateLicense is what getStatusCode checks before anything else.
	 */
	public static void setLicensed(SamsungRcsService service, boolean licensed)
	{
		service.updateLicense(licensed);
	}

	public static boolean serviceAvailable(Context context)
	{
		// Ensure we're running on a Samsung device with the APIs present
		try
		{
			// Probing by name turns a missing class into a caught exception and a false result.
			Class.forName("android.app.enterprise.remotecontrol.RemoteInjection");
		}
		catch (ClassNotFoundException e)
		{
			LOG.info("Service unavailable because the Samsung APIs are not present");
			return false;
		}

		// Try to make sure we're able to load the native library
		if (!ensureNativeLoaded())
		{
			LOG.info("Service unavailable because the native library failed to load");
			return false;
		}

		// If we're running on a Samsung device and we have the correct
		// permissions we're probably good to go.
		if (hasRequiredPermissions(context))
			return true;

		// Otherwise accept the application if it is an active device admin
		if (isActiveDeviceAdmin(context))
			return true;

		LOG.info("Service unavailable because we are not a device admin");
		return false;
	}

	public static Logger getLogger()
	{
		return LOG;
	}

	public static RemoteControl getRemoteControl(Context context, RemoteControl.f statusListener,
	                                             RemoteControl.g callbackListener)
	{
		return new SamsungRcsService(context, statusListener, callbackListener);
	}

	/**
	 * Tries the two library builds in order and stops at the first that loads. A failure is not
	 * remembered, so every later call retries both.
	 */
	public static synchronized boolean ensureNativeLoaded()
	{
		if (nativeLoaded)
		{
			return true;
		}
		else if (loadNativeLibrary("samsungrcs_prev_android_9") ||
		         loadNativeLibrary("samsungrcs_android_9_plus"))
		{
			nativeLoaded = true;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns false instead of throwing on UnsatisfiedLinkError, and logs the device's ABI values
	 * alongside the error.
	 */
	private static synchronized boolean loadNativeLibrary(String libName)
	{
		try
		{
			System.loadLibrary(libName);
			return true;
		}
		catch (UnsatisfiedLinkError e)
		{
			LOG.log(Level.SEVERE, "Failed to load remote control native lib" +
				libName + ".so", e);
			LOG.severe("CPU_ABI: " + Build.CPU_ABI);
			LOG.severe("CPU_ABI2: " + Build.CPU_ABI2);
		}

		return false;
	}

	/**
	 * A null admin list counts as no active admins. Each admin package is logged as the loop walks
	 * it, stopping at the first one that matches this app's package.
	 */
	private static boolean isActiveDeviceAdmin(Context context)
	{
		LOG.info("Testing whether " + context.getPackageName() + " is an active device admin");
		String pkgName = context.getPackageName();
		DevicePolicyManager devicePolicyManager =
			(DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> adminList = devicePolicyManager.getActiveAdmins();
		if (adminList == null)
			return false;

		for (ComponentName admin : adminList)
		{
			LOG.info(admin.getPackageName() + " is an active device admin");
			if (pkgName.equals(admin.getPackageName()))
				return true;
		}

		return false;
	}

	public static boolean hasRequiredPermissions(Context context)
	{
		PackageManager pm = context.getPackageManager();

		boolean hasPermissions = true;

		for (int i = 0; i < REQUIRED_PERMISSIONS.length; i++)
		{
			// The && short-circuits, so checkPermission is skipped once any permission has failed.
			hasPermissions = hasPermissions &&
			                 (pm.checkPermission(REQUIRED_PERMISSIONS[i],
			                                     context.getPackageName()) ==
			                  PackageManager.PERMISSION_GRANTED);
		}

		return hasPermissions;
	}

	// The broadcasts come from Samsung's service. Apps targeting Android 14 must flag such a
	// receiver as exported; the flag exists from Android 13.
	private static void registerExported(Context context, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	/**
	 * getBufferSize multiplies this byte width by the raw width and height.
	 */
	private static int getBytesPerPixel(int pixelFormat)
	{
		PixelFormat pixelFormatInfo = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, pixelFormatInfo);

		return pixelFormatInfo.bytesPerPixel;
	}

	// Native methods
	private native int a(int width, int height, int format);

	private native void l();

	private native boolean b(int x, int y);

	private native void a(MemoryFile fb, int length);

	private native void a(RemoteControl.DeviceInfo device);

	private native int b(boolean paid);
	// End native methods

	public RemoteInjection remoteInjection;
	/**
	 * Injection, scaling and CI registration are skipped until this is set by the constructor or
	 * by getStatusCode.
	 */
	public boolean ready;
	/**
	 * Set only when the native registration call returns 0; startCapture and updateDeviceInfo do
	 * nothing before that.
	 */
	public boolean registered;
	/**
	 * Set by license failures, and by handleCapability when no license string is supplied; while
	 * set, getStatusCode returns 1 before any other check.
	 */
	public boolean unlicensed;
	/**
	 * Remembers a CI request made before ready, so getStatusCode can repeat it once permissions
	 * arrive.
	 */
	public boolean ciReportingEnabled;
	public BroadcastReceiver focusReceiver;
	public BroadcastReceiver licenseReceiver;

	private long timestamp;

	public SamsungRcsService(Context context, RemoteControl.f statusListener, RemoteControl.g callbackListener)
	{
		super(getLogger(), context, statusListener, callbackListener);
		remoteInjection = null;
		ready = false;
		registered = false;
		unlicensed = false;
		ciReportingEnabled = false;
		focusReceiver = null;
		licenseReceiver = null;

		// Only API level 21 gets false; every other level, older or newer, gets true.
		if (Build.VERSION.SDK_INT == 21)
		{
			deviceInfo.deviceHandlesPointerTransformation = false;
		}
		else
		{
			deviceInfo.deviceHandlesPointerTransformation = true;
		}

		// Without the permissions no registration is attempted here; getStatusCode repeats the
		// check on each poll.
		if (hasRequiredPermissions(this.context))
		{
			ready = true;
			registerScreenshots();
		}
		else
		{
			this.callbackListener.c("", null);
			this.statusListener.d(0);
		}

		// Register license receiver
		IntentFilter filter = new IntentFilter();
		// The license receiver is registered whether or not permissions are granted, so an early
		// license result still updates the flag.
		filter.addAction("edm.intent.action.license.status");

		licenseReceiver = new LicenseReceiver(this);
		registerExported(this.context, licenseReceiver, filter);
	}

	@Override
	public int getBufferSize()
	{
		// Example: a 1080 by 1920 raw size with a 4-byte format gives 1080 * 1920 * 4 = 8,294,400
		// bytes.
		return rawSize.x * rawSize.y * getBytesPerPixel(pixelFormat);
	}

	// Public rotation API
	@Override
	public synchronized int setRotationLock(int degress)
	{
		// Always returns 6 and changes no state; resolveRotation behaves the same way.
		return 6;
	}

	@Override
	public synchronized int setScaledSize(int scaleX, int scaleY)
	{
		// Returns -1 before permissions are granted; afterwards the native call's boolean maps to
		// 0 or 7.
		if (!ready)
			return -1;

		if (b(scaleX, scaleY))
			return 0;
		else
			return 7;
	}

	@Override
	public int setCiEnabled(boolean enable)
	{
		// Stored before any check, so a request made while not ready is replayed later by
		// getStatusCode.
		ciReportingEnabled = enable;

		EnterpriseDeviceManager edm =
			(EnterpriseDeviceManager)context.getSystemService("enterprise_policy");

		if (!enable)
		{
			// Disabling only unregisters the receiver; the focus monitoring list entry added on
			// enable is left in place.
			if (focusReceiver != null)
			{
				context.unregisterReceiver(focusReceiver);
				focusReceiver = null;
			}

			return 0;
		}

		if (ready == false)
		{
			getLogger().info("CI reporting waiting for permissions to be granted");
		}
		else
		{
			ApplicationPolicy applicationPolicy = null;

			// check for addPackagesToFocusMonitoringList
			try
			{
				// Checks reflectively that the installed Knox SDK has the method before it is
				// called directly below.
				Class<?> c = Class.forName("android.app.enterprise.ApplicationPolicy");
				c.getMethod("addPackagesToFocusMonitoringList", List.class);
			}
			catch (NoSuchMethodException e)
			{
				getLogger().info("KNOX SDK version does not support CI, method not found");
				return 7;
			}
			catch (ClassNotFoundException e)
			{
				getLogger().info("KNOX SDK version does not support CI, class not found");
				return 7;
			}

			// An already registered receiver makes a repeat enable a no-op, so duplicates are
			// never registered.
			if (focusReceiver != null)
				return 0;

			applicationPolicy = edm.getApplicationPolicy();

			List<String> applications = new ArrayList<String>();
			applications.add("*");

			// On a false result no receiver is registered and focusReceiver stays null, so a later
			// enable retries.
			if (applicationPolicy.addPackagesToFocusMonitoringList(applications) != true)
			{
				getLogger().severe("Failed to add package to focus monitoring list");
				return 3;
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.samsung.edm.intent.action.APPLICATION_FOCUS_CHANGE");

			focusReceiver = new FocusReceiver(this.callbackListener, deviceInfo);
			registerExported(context, focusReceiver, filter);
			getLogger().info("Context information reporting enabled");
		}

		return 0;
	}

	@Override
	public synchronized void injectKey(KeyEvent event)
	{
		if (!ready)
			return;

		// Fetched on first use and then reused; the synchronized methods keep two threads from
		// fetching it at once.
		if (remoteInjection == null)
			remoteInjection = RemoteInjection.getInstance();

		remoteInjection.injectKeyEvent(event, false);
	}

	@Override
	public synchronized void injectPointer(MotionEvent event)
	{
		if (!ready)
			return;

		if (remoteInjection == null)
			remoteInjection = RemoteInjection.getInstance();

		remoteInjection.injectPointerEvent(event, false);
	}

	@Override
	public synchronized int getStatusCode()
	{
		// If not licensed return ready but unlicensed
		if (unlicensed)
			return 1;

		// If not ready yet, try to become ready
		if (!ready)
		{
			ready = hasRequiredPermissions(context);
			if (!ready)
			{
				// Permissions not yet granted
				return -1;
			}
			else
			{
				// We've now been granted the correct permissions.
				// Register the client and tell RemoteControl we are now ready to send updates.
				registerScreenshots();
				// Send first frame buffer now, since we will have missed any updates prior
				// to becoming ready
				startCapture();

				// Re-enable context information reporting if it was enabled before we became
				// ready
				if (ciReportingEnabled)
				{
					setCiEnabled(true);
				}
			}
		}

		// Once licensed and ready, the status code is whatever the native b(false) returns.
		return b(false);
	}

	@Override
	public synchronized Bundle handleCapability(String capability, Bundle inputBundle)
	{
		// Only the empty capability name is handled here; any other name goes to the base class.
		if (!capability.isEmpty())
			return super.handleCapability(capability, inputBundle);

		String lic1 = inputBundle.getString("");
		if (lic1 == null)
		{
			unlicensed = true;
			return null;
		}

		try
		{
			// Names come from decodeString, where 'c' picks table row 2, 'a' row 0 and 'b' row 1.
			// A static method taking a Context yields an instance, and a String method is then
			// invoked on it with the license. Every reflection failure is only logged, so the
			// caller always gets null and unlicensed is left unchanged.
			Class<?> realvncs2 = Class.forName(decodeString("com.lantarex.s"));
			Method instanceMethod = realvncs2.getMethod(decodeString("a"), Context.class);
			Object real2vncs2 = instanceMethod.invoke(null, context);
			Method applyMethod = realvncs2.getMethod(decodeString("b"), String.class);
			applyMethod.invoke(real2vncs2, lic1);
		}
		catch (ClassNotFoundException e)
		{
			getLogger().severe("Exception: Failed to find class");
		}
		catch (NoSuchMethodException e)
		{
			getLogger().severe("Exception: Failed to find method");
		}
		catch (SecurityException e)
		{
			getLogger().severe("Exception: Failed due to security");
		}
		catch (IllegalAccessException e)
		{
			getLogger().severe("Exception: Failed due to access exception");
		}
		catch (InvocationTargetException e)
		{
			getLogger().severe("Exception: Failed due to ite");
		}

		return null;
	}

	@Override
	public void startCapture()
	{
		if (registered)
		{
			// The full length of frameBuffer is passed along with the buffer itself.
			a(frameBuffer, frameBuffer.length());
		}
	}

	@Override
	public void halt()
	{
		// Goes straight to native code without checking registered or ready.
		l();
	}

	public final void updateLicense(boolean licensed)
	{
		unlicensed = !licensed;
	}

	/**
	 * Called only when permissions are present. A non-zero native result leaves registered false,
	 * so capture and device-info updates stay inert until a later call succeeds.
	 */
	public final void registerScreenshots()
	{
		log.info("Registering screenshot client");
		int result = a(rawSize.x, rawSize.y, pixelFormat);

		if (result != 0)
		{
			log.severe("Unable to register: " + result);
			statusListener.d(3);
		}
		else
		{
			registered = true;
			log.info("Ready for remote control");
			statusListener.d(0);
		}
	}

	@Override
	public synchronized void updateDeviceInfo()
	{
		if (registered)
		{
			a(this.deviceInfo);
		}
	}

	@Override
	public synchronized int resolveRotation()
	{
		return 6;
	}

	@Override
	public synchronized void release()
	{
		// Each receiver is unregistered only if still held and then nulled, so a second release
		// does nothing, and base cleanup runs last.
		if (focusReceiver != null)
		{
			context.unregisterReceiver(focusReceiver);
			focusReceiver = null;
		}

		if (licenseReceiver != null)
		{
			context.unregisterReceiver(licenseReceiver);
			licenseReceiver = null;
		}

		super.release();
	}

	private String decodeString(String name)
	{
		// 'a' gives 0, 'b' 1 and 'c' 2; any other first letter falls outside the three rows and
		// throws ArrayIndexOutOfBoundsException.
		int index = ((int)name.charAt(0) - (int)'a');

		byte[][] table = {
			{
				-89, 21, 36, 9, -2, -109, 68, 33, 126, -125, 85
			},
			{
				-95, 115, 68, 41, -26, 1, 100, 37, 28, -87, -13, 85, 62, -109, 85
			},
			{
				-95, 126, -124, 50, 79, -103, -12, 110, -127, 96, 112, 46, -123, 62, -108, 37,
				34, 80, 114, 73, -29, 85, 126, -116, -87, -13, 85, 62, -109, 85, 126, -91,
				62, -108, 37, 34, 80, 114, 73, -29, 85, 28, -87, -13, 85, 62, -109, 85,
				29, -79, 126, -127, 119, 21, 34
			}
		};

		byte[] orig = table[index];
		byte[] dec = new byte[orig.length];

		// Each output byte is the input byte XORed with the previous input byte shifted left four
		// bits and truncated to a byte, with 0xC0 as the first seed. Output therefore depends only
		// on the stored bytes, never on earlier output.
		byte prev = (byte)0xC0;
		for (int i = 0; i < orig.length; i++)
		{
			dec[i] = (byte)(prev ^ orig[i]);
			prev = (byte)(orig[i] << 4);
		}

		try
		{
			// UTF-8 is a standard charset, so the catch exists only because this String
			// constructor declares the exception.
			return new String(dec, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}
}
