/*
 * Holds one drive's state word; only "failed" counts as failed.
 */
package veltevan;

public class DummyDrive {
	public String state;

	public DummyDrive(String state) {
		this.state = state;
	}

	public boolean isFailed() {
		return state.equals("failed");
	}
}
