package crawler.common.filesystem;

import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the host crawler's filesystem with streams. */
public interface StreamableFS extends FS {
    InputStream getInputStream(String path);
    OutputStream getOutputStream(String path);
}
