package crawler.common.filesystem;

/** Stand-in for the host crawler's filesystem helpers. */
public class FSUtils {
    /** Fails unless the filesystem's open state is the one asked for. */
    public static void checkOpen(FS fs, boolean open) {
        if (fs.isOpen() != open) throw new FSException(fs.getScheme() + (open ? " is not open" : " is already open"));
    }
}
