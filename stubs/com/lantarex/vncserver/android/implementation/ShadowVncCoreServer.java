package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CodedException;
import unnamed.DefaultLicense;
import unnamed.KeyedException;
import unnamed.SerialException;

/**
 * Stand-in for the native VNC core (libvncserver can't be had), played as a Robolectric shadow of
 * VncCoreServer's native methods. No protocol: it keeps what it is handed and gives it back where
 * the Java side reads it, accepts every input byte (recording it), sends only what a test puts in
 * output, and steps with status 0 and a sleep limit of 20 ms. Key generation hands on to the JDK's
 * RSA generator. There is no licence key: a licence text is always refused, no licensed feature is
 * present, and an online licence check fails as unreachable.
 */
@DoNotInstrument
@Implements(value = VncCoreServer.class, isInAndroidSdk = false)
public class ShadowVncCoreServer {
    @RealObject
    public VncCoreServer core;

    // Versions the viewer would negotiate (negotiated, then the viewer's) and its RFB major.
    public int majorVersion = 1;
    public int minorVersion = 0;
    public int clientMajorVersion = 1;
    public int clientMinorVersion = 0;
    public int rfbMajorVersion = 3;

    public String[] initArgs;
    public String[] configArgs;
    public int[] frameBuffer;
    public FileDescriptor frameBufferFd;
    public int frameBufferMappedSize;
    public int[] displayMode;
    public int[] pointerScaling;
    public int rotation = -1;
    public int flipMode = -1;
    public boolean frozen;
    public boolean inputBlocked;
    public Object encoder;
    public int[] serverDisplayConfig;
    public Object[] serverEventConfig;
    public int deviceStatus = -1;
    public int deviceStatusRequests;
    public List<Pair<Rect, int[]>> contextInformation;
    public int[][] eventMapping;
    public List<Integer> eventMappingReplies = new ArrayList<>();
    public List<Integer> blockingHandled = new ArrayList<>();
    public int[] blockingTriggered;
    public Map<Integer, Integer> capabilities = new HashMap<>();
    public Map<Integer, Boolean> criticalCapabilities = new HashMap<>();
    public int[] capabilityFlag;
    public Map<Integer, Boolean> features = new HashMap<>();
    public String deviceName;
    public int speedLimit;
    public Boolean remoteKeyAccepted;
    public Boolean authAccepted;
    public String[] auth;
    public byte[] serverKey;
    public byte[] clipboard;
    public List<String> extensions = new ArrayList<>();
    public List<byte[]> extensionMessages = new ArrayList<>();
    public List<byte[]> descriptionFeatures = new ArrayList<>();
    public List<Integer> providedFeatures = new ArrayList<>();
    public List<int[]> remoteFeatureChecks = new ArrayList<>();
    public ByteArrayOutputStream input = new ByteArrayOutputStream();
    public int serverInits;
    public int eventSetups;
    public int resets;
    public boolean stopped;

    @Implementation
    protected long a(String buildName, String manufacturer, String model, String nativeLibraryDir,
                     Class<?> displayConfigurationClass, Class<?> clientDisplayConfigClass,
                     Class<?> serverEventConfigClass, Class<?> clientEventConfigClass,
                     Class<?> audioBlockingNotificationClass, Class<?> framebufferBlockingRequestClass,
                     Class<?> deviceStatusClass, Class<?> controlUpdateClass, String options) {
        initArgs = new String[] {buildName, manufacturer, model, nativeLibraryDir, options};
        return 1;
    }

    @Implementation
    protected void b(String appName, String appVersion, String platformName, String platformVersion, String sdkName,
                     String serverName) {
        configArgs = new String[] {appName, appVersion, platformName, platformVersion, sdkName, serverName};
    }

    @Implementation
    protected void Y() {
        stopped = true;
    }

    @Implementation
    protected void i(boolean hard) {
        resets++;
    }

    @Implementation
    protected int S() {
        return 0;
    }

    @Implementation
    protected int O() {
        return 20;
    }

    @Implementation
    protected boolean M() {
        return true;
    }

