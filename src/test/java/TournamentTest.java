/*
 * Plays whole tournaments through key presses and checks the game's menu, round, points and saved
 * record along the way. One test plays from the team choice through the groups and the knock-out
 * stage until menu 9 or 10 ends it. The other saves before the second match day, starts the game
 * again and continues from that record. Each test starts its own phone, and the base class quits
 * it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/* The tournament, and its save and continue, played through the keys. */
public class TournamentTest extends PlayTest {

	@Test
	public void tournamentPlaysGroupsAndKnockOutToTheEnd() throws Exception {
		phone = Phone.startToMainMenu();
		phone.choose(1);
		phone.press(Phone.RIGHT);
		phone.press(Phone.LEFT_SOFT);
		// Menu 13 is the screen where fire draws the group order again.
		assertEquals(13, phone.num("menu"));
		byte[] order = ((byte[]) phone.get("order")).clone();
		phone.press(Phone.FIRE);
		assertFalse(Arrays.equals(order, (byte[]) phone.get("order")));
		byte[] points = (byte[]) phone.get("points");
		phone.press(Phone.LEFT_SOFT);
		assertEquals(8, phone.num("menu"));
		assertEquals(1, phone.num("round"));
		int[] teams = (int[]) phone.get("teamPick");
		int sum = 0;
		for (byte p : points) {
			sum += p;
		}
		// Seven of the eight first-day fixtures are simulated, and each gives at least 2 points (a
		// draw), so at least 14 in all.
		assertTrue("the other fixtures of the first match day are played", sum >= 14);
		// Each step is one left soft key press, capped at 20 so a game that never reaches menu 9
		// or 10 still ends the test.
		for (int step = 0; step < 20 && phone.num("menu") != 9 && phone.num("menu") != 10; step++) {
			int round = phone.num("round");
			phone.press(Phone.LEFT_SOFT);
			if (phone.num("matchPhase") > 0) {
				int user = teams[0], opponent = teams[1];
				int before = points[user] + points[opponent];
				phone.playToTheEnd();
				// Only group rounds, below 4, add points: 2 between the two teams for a draw, 3
				// for a win.
				if (round < 4) {
					phone.await("menu", 7);
					int[] scores = (int[]) phone.get("scores");
					assertEquals(before + (scores[0] == scores[1] ? 2 : 3), points[user] + points[opponent]);
				}
			}
		}
		assertTrue(phone.num("menu") == 9 || phone.num("menu") == 10);
	}

	@Test
	public void tournamentIsSavedAndContinuedAfterANewStart() throws Exception {
		phone = Phone.startToMainMenu();
		phone.choose(1);
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.LEFT_SOFT);
		phone.press(Phone.LEFT_SOFT);
		phone.playToTheEnd();
		phone.await("menu", 7);
		// the second match day: saved before it is played
		phone.press(Phone.LEFT_SOFT);
		byte[] saved = Phone.savedRecord();
		// With no team change before fire, the user's team is 1, and round 1 is stored because the
		// save comes before the second match day is played.
		assertEquals(1, saved[0]);
		assertEquals(1, saved[1]);
		byte[] order = Arrays.copyOfRange(saved, 2, 18);
		byte[] points = Arrays.copyOfRange(saved, 18, 34);
		assertFalse(Arrays.equals(new byte[16], points));

		phone.quit();
		phone = Phone.start(true);
		phone.press(Phone.LEFT_SOFT);
		phone.await("menu", 1);
		// The record survives the new start, so down reaches entry 2, continue, and fire restores
		// the round, team, draw order and points from it.
		phone.press(Phone.DOWN);
		assertEquals(2, phone.num("menuCursor"));
		phone.press(Phone.FIRE);
		assertEquals(7, phone.num("menu"));
		assertEquals(1, phone.num("round"));
		assertEquals(1, ((int[]) phone.get("teamPick"))[0]);
		assertArrayEquals(order, (byte[]) phone.get("order"));
		assertArrayEquals(points, (byte[]) phone.get("points"));
	}
}
