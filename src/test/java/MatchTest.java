/*
 * Plays a friendly match and its pause menu through Phone's key presses, and checks the canvas'
 * fields, read by name, after each step. The first test kicks off, plays the first half on a
 * shortened clock, steers and passes in the second half, then plays on to the end and waits for
 * the main menu. The second test pauses, resumes, changes the home team's formation and quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/* The match and its pause menu, played through the keys. */
public class MatchTest extends PlayTest {

	// the user's outfield player that has the ball
	private int userOnTheBall() throws Exception {
		// Checks once a frame for at most 100 frames; a selectedPiece from 1 to 10 counts as a
		// user's outfield player, and any other value means waiting.
		for (int i = 0; i < 100; i++) {
			int piece = phone.num("selectedPiece");
			if (piece > 0 && piece < 11) {
				return piece;
			}
			phone.frames(1);
		}
		throw new AssertionError("the user's team never has the ball");
	}

	@Test
	public void matchKicksOffRunsChangesEndsAndReturnsToTheMenu() throws Exception {
		phone = Phone.startToMainMenu();
		phone.startFriendly();
		// A new record store leaves music on, so the match lasts 150000, against 300000 with music
		// off in MenuTest.
		assertEquals(150000, phone.num("matchLength"));
		phone.kickOff();
		assertEquals(2, phone.num("matchPhase"));
		phone.frames(10);
		assertTrue(phone.num("elapsedMillis") > 0);
		phone.playPeriod();
		assertEquals(1, phone.num("period"));
		assertEquals(0, phone.num("playerSide"));
		// the second half: the user's team kicks off; the arrows steer its
		// player on the ball and fire sends the ball away
		phone.kickOff();
		// The sprite's array is kept by reference, so element 1, read again after holding LEFT,
		// shows the movement.
		int[] player = (int[]) ((Vector) phone.get("sprites")).elementAt(userOnTheBall());
		int x = player[1];
		phone.hold(Phone.LEFT, 5);
		assertTrue(player[1] < x);
		int holder = userOnTheBall();
		phone.press(Phone.FIRE);
		// Once fire has sent the ball away, the holder no longer has it.
		assertNotEquals(holder, phone.num("selectedPiece"));
		phone.playToTheEnd();
		// The match ends through screen 14 before the main menu, 1.
		phone.await("menu", 14);
		phone.await("menu", 1);
		assertEquals(0, phone.num("matchPhase"));
	}

	@Test
	public void pauseMenuResumesChangesFormationAndQuits() throws Exception {
		phone = Phone.startToMainMenu();
		phone.startFriendly();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, phone.num("menu"));
		assertEquals(1, phone.num("paused"));
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("paused"));
		phone.press(Phone.RIGHT_SOFT);
		// One row down, fire moves the home team to the next of four formations, 3 wrapping to 0,
		// and puts a new array in its layout slot.
		phone.press(Phone.DOWN);
		byte[] formations = (byte[]) phone.get("teamFormations");
		int formation = formations[0];
		short[] layout = ((short[][]) phone.get("fieldLayouts"))[0];
		phone.press(Phone.FIRE);
		assertEquals((formation + 1) % 4, formations[0]);
		assertNotSame(layout, ((short[][]) phone.get("fieldLayouts"))[0]);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(17, phone.num("menu"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, phone.num("menu"));
		assertEquals(0, phone.num("matchPhase"));
	}
}
