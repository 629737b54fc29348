/*
 * Empty marker type; UpdateService keeps one as its planner part.
 */
package scheduling;

public interface WorkPlanner {
}
