/*
 * Holds one logical drive's state word; only "bad" counts as bad.
 */
package veltevan;

public class DummyLD {
	public String state;

	public DummyLD(String state) {
		this.state = state;
	}

	public boolean isBad() {
		return state.equals("bad");
	}
}
