package unnamed;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves app list requests from the peer over one channel and announces package additions and
 * removals. The first message after enabling is always read as a version handshake, and every
 * reply goes through pendingMessages.
 */
public class AppListExtension extends BroadcastReceiver implements ChannelListener {
  private static final String TAG = "AppListExtension";

  /**
   * Associates app entries with IDs, so that entries can be looked up by ID and IDs by entry.
   */
  public final IdMap<AppEntry> appRegistry = new IdMap<AppEntry>();

  public final Context context;
  public final ExtensionPeer channelHandle;
  public final RemoteSession channel;
  public final PackageManager packageManager;

  public boolean enabled;

  /**
   * Until icon preferences arrive, icons are PNG and a width or height of 0 disables scaling.
   */
  public ImageFormat iconFormat = ImageFormat.PNG;
  public int iconWidth = 0;
  public int iconHeight = 0;

  /**
   * Holds serialized messages in send order; the head is removed only after a successful write.
   */
  public final ArrayDeque<byte[]> pendingMessages = new ArrayDeque<byte[]>();

  /**
   * Protocol version this implementation follows.
   */
  private static final int VERSION_MAJOR = 0;
  private static final int VERSION_MINOR = 1;

  /**
   * Wraps the {@link ActivityInfo} for an Android app activity.
   */
  public static class AppEntry {
    /**
     * Equality and hashing use only the package and activity names, so two ActivityInfo objects
     * for the same activity count as one entry.
     */
    public final ActivityInfo activityInfo;

    public AppEntry(ActivityInfo activityInfo) {
      this.activityInfo = activityInfo;
    }

    public ActivityInfo getActivityInfo() {
      return activityInfo;
    }

    @Override
    public boolean equals(Object object) {
      if (!(object instanceof AppEntry)) {
        return false;
      }

      AppEntry other = (AppEntry) object;
      return activityInfo.packageName.equals(other.activityInfo.packageName)
          && activityInfo.name.equals(other.activityInfo.name);
    }

    @Override
    public int hashCode() {
      // Uses the same two fields as equals, keeping equal entries in the same hash bucket.
      return activityInfo.packageName.hashCode() + (31 * activityInfo.name.hashCode());
    }
  }

  /**
   * IDs for app list messages and replies
   */
  public static enum MessageType {
    APP_LIST(0x02),
    APP_DETAILS(0x04),
    APP_ICON(0x06),
    APP_LAUNCH(0x08),
    APP_TERMINATE(0x0A),
    APP_STATUS(0x0C),
    APP_UNAVAILABLE(0x0D),
    APP_LIST_UPDATED(0x0E);

    public final short value;

    private MessageType(int value) {
      this.value = (short) value;
    }
  }

  public static enum RequestType {
    SET_ICON_PREFERENCES(0x0),
    APP_LIST_REQUEST(0x1),
    APP_DETAILS_REQUEST(0x3),
    APP_ICON_REQUEST(0x5),
    APP_LAUNCH_REQUEST(0x7),
    APP_TERMINATE_REQUEST(0x9),
    APP_STATUS_REQUEST(0xB);

    public final short value;

    private RequestType(int value) {
      this.value = (short) value;
    }

    /**
     * Returns null for an unlisted code; the caller logs it and drops the message.
     */
    public static RequestType fromCode(int code) {
      for (RequestType rt : values()) {
        if (rt.value == code) {
          return rt;
        }
      }
      return null;
    }
  }

  public static enum LaunchResult {
    SUCCESSFUL(0),
    FAILED_ALREADY_RUNNING(1),
    FAILED_UNKNOWN(2);

    public final byte value;

    private LaunchResult(int value) {
      this.value = (byte) value;
    }
  }

  public static enum TerminateResult {
    SUCCESSFUL(0),
    FAILED_NOT_RUNNING(1),
    FAILED_SYSTEM(2),
    FAILED_UNKNOWN(3);

    public final byte value;

    private TerminateResult(int value) {
      this.value = (byte) value;
    }
  }

  public static enum AppRunState {
    NOT_RUNNING(0),
    RUNNING_FOREGROUND(1),
    RUNNING_BACKGROUND(2),
    UNKNOWN(3);

    public final byte value;

    private AppRunState(int value) {
      this.value = (byte) value;
    }
  }

