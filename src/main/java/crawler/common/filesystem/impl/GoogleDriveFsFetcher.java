/*
 * Fetches Google Drive items for the crawler, extending the filesystem fetcher with task routing
 * driven by signatures. fetch() decodes the signature through the shared delegate and either runs
 * a delegate task or falls through to a crawl that adds page-token links to user, start-link and
 * root items. Nodes of one job share an Ignite counter and a visited-inputs cache. init()
 * increments the counter, filter() records paths, and shutdown() saves a recrawl checkpoint when
 * the job has finished and destroys the cache when the last instance leaves.
 */
package crawler.common.filesystem.impl;

import com.lucidworks.apollo.common.util.StringUtils;
import com.lucidworks.apollo.common.util.UUIDUtils;
import com.lucidworks.apollo.component.IgniteComponent;
import com.lucidworks.common.models.Checkpoint;
import com.lucidworks.connectors.ConnectorJob;
import com.lucidworks.connectors.models.JobStatus;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.GoogleDriveDelegate;
import crawler.common.filesystem.signature.GoogleDriveSignature;
import crawler.common.filesystem.util.GoogleDriveContext;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.fs.FSFetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveFsFetcher extends FSFetcher implements Fetcher {

    public static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFsFetcher.class);
    private GoogleDriveDelegate delegate;
    private GoogleDriveContext context;
    private Ignite ignite;
    private IgniteCache<String, Boolean> visitedInputs;
    private IgniteAtomicLong jobCounter;
    private String dsId;
    /**
     * Lets only the first "recrawl" fetch on this instance run the incremental crawl.
     */
    private AtomicBoolean incrementalCrawling;
    private Checkpoint checkpoint;
    private CrawlConfig config;

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        super.init(config);
        this.config = config.getFullConfig();
        // Requires fs, set by super.init, to be a GoogleDriveFS; reusing its delegate and context
        // makes both components share one state.
        delegate = ((GoogleDriveFS) fs).getDelegate();
        context = delegate.getContext();
        dsId = config.getID();
        incrementalCrawling = new AtomicBoolean(true);
        checkpoint = this.config.getCheckpoint();

        ignite = this.config.getInjector().getInstance(IgniteComponent.class).get();

        // Falls back to the service account id when no client ID is set; only its hashCode enters
        // the shared names.
        String apiKey = (String) config.getMap("fs").get("clientID");
        if (StringUtils.isEmpty(apiKey)) {
            apiKey = (String) config.getMap("fs").get("serviceAccountId");
        }

        ConnectorJob job = (ConnectorJob) config.getFullConfig().get(config.getFullConfig().getEmitterConfigKeys().get(0), "connector_job");
        // Example: collection "docs" and a key hash of 123 give "connectors.googledrive.docs.123",
        // so jobs over the same collection and credential share one counter and one visited cache.
        final String baseId = String.format("connectors.googledrive.%s.%s", job.getDataSource().getString("collection"), apiKey.hashCode());

        // Created on demand with an initial value of 0 and incremented once per fetcher instance,
        // so it counts live instances across the cluster.
        jobCounter = ignite.atomicLong(baseId + ".node-count", 0L, true);
        jobCounter.incrementAndGet();

        // cluster-wide cache of inputs already visited by any node of this job
        visitedInputs = ignite.getOrCreateCache(baseId + ".visited-inputs");
    }

    @Override
    public void shutdown() {
        // Only a finished crawl saves a checkpoint; its "recrawl" signature is what a later root
        // fetch reads back.
        if (this.config.getCrawlState().equals(JobStatus.State.FINISHED)) {
            final Map<String, Object> checkpointParams = new HashMap<String, Object>() {{
                put("content_signature", GoogleDriveFsFetcher.this.delegate.buildSignature("recrawl"));
            }};

            if (context.diagnosticMode) LOG.info("Saving new checkpoint: {}", checkpointParams);
            this.config.setCheckpointParams(checkpointParams);
        }

        // The instance that brings the count to zero removes the visited cache and the counter, so
        // a later job starts with an empty cache.
        if (jobCounter.decrementAndGet() == 0L) {
            visitedInputs.destroy();
            jobCounter.close();
        }
        super.shutdown();
    }

    @Override
    public Content fetch(String origID, long lastModified, String signature) throws Exception {
        if (context.diagnosticMode) LOG.info("fetch: {}, signature: {}", origID, signature);
        GoogleDriveSignature googleDriveSignature = delegate.getSignature(signature);
        if (googleDriveSignature != null) {
            // A root fetch with a saved checkpoint is replaced by the checkpoint's
            // content_signature, which shutdown stores as the "recrawl" signature.
            if (googleDriveSignature.task.equals("root") && checkpoint != null) {
                if (context.diagnosticMode) LOG.info("Getting last checkpoint: {}", checkpoint);
                googleDriveSignature = delegate.getSignature((String)checkpoint.getParams().get("content_signature"));
            }

            switch (googleDriveSignature.task) {
                case "recrawl":
                    // compareAndSet lets one recrawl per instance through; repeats return a
                    // placeholder that carries a root signature.
                    if (incrementalCrawling.compareAndSet(true, false)) {
                        return fetchIncrementalCrawling(origID, lastModified);
                    } else {
                        return new Content(origID, lastModified, delegate.buildSignature("root"), "Incremental crawling already performed");
                    }
                case "delete":
                    Content deleteContent = new Content(origID, 0L, (byte[])null);
                    deleteContent.setDeleteByField("_lw_google_drive_id");

                    return deleteContent;
                case "pagination":
                    Content paginationContent = new Content(origID, lastModified, "Pagination");
                    delegate.doResolvePagination(paginationContent, signature);

                    return paginationContent;
                case "change":
                    Content changeContent = new Content(origID, lastModified, "Change");
                    delegate.doGetChange(changeContent, signature);

                    return changeContent;
                case "get_page_token":
                    delegate.resolvePageToken(dsId, signature);

                    return new Content(origID, lastModified, "Get page token");
                // Unknown tasks, including root without a checkpoint, fall through to a normal
                // crawl.
                default:
                    break;
            }
        }

        return fetchCrawl(origID, lastModified, signature);
    }

    private Content fetchCrawl(String origID, long lastModified, String signature) throws Exception {
        // Order matters. User ids come first; then a start link other than "root" under a service
        // account becomes a directory crawl; then the remaining start links become root crawls;
        // anything else is a plain filesystem fetch.
        if (delegate.isUser(origID)) {
            return fetchUserCrawl(origID, lastModified, signature);
        } else if (delegate.hasServiceAccount() && context.startLinks.contains(origID) && !origID.equals("root")) {
            return fetchDirectoryCrawl(origID, lastModified, signature);
        } else if (context.startLinks.contains(origID)) {
            return fetchRootCrawl(origID, lastModified, signature);
        }

        return super.fetch(origID, lastModified, signature);
    }

    private Content fetchDirectoryCrawl(String origID, long lastModified, String signature) throws Exception{
        Content content = super.fetch(origID, lastModified, signature);
        content.setSignature(delegate.buildSignature("root"));

        String userEmail = delegate.idToOwner(content.getID());
        content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature("get_page_token", userEmail));

        return content;
    }

    private Content fetchUserCrawl(String origID, long lastModified, String signature) throws Exception{
        Content content = super.fetch(origID, lastModified, signature);

        // Strips the marker: ":user:x" gives "x", the owner used in the page-token signature.
        String userEmail = origID.replace(":user:", "");
        content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature("get_page_token", userEmail));

        return content;
    }

    private Content fetchRootCrawl(String origID, long lastModified, String signature) throws Exception {
        Content content = super.fetch(origID, lastModified, signature);
        content.setSignature(delegate.buildSignature("root"));
        // Only OAuth crawls add a page-token link here, under the fixed owner "oauth_account".
        if (!delegate.hasServiceAccount()) {
            content.addLinkMap(UUIDUtils.randomId(), delegate.buildUserAccountSignature("get_page_token", "oauth_account"));
        }
        return content;
    }

    private Content fetchIncrementalCrawling(String origID, long lastModified) throws Exception {
        Content content = new Content(origID, lastModified, "Directory");
        return delegate.doIncrementalCrawling(content, dsId);
    }

    public boolean filter(String path) {
        // putIfAbsent returns true when it stores the path, so the first call for a path returns
        // false. Every later call on any node sharing the cache returns true.
        boolean isVisited = !visitedInputs.putIfAbsent(path, true);
        if (this.context.diagnosticMode) {
            LOG.info("Is path {} found in the ignite cache? {}", path, isVisited);
        }
        return isVisited;
    }

}
