package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.RectFilterSet;

/**
 * Turns the viewer's pointer and key events, handed over by the native server, into Android
 * events injected through the RCS. Events are dropped until enabled. With a handler, injection
 * runs on its thread.
 */
public class RemoteInputHandler {
    public static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");

    public final Context context;
    public final RemoteControl remoteControl;
    public final Handler handler;
    public final VncCoreServer server;
    public final RectFilterSet rectFilters;
    public volatile boolean enabled;
    public boolean pointerDown;
    public long downTime;

    public RemoteInputHandler(Context context, RemoteControl remoteControl, Handler handler, VncCoreServer server,
                              RectFilterSet rectFilters) {
        this.context = context;
        this.remoteControl = remoteControl;
        this.handler = handler;
        this.server = server;
        this.rectFilters = rectFilters;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Extra event support for the server event configuration: none beyond a single pointer.
     */
    public int getEventSupport() {
        return 0;
    }

    /**
     * A pointer event: bit 0 of buttonMask is the touch. Press, drag and release become down,
     * move and up; moves without a touch are dropped.
     */
    public synchronized void injectPointer(int x, int y, int buttonMask) {
        if (!enabled) {
            return;
        }
        boolean touching = (buttonMask & 1) != 0;
        long now = SystemClock.uptimeMillis();
        int action;
        if (touching) {
            action = pointerDown ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN;
            if (!pointerDown) {
                downTime = now;
            }
        } else if (pointerDown) {
            action = MotionEvent.ACTION_UP;
        } else {
            return;
        }
        pointerDown = touching;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        dispatch(event, null);
    }

    /**
     * A key event by X keysym. Printable Latin-1 characters go through the virtual keyboard map,
     * a few control keys map directly; others are dropped.
     */
    public void injectKey(int keysym, boolean down) {
        if (!enabled) {
            return;
        }
        int action = down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        int keyCode = toKeyCode(keysym);
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            long now = SystemClock.uptimeMillis();
            dispatch(null, new KeyEvent(now, now, action, keyCode, 0));
            return;
        }
        if (keysym < 0x20 || keysym > 0xff) {
            LOG.info("Dropping unmapped keysym " + Integer.toHexString(keysym));
            return;
        }
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(new char[] {(char) keysym});
        if (events == null) {
            return;
        }
        for (KeyEvent event : events) {
            if (event.getAction() == action) {
                dispatch(null, event);
            }
        }
    }

    public static int toKeyCode(int keysym) {
        switch (keysym) {
            case 0xff08: return KeyEvent.KEYCODE_DEL;
            case 0xff09: return KeyEvent.KEYCODE_TAB;
            case 0xff0d: return KeyEvent.KEYCODE_ENTER;
            case 0xff1b: return KeyEvent.KEYCODE_ESCAPE;
            case 0xff51: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 0xff52: return KeyEvent.KEYCODE_DPAD_UP;
            case 0xff53: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 0xff54: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 0xffff: return KeyEvent.KEYCODE_FORWARD_DEL;
            // Device key bit 12 (see KeyRange) is back.
            case 0x3000020c: return KeyEvent.KEYCODE_BACK;
            default: return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    public final void dispatch(final MotionEvent motion, final KeyEvent key) {
        Runnable inject = new Runnable() {
            @Override
            public void run() {
                try {
                    if (motion != null) {
                        remoteControl.injectPointer(motion);
                    } else {
                        remoteControl.injectKey(key);
                    }
                } catch (RemoteControl.l e) {
                    LOG.log(Level.INFO, "Input dropped as the RCS appears to have exited", e);
                }
            }
        };
        if (handler != null) {
            handler.post(inject);
        } else {
            inject.run();
        }
    }
}
