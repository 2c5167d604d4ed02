package com.renvetro.mmlink.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import com.lantarex.advertiser.AdvertiserSdk;
import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.AbstractCallbackListener;
import unnamed.AccessoryBearer;
import unnamed.Advertiser;
import unnamed.AppListExtension;
import unnamed.AppSettings;
import unnamed.AuthDialogFragment;
import unnamed.ClientDisplayConfiguration;
import unnamed.ClientEventConfiguration;
import unnamed.ComponentWatcher;
import unnamed.CodedException;
import unnamed.ConnectionEventListener;
import unnamed.ConnectionParameters;
import unnamed.ConnectionRequest;
import unnamed.DeviceStatus;
import unnamed.ErrorCodeException;
import unnamed.ExternalH264Encoder;
import unnamed.FramebufferBlockingNotification;
import unnamed.FramebufferUnblockListener;
import unnamed.NotificationHelper;
import unnamed.OrientationSource;
import unnamed.RemoteSession;
import unnamed.RequestSender;
import unnamed.ServiceInfo;
import unnamed.ServerEventConfiguration;
import unnamed.ServerListener;
import unnamed.TrustViewerDialogFragment;
import unnamed.VncAudioBlockingNotification;
import unnamed.VncContextInformation;
import unnamed.VncDisplayConfiguration;
import unnamed.VncServerImpl;

/**
 * Foreground service running the server: it listens at the settings' address and port, reports
 * the server's state to the main screen and hands it the questions only the user can answer.
 */
public class VncServerService extends Service {

    public static final String TAG = "VncServerService";
    public static final String ACTION_RUN = "com.renvetro.mmlink.ACTION_RUN";
    public static final String ACTION_ACCESSORY = "com.renvetro.mmlink.ACTION_ACCESSORY";

    public class LocalBinder extends Binder {
        public VncServerService getService() {
            return VncServerService.this;
        }
    }

