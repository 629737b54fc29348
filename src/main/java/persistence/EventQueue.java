/*
 * Empty marker type; UpdateService keeps one as its events part.
 */
package persistence;

public interface EventQueue {
}
