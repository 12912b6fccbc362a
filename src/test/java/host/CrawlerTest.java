/*
 * Runs the Drive connector end to end against a local server that answers the Drive and token
 * requests from a copy of example/model.json, using the OAuth settings in example/oauth.json. Each
 * test gets a fresh temp directory, model copy and Crawler, so a test may rewrite the model or the
 * settings maps without affecting the others. Tests either run whole crawls and check what was
 * fetched and indexed, or drive GoogleDriveFS and GoogleDriveFsFetcher directly.
 */
package host;

import com.google.gson.Gson;
import com.lucidworks.connectors.models.JobStatus;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.impl.GoogleDriveFS;
import crawler.common.filesystem.impl.GoogleDriveFsFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The example data source, run through the host's start and GoogleDriveFsFetcher. */
class CrawlerTest {
    @TempDir
    Path dir;
    Path model;
    Crawler crawler;
    Map<String, Object> fs;

    @BeforeEach
    void start() throws Exception {
        // The model is copied so that the recrawl test can rewrite it between runs.
        model = Files.copy(Path.of("example/model.json"), dir.resolve("model.json"));
        crawler = new Crawler(new Gson().fromJson(Files.readString(Path.of("example/oauth.json")), Map.class), model);
        // This is the live map inside the config, so puts and removes here change what the next
        // open or run reads.
        fs = crawler.config.getMap("fs");
    }

    /**
     * Creates a new instance on each call, so it picks up whatever the settings hold at that
     * moment.
     */
    GoogleDriveFS open() throws Exception {
        GoogleDriveFS fs = new GoogleDriveFS();
        fs.init(crawler.config.view("fs"));
        fs.open();
        return fs;
    }

    List<String> fetched() {
        return crawler.fetched.stream().map(Content::getID).toList();
    }

    @Test
    void oauthCrawlFetchesEachFileOnce() throws Exception {
        crawler.run();
        // The first fetched item is the root start link.
        Content root = crawler.fetched.get(0);
        assertEquals("{\"task\":\"root\"}", root.getSignature());
        // The root's links hold the task that records the account's change start token.
        assertTrue(root.getLinks().containsValue("{\"task\":\"get_page_token\",\"owner\":\"oauth_account\"}"));
        assertEquals(Set.of("notes", "report", "plan"), crawler.index.keySet());
        // notes sits in more than one listed folder, yet the visited filter lets only one fetch
        // through.
        assertEquals(1, fetched().stream().filter("notes"::equals).count());
        assertEquals("The plan", new String(crawler.index.get("plan").getData()));
    }

    @Test
    void filesystemRules() throws Exception {
        Object token = fs.remove("refreshToken");
        // Without a refresh token the fetcher fails to start, and the run surfaces that as a
        // ComponentInitException.
        assertTrue(assertThrows(ComponentInitException.class, crawler::run).getMessage().contains("Private key file required"));
        fs.put("refreshToken", token);
        GoogleDriveFS drive = new GoogleDriveFS();
        drive.init(crawler.config.view("fs"));
        // Calls made before open fail.
        assertThrows(FSException.class, () -> drive.exists("notes"));
        drive.open();
        // A second open while already open fails, and close makes a new open possible.
        assertThrows(FSException.class, drive::open);
        drive.close();
        drive.open();
        assertTrue(drive.exists("notes"));
    }

    @Test
    void lastFetcherToShutDownDestroysVisitedInputs() throws Exception {
        crawler.config.setCrawlState(JobStatus.State.RUNNING);
        GoogleDriveFsFetcher first = new GoogleDriveFsFetcher(), second = new GoogleDriveFsFetcher();
        first.init(crawler.config.view("fetcher"));
        second.init(crawler.config.view("fetcher"));
        // The first fetcher sees notes as new; the second sees it as visited even after the first
        // has shut down, so the set lives until the last fetcher is gone.
        assertFalse(first.filter("notes"));
        first.shutdown();
        assertTrue(second.filter("notes"));
        second.shutdown();
        // After both fetchers have shut down, a new init starts with an empty set.
        first.init(crawler.config.view("fetcher"));
        assertFalse(first.filter("notes"));
        first.shutdown();
    }

    @Test
    void recrawlFetchesChangedAndDeletesRemovedAndTrashed() throws Exception {
        crawler.run();
        // Changes the text of notes, deletes the report entry and marks plan as trashed.
        Files.writeString(model, Files.readString(model).replace("Meeting notes", "New notes")
                .replaceAll("\"report\".*\n", "").replace("\"The plan\"", "\"The plan\", \"trashed\": true"));
        crawler.run();
        // The removed item and the trashed one are both gone from the index.
        assertEquals(Set.of("notes"), crawler.index.keySet());
        assertEquals("New notes", new String(crawler.index.get("notes").getData()));
        // batchPageSize 2: the third change comes through a pagination task
        assertEquals(List.of("root", "drive-oauth_oauth_account", "notes", "plan", "oauth_account:0.2", "report"), fetched());
        // A third run with no changes fetches only the root and the account's change record.
        crawler.run();
        assertEquals(List.of("root", "drive-oauth_oauth_account"), fetched());
    }

    @Test
    void listingFiltersAndAcl() throws Exception {
        // The default filters leave trashed items out.
        assertArrayEquals(new String[] {"notes", "projects"}, open().getDirectoryListing("root"));
        // This only creates the empty global map, so trimming stays off and no acl appears.
        crawler.config.getMap("enable_security_trimming");
        assertNull(open().getMetadata("report").get("acl"));
        fs.put("indexTrash", true);
        fs.put("mime_type_includes", "text/plain");
        // With trash included, the trashed item old appears.
        assertArrayEquals(new String[] {"notes", "old", "projects"}, open().getDirectoryListing("root"));
        assertArrayEquals(new String[] {"archive", "notes"}, open().getDirectoryListing("projects"));
        fs.put("mime_type_excludes", "application/pdf");
        // The exclusion and a raw name filter combine, leaving only notes in projects.
        fs.put("additional_item_filters", "name contains 'o'");
        fs.remove("mime_type_includes");
        assertArrayEquals(new String[] {"notes"}, open().getDirectoryListing("projects"));
        // The flag is read from the global map under this key.
        crawler.config.getMap("enable_security_trimming").put("f.fs.enableSecurityTrimming", true);
        assertEquals(List.of("alice@example.com", "example.com"), open().getMetadata("report").get("acl").values());
    }
}
