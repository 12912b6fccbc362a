package crawler.common.filesystem;

/** Stand-in for the host crawler's filesystem error. */
public class FSException extends RuntimeException {
    public FSException(String message) { super(message); }
    public FSException(String message, Throwable cause) { super(message, cause); }
}
