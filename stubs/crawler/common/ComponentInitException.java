package crawler.common;

/** Stand-in for the host crawler's error of a component that fails to start. */
public class ComponentInitException extends Exception {
    public ComponentInitException(String message, Throwable cause) { super(message, cause); }
}
