/*
 * Wraps a native advertiser held as a long handle, which the constructor creates and hands the
 * bridge for callbacks. Each public call first checks that the handle is nonzero, then calls a
 * native method and turns any nonzero result into an ErrorCodeException. After close() the handle
 * is 0, so stop() and removeService() quietly do nothing and every other call throws code 13. A
 * WiFi multicast lock is counted in lockCount. start() takes one count, and stop(), close() and
 * errors reported through the bridge give it back.
 */
package com.lantarex.advertiser;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.UUID;
import java.util.logging.Logger;

import unnamed.Advertiser;
import unnamed.ConnectionEventListener;
import unnamed.Entry;
import unnamed.EntryConfig;
import unnamed.EntryHandle;
import unnamed.ErrorCodeException;
import unnamed.RecordSet;
import unnamed.ServiceInfo;

public class NetworkAdvertiser implements Advertiser {
    /**
     * Zero means creation failed or close() has run; checkNotDestroyed and isAlive test only this.
     */
    private long handle;
    public Context context;
    public WifiManager.MulticastLock multicastLock;
    /**
     * Counts outstanding acquisitions, since the lock itself is not reference counted; it changes
     * only while multicastLock is non-null.
     */
    public int lockCount;
    public AdvertiserBridge bridge;

    public static final Logger logger = Logger.getLogger("com.lantarex.networkadvertisersdk");

