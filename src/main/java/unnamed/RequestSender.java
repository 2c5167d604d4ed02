package unnamed;

import android.content.Context;

/**
 * Sending only registers the session with the extension, and a CodedException reaches the caller.
 */
public class RequestSender {

    public BluetoothAudioExtension  sender;

    public RequestSender(Context cont){
        sender = new BluetoothAudioExtension(cont);
    }

    public void send(RemoteSession session) throws CodedException {
        sender.register(session);
    }

}
