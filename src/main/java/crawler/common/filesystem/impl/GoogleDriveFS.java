/*
 * Exposes Google Drive as a streamable crawler filesystem by building a GoogleDriveContext from
 * the crawl configuration and handing most calls to a GoogleDriveDelegateImpl built on it. init()
 * must run first: it fills the context, derives query fragments for MIME filtering, and creates
 * the delegate once. open() then opens the delegate and sets the volatile opened flag that isOpen
 * and the open checks read. Reads, listings and metadata pass straight to the delegate, while
 * writes and buffer reads are refused. GoogleDriveFsFetcher obtains the same delegate through
 * getDelegate().
 */
package crawler.common.filesystem.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.util.GoogleDriveContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveFS implements StreamableFS {

    public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFS.class);
    /**
     * Written under the synchronized open and close and read without locking through isOpen();
     * volatile keeps that read current across threads.
     */
    private volatile boolean opened;

    /**
     * Global "enable_security_trimming" map; when it is absent, the security fields of the context
     * are not set here.
     */
    private Map<String, Object> securityTrimmingContainer;
    private GoogleDriveDelegate delegate;

    private GoogleDriveContext context;

    @Override
    @SuppressWarnings("unchecked")
    public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
        context = new GoogleDriveContext();

        context.clientID = config.getString("clientID");
        context.clientSecret = config.getString("clientSecret");
        context.serviceAccountId = config.getString("serviceAccountId");
        context.serviceAccountEmail = config.getString("serviceAccountEmail");
        context.serviceAccountPrivateKeyFile = config.getString("serviceAccountPrivateKeyFile");
        context.serviceAccountPrivateKeyFilePassword = config.getString("serviceAccountPrivateKeyFilePassword");
        context.refreshToken = config.getString("refreshToken");
        context.connectTimeout = config.getInteger("connectTimeout", 20000);
        context.readTimeout = config.getInteger("readTimeout", 20000);
        context.indexTrash = config.getBoolean("indexTrash", false);
        context.batchPageSize = config.getInteger("batchPageSize", 100);
        context.recrawlCollectionName = config.getString("RecrawlCollectionName","system_google_drive_recrawl");

        securityTrimmingContainer = (Map) config.getGlobal("enable_security_trimming");

        if(securityTrimmingContainer != null) {
            context.defaultDomain = (String) securityTrimmingContainer.get("f.fs.defaultDomain");
            context.userSearchQuery = (String) securityTrimmingContainer.get("f.fs.userSearchQuery");
            // The filter cache stays enabled unless the map holds an explicit value. Trimming is
            // enabled only when the flag equals Boolean.TRUE, so a missing value or the string
            // "true" leaves it off.
            context.enableSecurityFilterCache = securityTrimmingContainer.get("security_filter_cache") != null?(Boolean) securityTrimmingContainer.get("security_filter_cache"):true;
            context.securityTrimmingEnabled = Boolean.TRUE.equals(securityTrimmingContainer.get("f.fs.enableSecurityTrimming"));
        }

        context.diagnosticMode = config.getGlobalBoolean("diagnosticMode");
        // Values are split on commas without trimming. The folder MIME type is always added to
        // includes and removed from excludes, so folder items pass whichever filter is set.
        if (config.getString("mime_type_includes") != null && !config.getString("mime_type_includes").isEmpty()) {
            String[] includeValues = config.getString("mime_type_includes").split(",");
            context.mimeTypeIncludes = new HashSet<>(Arrays.asList(includeValues));
            context.mimeTypeIncludes.add("application/vnd.google-apps.folder");
            context.mimeTypeIncludesString = createMimeTypeIncludesString(context.mimeTypeIncludes);
        }

        if (config.getString("mime_type_excludes") != null && !config.getString("mime_type_excludes").isEmpty()) {
            String[] excludeValues = config.getString("mime_type_excludes").split(",");
            context.mimeTypeExcludes = new HashSet<>(Arrays.asList(excludeValues));
            // If folders were the only excluded type, the set ends up empty and the excludes
            // string is "", with no parentheses.
            context.mimeTypeExcludes.remove("application/vnd.google-apps.folder");
            context.mimeTypeExcludesString = createMimeTypeExcludesString(context.mimeTypeExcludes);
        }

        if (config.getString("additional_item_filters") != null && !config.getString("additional_item_filters").isEmpty()) {
            context.additionalItemFilters = config.getString("additional_item_filters");
        }

        if (config.getString("f.fs.userExcludeList") != null && !config.getString("f.fs.userExcludeList").isEmpty()) {
            String[] excludeUsers = config.getString("f.fs.userExcludeList").split(",");
            context.userExcludes = new HashSet<>(Arrays.asList(excludeUsers));
        }

        // The fetcher compares fetched ids against this list to choose root or directory handling.
        context.startLinks = Arrays.asList(config.getGlobalStringArray("startLinks"));

        // The delegate is created only on the first init and is given this context and config; a
        // later init leaves the existing delegate in place.
        if (delegate == null) {
            delegate = new GoogleDriveDelegateImpl(context);
            delegate.init(config);
        }
    }

    /**
     * Joins the MIME types into one OR-ed clause in HashSet iteration order. For example,
     * {"text/plain","image/png"} gives "(mimeType='text/plain' or mimeType='image/png')". An empty
     * set yields "" with no parentheses.
     */
    private static String createMimeTypeIncludesString(Set<String> includeValues) {
        String result = "";
        boolean firstIter = true;
        for (String s : includeValues) {
            if (firstIter) {
                result += "(mimeType='" + s + "'";
                firstIter = false;
            } else {
                result += " or mimeType='" + s + "'";
            }
        }
        if (result.length() > 0) result += ")";
        LOG.info("MimeTypeIncludesString = \"" + result + "\"");
        return result;
    }

    /**
     * Builds the AND-ed counterpart, so an item must differ from every listed type. For example,
     * {"image/png","video/mp4"} gives "(mimeType!='image/png' and mimeType!='video/mp4')". Empty
     * input gives "".
     */
    private static String createMimeTypeExcludesString(Set<String> excludeValues) {
        String result = "";
        boolean firstIter = true;
        for (String s : excludeValues) {
            if (firstIter) {
                result += "(mimeType!='" + s + "'";
                firstIter = false;
            } else {
                result += " and mimeType!='" + s + "'";
            }
        }
        if (result.length() > 0) result += ")";
        LOG.info("MimeTypeExcludesString = \"" + result + "\"");
        return result;
    }

    @Override
    public synchronized void open() throws FSException {
        FSUtils.checkOpen(this, false);
        delegate.open();
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public String getFileSeparator() {
        return "";
    }

    @Override
    public String getScheme() {
        return "googledrive";
    }

    @Override
    public String getAbsolutePath(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getAbsolutePath(path);
    }

    @Override
    public boolean exists(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.exists(path);
    }

    /**
     * Returns the id unchanged; no segment is cut from it, which matches the empty file separator.
     */
    @Override
    public String getName(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return path;
    }

    @Override
    public String getParent(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getParent(path);
    }

    /**
     * getLastModified, getLength and read(String) pass to the delegate without the open check that
     * the other accessors make.
     */
    @Override
    public long getLastModified(String path) throws FSException {
        return delegate.getLastModified(path);
    }

    @Override
    public int getLength(String filePath) throws FSException {
        return delegate.getLength(filePath);
    }

    @Override
    public boolean isDirectory(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.isDirectory(path);
    }

    @Override
    public String[] getDirectoryListing(String directoryPath) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getDirectoryListing(directoryPath);
    }

    @Override
    public synchronized void close() throws FSException {
        if (isOpen()) {
            try {
                delegate.close();
            } catch (Exception e) {
                LOG.error("Error when closing delegate", e);
                throw new FSException(e.getMessage(), e);
            }
            opened = false;
        }
    }

    @Override
    public void shutdown() {
        if (isOpen()) {
            try {
                close();
            } catch (FSException e) {
                LOG.warn("Failed to close the filesystem", e);
            }
        }
    }

    @Override
    public Map<String, FS.Metadata> getMetadata(String path) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getMetadata(path);
    }

    @Override
    public byte[] read(String path) throws FSException {
        return delegate.read(path);
    }

    @Override
    public void read(String id, byte[] bytes) throws FSException {
        // Not supported: the reported length may be 0 for documents that do have content.
        throw new NotImplementedException("Cannot use the read(String id, byte[] bytes) " +
                "because enterprise google drive may return getLength() = 0 for certain google docs " +
                "that actually have content.");
    }

    @Override
    public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
        if (config.getString("serviceAccountPrivateKeyFile") == null) {
            if (config.getString("clientID") == null || config.getString("clientSecret") == null || config.getString("refreshToken") == null) {
                throw new CrawlConfigException("privateKeyFile", "Private key file required if clientID, clientSecret or refreshToken not specified.");
            }
        }
    }

    @Override
    public InputStream getInputStream(String id) throws FSException {
        FSUtils.checkOpen(this, true);
        return delegate.getInputStream(id);
    }

    @Override
    public OutputStream getOutputStream(String filePath) throws FSException {
        throw new FSException("getOutputStream not implemented");
    }

    /**
     * GoogleDriveFsFetcher casts its filesystem to this class to reuse the same delegate and
     * context.
     */
    public GoogleDriveDelegate getDelegate() {
        return delegate;
    }
}
