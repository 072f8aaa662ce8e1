/*
 * Checks single game rules by calling the game's own methods and reading or writing its fields
 * through Phone, on one friendly match that stays paused for the whole class. Each test writes the
 * standings, fixtures, scores or key states it needs, calls one method, and checks the fields or
 * the value that method returns. The match is shared by all tests, so a test that leaves it in
 * another state sets it back, while the record store is new for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the jobs rest on, called on the running game: a friendly match
 * is started and paused, so that the game's thread leaves its state alone.
 */
public class RulesTest {

	private static Phone phone;
	/**
	 * The game's own arrays as Phone returns them, so writing an element here changes the
	 * standings that the game's methods read.
	 */
	private byte[] points, goalDiff, order;

	@BeforeClass
	public static void startPausedMatch() throws Exception {
		phone = Phone.startToMainMenu();
		phone.startFriendly();
		// The right soft key pauses the match, and waiting until paused is 1 keeps the game's
		// thread from moving state while the tests write it.
		phone.press(Phone.RIGHT_SOFT);
		phone.await("paused", 1);
	}

	@AfterClass
	public static void quit() throws Exception {
		phone.quit();
	}

	// each test with a record store of its own, and the groups in draw order
	@Before
	public void groupsInDrawOrder() throws Exception {
		Phone.newRecordStore();
		points = (byte[]) phone.get("points");
		goalDiff = (byte[]) phone.get("goalDiff");
		order = (byte[]) phone.get("order");
		// All 16 teams go back to their draw position with no points and no goal difference, four
		// to a group: 0 to 3, then 4 to 7, and so on.
		for (byte i = 0; i < 16; i++) {
			order[i] = i;
			points[i] = 0;
			goalDiff[i] = 0;
		}
	}

	/**
	 * Runs the game's sort and returns its standings array, which lists team numbers in ranked
	 * order, group by group.
	 */
	private byte[] sorted() throws Exception {
		phone.call("sortStandings");
		return (byte[]) phone.get("standings");
	}

	@Test
	public void groupsRankByPointsThenGoalDifference() throws Exception {
		points[0] = 3;
		points[1] = 7;
		points[2] = 3;
		goalDiff[0] = 1;
		goalDiff[2] = 4;
		goalDiff[3] = -2;
		points[4] = 1;
		// Group 0: team 1 leads on 7 points, teams 2 and 0 tie on 3 with team 2 ahead on goal
		// difference 4 against 1, and team 3 is last. In group 1, team 4 leads on 1 point and the
		// tied teams 5, 6 and 7 keep draw order.
		assertArrayEquals(new byte[] { 1, 2, 0, 3, 4, 5, 6, 7 }, java.util.Arrays.copyOf(sorted(), 8));
	}

	@Test
	public void simulatedFixtureGivesPointsByGoals() throws Exception {
		// Values on each side of every bucket edge: up to 0 is bucket 0, 1 to 6 is 1, 7 to 10 is
		// 2, 11 to 13 is 3, and 14 up is 4.
		for (int value : new int[] { 0, 1, 6, 7, 10, 11, 13, 14 }) {
			assertEquals(value <= 0 ? 0 : value <= 6 ? 1 : value <= 10 ? 2 : value <= 13 ? 3 : 4,
					phone.call("ratingBucket", value));
		}
		int[] teams = (int[]) phone.get("teamPick");
		teams[0] = 0;
		// A pairing is a team number and its goals, with -1 before the fixture is played; team 0
		// is the user's, so 5 against 9 is simulated.
		byte[] a = { 5, -1 }, b = { 9, -1 };
		phone.call("playPairing", a, b);
		assertTrue(a[1] >= 0 && a[1] <= 4 && b[1] >= 0 && b[1] <= 4);
		// A win gives 3 points, a draw 1 each and a loss 0, and goal difference moves by the
		// margin: 2 to 1 gives team 5 three points and +1, and team 9 none and -1.
		assertEquals(a[1] > b[1] ? 3 : a[1] == b[1] ? 1 : 0, points[5]);
		assertEquals(b[1] > a[1] ? 3 : a[1] == b[1] ? 1 : 0, points[9]);
		assertEquals(a[1] - b[1], goalDiff[5]);
		assertEquals(b[1] - a[1], goalDiff[9]);
		// the user's fixture is not simulated: it becomes the next match
		byte[] user = { 0, -1 };
		// Team 9 becomes the user's opponent in teamPick[1], and the user, second in the pairing,
		// gets playerSide 0.
		phone.call("playPairing", b, user);
		assertEquals(9, teams[1]);
		assertEquals(0, phone.num("playerSide"));
		assertEquals(-1, user[1]);
		assertEquals(0, points[0]);
	}

