package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bearer "AAP": runs the session over the streams of an attached Android Open Accessory, which
 * the accessory activity hands on through setStreams. With none attached the connection fails
 * with 20.
 */
public class AccessoryBearer extends Bearer {
    public static InputStream accessoryInput;
    public static OutputStream accessoryOutput;

    public AccessoryBearer(Context context) {
        super(context);
    }

    /**
     * Synchronized on the class, like the block in createConnection, so a reader never sees the
     * input of one pair together with the output of another.
     */
    public static synchronized void setStreams(InputStream input, OutputStream output) {
        accessoryInput = input;
        accessoryOutput = output;
    }

    @Override
    public BearerInfo getInfo() {
        return new BearerInfo("AAP", "Android accessory", "Runs over a USB accessory link", "1.0");
    }

    @Override
    public BearerConnection createConnection(ConnectionRequest request, VncServerImpl server) throws CodedException {
        final InputStream in;
        final OutputStream out;
        synchronized (AccessoryBearer.class) {
            in = accessoryInput;
            out = accessoryOutput;
            // The streams serve one connection; the accessory hands on new ones when reattached.
            accessoryInput = null;
            accessoryOutput = null;
        }
        // Either stream missing counts as no accessory. The fields were already cleared above, so
        // later calls fail the same way until setStreams runs again.
        if (in == null || out == null) {
            throw new CodedException(20, "No accessory attached");
        }
        return new BearerConnection() {
            @Override
            public void open() {
                input = in;
                output = out;
            }

            @Override
            public void close() {
                try {
                    in.close();
                    out.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        };
    }
}