    @Implementation
    protected int a(byte[] data, int offset, int length) {
        input.write(data, offset, length);
        return length;
    }

    // Bytes the core sends next (set by a test); the output queue reads them from here.
    public volatile ByteArrayInputStream output = new ByteArrayInputStream(new byte[0]);

    @Implementation
    protected int b(byte[] buffer, int offset, int length) {
        // ByteArrayInputStream.read gives -1 once the stream is used up, and 0 when length is 0,
        // so an empty output always yields 0 bytes rather than an end-of-stream value.
        return Math.max(output.read(buffer, offset, length), 0);
    }

    @Implementation
    protected void j(boolean blocked) {
        inputBlocked = blocked;
    }

    @Implementation
    protected void T() {
        serverInits++;
    }

    @Implementation
    protected void U() {
        eventSetups++;
    }

    @Implementation
    protected int W() {
        return rfbMajorVersion;
    }

    @Implementation
    protected void a(int width, int height, int bytesPerPixel, int format, int stride) {
        frameBuffer = new int[] {width, height, bytesPerPixel, format, stride};
    }

    @Implementation
    protected void a(FileDescriptor fd, int mappedSize) {
        frameBufferFd = fd;
        frameBufferMappedSize = mappedSize;
    }

    @Implementation
    protected ByteBuffer ad() {
        // Null until the five-value a call has stored a geometry; otherwise a zero-filled buffer
        // of stride times height bytes, for example 4096 × 600 = 2,457,600, with nothing ever
        // drawn into it.
        return frameBuffer == null ? null : ByteBuffer.allocateDirect(frameBuffer[4] * frameBuffer[1]);
    }

    @Implementation
    protected void c(Rect rect) {
        if (frameBuffer != null) {
            rect.set(0, 0, frameBuffer[0], frameBuffer[1]);
        }
    }

    @Implementation
    protected void e(int scaledWidth, int scaledHeight, int scaledOriginX, int scaledOriginY) {
        displayMode = new int[] {scaledWidth, scaledHeight, scaledOriginX, scaledOriginY};
    }

    @Implementation
    protected void b(int scaleFlag, int viewPixelWidth, int viewPixelHeight) {
        pointerScaling = new int[] {scaleFlag, viewPixelWidth, viewPixelHeight};
    }

    @Implementation
    protected void q(int rotation) {
        this.rotation = rotation;
    }

    @Implementation
    protected void m(boolean freeze) {
        frozen = freeze;
    }

    @Implementation
    protected void l(int mode) {
        flipMode = mode;
    }

    @Implementation
    protected int b(NativeDisplay display) {
        encoder = display;
        return 0;
    }

    @Implementation
    protected int ae() {
        return majorVersion;
    }

    @Implementation
    protected int af() {
        return minorVersion;
    }

    @Implementation
    protected int ag() {
        return clientMajorVersion;
    }

    @Implementation
    protected int ah() {
        return clientMinorVersion;
    }

    @Implementation
    protected void a(boolean clear, int majorVersion, int minorVersion, int framebufferConfiguration,
                     int relativePixelWidth, int relativePixelHeight, int pixelFormatSupport) {
        serverDisplayConfig = clear ? null : new int[] {majorVersion, minorVersion, framebufferConfiguration,
                relativePixelWidth, relativePixelHeight, pixelFormatSupport};
    }

    @Implementation
    protected void a(boolean clear, String keyboardLanguage, String keyboardCountry, String uiLanguage,
                     String uiCountry, int knobKeys, int deviceKeys, int multimediaKeys, int keyEventSupport,
                     int pointerEventSupport) {
        serverEventConfig = clear ? null : new Object[] {keyboardLanguage, keyboardCountry, uiLanguage, uiCountry,
                knobKeys, deviceKeys, multimediaKeys, keyEventSupport, pointerEventSupport};
    }

    @Implementation
    protected void ac() {
        deviceStatusRequests++;
    }

    @Implementation
    protected void n(int features) {
        deviceStatus = features;
    }

