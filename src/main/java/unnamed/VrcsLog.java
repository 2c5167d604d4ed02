package unnamed;

import java.util.logging.Logger;

/**
 * Holds one shared java.util.logging Logger for code using this class.
 */
public class VrcsLog {
    public final static Logger logger = Logger.getLogger("com.lantarex.vrcs");
}