	// the last group match day played, each group ranked in draw order
	private void quarterFinalsOf(int team) throws Exception {
		for (int t = 0; t < 16; t++) {
			// Position t % 4 in each group gets 9, 6, 3 or 0 points, so with draw order kept the
			// first team of a group wins it, the second is runner-up and the third is out.
			points[t] = (byte) (9 - t % 4 * 3);
		}
		((int[]) phone.get("teamPick"))[0] = team;
		phone.set("round", (byte) 3);
		phone.call("advanceRound");
	}

	@Test
	public void knockOutPairsGroupWinnersWithRunnersUp() throws Exception {
		int[] teams = (int[]) phone.get("teamPick");
		quarterFinalsOf(4);
		byte[][][] schedule = (byte[][][]) phone.get("knockoutSchedule");
		// The winner of group 0 meets the runner-up of group 1 and the winner of group 2 the
		// runner-up of group 3, then the other way round: teams 0 and 5, 8 and 13, 1 and 4, 9 and
		// 12.
		int[][] quarterFinals = { { 0, 5 }, { 8, 13 }, { 1, 4 }, { 9, 12 } };
		for (int q = 0; q < 4; q++) {
			assertEquals(quarterFinals[q][0], schedule[q][0][0]);
			assertEquals(quarterFinals[q][1], schedule[q][1][0]);
		}
		assertEquals(4, phone.num("round"));
		assertEquals(8, phone.num("menu"));
		// Team 4 won group 1, so it meets team 1, runner-up of group 0.
		assertEquals(1, teams[1]);
		// a team third in its group is out
		quarterFinalsOf(2);
		// Team 2 is third in group 0 with 3 points, so menu 10 follows instead of a quarter-final.
		assertEquals(10, phone.num("menu"));
	}

	@Test
	public void saveRecordIsWrittenAndReadBack() throws Exception {
		int[] teams = (int[]) phone.get("teamPick");
		teams[0] = 7;
		points[7] = 6;
		goalDiff[7] = -3;
		phone.set("round", (byte) 2);
		byte[][][][] fixtures = (byte[][][][]) phone.get("groupFixtures");
		fixtures[3][2][1][0] = 11;
		phone.call("saveState");
		Phone.invoke(phone.get("resource"), "persist", true);
		byte[] record = Phone.savedRecord();
		// The record is 175 bytes: round at 0, the user's team at 1, the 16 draw positions from 2,
		// the points from 18 and the goal differences from 34.
		assertEquals(175, record.length);
		assertEquals(2, record[0]);
		assertEquals(7, record[1]);
		assertEquals(6, record[18 + 7]);
		assertEquals(-3, record[34 + 7]);

		// Every value is cleared before loading, so the checks below pass only if loadState read
		// them back from the record.
		teams[0] = 0;
		points[7] = 0;
		phone.set("round", (byte) -1);
		fixtures[3][2][1][0] = 0;
		// Reading with false returns true here, since the record written above is in the store.
		assertEquals(true, Phone.invoke(phone.get("resource"), "persist", false));
		phone.call("loadState");
		assertEquals(2, phone.num("round"));
		assertEquals(7, teams[0]);
		assertEquals(6, points[7]);
		assertEquals(11, fixtures[3][2][1][0]);
		// Team 7 sits in draw positions 4 to 7, the second group, which is numbered 1.
		assertEquals(1, phone.num("userGroup"));
		assertEquals(1, phone.num("hasSavedState"));

		// without a record store there is nothing to continue
		RecordStore.deleteRecordStore("laker");
		assertEquals(false, Phone.invoke(phone.get("resource"), "persist", false));
	}

	@Test
	public void awayShooterLooksForAnAwayMate() throws Exception {
		java.util.Vector<?> sprites = (java.util.Vector<?>) phone.get("sprites");
		for (int k = 11; k < 22; k++) {
			((int[]) sprites.elementAt(k))[14] = k == 15 ? 1 : 0;
		}
		// Of sprites 11 to 21, only 15 has field 14 set to 1. Asked by sprite 11, the search finds
		// 15; asked by 15, it finds no other mate and returns 255.
		assertEquals(15, phone.call("findPlayerAtZone", 1, 1, 11));
		assertEquals(255, phone.call("findPlayerAtZone", 1, 1, 15));
	}

	@Test
	public void wonFinalEndsTheTournamentAndItsRecord() throws Exception {
		byte[][][] schedule = (byte[][][]) phone.get("knockoutSchedule");
		// The final: team 3, the user's, scored 2 against team 5's 1.
		schedule[6] = new byte[][] { { 3, 2 }, { 5, 1 } };
		((int[]) phone.get("teamPick"))[0] = 3;
		phone.set("round", (byte) 6);
		phone.call("advanceRound");
		// A won final gives menu 9, where a team out of the tournament gets menu 10.
		assertEquals(9, phone.num("menu"));
		// no continue entry, now or after a new start
		assertEquals(-1, phone.num("round"));
		assertEquals(-1, Phone.savedRecord()[0]);
	}

