package pelteno;

/**
 * Unchecked. Thrown out of a connection retry loop when the task is cancelled.
 */
public class ConnectionException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public ConnectionException() {
		super("Task cancelled");
	}
}
