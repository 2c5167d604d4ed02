package unnamed;

import java.util.UUID;

/**
 * Announces the server on the local network. Every method except close, stop and removeService
 * throws ErrorCodeException with the library's code.
 */
public interface Advertiser {
    void advertise(ServiceInfo info) throws ErrorCodeException;

    /**
     * Like stop and removeService, it declares no checked exception, so teardown paths can call it
     * without handling error codes.
     */
    void close();

    void start() throws ErrorCodeException;

    void stop();

    void setHostPort(String address, int port) throws ErrorCodeException;

    void setProperty(String name, String value) throws ErrorCodeException;

    Entry createEntry(EntryConfig config, byte[] data) throws ErrorCodeException;

    void removeEntry(Entry entry) throws ErrorCodeException;

    void setRecordEntries(RecordSet set, Entry[] entries) throws ErrorCodeException;

    void setAttribute(String token, String value) throws ErrorCodeException;

    byte[] getHash(String token) throws ErrorCodeException;

    void registerService(String type, String domain, String name, String description, String host, UUID id, String device) throws ErrorCodeException;

    void removeService(String name);
}
