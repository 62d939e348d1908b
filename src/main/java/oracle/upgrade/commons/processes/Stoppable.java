package oracle.upgrade.commons.processes;

/**
 * A running piece of work that can be asked to stop at once, e.g. a job being aborted.
 */
public interface Stoppable {

	/**
	 * Stops the work and the processes it started.
	 */
	void stopNow();
}
