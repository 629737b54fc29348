/*
 * Empty marker type; UpdateService keeps one as its backend part.
 */
package backend;

public interface BackendLookup {
}
