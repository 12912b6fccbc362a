/*
 * Holds one data source's Google Drive settings as public mutable fields, with no defaults or
 * checks here, so ints start at 0, booleans at false and the rest at null until set; the Drive
 * delegate reads several of them on each request.
 */
package crawler.common.filesystem.util;

import java.util.List;
import java.util.Set;

/** Settings of one Google Drive data source, set by GoogleDriveFS.init and shared with the fetcher. */
public class GoogleDriveContext {
    public String clientID;
    public String clientSecret;
    public String serviceAccountId;
    public String serviceAccountEmail;
    /**
     * Any non-null value switches the delegate into service-account mode, which its open rejects.
     */
    public String serviceAccountPrivateKeyFile;
    public String serviceAccountPrivateKeyFilePassword;
    public String refreshToken;
    public int connectTimeout;
    public int readTimeout;
    public boolean indexTrash;
    /**
     * The page size both for directory listings and for each page of changes.
     */
    public int batchPageSize;
    public String recrawlCollectionName;
    public String defaultDomain;
    public String userSearchQuery;
    public boolean enableSecurityFilterCache;
    public boolean securityTrimmingEnabled;
    public boolean diagnosticMode;
    public Set<String> mimeTypeIncludes;
    public String mimeTypeIncludesString;
    public Set<String> mimeTypeExcludes;
    public String mimeTypeExcludesString;
    public String additionalItemFilters;
    public Set<String> userExcludes;
    public List<String> startLinks;
}
