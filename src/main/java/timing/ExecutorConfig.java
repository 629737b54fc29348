package timing;

/**
 * One class for several roles, picked by kind.
 */
public final class ExecutorConfig {
    public final int kind;

    public ExecutorConfig(int kind) {
        this.kind = kind;
    }
}
