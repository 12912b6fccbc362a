package crawler.common.filesystem.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.DirectoryScopes;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Drive as the OAuth account or, with a service account, as each user: then "root" lists
 * the directory's users as ":user:email", each that user's My Drive.
 */
public class GoogleDriveDelegateImpl implements GoogleDriveDelegate {

    public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveDelegateImpl.class);
    private static final String USER = ":user:";
    private static final NetHttpTransport TRANSPORT = new NetHttpTransport();
    private static final GsonFactory JSON = GsonFactory.getDefaultInstance();

    private final GoogleDriveContext context;
    /** Where the Drive, directory and token requests go instead of Google. */
    private final String rootUrl = System.getProperty("googledrive.rootUrl");
    private final Map<String, Drive> drives = new ConcurrentHashMap<>();
    /** The account each item was listed as; others are read as the administrator. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private SolrClient solr;
    private String dsId;

    public GoogleDriveDelegateImpl(GoogleDriveContext context) {
        this.context = context;
    }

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

    private HttpRequestInitializer requests(String account) throws Exception {
        HttpRequestInitializer timeouts = request -> {
            request.setConnectTimeout(context.connectTimeout).setReadTimeout(context.readTimeout);
            if (context.diagnosticMode) LOG.info("{} {}", request.getRequestMethod(), request.getUrl());
        };
        GoogleCredential.Builder builder = new GoogleCredential.Builder().setTransport(TRANSPORT).setJsonFactory(JSON);
        builder.setRequestInitializer(timeouts).setTokenServerEncodedUrl(rootUrl == null ? GoogleOAuthConstants.TOKEN_SERVER_URL : rootUrl + "token");
        GoogleCredential credential;
        if (hasServiceAccount()) {
            String password = context.serviceAccountPrivateKeyFilePassword;
            try (InputStream key = new FileInputStream(context.serviceAccountPrivateKeyFile)) {
                credential = builder.setServiceAccountId(context.serviceAccountId).setServiceAccountUser(account)
                        .setServiceAccountScopes(List.of(DriveScopes.DRIVE_READONLY, DirectoryScopes.ADMIN_DIRECTORY_USER_READONLY))
                        .setServiceAccountPrivateKey(SecurityUtils.loadPrivateKeyFromKeyStore(
                                SecurityUtils.getPkcs12KeyStore(), key, password, "privatekey", password)).build();
            }
        } else {
            credential = builder.setClientSecrets(context.clientID, context.clientSecret).build().setRefreshToken(context.refreshToken);
        }
        return request -> {
            credential.initialize(request);
            timeouts.initialize(request);
        };
    }

    private String account(String id) {
        if (!hasServiceAccount()) return "oauth_account";
        return isUser(id) ? id.substring(USER.length()) : accounts.getOrDefault(id, context.serviceAccountEmail);
    }

    /** The client acting as the account that the item is read as. */
    private Drive drive(String id) {
        String account = account(id);
        if (!drives.containsKey(account)) drives.put(account, call(() -> new Drive.Builder(TRANSPORT, JSON, requests(account))
                .setApplicationName("crawler").setRootUrl(rootUrl == null ? Drive.DEFAULT_ROOT_URL : rootUrl).build()));
        return drives.get(account);
    }

    private File get(String id) {
        return call(() -> drive(id).files().get(isUser(id) ? "root" : id).setFields("*").execute());
    }

    /** With a service account, "root" lists the users. */
    private boolean usersRoot(String id) {
        return hasServiceAccount() && id.equals("root");
    }

    @Override
    public boolean isUser(String id) {
        return id.startsWith(USER);
    }

    @Override
    public String idToOwner(String id) {
        return get(id).getOwners().get(0).getEmailAddress();
    }

    @Override
    public void open() {
        drive("root");
    }

    @Override
    public String getAbsolutePath(String path) {
        return get(path).getWebViewLink();
    }

    @Override
    public boolean exists(String path) {
        try {
            return usersRoot(path) || get(path) != null;
        } catch (FSException e) {
            return false;
        }
    }

    @Override
    public String getParent(String path) {
        List<String> parents = get(path).getParents();
        return parents == null ? null : parents.get(0);
    }

    @Override
    public long getLastModified(String path) {
        return get(path).getModifiedTime().getValue();
    }

    @Override
    public int getLength(String filePath) {
        Long size = get(filePath).getSize();
        return size == null ? 0 : size.intValue();
    }

    @Override
    public boolean isDirectory(String path) {
        return usersRoot(path) || "application/vnd.google-apps.folder".equals(get(path).getMimeType());
    }

    @Override
    public String[] getDirectoryListing(String directoryPath) {
        if (usersRoot(directoryPath)) {
            return getAllUsersFromGoogleDirectory().stream().filter(user -> context.userExcludes == null
                    || !context.userExcludes.contains(user)).map(user -> USER + user).toArray(String[]::new);
        }
        List<String> clauses = new ArrayList<>(List.of("'" + (isUser(directoryPath) ? "root" : directoryPath) + "' in parents"));
        if (!context.indexTrash) clauses.add("trashed = false");
        for (String clause : new String[] {context.mimeTypeIncludesString, context.mimeTypeExcludesString, context.additionalItemFilters}) {
            if (clause != null) clauses.add(clause);
        }
        var list = call(() -> drive(directoryPath).files().list().setQ(String.join(" and ", clauses))
                .setPageSize(context.batchPageSize).setFields("*"));
        List<String> children = new ArrayList<>();
        do {
            var page = call(list::execute);
            for (File file : page.getFiles()) {
                accounts.put(file.getId(), account(directoryPath));
                children.add(file.getId());
            }
            list.setPageToken(page.getNextPageToken());
        } while (list.getPageToken() != null);
        return children.toArray(new String[0]);
    }

    @Override
    public Map<String, FS.Metadata> getMetadata(String path) {
        File file = get(path);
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
        return call(() -> getInputStream(id).readAllBytes());
    }

    @Override
    public InputStream getInputStream(String id) {
        boolean google = get(id).getMimeType().startsWith("application/vnd.google-apps.");
        Drive.Files files = drive(id).files();
        // Google-native documents are exported as text
        return call(() -> google ? files.export(id, "text/plain").executeMediaAsInputStream() : files.get(id).executeMediaAsInputStream());
    }

    @Override
    public void close() {
        drives.clear();
    }

    @Override
    public GoogleDriveContext getContext() {
        return context;
    }

    @Override
    public Content doIncrementalCrawling(Content content, String dsId) throws Exception {
        for (var record : solr.query(context.recrawlCollectionName, new SolrQuery("{!term f=ds_id}" + dsId).setRows(10000)).getResults()) {
            content.addLinkMap((String) record.get("id"), (String) record.get("signature"));
        }
        content.setSignature(buildSignature("root"));
        return content;
    }

    @Override
    public void doResolvePagination(Content content, String paginationField) throws Exception {
        doGetChange(content, paginationField);
    }

    /** Removed items, and trashed ones unless indexTrash, are deleted; other changes are fetched again. */
    @Override
    public void doGetChange(Content content, String changeField) throws Exception {
        GoogleDriveSignature signature = getSignature(changeField);
        var changes = drive(USER + signature.owner).changes().list(signature.pageToken)
                .setPageSize(context.batchPageSize).setFields("*").execute();
        for (var change : changes.getChanges()) {
            boolean gone = change.getRemoved() || !context.indexTrash && Boolean.TRUE.equals(change.getFile().getTrashed());
            accounts.put(change.getFileId(), signature.owner);
            content.addLinkMap(change.getFileId(), gone ? buildSignature("delete") : null);
        }
        String next = changes.getNextPageToken();
        if (next != null) {
            content.addLinkMap(signature.owner + ":" + next, new GoogleDriveSignature("pagination", signature.owner, next).toString());
        } else {
            createOrUpdateSolrRecord(dsId, true, context.recrawlCollectionName,
                    new GoogleDriveSignature("change", signature.owner, changes.getNewStartPageToken()).toString());
        }
    }

    @Override
    public String buildSignature(String task) {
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
        var list = call(() -> new Directory.Builder(TRANSPORT, JSON, requests(context.serviceAccountEmail)).setApplicationName("crawler")
                .setRootUrl(rootUrl == null ? Directory.DEFAULT_ROOT_URL : rootUrl).build().users().list().setQuery(context.userSearchQuery));
        if (context.defaultDomain != null) list.setDomain(context.defaultDomain);
        else list.setCustomer("my_customer");
        Set<String> users = new TreeSet<>();
        do {
            var page = call(list::execute);
            if (page.getUsers() != null) page.getUsers().forEach(user -> users.add(user.getPrimaryEmail()));
            list.setPageToken(page.getNextPageToken());
        } while (list.getPageToken() != null);
        return users;
    }

    @Override
    public boolean hasServiceAccount() {
        return context.serviceAccountPrivateKeyFile != null;
    }

    /** The record is the data source's or, with includeSolrId, that of the data source and the signature's account. */
    @Override
    public void createOrUpdateSolrRecord(String id, boolean includeSolrId, String recrawlCollectionName, String contentSignature) throws Exception {
        SolrInputDocument record = new SolrInputDocument();
        record.addField("id", includeSolrId ? id + "_" + getSignature(contentSignature).owner : id);
        record.addField("ds_id", id);
        record.addField("signature", contentSignature);
        solr.add(recrawlCollectionName, record);
        solr.commit(recrawlCollectionName);
    }

    @Override
    public void resolvePageToken(final String dsId, String pageTokenSignature) {
        String owner = getSignature(pageTokenSignature).owner;
        call(() -> {
            String token = drive(USER + owner).changes().getStartPageToken().execute().getStartPageToken();
            createOrUpdateSolrRecord(dsId, true, context.recrawlCollectionName, new GoogleDriveSignature("change", owner, token).toString());
            return token;
        });
    }
}
