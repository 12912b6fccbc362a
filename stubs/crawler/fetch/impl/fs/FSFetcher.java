package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.fetch.Fetcher;

/** Stand-in for the host crawler's fetcher of the FS that the "fs" component names. */
public class FSFetcher implements Fetcher {
    protected FS fs;

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        CrawlConfig.View<FS> view = config.getFullConfig().view("fs");
        try {
            fs = (FS) Class.forName(view.getString("class")).getDeclaredConstructor().newInstance();
            fs.validateConfig(view);
            fs.init(view);
            fs.open();
        } catch (Exception e) {
            throw new ComponentInitException(e.getMessage(), e);
        }
    }

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
        if (fs.isDirectory(id)) {
            Content content = new Content(id, lastModified, (byte[]) null);
            for (String child : fs.getDirectoryListing(id)) content.addLinkMap(child, null);
            return content;
        }
        Content content = new Content(id, fs.getLastModified(id), fs.read(id));
        content.getMetadata().putAll(fs.getMetadata(id));
        return content;
    }

    @Override
    public boolean filter(String id) { return false; }

    @Override
    public void shutdown() { fs.shutdown(); }
}
