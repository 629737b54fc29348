// Stand-in for the Flutter embedding's activity host: only what this app's code reads.
package embedding;

public final class FlutterAppHost {
    public final Config config = new Config();

    public static final class Config {
        /** True when the engine comes from outside, so its plugins are registered there. */
        public boolean externalEngine;
    }
}
