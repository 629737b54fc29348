/*
 * Marker interface declaring no methods for implementers to provide.
 */
package plugins;

public interface ListenerHost {
}
