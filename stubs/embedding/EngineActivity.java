// Stand-in for the Flutter embedding's activity: it makes the host and an engine on create and
// attaches the engine, and detaches it on destroy.
package embedding;

import android.app.Activity;
import android.os.Bundle;

import engine.Engine;

public abstract class EngineActivity extends Activity {
    public FlutterAppHost host;
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = new FlutterAppHost();
        engine = new Engine();
        onAttachedToEngine(engine);
    }

    @Override
    protected void onDestroy() {
        onDetachedFromEngine(engine);
        super.onDestroy();
    }

    public abstract void onAttachedToEngine(Engine flutterEngine);

    public abstract void onDetachedFromEngine(Engine flutterEngine);
}
