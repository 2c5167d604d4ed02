package unnamed;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * File handler for {@link FileLogging}: writes to the named file, appending when asked to.
 */
public class AppendFileHandler extends FileHandler {

    public AppendFileHandler(String fileName, boolean append) throws IOException {
        super(fileName, append);
    }
}
