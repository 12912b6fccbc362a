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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The example data sources, run through the host's start and GoogleDriveFsFetcher. */
class CrawlerTest {
    @TempDir
    Path dir;
    Path model;
    Crawler crawler;

    void start(String settings) throws Exception {
        model = Files.copy(Path.of("example/model.json"), dir.resolve(settings));
        crawler = new Crawler(new Gson().fromJson(Files.readString(Path.of("example", settings)), Map.class), model);
    }

    GoogleDriveFS open() throws Exception {
        GoogleDriveFS fs = new GoogleDriveFS();
        fs.init(crawler.config.view("fs"));
        fs.open();
        return fs;
    }

    List<String> fetched() {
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
        start("oauth.json");
        crawler.run();
        Content root = crawler.fetched.get(0);
        assertEquals("{\"task\":\"root\"}", root.getSignature());
        assertTrue(root.getLinks().containsValue("{\"task\":\"get_page_token\",\"owner\":\"oauth_account\"}"));
        assertEquals(Set.of("notes", "report", "plan"), crawler.index.keySet());
        assertEquals(1, fetched().stream().filter("notes"::equals).count());
        assertEquals("The plan", new String(crawler.index.get("plan").getData()));
    }

    @Test
    void startWithoutCredentialsFails() throws Exception {
        start("oauth.json");
        crawler.config.getMap("fs").remove("refreshToken");
        assertTrue(assertThrows(ComponentInitException.class, crawler::run).getMessage().contains("Private key file required"));
    }

    @Test
    void openAndCloseRules() throws Exception {
        start("oauth.json");
        GoogleDriveFS fs = new GoogleDriveFS();
        fs.init(crawler.config.view("fs"));
        assertThrows(FSException.class, () -> fs.exists("notes"));
        fs.open();
        assertThrows(FSException.class, fs::open);
        fs.close();
        fs.open();
        assertTrue(fs.exists("notes"));
    }

    @Test
    void lastFetcherToShutDownDestroysVisitedInputs() throws Exception {
        start("oauth.json");
        crawler.config.setCrawlState(JobStatus.State.RUNNING);
        GoogleDriveFsFetcher first = new GoogleDriveFsFetcher(), second = new GoogleDriveFsFetcher();
        first.init(crawler.config.view("fetcher"));
        second.init(crawler.config.view("fetcher"));
        assertFalse(first.filter("notes"));
        first.shutdown();
        assertTrue(second.filter("notes"));
        second.shutdown();
        first.init(crawler.config.view("fetcher"));
        assertFalse(first.filter("notes"));
        first.shutdown();
    }

    @Test
    void recrawlFetchesChangedAndDeletesRemovedAndTrashed() throws Exception {
        start("oauth.json");
        crawler.run();
        edit("notes", "content", "New notes");
        edit("report", null, null);
        edit("plan", "trashed", true);
        crawler.run();
        assertEquals(Set.of("notes"), crawler.index.keySet());
        assertEquals("New notes", new String(crawler.index.get("notes").getData()));
        // batchPageSize 2: the third change comes through a pagination task
        assertEquals(List.of("root", "drive-oauth_oauth_account", "notes", "plan", "oauth_account:0.2", "report"), fetched());
        assertEquals("_lw_google_drive_id", crawler.fetched.get(5).getDeleteByField());
        crawler.run();
        assertEquals(List.of("root", "drive-oauth_oauth_account"), fetched());
    }

    @Test
    void serviceAccountCrawlsUsersAndStartLinkFolder() throws Exception {
        start("service-account.json");
        String key = dir.resolve("key.p12").toString(), alice = "{\"task\":\"get_page_token\",\"owner\":\"alice@example.com\"}";
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA",
                "-storetype", "PKCS12", "-keystore", key, "-storepass", "notasecret", "-dname", "CN=crawler").start().waitFor();
        crawler.config.getMap("fs").put("serviceAccountPrivateKeyFile", key);
        crawler.run();
        assertEquals(Set.of(":user:alice@example.com", ":user:bob@example.com"), crawler.fetched.get(0).getLinks().keySet());
        assertTrue(crawler.fetched.get(1).getLinks().containsValue(alice));
        assertTrue(crawler.fetched.get(2).getLinks().containsValue(alice));
        assertTrue(crawler.fetched.get(3).getLinks().containsValue("{\"task\":\"get_page_token\",\"owner\":\"bob@example.com\"}"));
        assertTrue(crawler.index.containsKey("budget"));
    }

    @Test
    void listingFiltersAndAcl() throws Exception {
        start("oauth.json");
        Map<String, Object> fs = crawler.config.getMap("fs");
        assertArrayEquals(new String[] {"notes", "projects"}, open().getDirectoryListing("root"));
        assertNull(open().getMetadata("report").get("acl"));
        fs.put("indexTrash", true);
        fs.put("mime_type_includes", "text/plain");
        assertArrayEquals(new String[] {"notes", "old", "projects"}, open().getDirectoryListing("root"));
        assertArrayEquals(new String[] {"archive", "notes"}, open().getDirectoryListing("projects"));
        fs.put("mime_type_excludes", "application/pdf");
        fs.put("additional_item_filters", "name contains 'o'");
        fs.remove("mime_type_includes");
        assertArrayEquals(new String[] {"notes"}, open().getDirectoryListing("projects"));
        crawler.config.getMap("enable_security_trimming").put("f.fs.enableSecurityTrimming", true);
        assertEquals(List.of("alice@example.com", "example.com"), open().getMetadata("report").get("acl").values());
    }
}
