package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;

/** Stand-in for the host crawler's fetcher interface. */
public interface Fetcher {
    void init(CrawlConfig.View config) throws ComponentInitException;
    Content fetch(String id, long lastModified, String signature) throws Exception;
    /** True when the item was already visited and is skipped. */
    boolean filter(String id);
    void shutdown();
}
