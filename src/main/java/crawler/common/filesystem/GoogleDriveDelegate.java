/*
 * Declares the Google Drive operations behind the crawler's filesystem and fetcher. GoogleDriveFS
 * forwards its path, metadata and stream calls here after open(). GoogleDriveFsFetcher uses the
 * signature, pagination, change and page-token methods to route each fetched item by its task. The
 * GoogleDriveContext returned by getContext() carries the settings both callers read.
 */
package crawler.common.filesystem;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveContext;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface GoogleDriveDelegate {

    boolean isUser(String id);

    String idToOwner(String id);

    void open() throws FSException;

    String getAbsolutePath(String path) throws FSException;

    boolean exists(String path) throws FSException;

    String getParent(String path) throws FSException;

    long getLastModified(String path) throws FSException;

    int getLength(String filePath) throws FSException;

    boolean isDirectory(String path) throws FSException;

    String[] getDirectoryListing(String directoryPath) throws FSException;

    Map<String, FS.Metadata> getMetadata(String path) throws FSException;

    byte[] read(String id) throws FSException;

    InputStream getInputStream(String id) throws FSException;

    void close() throws Exception;

    GoogleDriveContext getContext();

    /**
     * The fetcher calls this at most once per fetcher instance, on the first "recrawl" signature,
     * passing the data source id.
     */
    Content doIncrementalCrawling(Content content, String dsId) throws Exception;

    void doResolvePagination(Content content, String paginationField) throws Exception;

    void doGetChange(Content content,  String changeField) throws Exception;

    String buildSignature(String task);

    /**
     * The fetcher treats a null result as an ordinary crawl of the item.
     */
    GoogleDriveSignature getSignature(String paginationField);

    String buildUserAccountSignature(String task, String owner);

    /**
     * GoogleDriveFS calls this once, right after constructing the implementation with its context.
     */
    public void init(CrawlConfig.View config);

    public Set<String> getAllUsersFromGoogleDirectory() throws FSException;

    boolean hasServiceAccount();

    void createOrUpdateSolrRecord(String id, boolean includeSolrId, String recrawlCollectionName, String contentSignature) throws Exception;

    public void resolvePageToken(final String dsId, String pageTokenSignature);
}
