package crawler.common;

import crawler.common.filesystem.FS;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host crawler's fetched item: data, metadata, signature and links in order. */
public class Content {
    private final String id;
    private final byte[] data;
    private String signature;
    private String deleteByField;
    private final Map<String, FS.Metadata> metadata = new LinkedHashMap<>();
    private final Map<String, String> links = new LinkedHashMap<>();

    public Content(String id, long lastModified, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public Content(String id, long lastModified, String text) {
        this(id, lastModified, text.getBytes());
    }

    public Content(String id, long lastModified, String signature, String text) {
        this(id, lastModified, text);
        this.signature = signature;
    }

    public String getID() { return id; }
    public byte[] getData() { return data; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getDeleteByField() { return deleteByField; }
    public void setDeleteByField(String field) { deleteByField = field; }
    public Map<String, FS.Metadata> getMetadata() { return metadata; }
    public Map<String, String> getLinks() { return links; }

    public void addLinkMap(String id, String signature) { links.put(id, signature); }
}
