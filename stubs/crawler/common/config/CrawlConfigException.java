package crawler.common.config;

/** Stand-in for the host crawler's error of a data source setting. */
public class CrawlConfigException extends Exception {
    public CrawlConfigException(String key, String message) { super(key + ": " + message); }
}