    @Implementation
    protected void b(List<Pair<Rect, int[]>> contextInformation) {
        this.contextInformation = contextInformation;
    }

    @Implementation
    protected void d(int[] mapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy) {
        eventMapping = new int[][] {mapping, xAxisMax, xAxisHandledBy, yAxisMax, yAxisHandledBy};
    }

    @Implementation
    protected void c(int[] mapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy) {
        int[][] out = {mapping, xAxisMax, xAxisHandledBy, yAxisMax, yAxisHandledBy};
        // Nothing is written before d has stored a mapping; after that each caller array gets the
        // stored values, cut to the shorter of the two lengths.
        for (int i = 0; eventMapping != null && i < out.length; i++) {
            System.arraycopy(eventMapping[i], 0, out[i], 0, Math.min(out[i].length, eventMapping[i].length));
        }
    }

    @Implementation
    protected void p(int requestId) {
        eventMappingReplies.add(requestId);
    }

    @Implementation
    protected void o(int requestId) {
        blockingHandled.add(requestId);
    }

    @Implementation
    protected void f(int applicationId, int reason) {
        blockingTriggered = new int[] {applicationId, reason};
    }

    @Implementation
    protected void g(int capability, int value) {
        capabilities.put(capability, value);
    }

    @Implementation
    protected void d(int capability, boolean critical) {
        criticalCapabilities.put(capability, critical);
    }

    @Implementation
    protected void b(boolean include, int flag) {
        capabilityFlag = new int[] {include ? 1 : 0, flag};
    }

    @Implementation
    protected void c(int feature, boolean enabled) {
        features.put(feature, enabled);
    }

    @Implementation
    protected void h(String name) {
        deviceName = name;
    }

    @Implementation
    protected void j(int limit) {
        speedLimit = limit;
    }

    @Implementation
    protected void k(boolean accepted) {
        remoteKeyAccepted = accepted;
    }

    @Implementation
    protected void l(boolean accepted) {
        authAccepted = accepted;
    }

    @Implementation
    protected void b(String user, String password) {
        auth = new String[] {user, password};
    }

    @Implementation
    protected void e(byte[] key) {
        serverKey = key;
    }

    @Implementation
    protected byte[] aa() {
        return serverKey;
    }

    @Implementation
    protected void f(byte[] data) {
        clipboard = data;
    }

    @Implementation
    protected int i(String name) {
        extensions.add(name);
        return extensions.size();
    }

    @Implementation
    protected void b(int id, byte[] data, int offset, int length) {
        byte[] message = new byte[length];
        System.arraycopy(data, offset, message, 0, length);
        extensionMessages.add(message);
    }

    @Implementation
    protected boolean e(int[] features) {
        return false;
    }

    @Implementation
    protected int d(int[] features) {
        remoteFeatureChecks.add(features);
        return remoteFeatureChecks.size();
    }

    @Implementation
    protected byte[] j(String licence) throws CodedException {
        // Read as the Java side reads a licence: with no verification key, every text is refused.
        try {
            // Whatever parse does, the licence is refused with code 60; only the detail bytes of a
            // KeyedException are passed on.
            new DefaultLicense().parse(new ByteArrayInputStream(licence.getBytes()));
        } catch (KeyedException e) {
            throw new SerialException(60, e.detail == null ? null : e.detail.bytes);
        }
        throw new SerialException(60, null);
    }

    @Implementation
    protected void b(int key, byte[] value) {
        descriptionFeatures.add(value);
    }

    @Implementation
    protected void m(int index) {
        providedFeatures.add(index);
    }

    @Implementation
    protected byte[] k(int keyBits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keyBits);
            // The public half is discarded; the private key comes back in the JDK's PKCS#8
            // encoding, or null where no RSA generator exists.
            return generator.generateKeyPair().getPrivate().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Implementation
    protected void a(long requestId, boolean production, boolean mode) {
        // The failure is reported at once on the calling thread, with code 101, whatever the
        // arguments.
        core.reportOlcFailure(requestId, 101);
    }
}
