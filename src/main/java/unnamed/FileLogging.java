package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends all output from the root logger to a file.
 * <p>
 * The file corresponding to the path passed to {@link #open(String, boolean)}
 * will be opened, or created if it doesn't yet exist.
 */
public class FileLogging {

    public static FileHandler fileHandler;
    public static DateTimeLogFormatter formatter;
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private static final int MAX_LOG_FILE_SIZE = 512 * 1024;

    /**
     * Stop logging.
     */
    public static synchronized void close() {
        if (fileHandler != null) {
            Logger.getLogger("").removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }
        formatter = null;
    }

    /**
     * Start logging to a given filename.
     * <p>
     * The file corresponding to the path will be opened, or created if it
     * doesn't yet exist. If the file's length is at most 512kB, new records are
     * appended to it; otherwise it is overwritten.
     * @param fileName The file name to use.
     * @param globalFormat If set, an AppendFileHandler is used instead of a
     *                     plain FileHandler.
     */
    public static synchronized void open(final String fileName, final boolean globalFormat) {
        // The previous handler is removed first, so the root logger never holds two handlers from
        // this class.
        close();
        try {
            // attempt to create or append to file
            final File file = new File(fileName);
            // File.length() is 0 for a missing file, so a new file is created in append mode.
            // Above 524288 bytes the file is truncated. An appended file can still grow past the
            // limit.
            final boolean shouldAppend = file.length() <= MAX_LOG_FILE_SIZE;
            if (globalFormat) {
                fileHandler = new AppendFileHandler(fileName, shouldAppend);
            } else {
                fileHandler = new FileHandler(fileName, shouldAppend);
            }
            formatter = new DateTimeLogFormatter();
            fileHandler.setFormatter(formatter);
            // This handler drops records below INFO.
            fileHandler.setLevel(Level.INFO);
            Logger.getLogger("").addHandler(fileHandler);
        } catch (IOException e) {
            Logger logger = Logger.getLogger("com.lantarex.serversdk");
            logger.log(Level.SEVERE, "Failed to open file for logging", e);
        }
    }
}
