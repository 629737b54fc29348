package time;

/**
 * One class for several roles, picked by kind.
 */
public final class TickSource {
    public final int kind;

    public TickSource(int kind) {
        this.kind = kind;
    }
}
