// Stand-in for the Flutter event channel's sink: only what this app's code calls.
package channel;

public interface ProgressListener {
    void onProgress(double progress);
}
