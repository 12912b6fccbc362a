package crawler.common.config;

import com.google.inject.Injector;
import com.lucidworks.common.models.Checkpoint;
import com.lucidworks.connectors.models.JobStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host crawler's data source: settings (a map in them is a component's), checkpoint, state, injector. */
public class CrawlConfig {
    private final Map<String, Object> settings;
    private final Injector injector;
    private Checkpoint checkpoint;
    private JobStatus.State crawlState;

    public CrawlConfig(Map<String, Object> settings, Injector injector) {
        this.settings = settings;
        this.injector = injector;
    }

    public String getID() { return getString("id"); }
    public String getString(String key) { return (String) settings.get(key); }
    public Injector getInjector() { return injector; }
    public Checkpoint getCheckpoint() { return checkpoint; }
    public void setCheckpointParams(Map<String, Object> params) { checkpoint = new Checkpoint(params); }
    public JobStatus.State getCrawlState() { return crawlState; }
    public void setCrawlState(JobStatus.State state) { crawlState = state; }
    public List<String> getEmitterConfigKeys() { return List.of("emitter"); }
    public Object get(String component, String key) { return getMap(component).get(key); }
    public <T> View<T> view(String component) { return new View<>(this, getMap(component)); }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String component) {
        return (Map<String, Object>) settings.computeIfAbsent(component, c -> new HashMap<>());
    }

    /** One component's settings plus the globals. */
    public record View<T>(CrawlConfig getFullConfig, Map<String, Object> settings) {
        public String getID() { return getFullConfig.getID(); }
        public Map<String, Object> getMap(String component) { return getFullConfig.getMap(component); }
        public String getString(String key) { return (String) settings.get(key); }
        public String getString(String key, String def) { return (String) settings.getOrDefault(key, def); }
        public int getInteger(String key, int def) { return ((Number) settings.getOrDefault(key, def)).intValue(); }
        public boolean getBoolean(String key, boolean def) { return (Boolean) settings.getOrDefault(key, def); }
        public Object getGlobal(String key) { return getFullConfig.settings.get(key); }
        public boolean getGlobalBoolean(String key) { return Boolean.TRUE.equals(getGlobal(key)); }
        @SuppressWarnings("unchecked")
        public String[] getGlobalStringArray(String key) { return ((List<String>) getGlobal(key)).toArray(new String[0]); }
    }
}