	@Test
	public void shootOutEndsOnlyWhenTheTrailingSideCannotDrawLevel() throws Exception {
		int[] scores = (int[]) phone.get("scores");
		// four kicks each, the last pair to come
		scores[0] = 3;
		scores[1] = 2;
		// At three to two with a kick each left, side 1 can still reach three, so the shoot-out
		// goes on.
		phone.call("runPenaltyKick", 8);
		assertEquals(0, phone.num("matchOver"));
		scores[1] = 1;
		// At three to one, side 1 can reach at most two, so the match ends.
		phone.call("runPenaltyKick", 8);
		assertEquals(1, phone.num("matchOver"));
		// Reset because the paused match is shared with the other tests.
		phone.set("matchOver", false);
		phone.set("messageShowing", false);
	}

	@Test
	public void aNewSoundClosesThePlayerBefore() throws Exception {
		phone.call("playSound", -1, 0);
		phone.call("playSound", phone.num("menuMusic"), 0);
		Player music = (Player) phone.get("player");
		// Starting the goal sound must close the menu music's player, which was read before the
		// switch.
		phone.call("playSound", phone.num("goalSound"), 1);
		assertEquals(Player.CLOSED, music.getState());
	}

	@Test
	public void goalIsCreditedToTheSideThatScored() throws Exception {
		int[] scores = (int[]) phone.get("scores");
		scores[0] = 0;
		scores[1] = 0;
		// side 1 is the goal at the top, defended by the playerSide team
		phone.set("playerSide", 1);
		// With playerSide 1, a goal at side 1 counts for scores[0] and a goal at side 0 for
		// scores[1]; with playerSide 0, the same side-1 goal counts for scores[1].
		phone.call("scoreGoal", 1);
		assertArrayEquals(new int[] { 1, 0 }, scores);
		phone.call("scoreGoal", 0);
		assertArrayEquals(new int[] { 1, 1 }, scores);
		phone.set("playerSide", 0);
		phone.call("scoreGoal", 1);
		assertArrayEquals(new int[] { 1, 2 }, scores);
	}

	@Test
	public void keyCodesBecomeGameActions() throws Exception {
		// Number keys 2, 4, 5, 6 and 8 map to -1, -3, -5, -4 and -2, and -998 and -999 map to -6
		// and -7; other codes, -6 among them, pass through unchanged.
		int[][] codes = { { '2', -1 }, { '4', -3 }, { '5', -5 }, { '6', -4 }, { '8', -2 }, { '1', '1' },
				{ -998, -6 }, { -999, -7 }, { -6, -6 }, { '#', '#' } };
		for (int[] code : codes) {
			assertEquals(code[1], phone.call("toGameAction", code[0]));
		}
		// handleKeyAction turns those codes into the action numbers it returns, -3 to 0, -4 to 1
		// and so on, and gives -1 for a key it does not handle, here '0'.
		int[][] actions = { { -3, 0 }, { -4, 1 }, { -1, 2 }, { -2, 3 }, { -5, 6 }, { '#', 7 }, { -6, 8 },
				{ -7, 10 }, { '0', -1 } };
		for (int[] action : actions) {
			assertEquals(action[1], phone.call("handleKeyAction", action[0], false));
		}
		// 9 is down and right held together, as long as it is held
		boolean[] held = (boolean[]) phone.get("keyStates");
		phone.call("keyPressed", (int) '9');
		assertTrue(held[1] && held[3]);
		phone.call("keyReleased", (int) '9');
		assertFalse(held[1] || held[3]);
	}

	@Test
	public void accentedLettersAreAsWideAsTheirBase() throws Exception {
		// The width of e measured from 0 to 1, its whole length, is the base that each accented e
		// must match.
		int e = (Integer) phone.call("stringWidth", "e", 0, 1);
		assertTrue(e > 0);
		for (String accented : new String[] { "\u00e8", "\u00e9", "\u00ea", "\u00eb" }) {
			assertEquals(e, phone.call("stringWidth", accented, 0, 1));
		}
		assertEquals(phone.call("stringWidth", "A", 0, 1), phone.call("stringWidth", "\u00c0", 0, 1));
		assertEquals(phone.call("stringWidth", "'", 0, 1), phone.call("stringWidth", "\u2019", 0, 1));
		// start and end outside the text measure all of it
		assertEquals(phone.call("stringWidth", "Si", 0, 2), phone.call("stringWidth", "S\u00ec", -1, 9));
	}

	@Test
	public void shadowedTextIsDrawn() throws Exception {
		Image image = Image.createImage(40, 20);
		// With its first flag set, drawStyledString draws into the image's graphics and returns
		// the same width that stringWidth gives for the whole text.
		assertEquals(phone.call("stringWidth", "Go", -1, -1),
				phone.call("drawStyledString", "Go", -1, -1, true, false, false, 0, 0, image.getGraphics()));
	}
}
