/*
 * Registers each session with a BluetoothAudioExtension built once from the given context.
 */
package unnamed;

import android.content.Context;

public class RequestSender {

    public BluetoothAudioExtension  extension;

    public RequestSender(Context context){
        extension = new BluetoothAudioExtension(context);
    }

    public void send(RemoteSession session) throws CodedException {
        extension.register(session);
    }

}
