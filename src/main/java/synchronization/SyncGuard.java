/*
 * Empty marker type; UpdateService keeps one as its guard part.
 */
package synchronization;

public interface SyncGuard {
}
