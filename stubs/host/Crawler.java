package host;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.lucidworks.apollo.component.IgniteComponent;
import com.lucidworks.connectors.ConnectorJob;
import com.lucidworks.connectors.models.JobStatus;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;

/**
 * Stand-in for the host crawler's start: serves the Google stand-in over a model file, binds the
 * recrawl collection and Ignite in the injector, and runs the data source job once, then again on
 * each line of standard input.
 */
public class Crawler {
    final CrawlConfig config;
    final Map<String, Content> index = new HashMap<>();
    /** What the last run fetched, in order. */
    final List<Content> fetched = new ArrayList<>();
    /** Each start link's signature at the end of the last run. */
    private final Map<String, String> signatures = new HashMap<>();

    Crawler(Map<String, Object> settings, Path model) throws Exception {
        System.setProperty("googledrive.rootUrl", new GoogleServer(model).url());
        SolrClient solr = new EmbeddedSolrServer(Path.of(Crawler.class.getResource("/recrawl").toURI()), null);
        IgniteComponent ignite = new IgniteComponent();
        config = new CrawlConfig(settings, Guice.createInjector(binder -> {
            binder.bind(SolrClient.class).toInstance(solr);
            binder.bind(IgniteComponent.class).toInstance(ignite);
        }));
        config.getMap("emitter").put("connector_job", new ConnectorJob(config));
    }

    void run() throws Exception {
        config.setCrawlState(JobStatus.State.RUNNING);
        fetched.clear();
        CrawlConfig.View<Fetcher> view = config.view("fetcher");
        Fetcher fetcher = (Fetcher) Class.forName(view.getString("class")).getDeclaredConstructor().newInstance();
        fetcher.init(view);
        List<String> startLinks = List.of(view.getGlobalStringArray("startLinks"));
        ArrayDeque<String[]> queue = new ArrayDeque<>();
        startLinks.forEach(link -> queue.add(new String[] {link, signatures.get(link)}));
        try {
            while (!queue.isEmpty()) {
                String[] link = queue.poll();
                if (fetcher.filter(link[0])) {
                    System.out.println("skip " + link[0]);
                    continue;
                }
                Content content = fetcher.fetch(link[0], 0L, link[1]);
                fetched.add(content);
                if (startLinks.contains(link[0])) signatures.put(link[0], content.getSignature());
                String field = content.getDeleteByField();
                System.out.println((field != null ? "delete " : "fetch ") + content.getID() + " signature=" + content.getSignature()
                        + " data=" + (content.getData() == null ? "" : new String(content.getData())) + " metadata=" + content.getMetadata() + " links=" + content.getLinks());
                if (field != null) index.values().removeIf(doc -> doc.getMetadata().get(field).values().contains(content.getID()));
                else if (!content.getMetadata().isEmpty()) index.put(content.getID(), content);
                content.getLinks().forEach((id, signature) -> queue.add(new String[] {id, signature}));
            }
            config.setCrawlState(JobStatus.State.FINISHED);
        } finally {
            fetcher.shutdown();
        }
        System.out.println("index: " + index.size() + " documents");
    }

    /** Arguments: the data source settings file and the Drive model file. */
    public static void main(String[] args) {
        try {
            Crawler crawler = new Crawler(new Gson().fromJson(Files.readString(Path.of(args[0])), Map.class), Path.of(args[1]));
            crawler.run();
            for (Scanner in = new Scanner(System.in); in.hasNextLine(); in.nextLine()) crawler.run();
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
