package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 * Watches the primary clipboard through reflection and a dynamic proxy. Every connect, write and
 * disconnect is posted to a MessageHandler on the main looper, so they run one at a time in the
 * order they were posted.
 */
public class ClipboardMonitor extends ServiceBase implements InvocationHandler {
    public static final Logger log = Logger.getLogger("com.lantarex.serversdk");
    public Handler handler;
    public Object clipboardManager;
    public String lastText;
    public Object listenerProxy;
    // Loaded by name and implemented through a dynamic proxy
    public Class<?> listenerClass;

    public ClipboardMonitor(ServiceBase.Listener listener, Context context) throws CodedException {
        super(listener, context);
        try {
            listenerClass =
                    Class.forName("android.content.ClipboardManager$OnPrimaryClipChangedListener");
        } catch (ClassNotFoundException e) {
            // If the listener interface can't be loaded, construction fails with code 102, so
            // listenerClass is never null on a built instance.
            throw new CodedException(102);
        }
    }

    @Override
    public synchronized void start(boolean syncOnStart) {
        // A non-null handler means the monitor is already started, so a second start is ignored.
        if (handler != null)
            return;

        log.info("Starting clipboard monitor");
        handler = new MessageHandler(this, syncOnStart);
        // 0: connect
        handler.sendMessage(Message.obtain(handler, 0));
    }

    @Override
    public synchronized void stop() {
        if (handler != null) {
            // 2: set clipboard, 1: disconnect
            handler.removeMessages(2);
            handler.sendMessage(Message.obtain(handler, 1));

            // Clearing the field lets a later start create a fresh handler. The disconnect still
            // runs on the old handler.
            handler = null;
        }
    }

    @Override
    public synchronized void setClipboardText(String text) {
        // 2: set clipboard. Dropped while stopped, as stop drops those still queued.
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, 2, text));
    }

    public static class MessageHandler extends Handler {
        /**
         * Weak, so queued messages don't keep the monitor alive. Once it is collected, its
         * messages are dropped.
         */
        public WeakReference<ClipboardMonitor> monitorRef;
        public boolean sendInitial;

        public MessageHandler(ClipboardMonitor monitor, boolean sendInitialClip) {
            super(Looper.getMainLooper());
            sendInitial = sendInitialClip;
            monitorRef = new WeakReference<>(monitor);
        }

        @Override
        public void handleMessage(Message msg) {
            ClipboardMonitor monitor = monitorRef.get();
            if (monitor != null)
                dispatch(monitor, msg, sendInitial);
        }
    }

    public static void dispatch(ClipboardMonitor instance, Message msg, boolean syncOnStart) {
        instance.processMessage(msg, syncOnStart);
    }

    public final void processMessage(Message msg, boolean syncOnStart) {
        switch (msg.what) {
            case 0: // connect
                log.info("Connecting to clipboard manager");
                clipboardManager = getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                try {
                    Method m = clipboardManager.getClass().getMethod(
                            "addPrimaryClipChangedListener", listenerClass);
                    if (m != null) {
                        // Create a proxy.
                        listenerProxy = Proxy.newProxyInstance(
                                ClipboardMonitor.class.getClassLoader(),
                                new Class[] { listenerClass },
                                this);

                        // The listener is registered before the optional initial read, so a change
                        // made after this point is still reported.
                        m.invoke(clipboardManager, listenerProxy);
                        log.info("Successfully added clipboard listener");
                        if (syncOnStart) {
                            try {
                                log.info("Retrieving initial clipboard value");
                                sendClipboardText(readClipboard());
                            } catch (CodedException e) {
                                log.severe("Ignored initial clipboard send because couldn't get clipboard value");
                            }
                        }
                    } else {
                        log.severe("Unable to register for clipboard changes: couldn't instantiate clip change listener");
                    }
                } catch (Exception e) {
                    // Failures here are only logged. The monitor stays started but receives no
                    // change events.
                    log.severe("Unable to register for clipboard changes: " + e.toString());
                }
                break;

            case 1: // disconnect
                log.info("Disconnecting from clipboard manager");
                try {
                    Method m = clipboardManager.getClass().getMethod(
                            "removePrimaryClipChangedListener", listenerClass);
                    // Passes the same proxy instance that connect registered. Its equals is
                    // answered by identity in invoke, so the manager can find it for removal.
                    m.invoke(clipboardManager, listenerProxy);
                } catch (Exception e) {
                    log.warning("Failed to remove clip change listener: " + e.toString());
                }
                log.info("Successfully removed clipboard listener");
                break;

            case 2: // set clipboard
                log.info("Setting clipboard content");
                try {
                    writeClipboard((String)msg.obj);
                } catch (CodedException e) {
                    log.severe("Failed to set clipboard: " + e.toString());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onPrimaryClipChanged"))
            onClipboardChanged();
        else if (method.getName().equals("equals"))
            return proxy == args[0];
        return null;
    }

    /**
     * Returns the first item's text, or "" when there is no clip, no item or no text. Any
     * reflective failure becomes code 102.
     */
    public final String readClipboard() throws CodedException {
        try {
            String result = "";
            Method m = clipboardManager.getClass().getMethod("getPrimaryClip");
            Object clipData = m.invoke(clipboardManager);
            if (clipData != null) {
                // return the clipboard contents
                m = clipData.getClass().getMethod("getItemAt", Integer.TYPE);
                Object item = m.invoke(clipData, 0);
                if (item != null) {
                    m = item.getClass().getMethod("coerceToText", Context.class);
                    CharSequence text = (CharSequence) m.invoke(item, getContext());
                    log.info("getClipboard successfully got clipboard");
                    if (text != null)
                        result = text.toString();
                }
            }
            return result;
        } catch (Exception e) {
            log.severe("Unable to get clipboard: " + e.toString());
            throw new CodedException(102);
        }
    }

    public final void writeClipboard(String text) throws CodedException{
        try {
            log.info("setClipboard requested");
            Object clip;
            Method m;
            Class<?> clipDataClass = Class.forName("android.content.ClipData");
            m = clipDataClass.getMethod("newPlainText", CharSequence.class, CharSequence.class);
            if (m != null) {
                // The same string is used as both the clip label and the clip text.
                clip = m.invoke(null, text, text);
                m = clipboardManager.getClass().getMethod("setPrimaryClip", clipDataClass);
                if (m != null) {
                    // Recorded before the write, so the change event caused by this write reads
                    // equal text and is not sent back.
                    lastText = text;
                    m.invoke(clipboardManager, clip);
                    log.info("setClipboard successfully set clipboard");
                    return;
                }
            }
            log.severe("Unable to set clipboard");
        } catch (Exception e) {
            log.severe("Unable to set clipboard: " + e.toString());
        }
        // Reached when a method lookup came back null or any step threw.
        throw new CodedException(102);
    }

    public final void onClipboardChanged() {
        log.info("clipboardChangeDetected");
        try {
            String text = readClipboard();
            // Only text that differs from the last written or sent value is forwarded. Repeated
            // change events with identical text are not.
            if (text != null && !text.equals(lastText)) {
                log.info("sending clipboard to monitor " + text);
                sendClipboardText(text);
                lastText = text;
            }
        } catch (CodedException e) {
            log.severe("Ignored clipboard change because couldn't get clipboard value");
        }
    }
}
