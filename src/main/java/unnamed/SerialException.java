/*
 * CodedException that carries a byte array, kept as it was passed in.
 */
package unnamed;

/**
 * A refused licence text, with the serial read from it when there is one.
 */
public class SerialException extends CodedException {
    public final byte[] serial;

    public SerialException(int code, byte[] serial) {
        super(code);
        this.serial = serial;
    }

    public byte[] getSerial() {
        return serial;
    }
}