  public static enum FragmentType {
    NOT_FRAGMENTED(0),
    FRAGMENTED(2),
    FRAGMENTED_LAST_MESSAGE(3);

    public final byte value;

    private FragmentType(int value) {
      this.value = (byte) value;
    }
  }

  public static enum ImageFormat {
    JPEG(Bitmap.CompressFormat.JPEG, "image/jpeg"),
    PNG(Bitmap.CompressFormat.PNG, "image/png");

    public final Bitmap.CompressFormat compressFormat;
    public final String mimeType;

    private ImageFormat(Bitmap.CompressFormat compressFormat, String mimeType) {
      this.compressFormat = compressFormat;
      this.mimeType = mimeType;
    }

    public static ImageFormat fromMimeType(String mimeType) {
      if (mimeType.equals(PNG.mimeType)) {
        return PNG;
      }
      // "image/jpg" is accepted as an alias for JPEG. Any other unknown type falls back to PNG
      // instead of failing.
      if (mimeType.equals(JPEG.mimeType) || mimeType.equals("image/jpg")) {
        return JPEG;
      }

      Log.e(TAG, "Unknown mimetype " + mimeType + ", using PNG");
      return PNG;
    }
  }

  public static AppListExtension create(Context context, RemoteSession channel)
      throws CodedException {
    return new AppListExtension(context, channel);
  }

  public AppListExtension(Context context, RemoteSession channel) throws CodedException {
    // Must run on the ThreadUtils thread, where all message handling is posted.
    ThreadUtils.checkMainThread();
    this.context = context;
    this.channel = channel;
    packageManager = context.getPackageManager();
    enabled = false;
    channelHandle = channel.registerExtension("com.lantarex.applicationlist", this);

    Log.i(TAG, "App list extension successfully registered");
  }

