package app.api;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Abstract with no members; only the static initializer runs, on class load.
 */
public abstract class WeakSets {

    static {
        // The created weak set is not kept.
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
