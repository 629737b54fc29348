/*
 * Empty marker type; UpdateService keeps one as its metrics part.
 */
package persistence;

public interface MetricsStore {
}