  @Override
  public void onStateChanged(RemoteSession channel, ExtensionPeer channelHandle,
      final boolean isEnabled) {
    // Posted so the receiver registration and the enabled flag change on the ThreadUtils thread.
    ThreadUtils.post(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "Enabled status set to " + isEnabled);
        if (isEnabled) {
          // Listen for app list updates while the extension is enabled
          IntentFilter ifPackages = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
          ifPackages.addAction(Intent.ACTION_PACKAGE_ADDED);
          ifPackages.addDataScheme("package");
          context.registerReceiver(AppListExtension.this, ifPackages);
        } else {
          // Stop listening and require a new version handshake
          context.unregisterReceiver(AppListExtension.this);
          enabled = false;
        }
      }
    });
  }

  @Override
  public void onDataReceived(final RemoteSession channel, final ExtensionPeer channelHandle,
      final byte[] data, final int offset, final int length) {
    // Posted so parsing, the registry and the queue are only touched on the thread the handlers
    // assert.
    ThreadUtils.post(new Runnable() {
      @Override
      public void run() {
        if (length == 0) {
          return;
        }

        // Parse message
        final ByteArrayInputStream msgReceivedStream = new ByteArrayInputStream(data, offset, length);
        final DataReader msgReceivedReader = new DataReader(msgReceivedStream);
        try {
          // While disabled, any message, even one shaped like a request, is parsed as the two
          // version numbers.
          if (!enabled) {
            // Handle version handshake and enable extension
            handleVersionHandshake(msgReceivedReader);
          } else {
            final int messageCode = msgReceivedReader.readUShort();
            final RequestType request = RequestType.fromCode(messageCode);
            if (request == null) {
              Log.e(TAG, "Unrecognised message type " + messageCode);
              return;
            }

            switch (request) {
              case SET_ICON_PREFERENCES:
                handleIconPrefsRequest(msgReceivedReader);
                break;
              case APP_LIST_REQUEST:
                sendAppList();
                break;
              case APP_DETAILS_REQUEST:
                handleAppDetailsRequest(msgReceivedReader);
                break;
              case APP_ICON_REQUEST:
                handleAppIconRequest(msgReceivedReader);
                break;
              case APP_LAUNCH_REQUEST:
                handleAppLaunchRequest(msgReceivedReader);
                break;
              case APP_TERMINATE_REQUEST:
                handleAppTerminateRequest(msgReceivedReader);
                break;
              case APP_STATUS_REQUEST:
                handleAppStatusRequest(msgReceivedReader);
                break;
              default:
                // Unreachable while every RequestType constant has a case above.
                throw new RuntimeException("Unhandled message type " + request.toString());
            }
          }
        } catch (IOException e) {
          // A truncated or malformed message is dropped. The enabled flag changes only if the
          // handshake reply was already enqueued.
          Log.e(TAG, "Ignoring malformed message", e);
        }
      }
    });
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }

    if (action.equals(Intent.ACTION_PACKAGE_ADDED)
        || action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
      Log.i(TAG, "App list updated, notifying viewer");

      // Notify the peer that the app list has updated
      try {
        enqueueMessage(new ExtensionMessage(MessageType.APP_LIST_UPDATED.value).serialize());
      } catch (MessageTooLargeException ex) {
        // Not expected, as no data is appended
        throw new RuntimeException(ex.getMessage());
      }
    }
  }

  @SuppressWarnings("deprecation")
  public final long getAnimationDuration() {
    // Use the larger of the window and transition animation scales
    return (long) (Math.max(Settings.System.getFloat(context.getContentResolver(),
        Settings.System.WINDOW_ANIMATION_SCALE, 1.0f),
        Settings.System.getFloat(context.getContentResolver(),
        Settings.System.TRANSITION_ANIMATION_SCALE, 1.0f)) * 1000.0);
  }

  /**
   * Queries launcher activities and returns their registry IDs in query order. getOrAddId is keyed
   * by AppEntry, whose equality uses only package and activity names.
   */
  public final ArrayList<Integer> collectAppIds() {
    ThreadUtils.checkMainThread();
    Intent i = new Intent(Intent.ACTION_MAIN, null);
    i.addCategory(Intent.CATEGORY_LAUNCHER);

    // Return all matching launcher activities
    final List<ResolveInfo> apps = packageManager.queryIntentActivities(i, 0);
    Log.i(TAG, "Retrieved app list: " + apps.size() + " app(s)");

    // collect them all into a list of ids and details
    final ArrayList<Integer> appIds = new ArrayList<Integer>(apps.size());
    for (int index = 0; index < apps.size(); ++index) {
      final ResolveInfo ri = apps.get(index);
      // Entries without names are skipped because AppEntry equality and hashing dereference both
      // names.
      if (ri == null || ri.activityInfo == null || (ri.activityInfo.name == null)
          || (ri.activityInfo.packageName == null)) {
        Log.w(TAG,
              String.format(Locale.US, "Ignoring app %d/%d with no activity information", index + 1,
                  apps.size()));
        continue;
      }

      // Get and record an ID for this app
      int appId = appRegistry.getOrAddId(new AppEntry(ri.activityInfo));
      appIds.add(appId);

      // Print information about this app
      Log.i(TAG,
            String.format(Locale.US, "App %d/%d: [id: %d] [label: %s] [package: %s] [activity: %s]",
                          index + 1, apps.size(), appId, ri.activityInfo.loadLabel(packageManager),
                          ri.activityInfo.packageName, ri.activityInfo.name));
    }

    return appIds;
  }

  public final void handleVersionHandshake(DataReader requestReader) throws IOException {
    // Both values are only logged; no peer version is rejected.
    final long peerVersionMajor = requestReader.readUInt();
    final long peerVersionMinor = requestReader.readUInt();
    Log.i(TAG, "Viewer is using app list extension version " + peerVersionMajor + "."
        + peerVersionMinor);

    // Assume that all future versions are backwards compatible

    // Reply with our version
    try {
      ExtensionMessage versionMessage = new ExtensionMessage();
      // The reply is enqueued before enabling, so a throw here leaves the extension still waiting
      // for a handshake.
      versionMessage.writeInt(VERSION_MAJOR);
      versionMessage.writeInt(VERSION_MINOR);
      enqueueMessage(versionMessage.serialize());
    } catch (MessageTooLargeException ex) {
      // This should never happen
      throw new RuntimeException(ex.getMessage());
    }

    // Enable the extension
    enabled = true;
  }

  public final void handleIconPrefsRequest(DataReader requestReader) throws IOException {
    String mimeTypeString = requestReader.readString();
    // Zero for either dimension turns off scaling in loadScaledIcon. The depth is read to consume the
    // field and is only logged.
    iconWidth = requestReader.readUShort();
    iconHeight = requestReader.readUShort();
    int iconDepth = requestReader.readUShort();

    iconFormat = ImageFormat.fromMimeType(mimeTypeString);
    Log.i(TAG, String.format(Locale.US, "Got new icon prefs: %dx%d, depth %d, mimetype %s "
                                        + "(using %s)", iconWidth, iconHeight, iconDepth,
                             mimeTypeString, iconFormat.mimeType));
  }

  public final void handleAppDetailsRequest(DataReader requestReader) throws IOException {
    // IDs above Integer.MAX_VALUE wrap to negative values when cast.
    int appId = (int) requestReader.readUInt();
    AppEntry appEntry = appRegistry.getObject(appId);
    if (appEntry == null) {
      Log.e(TAG, "Got app details request for unknown ID " + appId);
      sendRequestError(RequestType.APP_DETAILS_REQUEST, appId);
      return;
    }

    ActivityInfo activityInfo = appEntry.getActivityInfo();

    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(activityInfo.packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to look up app " + appId, e);
      sendRequestError(RequestType.APP_DETAILS_REQUEST, appId);
      return;
    }

    // Send the application details message
    try {
      final String appLabel = activityInfo.loadLabel(packageManager).toString();
      final String packageName = activityInfo.packageName;
      // Store fields are always sent empty.
      final String playStoreID = "";
      final String playStoreBundleVersion = "";

      final int windowFlags = PackageWindowFlags.getWindowFlags(packageName);

      // Use versionName if it has the form <major>.<minor> with numeric parts of at most 9 digits;
      // otherwise fall back to the version code.
      int versionMajor = 0;
      int versionMinor = 0;
      // "3.14" gives 3 and 14. "1.2.3", "2.0-beta" or a null name use the version code instead.
      // The 9-digit limit keeps each part below Integer.MAX_VALUE.
      final String[] versionNameParts= (packageInfo.versionName != null) ? packageInfo.versionName.split("\\.") : null;
      if (versionNameParts != null && versionNameParts.length == 2 && StringSupport.isNumeric(versionNameParts[0]) &&
          StringSupport.isNumeric(versionNameParts[1]) && versionNameParts[0].length() <= 9 && versionNameParts[1].length() <= 9) {
        versionMajor = Integer.parseInt(versionNameParts[0]);
        versionMinor = Integer.parseInt(versionNameParts[1]);
      } else {
        // Fall back to the version code
        if (Build.VERSION.SDK_INT >= 28) {
          final long versionCode = packageInfo.getLongVersionCode();
          // Upper 32 bits go to major and the int cast keeps the lower 32 bits for minor. For
          // example, 0x0000000100000005 gives major 1 and minor 5.
          versionMajor = (int) (versionCode >> 32);
          versionMinor = (int) (versionCode & 0XFFFFFFFF);
        } else {
          // Before API 28 only the int versionCode exists, so major stays 0.
          versionMinor = packageInfo.versionCode;
        }
      }

      ExtensionMessage detailsMessage = new ExtensionMessage(MessageType.APP_DETAILS.value);
      detailsMessage.writeInt(appId);
      detailsMessage.writeInt(windowFlags);
      detailsMessage.writeInt(0);
      detailsMessage.writeInt(versionMajor);
      detailsMessage.writeInt(versionMinor);
      detailsMessage.writeLenEncString(appLabel);
      detailsMessage.writeLenEncString(packageName);
      detailsMessage.writeLenEncString(playStoreID);
      detailsMessage.writeLenEncString(playStoreBundleVersion);
      enqueueMessage(detailsMessage.serialize());

      Log.i(TAG, "Sent app details for id " + appId);

    } catch (MessageTooLargeException e) {
      Log.e(TAG, "Failed to send app details, message is too long", e);
    }
  }

  public final void handleAppIconRequest(DataReader requestReader) throws IOException {
    ThreadUtils.checkMainThread();

    int appId = (int) requestReader.readUInt();
    AppEntry appEntry = appRegistry.getObject(appId);
    if (appEntry == null) {
      Log.e(TAG, "Got app icon request for unknown ID " + appId);
      sendRequestError(RequestType.APP_ICON_REQUEST, appId);
      return;
    }

    // Generate encoded image data once
    byte[] iconImageData = encodeIcon(appEntry);

    // Encode the format as a byte array.
    byte[] iconFormatBytes = iconFormat.mimeType.getBytes(StringSupport.CHARSET);

    // Compute the maximum amount of space available for image data in a message, leaving
    // room for the format and one further byte.
    final int availableSpace = 4089 - iconFormatBytes.length - 1;

    if (iconImageData.length > availableSpace) {
      // The image data won't fit in a single message. Send it as fragments instead.
      ByteArrayInputStream iconDataStream = new ByteArrayInputStream(iconImageData);

      // Transfer the icon data 1 fragment at a time, each filling at most the available space.
      int numBytesRead;
      int numFragments = 0;
      byte[] fragmentBuffer = new byte[availableSpace];
      // Reached only when the data exceeds one fragment, so at least two are sent. For example,
      // 10000 bytes with 4079 per fragment are sent as 4079, 4079 and 1842. Only the last one,
      // found by available() being 0, is marked FRAGMENTED_LAST_MESSAGE.
      while ((numBytesRead = iconDataStream.read(fragmentBuffer)) > 0) {
        byte fragmentType;
        if (iconDataStream.available() > 0) {
          fragmentType = FragmentType.FRAGMENTED.value;
        } else {
          fragmentType = FragmentType.FRAGMENTED_LAST_MESSAGE.value;
        }

        try {
          ExtensionMessage iconMsg = new ExtensionMessage(MessageType.APP_ICON.value);
          iconMsg.writeInt(appId);
          iconMsg.writeLenEncBytes(iconFormatBytes);
          iconMsg.writeByte(fragmentType);
          // Writes only the bytes just read, since the buffer tail may still hold data from the
          // previous fragment.
          iconMsg.writeRange(fragmentBuffer, 0, numBytesRead);
          enqueueMessage(iconMsg.serialize());
          numFragments++;
        } catch (MessageTooLargeException ex) {
          // This should never happen
          throw new RuntimeException(ex.getMessage());
        }
      }
      Log.i(TAG, "Sent app icon for " + appId + " as " + " " + numFragments + " chunks ("
          + iconImageData.length + " bytes total)");
    } else {
      // Send the image data as a single message
      try {
        ExtensionMessage iconMsg = new ExtensionMessage(MessageType.APP_ICON.value);
        iconMsg.writeInt(appId);
        iconMsg.writeLenEncBytes(iconFormatBytes);
        iconMsg.writeByte(FragmentType.NOT_FRAGMENTED.value);
        iconMsg.writeBytes(iconImageData);
        enqueueMessage(iconMsg.serialize());
      } catch (MessageTooLargeException ex) {
        // This should never happen
        throw new RuntimeException(ex.getMessage());
      }
      Log.i(TAG, "Sent app icon for " + appId + " as a single chunk (" + iconImageData.length
          + " byte(s))");
    }
  }

  public static Bitmap scaleBitmap(Bitmap input, int boxWidth, int boxHeight) {
    int origWidth = input.getWidth();
    int origHeight = input.getHeight();

    // Input image has invalid dimensions
    if (origWidth == 0 || origHeight == 0) {
      // Returned unchanged to avoid dividing by zero below.
      return input;
    }

    // Compute a scaled width and height which fit within the given bounding box,
    // without scaling up.
    int finalWidth = Math.min(origWidth, Math.min((origWidth * boxHeight) / origHeight, boxWidth));
    int finalHeight = Math.min(origHeight, Math.min((boxWidth * origHeight) / origWidth, boxHeight));

    // Returns the same instance, which callers detect by identity to decide whether to recycle.
    if (finalWidth == origWidth && finalHeight == origHeight) {
      // Scaling the image has no effect. It's already the correct size.
      return input;
    }

    return Bitmap.createScaledBitmap(input, finalWidth, finalHeight, true);
  }

  public static Bitmap drawableToBitmap(Drawable drawable) {
    // Create an empty bitmap that's the same size as the drawable
    final int width = Math.max(1, drawable.getIntrinsicWidth());
    final int height = Math.max(1, drawable.getIntrinsicHeight());
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    // Draw the drawable into the bitmap
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  /**
   * Returns a properly scaled bitmap of an icon. This bitmap must be recycled by the caller.
   */
  public final Bitmap loadScaledIcon(AppEntry appEntry) {
    // Load the icon
    Drawable iconDrawable = appEntry.getActivityInfo().loadIcon(packageManager);
    Bitmap bitmap = drawableToBitmap(iconDrawable);

    // Scale to reduce to requested dimensions
    if (iconWidth >= 1 && iconHeight >= 1 && ((iconWidth <= bitmap.getWidth())
        || (iconHeight <= bitmap.getHeight()))) {
      Bitmap scaledBitmap = scaleBitmap(bitmap, iconWidth, iconHeight);
      // The original is recycled only when a new bitmap replaced it. Recycling the returned
      // instance would invalidate it.
      if (scaledBitmap != bitmap) {
        bitmap.recycle();
      }
      bitmap = scaledBitmap;
    }

    return bitmap;
  }

  /**
   * Returns encoded image data for an app icon.
   *
   * @param appEntry The app record for the app whose icon should be fetched
   * @return The encoded image data, in iconFormat format
   */
  public final byte[] encodeIcon(AppEntry appEntry) {
    // Load and scale the app icon
    Bitmap icon = loadScaledIcon(appEntry);
    try {
      // Write the icon out to memory in PNG or JPEG format
      ByteArrayOutputStream iconStream = new ByteArrayOutputStream(64 * 1024);
      // PNG is lossless and ignores the quality value. The 64 KiB is only the starting capacity.
      icon.compress(iconFormat.compressFormat, 97, iconStream);
      return iconStream.toByteArray();
    } finally {
      // Recycled even if compress throws, since the bitmap from loadScaledIcon belongs to this method.
      icon.recycle();
    }
  }

  public final void handleAppLaunchRequest(DataReader requestReader) throws IOException {
    ThreadUtils.checkMainThread();

    final int appId = (int) requestReader.readUInt();
    AppEntry appEntry = appRegistry.getObject(appId);
    if (appEntry == null) {
      Log.e(TAG, "Got app launch request for unknown ID " + appId);
      sendRequestError(RequestType.APP_LAUNCH_REQUEST, appId);
      return;
    }

    // Locate the app's activity
    final ActivityInfo info = appEntry.getActivityInfo();

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_MAIN);
    intent.setClassName(info.packageName, info.name);
    // NEW_TASK is required when starting an activity from a non-Activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_ANIMATION);

    // Launch the app
    Log.i(TAG, "Launching app " + info.packageName + "(" + info.name + ")");
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      Log.e(TAG, "Failed to launch app", ex);
      try {
        ExtensionMessage launchMsg = new ExtensionMessage(MessageType.APP_LAUNCH.value);
        launchMsg.writeInt(appId);
        launchMsg.writeByte(LaunchResult.FAILED_UNKNOWN.value);
        enqueueMessage(launchMsg.serialize());
      } catch (MessageTooLargeException e) {
        // This should never happen
        throw new RuntimeException(e.getMessage());
      }
      return;
    }

    // Report the launch as successful after the animation duration has passed.
    ThreadUtils.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "Notifying app launch success for " + info.packageName + "(" + info.name + ")");

        try {
          ExtensionMessage notifyMessage = new ExtensionMessage(MessageType.APP_LAUNCH.value);
          notifyMessage.writeInt(appId);
          notifyMessage.writeByte(LaunchResult.SUCCESSFUL.value);
          enqueueMessage(notifyMessage.serialize());
        } catch (MessageTooLargeException e) {
          // This should never happen
          throw new RuntimeException(e.getMessage());
        }
      }
    }, getAnimationDuration());
  }

  public final void handleAppTerminateRequest(DataReader requestReader) throws IOException {
    ThreadUtils.checkMainThread();

    // Look up the app to be terminated
    int appId = (int) requestReader.readUInt();
    AppEntry appEntry = appRegistry.getObject(appId);
    if (appEntry == null) {
      Log.e(TAG, "Got app terminate request for unknown ID " + appId);
      sendRequestError(RequestType.APP_TERMINATE_REQUEST, appId);
      return;
    }

    // Terminating an app isn't supported
    try {
      ExtensionMessage terminateMsg = new ExtensionMessage(MessageType.APP_TERMINATE.value);
      terminateMsg.writeInt(appId);
      // Every known app gets FAILED_SYSTEM.
      terminateMsg.writeByte(TerminateResult.FAILED_SYSTEM.value);
      enqueueMessage(terminateMsg.serialize());
    } catch (MessageTooLargeException e) {
      // This should never happen
      throw new RuntimeException(e.getMessage());
    }
  }

  public final void handleAppStatusRequest(DataReader requestReader) throws IOException {
    ThreadUtils.checkMainThread();

    // Look up the app whose state should be reported
    int appId = (int) requestReader.readUInt();
    AppEntry appEntry = appRegistry.getObject(appId);
    if (appEntry == null) {
      Log.e(TAG, "Got app status request for unknown ID " + appId);
      sendRequestError(RequestType.APP_STATUS_REQUEST, appId);
      return;
    }

    // App state isn't reported
    try {
      ExtensionMessage statusMsg = new ExtensionMessage(MessageType.APP_STATUS.value);
      statusMsg.writeInt(appId);
      // Every known app is reported as UNKNOWN.
      statusMsg.writeByte(AppRunState.UNKNOWN.value);
      enqueueMessage(statusMsg.serialize());
    } catch (MessageTooLargeException e) {
      // This should never happen
      throw new RuntimeException(e.getMessage());
    }
  }

  public final void sendAppList() {
    // Collect information about the applications on the device
    ArrayList<Integer> appIds = collectAppIds();

    // Send the IDs to the peer
    ExtensionMessage appList = new ExtensionMessage(MessageType.APP_LIST.value);
    // Layout is a 16-bit count followed by one int ID per app, in collectAppIds order.
    appList.writeShort((short) appIds.size());
    for (Integer id : appIds) {
      appList.writeInt(id);
    }

    try {
      enqueueMessage(appList.serialize());
      Log.i(TAG, "Handled app list request: sent " + appIds.size() + " app(s)");
    } catch (MessageTooLargeException e) {
      // An oversized list is not sent, and the peer gets no reply to this request.
      Log.e(TAG, "Failed to send app list, message is too long", e);
    }
  }

  public final void sendRequestError(RequestType request, int appId) {
    try {
      ExtensionMessage errorMsg = new ExtensionMessage(MessageType.APP_UNAVAILABLE.value);
      // Echoes the request code and ID so the peer can tell which request failed.
      errorMsg.writeShort(request.value);
      errorMsg.writeInt(appId);
      enqueueMessage(errorMsg.serialize());
    } catch (MessageTooLargeException e) {
      // This should never happen
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Queues notification messages for writing. This ensures that if a write ever fails temporarily, data
   * will be queued up for sending later.
   */
  public final void enqueueMessage(byte[] message) {
    ThreadUtils.checkMainThread();

    if (message == null) {
      throw new RuntimeException("Null message enqueued");
    }
    // Added behind any still-queued messages so the send order is kept after a failed write.
    pendingMessages.addLast(message);

    // Make an attempt to begin writing the new message, which may be added to the end of any
    // existing queue
    queueDrainer.run();
  }

  public final Runnable queueDrainer = new Runnable() {
    @Override
    public void run() {
      // Keep dequeuing messages until everything's sent or a send fails
      while (!pendingMessages.isEmpty()) {
        // Peeked rather than polled, so a failed write leaves the message at the head for the next
        // attempt.
        final byte[] nextMessage = pendingMessages.peekFirst();
        if (nextMessage == null) {
          throw new RuntimeException("Null message dequeued");
        }

        try {
          // Send the given message
          channel.sendExtensionMessage(channelHandle, nextMessage, 0, nextMessage.length);

          // Successfully sent so remove (rather than peek) from the queue
          pendingMessages.removeFirst();
        } catch (CodedException ex) {
          // Send has failed: retry after a short delay if out of buffer space, else reset
          if (ex.code == 52) {
            Log.e(TAG, "Failed to send message due to lack of buffer space, retrying", ex);
            ThreadUtils.handler.postDelayed(queueDrainer, 250);
          } else {
            Log.e(TAG, "Failed to send message for unknown reason. Resetting connection.", ex);
            // The message stays queued. Only the next enqueueMessage call runs the drainer again
            // in this case.
            channel.resetConnection();
          }

          // Retain the message on the queue
          return;
        }
      }
    }
  };
}