    /**
     * The app's answers to the server's callbacks, which arrive on the main thread.
     */
    public class ServerCallbacks implements ServerListener, OrientationSource, FramebufferUnblockListener,
            AbstractCallbackListener, ConnectionEventListener, ComponentWatcher.RequestListener {
        @Override
        public void onConnecting(RemoteSession session) {
            started = true;
            setState(getString(R.string.state_connecting));
        }

        @Override
        public void onConnected(RemoteSession session, String name) {
            setState(getString(R.string.state_connected));
        }

        @Override
        public void onRunning(RemoteSession session) {
            setState(getString(R.string.state_running));
        }

        @Override
        public void onDisconnected(RemoteSession session) {
            setState(getString(R.string.state_disconnected));
            endSession(true);
        }

        @Override
        public void onError(RemoteSession session, int errorCode, Exception e) {
            Log.e(TAG, "Server error " + errorCode, e);
            setState(getString(R.string.state_error, errorCode));
            // A listen or connection that failed before it started is not tried again.
            endSession(started);
        }

        @Override
        public void onListening(RemoteSession session, String text) {
            started = true;
            setState(getString(R.string.state_listening, text));
            startAdvertiser();
        }

        @Override
        public void onCredentialsReceived(RemoteSession session, String username, String password) {
            Bundle args = new Bundle();
            args.putString(getString(R.string.dialog_username_key), username);
            args.putString(getString(R.string.dialog_password_key), password);
            ask(AuthDialogFragment.class, args);
        }

        @Override
        public void onKeyExchange(RemoteSession session, byte[] sessionKey, byte[] remoteKey) {
            StringBuilder signature = new StringBuilder();
            for (byte b : remoteKey) {
                signature.append(String.format("%02X", b));
            }
            Bundle args = new Bundle();
            args.putString(getString(R.string.dialog_signature_key), signature.toString());
            ask(TrustViewerDialogFragment.class, args);
        }

        @Override
        public void onCredentialsRequested(RemoteSession session, boolean first, boolean second) {
            Log.i(TAG, "Framebuffer flags " + first + " " + second);
        }

        @Override
        public void onRemoteControlCheckResult(RemoteSession session, int code) {
            Log.i(TAG, "Remote control check result " + code);
        }

        /**
         * Each component in front reaches the viewer as context information, under the id the
         * application list gives it.
         */
        @Override
        public void onRequest(List<ComponentWatcher.ComponentSource> sources, int flags) {
            List<Pair<Rect, VncContextInformation>> entries = new ArrayList<>();
            for (ComponentWatcher.ComponentSource source : sources) {
                ActivityInfo activity = new ActivityInfo();
                activity.packageName = source.getComponent().getPackageName();
                activity.name = source.getComponent().getClassName();
                int appId = appList.appRegistry.getOrAddId(new AppListExtension.AppEntry(activity));
                entries.add(new Pair<Rect, VncContextInformation>(null, new VncContextInformation(appId, 0, 0, 0, 0, 0)));
            }
            try {
                server.submitContextInformation(entries);
            } catch (CodedException e) {
                Log.w(TAG, "Unable to submit context information", e);
            }
        }

        @Override
        public void onServerKeyGenerated(RemoteSession session, byte[] data) {
            Log.i(TAG, "Server key received");
            try {
                server.setServerKey(data);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to set the server key", e);
            }
            startPendingRequest();
        }

        /*
         * The protocol steps: the app agrees to what the viewer asked, as the server does on its
         * own without a ServerListener.
         */
        @Override
        public void onServerDisplayConfig(VncDisplayConfiguration config) {
            try {
                server.sendServerDisplayConfig(config);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to send the server display configuration", e);
            }
        }

        @Override
        public void onClientDisplayConfig(ClientDisplayConfiguration clientConfig, ServerEventConfiguration eventConfig) {
            if (eventConfig != null) {
                try {
                    server.sendServerEventConfig(eventConfig);
                } catch (CodedException e) {
                    Log.e(TAG, "Unable to send the server event configuration", e);
                }
            }
        }

        @Override
        public void onClientEventConfig(ClientEventConfiguration config, Map<Integer, Integer> mappings) {
            try {
                // The default mapping is sent only when bit 0x8 is set.
                if ((config.getDeprecatedKeyBits() & 0x8) != 0) {
                    server.sendEventMapping(mappings);
                }
            } catch (CodedException e) {
                Log.e(TAG, "Unable to send the event mapping", e);
            }
        }

        @Override
        public void onDeviceStatusRequest(DeviceStatus request, DeviceStatus reply) {
            try {
                server.sendDeviceStatusReply(reply);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to reply to the device status", e);
            }
        }

        @Override
        public void onFramebufferBlocked(Rect rect, FramebufferBlockingNotification notification) {
            try {
                server.handleBlockedFramebuffer(notification);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to handle the framebuffer blocking", e);
                server.resetConnection();
            }
        }

        @Override
        public void onEventMappingRequest(int sourceType, int keyCode) {
            try {
                server.sendEventMappingReply(sourceType);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to reply to the event mapping request", e);
            }
        }

        @Override
        public void onAudioBlocked(VncAudioBlockingNotification notification) {
            Log.i(TAG, "Audio blocking " + notification.getReason());
        }

        @Override
        public void notifyOrientation(int orientation) {
            Log.i(TAG, "Orientation " + orientation);
        }

        @Override
        public void setOrientation(int orientation) {
            if (screen != null) {
                screen.setRequestedOrientation((orientation & 1) != 0
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public void onFramebufferUnblocked(RemoteSession session) {
            Log.i(TAG, "Framebuffer unblocked");
        }

        /**
         * The app sets no server property: the server uses its defaults.
         */
        @Override
        public String getServerProperty(int key) {
            return null;
        }

        @Override
        public void reportMessage(int level, String message) {
            Log.i(TAG, "Server message " + level + ": " + message);
        }

        @Override
        public void sendBundle(String path, Bundle bundle) {
            Log.i(TAG, "Custom request result for " + path + ": " + bundle);
        }

        @Override
        public void onRestoreOrientationLock(boolean restorePending, int restore) {
            Log.i(TAG, "Orientation lock restore " + restorePending + " " + restore);
        }

        @Override
        public void onReady() {
            Log.i(TAG, "Advertiser ready");
        }

        @Override
        public void onStateChanged(int error) {
            Log.i(TAG, "Advertiser state: " + AdvertiserSdk.getErrorString(error));
        }

        @Override
        public void onPeerRemoved(String name) {
            Log.i(TAG, "Peer removed: " + name);
        }

        @Override
        public void onPeerAdded(String address, int port) {
            Log.i(TAG, "Peer added: " + address + ":" + port);
        }

        @Override
        public void onAuthRequest(String name, int version, String address) {
            Log.i(TAG, "Advertiser authentication request from " + name + " at " + address);
        }

        @Override
        public void onError(String text) {
            Log.e(TAG, "Advertiser error: " + text);
        }
    }

    public final IBinder binder = new LocalBinder();
    public VncServerImpl server;
    public ServerCallbacks callbacks;
    public Advertiser advertiser;
    public VNCMobileServer screen;
    public String state;
    /** A connection to start once the current one has ended. */
    public ConnectionRequest pendingRequest;
    public AppListExtension appList;
    public static final int SERVER_KEY_BITS = 2048;
    /** Whether the server key has been asked for; requests wait in pendingRequest until it is set. */
    public boolean keyRequested;
    /** Whether the current request got as far as listening or connecting. */
    public boolean started;
    /** The question waiting for the user's answer, shown by the main screen while it is visible. */
    public Class<? extends DialogFragment> questionDialog;
    public Bundle questionArgs;

    @Override
    public void onCreate() {
        super.onCreate();
        state = getString(R.string.state_stopped);
        callbacks = new ServerCallbacks();
        server = new VncServerImpl(getApplicationContext(), callbacks, callbacks, callbacks, callbacks, callbacks, null);
        try {
            server.registerH264Encoder(new ExternalH264Encoder(), false);
        } catch (CodedException e) {
            Log.w(TAG, "H.264 encoding is not available", e);
        }
        try {
            appList = AppListExtension.create(getApplicationContext(), server);
            new RequestSender(getApplicationContext()).send(server);
        } catch (CodedException e) {
            Log.e(TAG, "Unable to register the extensions", e);
        }
        server.getContextInformationSource().addRequestListener(callbacks);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService must be answered with startForeground.
        startForeground(NotificationHelper.NOTIFICATION_ID, NotificationHelper.createNotification(this, state));
        if (intent != null && ACTION_ACCESSORY.equals(intent.getAction())) {
            openAccessory(intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
        } else if (server.getProtocolState() == 0) {
            requestWithKey(listenRequest());
        }
        return START_STICKY;
    }

    public ConnectionRequest listenRequest() {
        return new ConnectionRequest().setParameter(ConnectionParameters.TYPE, "L")
                .setParameter(ConnectionParameters.ADDRESS, AppSettings.getServerAddress())
                .setParameter(ConnectionParameters.PORT, AppSettings.getServerPort());
    }

    /**
     * Starts the request once the server has its key: until it is generated and set (onServerKeyGenerated),
     * the latest request waits.
     */
    public void requestWithKey(ConnectionRequest request) {
        if (server.serverKey != null) {
            request(request);
            return;
        }
        pendingRequest = request;
        if (!keyRequested) {
            keyRequested = true;
            try {
                server.generateServerKey(SERVER_KEY_BITS);
            } catch (CodedException e) {
                Log.e(TAG, "Unable to generate the server key", e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopAdvertiser();
        // Stops the connection too, waiting for it at most 20 s.
        server.destroy();
        super.onDestroy();
    }

    /**
     * Announces the listening server on the local network, once.
     */
    public void startAdvertiser() {
        if (advertiser != null) {
            return;
        }
        try {
            advertiser = AdvertiserSdk.create(this, callbacks);
            String address = AppSettings.getServerAddress();
            advertiser.setHostPort(address, Integer.parseInt(AppSettings.getServerPort()));
            advertiser.registerService("_rfb._tcp", "local", Build.MODEL, getString(R.string.app_name), address,
                    UUID.nameUUIDFromBytes(Build.MODEL.getBytes()), Build.MODEL);
            ServiceInfo info = new ServiceInfo();
            info.name = Build.MODEL;
            info.type = "_rfb._tcp";
            info.domain = "local";
            advertiser.advertise(info);
            advertiser.start();
        } catch (ErrorCodeException e) {
            Log.e(TAG, "Advertiser error " + e.errorCode + ": " + AdvertiserSdk.getErrorString(e.errorCode));
        }
    }

    public void stopAdvertiser() {
        if (advertiser != null) {
            advertiser.stop();
            advertiser.close();
            advertiser = null;
        }
    }

    /**
     * The main screen shows the state and any question while it is attached.
     */
    public void attach(VNCMobileServer screen) {
        this.screen = screen;
        screen.showState(state);
        if (questionDialog != null) {
            screen.showQuestion(questionDialog, questionArgs);
        }
    }

    public void detach(VNCMobileServer screen) {
        if (this.screen == screen) {
            this.screen = null;
        }
    }

    public void setState(String text) {
        state = text;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                NotificationHelper.NOTIFICATION_ID, NotificationHelper.createNotification(this, text));
        if (screen != null) {
            screen.showState(text);
        }
    }

    public void ask(Class<? extends DialogFragment> dialog, Bundle args) {
        questionDialog = dialog;
        questionArgs = args;
        if (screen != null) {
            screen.showQuestion(dialog, args);
        }
    }

    /**
     * Starts the request now when the server is idle, else ends the current connection first.
     */
    public void request(ConnectionRequest request) {
        if (server.getProtocolState() == 0) {
            try {
                server.requestConnection(request);
            } catch (CodedException e) {
                Log.e(TAG, "Connection request failed", e);
                setState(getString(R.string.state_error, e.code));
            }
        } else {
            pendingRequest = request;
            server.resetConnection(false);
        }
    }

    /**
     * A session has ended: its question goes with it, and the pending request starts, else the
     * server listens again as its start does.
     */
    public void endSession(boolean listenAgain) {
        questionDialog = null;
        if (pendingRequest == null && listenAgain) {
            pendingRequest = listenRequest();
        }
        started = false;
        startPendingRequest();
    }

    public void startPendingRequest() {
        ConnectionRequest request = pendingRequest;
        pendingRequest = null;
        if (request != null) {
            request(request);
        }
    }

    /**
     * The address may end in ":port"; without one the bearer's default port is used.
     */
    public void connectToAddress(String address) {
        ConnectionRequest request = new ConnectionRequest().setParameter(ConnectionParameters.TYPE, "C");
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            request.setParameter(ConnectionParameters.PORT, address.substring(colon + 1));
            address = address.substring(0, colon);
        }
        request(request.setParameter(ConnectionParameters.ADDRESS, address));
    }

    /**
     * Listens on the USB tethering network.
     */
    public void listenOnUsb() {
        request(new ConnectionRequest().setParameter(ConnectionParameters.TYPE, "USB")
                .setParameter(ConnectionParameters.PORT, AppSettings.getServerPort()));
    }

    public void openAccessory(UsbAccessory accessory) {
        ParcelFileDescriptor descriptor = ((UsbManager) getSystemService(Context.USB_SERVICE)).openAccessory(accessory);
        if (descriptor == null) {
            Log.e(TAG, "Unable to open the accessory");
            return;
        }
        // Closing the input stream closes the descriptor.
        AccessoryBearer.setStreams(new ParcelFileDescriptor.AutoCloseInputStream(descriptor),
                new FileOutputStream(descriptor.getFileDescriptor()));
        requestWithKey(new ConnectionRequest().setParameter(ConnectionParameters.TYPE, "AAP"));
    }

    public void onAuthenticationResult(boolean accepted) {
        questionDialog = null;
        try {
            server.setAuthenticationResult(accepted);
        } catch (CodedException e) {
            Log.e(TAG, "Unable to answer the authentication", e);
        }
    }

    public void onViewerTrustDecided(boolean trusted) {
        questionDialog = null;
        try {
            server.acceptConnection(trusted);
        } catch (CodedException e) {
            Log.e(TAG, "Unable to answer the viewer's key", e);
        }
    }
}
