package crawler.common.filesystem.signature;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** A crawl task carried by a link's signature, with the account and page token it works on. */
public class GoogleDriveSignature {
    private static final Gson GSON = new Gson();

    public String task;
    public String owner;
    public String pageToken;

    public GoogleDriveSignature(String task, String owner, String pageToken) {
        this.task = task;
        this.owner = owner;
        this.pageToken = pageToken;
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }

    /** Null for null or for a string that is not a signature. */
    public static GoogleDriveSignature getSignature(String signature) {
        try {
            GoogleDriveSignature s = GSON.fromJson(signature, GoogleDriveSignature.class);
            return s == null || s.task == null ? null : s;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
