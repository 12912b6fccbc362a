/*
 * Gives the crawler read access to one Google Drive as the OAuth account, and keeps the
 * change-token records for recrawls in a Solr collection. init must run first to take the data
 * source id and the SolrClient; open then builds the Drive client that every file method uses, and
 * close drops it. Each file method fetches the file's full metadata by id and reads one field from
 * it, and call turns any failure into an FSException that keeps the original cause. For recrawls,
 * doIncrementalCrawling turns the stored per-account records into links, doGetChange reads one
 * page of changes from the token in a link's signature, and storeChangeToken or resolvePageToken
 * write the next start token back.
 */
package crawler.common.filesystem.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads the Drive as the OAuth account; the service-account mode is not here yet. */
public class GoogleDriveDelegateImpl implements GoogleDriveDelegate {

    /**
     * Used only to log each request's method and URL when diagnosticMode is on.
     */
    public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveDelegateImpl.class);
    /**
     * Shared by every instance, for both the token requests and the Drive requests.
     */
    private static final NetHttpTransport TRANSPORT = new NetHttpTransport();
    private static final GsonFactory JSON = GsonFactory.getDefaultInstance();

    /**
     * Read at open and again on every request, listing and metadata call, so later changes to its
     * fields take effect without reopening.
     */
    private final GoogleDriveContext context;
    /** Where the Drive and token requests go instead of Google. */
    private final String rootUrl = System.getProperty("googledrive.rootUrl");
    /**
     * Null until open and again after close; calls that go through call then fail with an
     * FSException.
     */
    private Drive drive;
    /**
     * Set by init; doIncrementalCrawling, createOrUpdateSolrRecord and the storing of change
     * tokens need init to have run.
     */
    private SolrClient solr;
    private String dsId;

    public GoogleDriveDelegateImpl(GoogleDriveContext context) {
        this.context = context;
    }

    /**
     * Catches every exception, checked or not, so an FSException thrown inside is wrapped again;
     * the cause is the immediate failure, which exists inspects for the HTTP status.
     */
    private static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new FSException(e.getMessage(), e);
        }
    }

    @Override
    public void init(CrawlConfig.View config) {
        dsId = config.getID();
        solr = config.getFullConfig().getInjector().getInstance(SolrClient.class);
    }

    @Override
    public void open() {
        // Checked before anything is built, so a configured private key file fails the open and no
        // client is created.
        if (hasServiceAccount()) throw new FSException("Service accounts are not supported yet");
        // Applied to both the token requests and the Drive requests, so both keep the configured
        // connect and read timeouts.
        HttpRequestInitializer timeouts = request -> {
            request.setConnectTimeout(context.connectTimeout).setReadTimeout(context.readTimeout);
            if (context.diagnosticMode) LOG.info("{} {}", request.getRequestMethod(), request.getUrl());
        };
        // The token endpoint follows the googledrive.rootUrl property, which is read into rootUrl
        // when this object is constructed, so the property must be set before that; with a root R
        // the token URL is R followed by "token". The credential starts with only the refresh
        // token, so it obtains an access token from that endpoint before the first Drive request.
        GoogleCredential credential = new GoogleCredential.Builder().setTransport(TRANSPORT).setJsonFactory(JSON)
                .setClientSecrets(context.clientID, context.clientSecret).setRequestInitializer(timeouts)
                .setTokenServerEncodedUrl(rootUrl == null ? GoogleOAuthConstants.TOKEN_SERVER_URL : rootUrl + "token").build()
                .setRefreshToken(context.refreshToken);
        // The credential runs first so it can add its authorization to the request, and then the
        // timeouts are set on the same request.
        drive = new Drive.Builder(TRANSPORT, JSON, request -> {
            credential.initialize(request);
            timeouts.initialize(request);
        }).setApplicationName("crawler").setRootUrl(rootUrl == null ? Drive.DEFAULT_ROOT_URL : rootUrl).build();
    }

    /**
     * Fields "*" asks for every file field, because the callers read owners, parents, size,
     * permissions and more from this one response; each public method makes its own request, so
     * getInputStream costs two.
     */
    private File get(String id) {
        return call(() -> drive.files().get(id).setFields("*").execute());
    }

    @Override
    public boolean isUser(String id) {
        return id.startsWith(":user:");
    }

    @Override
    public String idToOwner(String id) {
        // Only the first of the listed owners counts.
        return get(id).getOwners().get(0).getEmailAddress();
    }

    @Override
    public String getAbsolutePath(String path) {
        // The result is the file's web view link, not a path built from its parents.
        return get(path).getWebViewLink();
    }

    @Override
    public boolean exists(String path) {
        // A 404 from Drive becomes false, and every other failure still throws; this relies on get
        // wrapping only once, so that the HttpResponseException is the direct cause.
        try {
            return get(path) != null;
        } catch (FSException e) {
            if (e.getCause() instanceof HttpResponseException r && r.getStatusCode() == 404) return false;
            throw e;
        }
    }

    @Override
    public String getParent(String path) {
        List<String> parents = get(path).getParents();
        // Only the first parent is kept; a file with no parents gives null.
        return parents == null ? null : parents.get(0);
    }

    @Override
    public long getLastModified(String path) {
        // Milliseconds since the epoch, as the client's DateTime holds them.
        return get(path).getModifiedTime().getValue();
    }

    @Override
    public int getLength(String filePath) {
        Long size = get(filePath).getSize();
        // A file reported without a size counts as 0, and sizes past Integer.MAX_VALUE keep only
        // their low 32 bits.
        return size == null ? 0 : size.intValue();
    }

    @Override
    public boolean isDirectory(String path) {
        // Folders are told apart only by the Drive folder MIME type.
        return "application/vnd.google-apps.folder".equals(get(path).getMimeType());
    }

    @Override
    public String[] getDirectoryListing(String directoryPath) {
        // The query is these clauses joined with " and "; with indexTrash off and no filters,
        // listing "root" sends "'root' in parents and trashed = false".
        List<String> clauses = new ArrayList<>(List.of("'" + directoryPath + "' in parents"));
        if (!context.indexTrash) clauses.add("trashed = false");
        // The filter strings go into the query as fragments exactly as given, and null ones are
        // left out.
        for (String clause : new String[] {context.mimeTypeIncludesString, context.mimeTypeExcludesString, context.additionalItemFilters}) {
            if (clause != null) clauses.add(clause);
        }
        // One list request is reused for every page, and only its page token changes between
        // executions.
        var list = call(() -> drive.files().list().setQ(String.join(" and ", clauses))
                .setPageSize(context.batchPageSize).setFields("*"));
        List<String> children = new ArrayList<>();
        // Runs at least once and ends when a page has no next token; with batchPageSize 2 and five
        // children, three requests return 2, 2 and 1 ids, kept in Drive's order.
        do {
            var page = call(list::execute);
            page.getFiles().forEach(file -> children.add(file.getId()));
            list.setPageToken(page.getNextPageToken());
        } while (list.getPageToken() != null);
        return children.toArray(new String[0]);
    }

    @Override
    public Map<String, FS.Metadata> getMetadata(String path) {
        File file = get(path);
        // Insertion order is kept, so the fields come out in the order they are put below.
        Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
        metadata.put("name", new FS.Metadata(List.of(file.getName())));
        metadata.put("mimeType", new FS.Metadata(List.of(file.getMimeType())));
        metadata.put("modifiedTime", new FS.Metadata(List.of(file.getModifiedTime().toStringRfc3339())));
        metadata.put("owners", new FS.Metadata(file.getOwners().stream().map(owner -> owner.getEmailAddress()).toList()));
        metadata.put("_lw_google_drive_id", new FS.Metadata(List.of(file.getId())));
        if (context.securityTrimmingEnabled && file.getPermissions() != null) {
            metadata.put("acl", new FS.Metadata(file.getPermissions().stream()
                    .map(p -> p.getEmailAddress() != null ? p.getEmailAddress() : p.getDomain()).toList()));
        }
        return metadata;
    }

    @Override
    public byte[] read(String id) {
        // Reads the whole stream into memory; a failure inside getInputStream is wrapped a second
        // time here.
        return call(() -> getInputStream(id).readAllBytes());
    }

    @Override
    public InputStream getInputStream(String id) {
        // The MIME type comes from a separate metadata request, made before the content request.
        boolean google = get(id).getMimeType().startsWith("application/vnd.google-apps.");
        Drive.Files files = drive.files();
        // Google-native documents are exported as text
        return call(() -> google ? files.export(id, "text/plain").executeMediaAsInputStream() : files.get(id).executeMediaAsInputStream());
    }

    @Override
    public void close() {
        // Only the client is dropped; a later open builds a new one from the same context.
        drive = null;
    }

    @Override
    public GoogleDriveContext getContext() {
        return context;
    }

    @Override
    public Content doIncrementalCrawling(Content content, String dsId) throws Exception {
        // The term query matches ds_id exactly, without analysing the id, and at most 10000
        // records are read. Each record becomes a link from its id to its stored signature, so
        // each account's change record is fetched again with its token; data source "drive-oauth"
        // with account "oauth_account" gives the link "drive-oauth_oauth_account". The dsId used
        // here is the parameter, not the field set by init.
        for (var record : solr.query(context.recrawlCollectionName, new SolrQuery("{!term f=ds_id}" + dsId).setRows(10000)).getResults()) {
            content.addLinkMap((String) record.get("id"), (String) record.get("signature"));
        }
        // The root item gets a signature that holds only the task "root".
        content.setSignature(buildSignature("root"));
        return content;
    }

    @Override
    public void doResolvePagination(Content content, String paginationField) throws Exception {
        // A pagination signature carries the owner and page token just as a change signature does,
        // so the same step handles both.
        doGetChange(content, paginationField);
    }

    /** Removed items, and trashed ones unless indexTrash, are deleted; other changes are fetched again. */
    @Override
    public void doGetChange(Content content, String changeField) throws Exception {
        // Drive failures here are not passed through call, so they reach the caller as the client
        // throws them.
        GoogleDriveSignature signature = getSignature(changeField);
        var changes = drive.changes().list(signature.pageToken)
                .setPageSize(context.batchPageSize).setFields("*").execute();
        for (var change : changes.getChanges()) {
            // && binds tighter than ||, so change.getFile() is read only when the change is not a
            // removal; with indexTrash on, trashed files count as ordinary changes and are fetched
            // again.
            boolean gone = change.getRemoved() || !context.indexTrash && Boolean.TRUE.equals(change.getFile().getTrashed());
            // A null signature makes the crawler fetch the id as an item, and a "delete" signature
            // marks it for removal.
            content.addLinkMap(change.getFileId(), gone ? buildSignature("delete") : null);
        }
        String next = changes.getNextPageToken();
        // While more pages remain, a link named owner:token carries a pagination task, for example
        // "oauth_account:0.2"; only after the last page is the new start token stored, so the
        // stored token moves on only once every page has been queued.
        if (next != null) {
            content.addLinkMap(signature.owner + ":" + next, new GoogleDriveSignature("pagination", signature.owner, next).toString());
        } else {
            storeChangeToken(dsId, signature.owner, changes.getNewStartPageToken());
        }
    }

    @Override
    public String buildSignature(String task) {
        // Gson leaves null fields out, so buildSignature("root") gives {"task":"root"}.
        return buildUserAccountSignature(task, null);
    }

    @Override
    public GoogleDriveSignature getSignature(String paginationField) {
        return GoogleDriveSignature.getSignature(paginationField);
    }

    @Override
    public String buildUserAccountSignature(String task, String owner) {
        return new GoogleDriveSignature(task, owner, null).toString();
    }

    @Override
    public Set<String> getAllUsersFromGoogleDirectory() {
        // Always throws, just as open does whenever hasServiceAccount is true.
        throw new FSException("Service accounts are not supported yet");
    }

    @Override
    public boolean hasServiceAccount() {
        // Service-account mode is decided only by whether a private key file is set.
        return context.serviceAccountPrivateKeyFile != null;
    }

    /** With includeSolrId the record is the one of the data source and the signature's account. */
    @Override
    public void createOrUpdateSolrRecord(String id, boolean includeSolrId, String recrawlCollectionName, String contentSignature) throws Exception {
        SolrInputDocument record = new SolrInputDocument();
        // With includeSolrId the id is the data source id, "_" and the signature's owner, so each
        // data source keeps one record per account; this needs contentSignature to parse as a
        // signature.
        record.addField("id", includeSolrId ? id + "_" + getSignature(contentSignature).owner : id);
        record.addField("ds_id", id);
        record.addField("signature", contentSignature);
        solr.add(recrawlCollectionName, record);
        // The commit after each add lets the next doIncrementalCrawling query see the record.
        solr.commit(recrawlCollectionName);
    }

    @Override
    public void resolvePageToken(final String dsId, String pageTokenSignature) {
        // Takes Drive's current start token and stores it for the signature's account, so that
        // account's next recrawl sees only the changes made from this point on; failures, Solr
        // ones included, come back as FSException.
        String owner = getSignature(pageTokenSignature).owner;
        call(() -> {
            String token = drive.changes().getStartPageToken().execute().getStartPageToken();
            storeChangeToken(dsId, owner, token);
            return token;
        });
    }

    /** The account's next recrawl reads its changes from this token. */
    private void storeChangeToken(String dsId, String owner, String token) throws Exception {
        // The record's signature has task "change" and carries the owner and token;
        // doIncrementalCrawling later turns it into that link's signature.
        createOrUpdateSolrRecord(dsId, true, context.recrawlCollectionName, new GoogleDriveSignature("change", owner, token).toString());
    }
}
