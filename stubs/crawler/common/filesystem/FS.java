package crawler.common.filesystem;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.util.List;
import java.util.Map;

/** Stand-in for the host crawler's filesystem interface. */
public interface FS {
    /** One metadata field's values. */
    record Metadata(List<String> values) {}

    void init(CrawlConfig.View<FS> config) throws ComponentInitException;
    void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
    void open();
    boolean isOpen();
    void close();
    void shutdown();
    String getFileSeparator();
    String getScheme();
    String getAbsolutePath(String path);
    boolean exists(String path);
    String getName(String path);
    String getParent(String path);
    long getLastModified(String path);
    int getLength(String path);
    boolean isDirectory(String path);
    String[] getDirectoryListing(String path);
    Map<String, Metadata> getMetadata(String path);
    byte[] read(String path);
    void read(String path, byte[] bytes);
}
