// Stand-in for the reply to a Flutter method call: only what this app's code calls.
package result;

public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    /** The reply to a method that no handler knows. */
    void notImplemented();
}
