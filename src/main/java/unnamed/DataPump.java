package unnamed;

import java.io.IOException;
import java.util.logging.Logger;

/*
 *  Base class for data pumps. An IOException thrown while pumping is logged and
 *  not passed on.
 */
public abstract class DataPump extends PumpBase {
    public static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    public abstract void pumpData() throws IOException, CodedException;

    public DataPump(RttListener rttListener) {
        super(rttListener);
    }

    @Override
    public void pump() throws CodedException {
        try {
            // A CodedException from pumpData still propagates. For an IOException only the pump
            // class name is logged, not the exception itself.
            pumpData();
        } catch (IOException ex) {
            logger.info("Data pump, " + this.getClass().getName() + ", caught IOException");
        }
    }
}
