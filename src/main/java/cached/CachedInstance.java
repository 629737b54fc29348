/*
 * Calls its provider on the first get() only and returns that result from then on.
 */
package cached;

import inject.InstanceProvider;

/**
 * Keeps the first instance that its provider gives.
 */
public final class CachedInstance implements InstanceProvider {
    private InstanceProvider provider;
    private Object instance;

    public CachedInstance(InstanceProvider provider) {
        this.provider = provider;
    }

    @Override
    public synchronized Object get() {
        if (provider != null) {
            instance = provider.get();
            // Nulling the provider also keeps a null result without retrying it.
            provider = null;
        }
        return instance;
    }
}
