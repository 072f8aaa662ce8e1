import org.junit.After;

/* Base of the tests that play the game: each ends the MIDlet it started. */
public abstract class PlayTest {

	protected Phone phone;

	@After
	public void quit() throws Exception {
		if (phone != null) {
			phone.quit();
		}
	}
}
