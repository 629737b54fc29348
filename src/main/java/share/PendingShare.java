package share;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A share that waits for its one reply.
 */
public final class PendingShare {
    public interface Callback {
        void reply(String result);
    }

    public final AtomicBoolean replied = new AtomicBoolean(false);
    public Callback callback;
}
