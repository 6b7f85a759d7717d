/*
 * Checked exception whose getMessage returns the stored message with "Execution failed: " in front
 * of it.
 */
package dradelia.method.common.phase.collectweights.bestworst.exception;

public class ExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;

	public ExecutionException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return "Execution failed: " + message;
	}

}
