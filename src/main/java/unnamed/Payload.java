package unnamed;

/**
 * <p>
 * Interface defines single message in the system.
 * </p>
 */
public interface Payload {
    /**
     * <p>
     * get length of payload.
     * </p>
     *
     * @return length
     */
    int getLength();

    /**
     * <p>
     * Get data part of payload in binary form.
     * </p>
     *
     * @return data of payload.
     */
    byte[] getData();

    /**
     * <p>
     * Get header part of payload in binary form.
     * </p>
     *
     * @return header of payload.
     */
    byte[] getHeader();
}
