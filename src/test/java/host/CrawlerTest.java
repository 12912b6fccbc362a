package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lucidworks.connectors.models.JobStatus;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.impl.GoogleDriveFS;
import crawler.common.filesystem.impl.GoogleDriveFsFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The example data sources, run through the host's start and GoogleDriveFsFetcher. */
class CrawlerTest {
    @TempDir
    Path dir;
    Path model;

    @BeforeEach
    void copyModel() throws Exception {
        model = Files.copy(Path.of("example/model.json"), dir.resolve("model.json"));
    }

    @SuppressWarnings("unchecked")
    Crawler crawler(String settings) throws Exception {
        return new Crawler(new Gson().fromJson(Files.readString(Path.of("example", settings)), Map.class), model);
    }

    GoogleDriveFS open(Crawler crawler) throws Exception {
        GoogleDriveFS fs = new GoogleDriveFS();
        fs.init(crawler.config.view("fs"));
        fs.open();
        return fs;
    }

    List<String> ids(Crawler crawler) {
        return crawler.fetched.stream().map(Content::getID).toList();
    }

    /** Sets an item's field, or removes the item when the field is null. */
    void edit(String id, String field, Object value) throws Exception {
        JsonObject drive = JsonParser.parseString(Files.readString(model)).getAsJsonObject();
        JsonObject items = drive.getAsJsonObject("items");
        if (field == null) items.remove(id);
        else items.getAsJsonObject(id).add(field, new Gson().toJsonTree(value));
        Files.writeString(model, drive.toString());
    }

    @Test
    void oauthCrawlFetchesEachFileOnce() throws Exception {
        Crawler crawler = crawler("oauth.json");
        crawler.run();
        Content root = crawler.fetched.get(0);
        assertEquals("{\"task\":\"root\"}", root.getSignature());
        assertTrue(root.getLinks().containsValue("{\"task\":\"get_page_token\",\"owner\":\"oauth_account\"}"));
        assertEquals(Set.of("notes", "report", "plan"), crawler.index.keySet());
        assertEquals(1, ids(crawler).stream().filter("notes"::equals).count());
        assertEquals("The plan", new String(crawler.index.get("plan").getData()));
    }

    @Test
    void missingCredentialsStopTheStart() throws Exception {
        Crawler crawler = crawler("oauth.json");
        crawler.config.getMap("fs").remove("refreshToken");
        assertTrue(assertThrows(ComponentInitException.class, crawler::run).getMessage().contains("Private key file required"));
    }

    @Test
    void openAndCloseRules() throws Exception {
        GoogleDriveFS fs = new GoogleDriveFS();
        fs.init(crawler("oauth.json").config.view("fs"));
        assertThrows(FSException.class, () -> fs.exists("notes"));
        fs.open();
        assertThrows(FSException.class, fs::open);
        fs.close();
        fs.open();
        assertTrue(fs.exists("notes"));
    }

    @Test
    void lastFetcherToShutDownDestroysVisitedInputs() throws Exception {
        Crawler crawler = crawler("oauth.json");
        crawler.config.setCrawlState(JobStatus.State.RUNNING);
        GoogleDriveFsFetcher[] fetchers = new GoogleDriveFsFetcher[3];
        for (int i = 0; i < 3; i++) {
            fetchers[i] = new GoogleDriveFsFetcher();
            fetchers[i].init(crawler.config.view("fetcher"));
        }
        assertFalse(fetchers[0].filter("notes"));
        fetchers[0].shutdown();
        assertTrue(fetchers[1].filter("notes"));
        fetchers[1].shutdown();
        fetchers[2].shutdown();
        fetchers[0].init(crawler.config.view("fetcher"));
        assertFalse(fetchers[0].filter("notes"));
        fetchers[0].shutdown();
    }

    @Test
    void recrawlFetchesChangesDeletesRemovedAndTrashed() throws Exception {
        Crawler crawler = crawler("oauth.json");
        crawler.run();
        edit("notes", "content", "New notes");
        edit("report", null, null);
        edit("plan", "trashed", true);
        crawler.run();
        assertEquals(Set.of("notes"), crawler.index.keySet());
        assertEquals("New notes", new String(crawler.index.get("notes").getData()));
        assertEquals(List.of("notes", "plan", "report"), crawler.fetched.stream().filter(c -> c.getData() == null || c.getMetadata().size() > 0)
                .map(Content::getID).sorted().toList());
        // batchPageSize 2: the third change comes through a pagination task
        assertTrue(crawler.fetched.stream().anyMatch(c -> Arrays.equals("Pagination".getBytes(), c.getData())));
        crawler.run();
        assertEquals(List.of("root", "drive-oauth_oauth_account"), ids(crawler));
    }

    @Test
    void serviceAccountCrawlsUsersAndStartLinkFolder() throws Exception {
        String key = dir.resolve("key.p12").toString();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA",
                "-storetype", "PKCS12", "-keystore", key, "-storepass", "notasecret", "-dname", "CN=crawler").start().waitFor();
        Crawler crawler = crawler("service-account.json");
        crawler.config.getMap("fs").put("serviceAccountPrivateKeyFile", key);
        crawler.run();
        String alicePageToken = "{\"task\":\"get_page_token\",\"owner\":\"alice@example.com\"}";
        assertEquals(Set.of(":user:alice@example.com", ":user:bob@example.com"), crawler.fetched.get(0).getLinks().keySet());
        assertTrue(crawler.fetched.get(1).getLinks().containsValue(alicePageToken));
        assertTrue(crawler.fetched.get(2).getLinks().containsValue(alicePageToken));
        assertTrue(crawler.fetched.get(3).getLinks().containsValue("{\"task\":\"get_page_token\",\"owner\":\"bob@example.com\"}"));
        assertTrue(crawler.index.containsKey("budget"));
    }

    @Test
    void listingFilters() throws Exception {
        Crawler crawler = crawler("oauth.json");
        Map<String, Object> fs = crawler.config.getMap("fs");
        assertArrayEquals(new String[] {"notes", "projects"}, open(crawler).getDirectoryListing("root"));
        fs.put("indexTrash", true);
        assertArrayEquals(new String[] {"notes", "old", "projects"}, open(crawler).getDirectoryListing("root"));
        fs.put("mime_type_includes", "text/plain");
        assertArrayEquals(new String[] {"archive", "notes"}, open(crawler).getDirectoryListing("projects"));
        fs.remove("mime_type_includes");
        fs.put("mime_type_excludes", "application/pdf");
        assertArrayEquals(new String[] {"archive", "notes", "plan"}, open(crawler).getDirectoryListing("projects"));
        fs.remove("mime_type_excludes");
        fs.put("additional_item_filters", "name contains 'report'");
        assertArrayEquals(new String[] {"report"}, open(crawler).getDirectoryListing("projects"));
    }

    @Test
    void aclOnlyWithSecurityTrimming() throws Exception {
        Crawler crawler = crawler("oauth.json");
        assertNull(open(crawler).getMetadata("report").get("acl"));
        crawler.config.getMap("enable_security_trimming").put("f.fs.enableSecurityTrimming", true);
        assertEquals(List.of("alice@example.com", "example.com"), open(crawler).getMetadata("report").get("acl").values());
    }
}