    /**
     * Null arguments are rejected with code 1 before any lock or native state exists.
     */
    public NetworkAdvertiser(Context context, ConnectionEventListener listener) throws ErrorCodeException {
        if (context == null || listener == null)
            throw new ErrorCodeException(1);
        this.context = context;
        this.bridge = new AdvertiserBridge(this, listener);

        // Without a WifiManager, multicastLock stays null, and acquire and release then leave
        // lockCount untouched, so the under-lock check cannot fire.
        WifiManager wifiMgr = ((WifiManager)(this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
        if (wifiMgr != null) {
            multicastLock = wifiMgr.createMulticastLock(logger.getName());
            if (multicastLock == null) {
                logger.severe("Failed to create MulticastLock for multicast packet reception");
                throw new ErrorCodeException(13);
            }
            // With reference counting off, one release() frees the lock no matter how many
            // acquire() calls came before, so lockCount decides when to call it.
            multicastLock.setReferenceCounted(false);
            lockCount = 0;
        } else {
            logger.warning("Failed to find WifiManager service, assuming Wifi is not supported");
        }

        // The bridge must already exist here, because the native side receives it. The lock was
        // only created and not acquired, so a failure leaves nothing to release.
        handle = a(bridge);
        if (handle == 0) {
            logger.severe("Failed to create VNC Automotive Network Advertiser");
            throw new ErrorCodeException(13);
        }
    }

    private void checkNotDestroyed() throws ErrorCodeException {
        if (handle == 0) {
            logger.severe("Called API on destroyed VNC Automotive Network Advertiser object");
            throw new ErrorCodeException(13);
        }
    }

    /**
     * Turns the destroyed check into a boolean for methods that must not throw; a closed object
     * still logs the severe message.
     */
    private boolean isAlive() {
        try {
            checkNotDestroyed();
        } catch (ErrorCodeException e) {
            return false;
        }
        return true;
    }

    /**
     * Zero is success; any other value becomes the exception's code unchanged.
     */
    private void checkResult(int result) throws ErrorCodeException {
        if (0 != result) {
            throw new ErrorCodeException(result);
        }
    }

    native private long a(AdvertiserBridge bridge);
    native private void e();
    native private int f();
    native private void g();
    native private String c(int error);
    native private String a(String serverName);
    native private int a(String host, int port);
    native private int b(String name, String value);
    native private int b(int registered);
    native private int a(String type, String domain, String name, String description, String device, String uuid, String host);
    native private void b(String name);
    native private long a(String name, int clazz, int type, int option, byte[] text);
    native private int a(String name, String type, String domain, long[] entries);
    native private int a(long entry);
    native private int a(String name, String value);
    native private int a(String token, byte[] buffer);
    native private int a(String name, String txt, String token, String platform, String platformVer);

    /**
     * close() is idempotent, so finalizing an object that was already closed does nothing.
     */
    public void finalize() {
        close();
    }

    @Override
    public void advertise(ServiceInfo info) throws ErrorCodeException {
        checkNotDestroyed();
        // Passes the literal "Android" and the OS release string as the last two native arguments.
        checkResult(a(info.name, info.type, info.domain, "Android", Build.VERSION.RELEASE));
    }

    @Override
    public void close() {
        // The handle is cleared right after e(), so a second close() skips the whole block.
        if (handle != 0) {
            e();
            handle = 0;
            bridge = null;
            // Destroying ends any advertising that start() began, and the lock taken there.
            releaseStartLock();
        }
    }

    /**
     * The OS lock is taken only on the 0 to 1 step: two calls leave lockCount at 2 after a single
     * acquire().
     */
    public final synchronized void acquireMulticastLock() {
        if (multicastLock != null && ++lockCount == 1)
            multicastLock.acquire();
    }

    /**
     * The OS lock is released only on the 1 to 0 step. One release too many leaves lockCount at -1
     * and throws, and the count stays negative.
     */
    public synchronized void releaseMulticastLock() {
        if (multicastLock != null && --lockCount == 0)
            multicastLock.release();
        if (lockCount < 0)
            throw new RuntimeException("MulticastLock under-locked " + logger.getName());
    }

    /**
     * Releases the lock that start() took, unless a reported error already released it. Checked
     * and released under one monitor, so an error reported meanwhile cannot release it twice.
     */
    private synchronized void releaseStartLock() {
        // Example: start() makes lockCount 1, then reportError drops it to 0, so a later stop()
        // skips the release instead of going to -1 and throwing.
        if (lockCount > 0)
            releaseMulticastLock();
    }

    @Override
    public void start() throws ErrorCodeException {
        checkNotDestroyed();
        // The lock is held before f() runs, and a failure gives the count back, so a failed start
        // leaves lockCount where it was.
        acquireMulticastLock();
        try {
            checkResult(f());
        } catch (ErrorCodeException ex) {
            releaseMulticastLock();
            throw ex;
        }
    }

    /**
     * Ends what start() began, with the multicast lock taken there.
     */
    @Override
    public void stop() {
        if (isAlive()) {
            g();
            releaseStartLock();
        }
    }

    @Override
    public void setHostPort(String address, int port) throws ErrorCodeException {
        checkNotDestroyed();
        checkResult(a(address, port));
    }

    @Override
    public void setProperty(String name, String value) throws ErrorCodeException {
        checkNotDestroyed();
        checkResult(b(name, value));
    }

    @Override
    public Entry createEntry(EntryConfig config, byte[] data) throws ErrorCodeException {
        checkNotDestroyed();
        // An empty name, a zero type, protocol or flags, or null or empty data is rejected with
        // code 1 before any native call.
        if (config.name.isEmpty()
                || config.type == 0
                || config.protocol == 0
                || config.flags == 0
                || data == null
                || data.length == 0) {
            throw new ErrorCodeException(1);
        }

        long entryHandle = a(config.name, config.type, config.protocol, config.flags, data);
        if (entryHandle == 0)
            throw new ErrorCodeException(13);
        return new EntryHandle(entryHandle);
    }

    @Override
    public void removeEntry(Entry entry) throws ErrorCodeException {
        checkNotDestroyed();
        // Only handles this class created are accepted. release() runs only after the native call
        // returns 0, so a failed removal keeps the handle usable.
        if (!(entry instanceof EntryHandle))
            throw new ErrorCodeException(1);
        EntryHandle entryHandle = (EntryHandle)entry;
        checkResult(a(entryHandle.getHandle()));
        entryHandle.release();
    }

    @Override
    public void setRecordEntries(RecordSet set, Entry[] entries) throws ErrorCodeException {
        checkNotDestroyed();
        // convert entries to native handles
        long[] handles = null;
        // A null array is passed through as null. Any element that is not an EntryHandle aborts
        // with code 1 before the native call.
        if (entries != null) {
            handles = new long[entries.length];
            for (int i = 0; i < handles.length; ++i) {
                if (!(entries[i] instanceof EntryHandle))
                    throw new ErrorCodeException(1);
                handles[i] = ((EntryHandle)entries[i]).getHandle();
            }
        }
        checkResult(a(set.name, set.type, set.domain, handles));
    }

    @Override
    public void setAttribute(String token, String value) throws ErrorCodeException {
        checkNotDestroyed();
        checkResult(a(token, value));
    }

    @Override
    public byte[] getHash(String token) throws ErrorCodeException {
        checkNotDestroyed();
        // A fixed 16-byte buffer is filled in place and returned only when the native result is 0.
        byte[] buffer = new byte[16];
        checkResult(a(token, buffer));
        return buffer;
    }

    @Override
    public void registerService(String type, String domain, String name, String description, String host, UUID id, String device) throws ErrorCodeException {
        checkNotDestroyed();
        // The native argument order differs from the Java one: device comes before the prefixed id
        // and host, e.g. "uuid:" followed by id.toString().
        checkResult(a(type, domain, name, description, device, "uuid:" + id.toString(), host));
    }

    @Override
    public void removeService(String name){
        // After close() this does nothing, and the native call's result is not checked.
        if (isAlive()) {
            b(name);
        }
    }

}
