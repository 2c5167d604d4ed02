/*
 * configure does nothing and never throws, whatever control it is given.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteControl;

/**
 * Binary acceleration for an RCS. No accelerated RCS binary is shipped here, so there is nothing
 * to configure and every RCS runs unaccelerated.
 */
public class RcsAccelerator {
    public static void configure(Context context, RemoteControl remoteControl) throws RemoteControl.l {
    }
}
