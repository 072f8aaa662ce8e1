/*
 * Runs a football game on a MIDP canvas: the menus, a tournament of 16 teams in four groups of
 * four followed by knockout rounds, and matches played in 16.16 fixed-point pitch coordinates. The
 * key callbacks turn key codes into pendingKey, pendingAction and the held keyStates flags. run()
 * is the game loop that consumes them: while matchPhase is 0 or the game is paused it drives the
 * menu state machine, otherwise it advances the clock, periods and shootout and calls
 * updateMatch() to move players and ball, then repaints. render() draws the pitch, the y-sorted
 * visibleSprites and the score, or calls drawHud() for menus. Tournament state lives in order,
 * points, goalDiff, groupFixtures and knockoutSchedule; advanceRound() moves it forward and
 * saveState()/loadState() copy it to and from ResourceLoader.saveData.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Uses inherited state such as paused, menu, matchPhase, language, kickoffWait and resource. run()
 * loops forever and returns only from the exit screen, so it needs a thread of its own.
 */
final class TournamentCanvas extends GameScreen implements Runnable {

	/**
	 * Language that loadStage(0) uses while the inherited language is still negative; loadLanguage
	 * turns an out-of-range index into 0, so the default -1 ends up as language 0.
	 */
	public int pendingLanguage = -1;
	private static Vector drawQueue = new Vector();
	/**
	 * Number of Lang files, read from main.tmr in loadStage(0); language cycling in the options
	 * wraps at this count.
	 */
	private int languageCount = 1;
	private USoccer midlet;
	// menu texts, credits screen and help screen of the current language
	private String[] menuTexts;
	private String[] creditsTexts;
	private String[] helpTexts;
	private Random random = new Random(System.currentTimeMillis());
	// last translated key code, action index of the last press and release
	private int pendingKey, pendingAction, releasedAction;
	/**
	 * Held state per index returned by handleKeyAction: 0 left, 1 right, 2 up, 3 down, 6 fire, 7
	 * pound, 8 and 10 the soft keys. pendingKey holds the latest toGameAction code, and
	 * pendingAction the index of the last press. Both are reset to 0 once consumed, although 0 is
	 * also the index for left.
	 */
	private boolean[] keyStates = new boolean[11];

	// screen size and centre in 16.16 fixed point
	private static int screenWidthFixed = 176 << 16, screenHeightFixed = 208 << 16;
	/**
	 * Replaced in loadStage(0) by the real canvas size; the camera tries to keep its target at
	 * this centre.
	 */
	private static int centerXFixed = screenWidthFixed >> 1, centerYFixed = screenHeightFixed >> 1;

	/**
	 * playerSide is the team index (0 or 1) whose goalkeeper guards the top goal line (y 40 px)
	 * and which attacks downwards; it flips at every period end. sideIndex is the team that scored
	 * last, or period % 2 at a period start. focusSide is the team of the last player to kick or
	 * hold the ball.
	 */
	private int sideIndex, playerSide, focusSide;
	/**
	 * Frames the user has left to aim a restart; it is reloaded to 120, and the aim is confirmed
	 * automatically when it reaches 0.
	 */
	private int aimTicks;
	// sprite that kicked the ball last and the one that may not pick it up again
	private int selectedIndex, excludedPiece;
	/**
	 * elapsedMillis counts only live play in the current period. frameStartMillis is stamped at
	 * the start of each loop pass, and render() measures frameDelta from it.
	 */
	private long elapsedMillis, frameStartMillis = 0, frameDelta = 1;
	/**
	 * lastMoveMillis limits the steered player to one direction step every 250 ms.
	 */
	private long tickCount = 0, lastMoveMillis = 0;
	// match length in milliseconds, period 0 first half, 1 second half, 2+ extra time
	private int matchLength, period;
	/**
	 * eventPending marks that the phase 1 message follows a period end rather than a goal.
	 * powerBarShown enables curl control for a user shot.
	 */
	private boolean eventPending, powerBarShown;
	/**
	 * Curl given to the current shot, one step per frame while a curl key is held; it is drawn as
	 * a bar of 6 px per step.
	 */
	private int kickOffset;
	/**
	 * Cleared by advanceRound on group match days, so a level group match ends after two halves.
	 */
	private boolean allowExtraTime = true;
	/**
	 * extraTimeActive divides the period length and the clock display by 3; matchOver is set once
	 * a result stands.
	 */
	private boolean extraTimeActive, shootoutActive, matchOver;
	/**
	 * penaltyIndex counts the shootout kicks taken, with teams alternating by parity. penaltyTimer
	 * counts frames after a kick until the next one.
	 */
	private int penaltyIndex, penaltyTimer;
	// true while resources are loaded
	private boolean loading = true;
	/**
	 * skipMotion is set by soft key action 8 during a message or kick-off wait; it makes every
	 * player jump straight to its target in the next updateMatch.
	 */
	private boolean dirty, skipMotion;
	/**
	 * menuFirst is the first selectable entry of the current menu, since entries before it are
	 * titles; menuCursor wraps between it and the last entry. menuOffsetY is the scroll position
	 * used when a menu is taller than the screen.
	 */
	private int menuCursor = 1, menuFirst = 1, menuScroll = 0, menuScrollTarget = 0;
	/**
	 * menuHeight holds a tall block's height, recorded by drawTextBlock, for the scroll limit.
	 * menuX is the left edge of the last text block and places flags. animFrame runs from 0 to 47
	 * for the running figure on the team screens.
	 */
	private int menuOffsetY = 0, menuHeight = 0, menuX = 0, animFrame = 0;

	// text ids of the entries of each menu screen; negative ids are team slots
	private int[][] menuItems = { new int[0], { 3, 30, 31, 4, 5, 6 },
			{ 9, -11, -1 }, { 10, -12, -2 }, { 6, 12, 13, 52, 7 }, { 11 },
			{ 14 }, { 32, -30 }, { 35, -1, 36, -2 }, { 40, -1, 41, 42 },
			{ 37, -1, 38, 39 }, { 15, 43, 5, 6 }, { 44, 45, 46, 47 },
			{ 32, -30, 33 }, new int[0], { 6, 12, 13, 52 }, { 8 }, { 8 } };
	// entries drawn with the highlighted button style
	private boolean[][] menuEnabled = { new boolean[0],
			{ false, false, false, false, false, false },
			{ false, false, true }, { false, false, true },
			{ false, true, true, true, false }, { false }, { false },
			{ false, false }, { false, false, false, false },
			{ false, false, false, false }, { false, false, false, false },
			{ false, true, false, false }, { false, false, false, false },
			{ false, false, false }, new boolean[0],
			{ false, true, true, true }, { false }, { false } };

	private boolean blinkOn = false;
	private int blinkCounter = 0;
	/**
	 * Top-left corner of the view in 16.16 pitch coordinates; it eases towards the target and is
	 * clamped to the map size.
	 */
	private int cameraX, cameraY;
	private int currentMusic = 0;
	/**
	 * Extra horizontal room for a flag in the next drawTextBlock call. drawTextBlock resets it to
	 * 0, so every call that needs it sets it first.
	 */
	private int textShift = 0;
	/**
	 * Handles returned by storeSound(). periodSound and endSound reuse whistleSound, and passSound
	 * is -1.
	 */
	private int menuMusic, goalSound, whistleSound, periodSound, endSound, passSound;

	/**
	 * resetMatch fills this with 23 int[16] records: 0 to 10 are team 0 (0 is its goalkeeper), 11
	 * to 21 are team 1 (11 is its goalkeeper), and 22 is the ball. The slots are: 0 kind (0
	 * player, 1 ball); 1 and 2 position; 3 shown frame; 4 animation; 5 step in it; 6 and 7 the
	 * target for a player, or the 16.16 direction for the ball; 8 the resting facing plus 1, or
	 * ball speed; 9 frozen frames, or ball lift; 10 to 12 slide direction and speed; 13 team; 14
	 * pitch zone; 15 the team's frame offset.
	 */
	Vector sprites = new Vector();
	/**
	 * Copy of sprites, sorted by y in run() under a lock on this array, so render() draws back to
	 * front; its 30 places hold the 23 records.
	 */
	private Object[] visibleSprites = new Object[30];
	private int visibleCount = 0;
	private int playerSpriteIndex, keeperSpriteIndex;
	private Image backgroundImage, logoImage, bannerImage;
	private Image[] buttonImages = new Image[5], panelImages = new Image[5],
			cornerImages = new Image[2], statIcons = new Image[4],
			flagImages = new Image[16];
	private Image scoreBox;
	/**
	 * Formation tables for team 0 and team 1, as x,y pairs in whole pixels, with 20 shorts (ten
	 * players) per pitch zone. Offset 0 is used for a loose ball, 240 when the other team holds
	 * it, 480 when the own team holds it, 720 and 740 for kick-offs, and 760 to 860 for restarts.
	 */
	private short[][] fieldLayouts = new short[2][];
	/**
	 * Formation file names; the values 0 to 3 in teamFormations index this array.
	 */
	private String[] layoutNames = { "442", "433", "343", "451" };
	/**
	 * True while the user aims a restart; the clock stops and the camera follows the aim point.
	 */
	private boolean userTurn;
	/**
	 * Height offset of the bobbing aim wedges, from 15 px up to 29 px in 16.16.
	 */
	private int aimPulse;
	/**
	 * savedX/savedY is where the next restart is kicked, and targetX/targetY is the aim point
	 * shown and followed by the camera. Both return to the centre spot (312, 360 px) once a
	 * restart is taken.
	 */
	private int savedX, savedY, targetX, targetY;
	/**
	 * Set once every player stood still at a kick-off; resetKickoff then leaves players where they
	 * are instead of lining them up again.
	 */
	private boolean kickoffReady;
	/**
	 * teamPick[0] is the user's team and teamPick[1] the opponent, both 0 to 15; in a tournament
	 * teamPick[1] is -1 while the user has no match. kitChoice is 0 or 6, the offset of the kit
	 * within the team's 12 colour values.
	 */
	private int[] teamPick = new int[2], kitChoice = new int[2];
	private String[] teamNames;
	/**
	 * Twelve values per team, forming two kits of six; render() uses the first three values of a
	 * kit as RGB.
	 */
	private short[] teamColors;
	/**
	 * teamStats holds four bytes per team: bytes 1 to 3 are drawn as attack, midfield and defence,
	 * and byte 0 is compared to decide on a second kit. teamFormations holds one layout index per
	 * team and the pause menu changes it in place.
	 */
	private byte[] teamStats, teamFormations;
	/**
	 * fieldLayouts offsets used by outfield players during restarts: Near for the team holding the
	 * ball, Far for the other.
	 */
	private int kickDelayFar, kickDelayNear;
	/**
	 * Goals per team index; scores[0] belongs to sprites 0 to 10, the user's team.
	 */
	private int[] scores = new int[2];
	/**
	 * True when the current match belongs to a tournament. It is set by the main menu entry chosen
	 * and by loading a saved record.
	 */
	private boolean hasSavedState;
	/**
	 * userGroup is the group (0 to 3) of the user's team. round is -1 with no tournament.
	 * advanceRound plays round r and leaves r + 1: 0 is the draw with the first match day, 1 and 2
	 * are the next match days, 3 the quarter finals, 4 the semi finals, 5 the final and 6 the
	 * close.
	 */
	private byte userGroup, round = -1;
	/**
	 * The user's two fixture entries. Index 0 is always the user's team, so the result is written
	 * into [0][1] and [1][1].
	 */
	private byte[][] userFixture = new byte[2][];
	/**
	 * Draw order of the 16 team indices; positions 4g to 4g + 3 form group g. The draw screen
	 * shuffles this array.
	 */
	private byte[] order = { 15, 10, 9, 8, 5, 13, 2, 6, 4, 1, 11, 7, 12, 14, 3,
			0 };
	/**
	 * Indexed [group][match day][slot][team, goals]; slot 0 meets slot 1 and slot 2 meets slot 3,
	 * and goals stay -1 until the match is played.
	 */
	private byte[][][][] groupFixtures = new byte[4][3][4][2];
	/**
	 * Seven ties: 0 to 3 are the quarter finals, 4 and 5 the semi finals and 6 the final; each
	 * [side] holds a team and its goals.
	 */
	private byte[][][] knockoutSchedule = new byte[7][2][2];
	private byte[] points = new byte[16];
	private byte[] goalDiff = new byte[16];
	/**
	 * order sorted within each group by sortStandings, best team first.
	 */
	private byte[] standings = new byte[16];
	/**
	 * Rows 0 to 2 give each match day's pairings of group positions: 0-1 and 2-3, then 1-2 and
	 * 3-0, then 2-0 and 3-1, so every pair meets once. Row 3 picks standings slots for the quarter
	 * finals; for example 0 and 5 pit group 0's winner against group 1's runner-up.
	 */
	private byte[][] bracketOrder = { { 0, 1, 2, 3 }, { 1, 2, 3, 0 },
			{ 2, 0, 3, 1 }, { 0, 5, 8, 13, 1, 4, 9, 12 } };
	/**
	 * Dribble timer for the computer holder; it restarts at 30 to 70 when negative, and sideways
	 * cuts are allowed while it is above 40.
	 */
	private int shootCooldown = 0;
	/**
	 * Home outfield player (1 to 10) the user steers, or 255 when there is none.
	 */
	private int lastSelectedPlayer = 0;
	/**
	 * The player of each team nearest the ball, refreshed every frame; while a team holds the
	 * ball, its entry is the holder.
	 */
	private int nearestHome = 0, nearestAway = 0;
	/**
	 * Player left out of the nearest search; it takes nearestHome on action 9 and is cleared to -1
	 * after a won challenge.
	 */
	private int passTarget = -1;
	/**
	 * Squared whole-pixel distances from nearestHome and nearestAway to the ball.
	 */
	private long[] nearestDistances = new long[2];
	/**
	 * Sprite holding the ball, or 255 for a loose ball; selectedPiece / 11 gives its team, and
	 * gives 23 for 255.
	 */
	private int selectedPiece = 255;
	/**
	 * When false, the steered player keeps running in its facing direction; when true, it stops
	 * unless a key is held.
	 */
	private boolean switchMode = false;
	/**
	 * Sprint boost per home player in 16.16, added to its step. Action 8 sets it to 400000 (about
	 * 6 px), and run() divides it by 5 each frame, so it reaches 0 after nine frames.
	 */
	private int[] cooldowns = new int[11];
	/**
	 * Shared output of two helpers with different scales. vectorBetween writes 16.16 fractions and
	 * setDirection writes whole steps from -1 to 1, so each reader multiplies by a factor that
	 * fits whichever ran last.
	 */
	private int[] unitVector = new int[2];
	/**
	 * Target of the last kick; goalkeepers track its x while the ball is loose.
	 */
	private int[] lastBallPos = new int[2];
	/**
	 * Height of the ball in whole pixels. It raises the drawn ball; at 15 or more the ball counts
	 * as over the goal and cannot be picked up, with 30 as the limit for goalkeepers.
	 */
	private int chargeLevel = 0;
	/**
	 * A message closes 1500 ms after messageStartMillis. idleStartMillis is the last clock stamp
	 * during play, and the start time of the timed screens 0 and 14 in menus.
	 */
	private long messageStartMillis = -1, idleStartMillis = -1;
	private int messageTimer;
	private boolean messageShowing;

	/**
	 * Challenge chance in percent, indexed by the holder's pitch zone (mirrored when playerSide is
	 * 1). It also sets the distance limit: a squared distance under 50 times the value.
	 */
	private int[] shotPowers = { 5, 10, 5, 15, 25, 15, 40, 50, 40, 90, 90, 90 };

	// animation sequences of players and ball; the last entry of a sequence
	// is the animation that follows
	private int[][][] animationFrames = {
			{ { 1, 0 }, { 2, 1 }, { 3, 2 }, { 4, 3 }, { 5, 4 }, { 6, 5 },
					{ 7, 6 }, { 8, 7 }, { 9, 9, 1, 10, 10, 1, 8 },
					{ 11, 11, 2, 12, 12, 2, 9 }, { 13, 13, 3, 14, 14, 3, 10 },
					{ 15, 15, 4, 16, 16, 4, 11 }, { 17, 17, 5, 18, 18, 5, 12 },
					{ 19, 19, 6, 20, 20, 6, 13 }, { 21, 21, 7, 22, 22, 7, 14 },
					{ 23, 23, 8, 24, 24, 8, 15 }, { 25, 16 }, { 26, 17 },
					{ 27, 18 }, { 28, 19 }, { 29, 20 }, { 30, 21 }, { 31, 22 },
					{ 32, 23 } },
			{ { 33, 0 }, { 33, 34, 1 } } };

	/**
	 * Maps a toGameAction code to a keyStates index, or -1 when it has none. The diagonal keys 1,
	 * 3, 7 and 9 first press or release up (-1) or down (-2) through a nested
	 * keyPressed/keyReleased, then return left or right, so two flags change and pendingKey ends
	 * as the up or down code. Example: KEY_NUM9 sets keyStates[3] through keyPressed(-2), then
	 * returns 1 for right.
	 */
	private int handleKeyAction(int action, boolean pressed) {
		switch (action) {
			case -7:
				return 10;
			case -6:
				return 8;
			case -5:
			case KEY_NUM5:
				return 6;
			case -4:
				return 1;
			case -3:
				return 0;
			case -2:
				return 3;
			case -1:
				return 2;
			case KEY_POUND:
				return 7;
			case KEY_NUM1:
				if (pressed)
					keyPressed(-1);
				else
					keyReleased(-1);
				return 0;
			case KEY_NUM3:
				if (pressed)
					keyPressed(-1);
				else
					keyReleased(-1);
				return 1;
			case KEY_NUM7:
				if (pressed)
					keyPressed(-2);
				else
					keyReleased(-2);
				return 0;
			case KEY_NUM9:
				if (pressed)
					keyPressed(-2);
				else
					keyReleased(-2);
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * Normalises key codes. -998 and -999 become the soft keys -6 and -7. Keypad 2, 4, 5, 6 and 8
	 * become -1 up, -3 left, -5 fire, -4 right and -2 down. Keypad 0, 1, 3, 7 and 9 pass through
	 * unchanged. Any other key goes through getGameAction and stays unchanged when it maps to none
	 * of the five actions.
	 */
	private int toGameAction(int c) {
		if (c == -998) {
			return -6;
		}
		if (c == -999) {
			return -7;
		}
		if (c == -6) {
			return -6;
		}
		if (c == -7) {
			return -7;
		}
		switch (c) {
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM3:
			case KEY_NUM7:
			case KEY_NUM9:
				return c;
			case KEY_NUM2:
				return -1;
			case KEY_NUM4:
				return -3;
			case KEY_NUM5:
				return -5;
			case KEY_NUM6:
				return -4;
			case KEY_NUM8:
				return -2;
			default:
				switch (getGameAction(c)) {
					case UP:
						return -1;
					case LEFT:
						return -3;
					case RIGHT:
						return -4;
					case DOWN:
						return -2;
					case FIRE:
						return -5;
					default:
						return c;
				}
		}
	}

	/**
	 * The codes are consumed later by run(). Pressing fire (index 6) after the final whistle plays
	 * endSound with argument -1 and sets messageTimer to -1.
	 */
	public final void keyPressed(int c) {
		int action = toGameAction(c);
		pendingKey = action;
		pendingAction = handleKeyAction(action, true);
		if (pendingAction >= 0)
			keyStates[pendingAction] = true;

		if (matchOver && pendingAction == 6) {
			playSound(endSound, -1);
			messageTimer = -1;
		}
	}

	/**
	 * Clears only the held flag; pendingKey keeps its value until run() consumes it.
	 */
	public final void keyReleased(int c) {
		releasedAction = handleKeyAction(toGameAction(c), false);
		if (releasedAction >= 0)
			keyStates[releasedAction] = false;
	}

	/**
	 * While paused, the match clock stops and run() handles menu input; showNotify clears the flag
	 * again.
	 */
	public final void hideNotify() {
		super.paused = true;
	}

	public final void showNotify() {
		super.paused = false;
	}

	public TournamentCanvas(USoccer m) {
		midlet = m;
	}

	/**
	 * Returns 0 to |range| - 1; range must not be 0, because % by zero throws.
	 */
	private int randomInt(int range) {
		return Math.abs(random.nextInt()) % Math.abs(range);
	}

	/**
	 * Position of the team in order, divided by 4; a team not found in order yields 4.
	 */
	private byte groupOf(int countryIndex) {
		byte g;
		for (g = 0; g < order.length && order[g] != countryIndex; g++)
			;
		return (byte) (g / 4);
	}

	/**
	 * Turns a simulated rating into goals from 0 to 4: up to 0 gives 0, 1 to 6 gives 1, 7 to 10
	 * gives 2, 11 to 13 gives 3 and more gives 4.
	 */
	private static int ratingBucket(int value) {
		if (value <= 0)
			return 0;
		if (value <= 6)
			return 1;
		if (value <= 10)
			return 2;
		if (value <= 13)
			return 3;
		return 4;
	}

	// plays a fixture; when the user's team takes part it becomes the next match,
	// otherwise the result is simulated from the team ratings
	private void playPairing(byte[] a, byte[] b) {
		// Plays one fixture. When the user's team takes part, the other team becomes teamPick[1]
		// and nothing is simulated: a user listed first gets playerSide 1, listed second gets 0,
		// and userFixture[0] always points at the user's entry.
		if (a[0] == teamPick[0]) {
			teamPick[1] = b[0];
			playerSide = 1;
			userFixture[0] = a;
			userFixture[1] = b;
			return;
		}
		if (b[0] == teamPick[0]) {
			teamPick[1] = a[0];
			playerSide = 0;
			userFixture[1] = a;
			userFixture[0] = b;
			return;
		}
		// Simulated goals are own attack, plus 0 to 9 at random, minus the other side's defence,
		// plus half own midfield. Example: attack 8, a roll of 5, opposing defence 6 and midfield
		// 4 give 9, which is 2 goals.
		a[1] = (byte) ratingBucket(teamStats[(a[0] << 2) + 1]
				+ randomInt(10) - teamStats[(b[0] << 2) + 3]
				+ teamStats[(a[0] << 2) + 2] / 2);
		b[1] = (byte) ratingBucket(teamStats[(b[0] << 2) + 1]
				+ randomInt(10) - teamStats[(a[0] << 2) + 3]
				+ teamStats[(b[0] << 2) + 2] / 2);

		// A draw gives 1 point each and a win gives 3; knockout ties also use points to pick the
		// winner.
		if (a[1] == b[1]) {
			points[a[0]]++;
			points[b[0]]++;
		} else if (a[1] > b[1]) {
			points[a[0]] += 3;
		} else {
			points[b[0]] += 3;
		}
		goalDiff[a[0]] += a[1] - b[1];
		goalDiff[b[0]] += b[1] - a[1];
	}

	/**
	 * Bubble sorts each four-team block of the copied order in place. Only a strict difference in
	 * points or goal difference swaps, so teams that tie keep their draw order.
	 */
	private void sortStandings() {
		// rank the teams of each group by points and goal difference
		System.arraycopy(order, 0, standings, 0, 16);

		for (int group = 0; group < 4; group++) {
			for (int pass = 0; pass < 4; pass++) {
				for (int j = 0; j < 4 - pass - 1; j++) {
					byte a = standings[(group << 2) + j];
					byte b = standings[(group << 2) + j + 1];

					if (points[a] < points[b] || points[a] == points[b]
							&& goalDiff[a] < goalDiff[b]) {
						byte tmp = standings[(group << 2) + j];
						standings[(group << 2) + j] = standings[(group << 2) + j + 1];
						standings[(group << 2) + j + 1] = tmp;
					}
				}
			}
		}
	}

	/**
	 * Writes the tournament into a fresh 175-byte buffer: byte 0 round, 1 the user's team, 2 to 17
	 * order, 18 to 33 points, 34 to 49 goal difference, 50 to 145 the 96 group fixture bytes, 146
	 * to 173 the 28 knockout bytes, and 174 language. loadState reads the same layout, so both
	 * sets of loops must keep the same nesting order.
	 */
	private void saveState() {
		ResourceLoader.saveData = new byte[175];
		ResourceLoader.saveData[0] = round;
		ResourceLoader.saveData[1] = (byte) teamPick[0];
		System.arraycopy(order, 0, ResourceLoader.saveData, 2, 16);
		System.arraycopy(points, 0, ResourceLoader.saveData, 18, 16);
		System.arraycopy(goalDiff, 0, ResourceLoader.saveData, 34, 16);

		int offset = 50;
		for (int outer = 0; outer < 4; outer++) {
			for (int i2 = 0; i2 < 3; i2++) {
				for (int i3 = 0; i3 < 4; i3++) {
					for (int i4 = 0; i4 < 2; i4++) {
						ResourceLoader.saveData[offset++] = groupFixtures[outer][i2][i3][i4];
					}
				}
			}
		}
		for (int i = 0; i < 7; i++) {
			for (int voffset = 0; voffset < 2; voffset++) {
				for (int team = 0; team < 2; team++) {
					ResourceLoader.saveData[offset++] = knockoutSchedule[i][voffset][team];
				}
			}
		}

		ResourceLoader.saveData[174] = (byte) language;
	}

	/**
	 * Restores the saveState layout when ResourceLoader.saveData is non-empty and derives
	 * userGroup from it. Otherwise it only clears hasSavedState and leaves the tournament arrays
	 * unchanged.
	 */
	private void loadState() {
		if (ResourceLoader.saveData != null && ResourceLoader.saveData.length != 0) {
			hasSavedState = true;

			round = ResourceLoader.saveData[0];
			teamPick[0] = ResourceLoader.saveData[1];
			userGroup = groupOf(teamPick[0]);
			System.arraycopy(ResourceLoader.saveData, 2, order, 0, 16);
			System.arraycopy(ResourceLoader.saveData, 18, points, 0, 16);
			System.arraycopy(ResourceLoader.saveData, 34, goalDiff, 0, 16);

			int offset = 50;
			for (int outerk = 0; outerk < 4; outerk++) {
				for (int k = 0; k < 3; k++) {
					for (int team = 0; team < 4; team++) {
						for (int j = 0; j < 2; j++) {
							groupFixtures[outerk][k][team][j] = ResourceLoader.saveData[offset++];
						}
					}
				}
			}
			for (int i = 0; i < 7; i++) {
				for (int voffset = 0; voffset < 2; voffset++) {
					for (int team = 0; team < 2; team++) {
						knockoutSchedule[i][voffset][team] = ResourceLoader.saveData[offset++];
					}
				}
			}
			language = ResourceLoader.saveData[174];
			return;
		}
		hasSavedState = false;
	}

	/**
	 * Opens the main menu and resets its scroll. Menu music starts only while currentMusic is 0 or
	 * more; setting it to -1 stops repeated calls from restarting the music.
	 */
	private void returnToMenu() {
		menu = 1;
		menuFirst = 1;
		menuOffsetY = 0;
		menuHeight = 0;
		menuScrollTarget = 0;
		if (currentMusic >= 0) {
			playSound(menuMusic, 0);
		}
		currentMusic = -1;
	}

	/**
	 * Saves and persists, plays the current round's fixtures through playPairing, increments round
	 * and chooses the result screen. It picks 10 when the user has no match (teamPick[1] stays
	 * -1), 9 when teamPick[1] equals teamPick[0], and otherwise 8, which shows the next match.
	 */
	private void advanceRound() {
		saveState();
		ResourceLoader.persist(true);
		teamPick[1] = -1;
		sortStandings();

		allowExtraTime = true;
		switch (round) {
			// Round 0 has no break, so the draw and match day 0 happen in the same call.
			case 0:
				// draw the group fixtures, then play the first match day
				for (int pool = 0; pool < 4; pool++) {
					for (int slot = 0; slot < 3; slot++) {
						for (int team = 0; team < 4; team++) {
							// Example: pool 1, slot 1 uses bracketOrder[1] = {1, 2, 3, 0}, so
							// order[5] meets order[6] and order[7] meets order[4].
							groupFixtures[pool][slot][team][0] = order[(pool << 2)
									+ bracketOrder[slot][team]];
							groupFixtures[pool][slot][team][1] = -1;
						}
					}
				}
			case 1:
			case 2:
				// Group matches may end level, so no extra time is played.
				allowExtraTime = false;
				for (int outer = 0; outer < 4; outer++) {
					playPairing(groupFixtures[outer][round][0],
							groupFixtures[outer][round][1]);
					playPairing(groupFixtures[outer][round][2],
							groupFixtures[outer][round][3]);
				}
				break;
			case 3:
				// quarter finals
				for (int i = 0; i < 16; i++) {
					// Each knockout winner is decided by the points from playPairing or from the
					// user's match, so points start again from 0.
					points[i] = 0;
				}
				for (int pairing = 0; pairing < 4; pairing++) {
					for (int side = 0; side < 2; side++) {
						knockoutSchedule[pairing][side][0] = standings[bracketOrder[3][(pairing << 1)
								+ side]];
						knockoutSchedule[pairing][side][1] = -1;
					}
					playPairing(knockoutSchedule[pairing][0],
							knockoutSchedule[pairing][1]);
				}
				break;
			case 4:
				// semi finals
				for (int outer = 0; outer < 2; outer++) {
					for (int side = 0; side < 2; side++) {
						// The winner of quarter final 2 * outer + side is the team with more
						// points; equal points pick the second team.
						knockoutSchedule[outer + 4][side][0] = points[knockoutSchedule[(outer << 1)
								+ side][0][0]] > points[knockoutSchedule[(outer << 1)
								+ side][1][0]] ? knockoutSchedule[(outer << 1) + side][0][0]
								: knockoutSchedule[(outer << 1) + side][1][0];
						knockoutSchedule[outer + 4][side][1] = -1;
					}
					playPairing(knockoutSchedule[outer + 4][0],
							knockoutSchedule[outer + 4][1]);
				}
				break;
			case 5:
				// final
				for (int seed = 0; seed < 2; seed++) {
					// Each final place goes to the side with more goals in its semi final; level
					// goals pick the second team.
					knockoutSchedule[6][seed][0] = knockoutSchedule[seed + 4][0][1] > knockoutSchedule[seed + 4][1][1] ? knockoutSchedule[seed + 4][0][0]
							: knockoutSchedule[seed + 4][1][0];
					knockoutSchedule[6][seed][1] = -1;
				}
				playPairing(knockoutSchedule[6][0], knockoutSchedule[6][1]);
				break;
			case 6:
				// tournament over; teamPick[1] equals teamPick[0] when the user won
				if (knockoutSchedule[6][0][1] > knockoutSchedule[6][1][1]) {
					// teamPick[1] stays -1 unless the user's team won the final.
					if (knockoutSchedule[6][0][0] == teamPick[0]) {
						teamPick[1] = teamPick[0];
					}
				} else if (knockoutSchedule[6][1][0] == teamPick[0]) {
					teamPick[1] = teamPick[0];
				}
				hasSavedState = false;
				// -1 after the round++ below; the record keeps no finished tournament
				round = -2;
				// Marks the stored record as holding no tournament before it is persisted.
				ResourceLoader.saveData[0] = -1;
				ResourceLoader.persist(true);
				break;
			default:
				break;
		}

		round++;

		if (teamPick[1] == -1) {
			menu = 10;
		} else if (teamPick[1] == teamPick[0]) {
			menu = 9;
		} else {
			menu = 8;
		}
		menuFirst = 4;
		menuOffsetY = 0;
		menuHeight = 0;
		menuScrollTarget = 0;
	}

	/**
	 * Adds (stat - 3) / 16 of value, using the given rating of the team picked on that side.
	 * Example: value 40 with stat 7 gives 40 + 160 / 16 = 50, and stat 3 leaves the value
	 * unchanged.
	 */
	private int adjustByStat(int value, int side, int stat) {
		return value + (value * (teamStats[(teamPick[side] << 2) + stat] - 3) >> 4);
	}

	/**
	 * Sets up shootout kick number kick, with teams alternating by parity, or ends the match once
	 * the result is settled.
	 */
	private void runPenaltyKick(int kick) {
		playSound(whistleSound, 1);
		shootoutActive = true;
		// Checked only after both teams have kicked equally often. From kick 10 on, the first
		// difference wins; before that, a lead bigger than the kicks each team has left (5 - kick
		// / 2) wins. Example: kick 6 at 3-0 leaves 2 each, and 3 > 0 + 2 ends the shootout.
		if (kick >= 10 && kick % 2 == 0 && scores[0] != scores[1] || kick < 10
				&& kick % 2 == 0
				&& Math.max(scores[0], scores[1]) > Math.min(scores[0],
						scores[1]) + (5 - kick / 2)) {
			matchOver = true;
			shootoutActive = false;
			messageShowing = true;
			playSound(endSound, 1);
			return;
		}
		// The taker is sprite 9 or 20. The positions below are 16.16 values; for example 40370176
		// is 616 px.
		selectedPiece = kick % 2 * 11 + 9;
		playerSide = kick % 2;
		setupKickoff(0, kick % 2);

		// The other team's sprite 9 or 20 waits at y 104 px. The kicking team's goalkeeper goes to
		// y 50 px and the other goalkeeper to y 670 px, all at the spot's x.
		int[] opponent = (int[]) sprites.elementAt((kick + 1) % 2 * 11 + 9);
		opponent[1] = opponent[6] = targetX;
		opponent[7] = 6815744;
		opponent[2] = 6815744;

		int[] kicker = (int[]) sprites.elementAt(selectedPiece);
		kicker[9] = 50;
		setAnimation(kicker, 0);
		// The user aims when the taker is on team 0.
		userTurn = kicker[13] == 0;
		messageShowing = true;
		kicker[1] = kicker[6] = targetX;
		kicker[7] = 40370176;
		kicker[2] = 40370176;

		int[] keeper = (int[]) sprites.elementAt(kick % 2 * 11);
		keeper[1] = keeper[6] = targetX;
		keeper[7] = 3276800;
		keeper[2] = 3276800;

		int[] defender = (int[]) sprites.elementAt((kick + 1) % 2 * 11);
		defender[1] = defender[6] = targetX;
		defender[7] = 43909120;
		defender[2] = 43909120;
		setAnimation(defender, 4);
	}

	/**
	 * Prepares a penalty restart in phase 8. The spot is at x 313 px, with y 44 px when rowOffset
	 * is 1 and 676 px otherwise; column 1 moves the kick point to a random x from 252 to 371 px.
	 * Delays 840 and 860 select the fieldLayouts rows that place the other players.
	 */
	private void setupKickoff(int rowOffset, int column) {
		playSound(whistleSound, 1);
		matchPhase = 8;
		kickDelayFar = 840;
		kickDelayNear = 860;
		targetX = 20512768;
		savedX = 20512768;
		if (rowOffset == 1) {
			targetY = 2883584;
			savedY = 2883584;
		} else {
			targetY = 44302336;
			savedY = 44302336;
		}
		if (column == 1) {
			savedX = 16515072 + (randomInt(120) << 16);
		}
	}

	/**
	 * Credits a goal to the team that was not defending the goal reached. Side 1 is the top goal,
	 * so with playerSide 1 it counts for team 0. Blocks for 500 ms through waitFrame. Outside a
	 * shootout a kick-off follows; in a shootout the ball goes back to the spot.
	 */
	private void scoreGoal(int side) {
		playSound(goalSound, 1);
		waitFrame(500);

		messageShowing = true;
		sideIndex = playerSide == side ? 0 : 1;
		scores[sideIndex]++;
		if (!shootoutActive) {
			resetKickoff();
			return;
		}
		// The ball is always record 22; every speed, direction and lift slot is cleared so that it
		// stays still.
		int[] ball = (int[]) sprites.elementAt(22);
		ball[6] = 20447232;
		ball[1] = 20447232;
		ball[7] = 40370176;
		ball[2] = 40370176;
		ball[8] = 0;
		ball[7] = 0;
		ball[6] = 0;
		ball[11] = 0;
		ball[10] = 0;
		ball[9] = 0;
		ball[12] = 0;
	}

	/**
	 * Restart taken by a goalkeeper (sprite 0 or 11) after the ball crossed a goal line; side 1
	 * means the top line and 0 the bottom line. The keeper of the team defending that line moves
	 * to (232, 40 px) or (392, 680 px), except during a shootout. Only when that keeper belongs to
	 * team 0 is the ball placed beside it for the user to aim. updateMatch ends phase 3 once the
	 * keeper reaches its spot.
	 */
	private void setupCornerKick(int side) {
		playSound(whistleSound, 1);
		waitFrame(500);

		messageShowing = true;
		if (side == 1) {
			selectedPiece = playerSide == 0 ? 0 : 11;
		} else {
			selectedPiece = playerSide == 0 ? 11 : 0;
		}
		int[] piece = (int[]) sprites.elementAt(selectedPiece);
		int[] ball = (int[]) sprites.elementAt(22);
		if (side == 1) {
			if (!shootoutActive) {
				piece[1] = 15204352;
				piece[6] = 15204352;
				piece[2] = 2621440;
			}
			if (playerSide == 0) {
				setPieceTarget(piece, 0);
				ball[1] = piece[1];
				ball[2] = piece[2] + 655360;
				userTurn = true;
			}
		} else {
			if (!shootoutActive) {
				piece[1] = 25690112;
				piece[6] = 25690112;
				piece[2] = 44564480;
			}
			if (playerSide == 1) {
				setPieceTarget(piece, 4);
				ball[1] = piece[1];
				ball[2] = piece[2] - 655360;
				userTurn = true;
			}
		}

		if (shootoutActive) {
			userTurn = false;
		}
		targetX = 20447232;
		savedX = 20447232;
		targetY = 23592960;
		savedY = 23592960;
		matchPhase = 3;
		kickDelayFar = 840;
		kickDelayNear = 860;
	}

	/**
	 * Only sets the animation; index 0 faces down and index 4 faces up.
	 */
	private void setPieceTarget(int[] spr, int index) {
		setAnimation(spr, index);
	}

	/**
	 * Stage 0 loads everything shared by menus and matches from main.tmr, in the file's fixed
	 * order. Stage 1 loads the two teams' formations and the match sprites. An exception in stage
	 * 0 returns early, keeping whatever was read so far.
	 */
	final void loadStage(int number) {
		switch (number) {
			case 0:
				ResourceLoader.persist(false);
				loadState();
				// The screen constants are replaced by the real canvas size here.
				screenWidthFixed = getWidth() << 16;
				screenHeightFixed = getHeight() << 16;
				centerXFixed = screenWidthFixed >> 1;
				centerYFixed = screenHeightFixed >> 1;
				releaseBuffer();

				// Reads must follow the file's order: background, banner and logo images, the
				// language count, and then the block below.
				super.resource.open("/main.tmr");
				byte[] backgroundImageBytes = super.resource.readBytes();
				backgroundImage = Image.createImage(backgroundImageBytes, 0,
						backgroundImageBytes.length);
				byte[] bannerImageBytes = super.resource.readBytes();
				bannerImage = Image.createImage(bannerImageBytes, 0, bannerImageBytes.length);
				byte[] logoImageBytes = super.resource.readBytes();
				logoImage = Image.createImage(logoImageBytes, 0, logoImageBytes.length);

				languageCount = super.resource.readInts()[0];
				DataInputStream is = super.resource.getInput();
				try {
					System.out.println("DBG load1 ");
					teamColors = super.resource.readShorts();
					teamFormations = resource.readSmallBytes();
					teamStats = resource.readSmallBytes();

					menuMusic = storeSound();
					goalSound = storeSound();
					whistleSound = storeSound();
					periodSound = whistleSound;
					endSound = whistleSound;
					passSound = -1;
					System.out.println("DBG load2 ");
					for (int i = 0; i < 4; i++) {
						byte[] imageBytes = super.resource.readBytes();
						buttonImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);
					}
					for (int i = 0; i < 5; i++) {
						byte[] imageBytes = super.resource.readBytes();
						panelImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);
					}
					for (int i = 0; i < 4; i++) {
						byte[] imageBytes = super.resource.readBytes();
						statIcons[i] = Image.createImage(imageBytes, 0, imageBytes.length);
					}
					byte[] pieceButtonBytes = super.resource.readBytes();
					buttonImages[4] = Image.createImage(pieceButtonBytes, 0, pieceButtonBytes.length);
					for (int i = 0; i < 2; i++) {
						byte[] imageBytes = super.resource.readBytes();
						cornerImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);
					}
					byte[] softKeyBytes = super.resource.readBytes();
					softKeyImage = Image.createImage(softKeyBytes, 0, softKeyBytes.length);
					byte[] scoreBoxBytes = super.resource.readBytes();
					scoreBox = Image.createImage(scoreBoxBytes, 0, scoreBoxBytes.length);
					System.out.println("DBG load3 ");

					byte[] fontBytes = super.resource.readBytes();
					super.fontImage = Image.createImage(fontBytes, 0, fontBytes.length);
					fontRows = resource.readStrings();
					super.indices = super.resource.readInts();

					// build the glyph table: x offset, row y and width of each character
					int yOffsetTemp = super.indices[2];
					super.charMetrics = new int[256][3];
					int gridIndex = 4;
					// indices[1] is the number of font rows, indices[2] the first row's y and
					// indices[3] the row height minus 1; from indices[4] on come the right edges
					// of the glyphs in row order. Each glyph starts one pixel past the previous
					// edge, so edges 5 and then 9 give x 0 with width 6, then x 6 with width 4.
					for (int row = 0; row < super.indices[1]; row++) {
						int colPointer = 0;
						int currentRunAdvance = -1;
						while (colPointer < fontRows[row].length()) {
							int charBucketIndex = fontRows[row].charAt(colPointer);
							if (charBucketIndex < 0) {
								charBucketIndex += 256;
							}
							super.charMetrics[charBucketIndex][0] = currentRunAdvance + 1;
							super.charMetrics[charBucketIndex][1] = yOffsetTemp;
							super.charMetrics[charBucketIndex][2] = super.indices[gridIndex]
									- currentRunAdvance;
							currentRunAdvance = super.indices[gridIndex];
							colPointer++;
							gridIndex++;
						}
						yOffsetTemp += super.indices[3] + 1;
					}
					super.lineHeight = super.indices[3] + 1;
					System.out.println("DBG load4 ");
					for (int i = 0; i < 16; i++) {
						System.out.println("DBG load5 ");
						byte[] flagBytes = super.resource.readBytes();
						System.out.println("DBG load6 ");
						flagImages[i] = Image.createImage(flagBytes, 0, flagBytes.length);
						System.out.println("DBG load7 ");
					}
					System.out.println("DBG load8 ");
					loadTileSheet();
					System.out.println("DBG load9 ");
					// Skips one int before the map data.
					is.readInt();
					System.out.println("DBG load10 ");
					super.resource.readMap(is);
					System.out.println("DBG load11 ");
					super.resource.close();
					System.out.println("DBG load12 ");
					// A negative language means none has been chosen yet, so pendingLanguage is
					// used.
					if (language < 0) {
						loadLanguage(pendingLanguage);
					} else {
						loadLanguage(language);
					}
					System.out.println("DBG load13 ");
				} catch (Exception e) {
					return;
				}
				break;
			case 1:
				loading = true;
				releaseBuffer();
				// Each table slot is nulled and garbage collected before its replacement is read,
				// so the old table is no longer referenced while the new one loads.
				fieldLayouts[0] = null;
				System.gc();
				resource.open(layoutNames[teamFormations[teamPick[0]]] + ".tmr");
				fieldLayouts[0] = super.resource.readShorts();
				fieldLayouts[1] = null;
				System.gc();
				resource.open(layoutNames[teamFormations[teamPick[1]]] + ".tmr");
				fieldLayouts[1] = super.resource.readShorts();
				super.resource.close();
				super.resource.open("/match.tmr");
				clearCache();
				// Sprite sheets go into slots 0 to 31 and single sprites into 96 to 99;
				// updatePlayerSprites then recolours 0 to 95 by team.
				for (int j = 0; j < 32; j++) {
					System.out.println("DBG check " + j);
					loadSpriteSheet(super.resource.readBytes(), j, 100, 32);
				}
				for (int j = 96; j < 100; j++) {
					System.out.println("DBG check1 " + j);
					loadSprite(super.resource.readBytes(), j);
				}
				super.resource.close();
				updatePlayerSprites();
				// The buffer is the screen size plus 16, rounded up to a multiple of 16: a width
				// of 176 gives (176 + 31) >> 4 << 4 = 192.
				createBuffer(getWidth() + 16 + 15 >> 4 << 4,
						getHeight() + 16 + 15 >> 4 << 4);
				loading = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the four string tables of that language in file order, then saves and persists so that
	 * the choice is stored with the record.
	 */
	private void loadLanguage(int l) {
		language = l;
		if (language < 0 || language >= languageCount) {
			language = 0;
		}
		resource.open("/Lang" + language + ".tmr");
		menuTexts = super.resource.readStrings();
		creditsTexts = super.resource.readStrings();
		helpTexts = super.resource.readStrings();
		teamNames = super.resource.readStrings();
		super.resource.close();
		System.gc();
		saveState();
		ResourceLoader.persist(true);
	}

	/**
	 * Recolours sprites 0 to 31 with team 0's kit, 32 to 63 with team 1's kit and 64 to 95 in
	 * grey. In menus only the team being picked is recoloured: team 1 on menu 3, team 0 on any
	 * other menu.
	 */
	private void updatePlayerSprites() {
		kitChoice[1] = 0;
		kitChoice[0] = 0;
		// teams of equal first stat use the second kit
		if (teamStats[teamPick[0] << 2] == teamStats[teamPick[1] << 2]
				&& !ResourceLoader.inMenus) {
			// Only in a match; the second kit goes to a randomly chosen team.
			kitChoice[randomInt(2)] = 6;
		}

		if (ResourceLoader.inMenus && menu != 3 || !ResourceLoader.inMenus) {
			// base is the first of the kit's six values: 12 per team, plus kitChoice.
			int base = teamPick[0] * 12 + kitChoice[0];
			for (int i = 0; i < 32; i++) {
				recolorSprite(i, teamColors[base], teamColors[base + 1],
						teamColors[base + 2], teamColors[base + 3],
						teamColors[base + 4], teamColors[base + 5]);
			}
		}

		if (ResourceLoader.inMenus && menu == 3 || !ResourceLoader.inMenus) {
			int base = teamPick[1] * 12 + kitChoice[1];
			for (int i = 32; i < 64; i++) {
				recolorSprite(i, teamColors[base], teamColors[base + 1],
						teamColors[base + 2], teamColors[base + 3],
						teamColors[base + 4], teamColors[base + 5]);
			}
		}

		// Goalkeepers use this grey range through their frame offset of 64.
		for (int i = 64; i < 96; i++) {
			recolorSprite(i, 128, 128, 128, 40, 40, 40);
		}
	}

	/**
	 * Sets everyone up for a kick-off in phase 1 with kickoffWait 100. Outfield targets come from
	 * fieldLayouts at 740 for the team in sideIndex and at 720 for the other team; team
	 * playerSide's targets are mirrored (624 - x, 720 - y) into the top half. Unless kickoffReady
	 * is set, players also start spread along the halfway line, at y 350 or 370 px.
	 */
	private void resetKickoff() {
		matchPhase = 1;
		selectedPiece = 255;
		powerBarShown = false;
		chargeLevel = 0;
		kickoffWait = 100;
		if (elapsedMillis == 0) {
			sideIndex = period % 2;
		}
		int[] formationOffset = { sideIndex == 0 ? 740 : 720,
				sideIndex == 1 ? 740 : 720 };

		int walk = 0;
		// walk counts the shorts read from the layout, two per outfield player, and restarts at
		// sprite 11.
		for (int i = 0; i < 23; i++) {
			int[] si = (int[]) sprites.elementAt(i);

			switch (si[0]) {
				case 0:
					if (i == 11) {
						walk = 0;
					}
					si[13] = i / 11;
					if (!kickoffReady) {
						si[1] = walk * 327680;
					}
					if (si[13] == playerSide) {
						if (!kickoffReady) {
							si[2] = 22937600 - randomInt(5);
						}
						if (i != 0 && i != 11) {
							// Example: the layout pair (100, 200) becomes the target (524, 520 px)
							// for the mirrored team.
							si[6] = 40894464 - (fieldLayouts[playerSide][formationOffset[playerSide]
									+ walk++] << 16);
							si[7] = 47185920 - (fieldLayouts[playerSide][formationOffset[playerSide]
									+ walk++] << 16);
						}
						// Slot 8 holds the facing to show on arrival, plus 1: 1 down, 3 left, 5
						// up, 7 right.
						if (i % 11 == 10) {
							si[8] = 3;
						} else if (i % 11 == 9) {
							si[8] = 7;
						} else {
							si[8] = 1;
						}
					} else {
						if (!kickoffReady) {
							si[2] = 24248320 + randomInt(5);
						}
						if (i != 0 && i != 11) {
							si[6] = fieldLayouts[playerSide == 1 ? 0 : 1][formationOffset[playerSide == 1 ? 0
									: 1] + walk++] << 16;
							si[7] = fieldLayouts[playerSide == 1 ? 0 : 1][formationOffset[playerSide == 1 ? 0
									: 1] + walk++] << 16;
						}
						if (i % 11 == 10) {
							si[8] = 7;
						} else if (i % 11 == 9) {
							si[8] = 3;
						} else {
							si[8] = 5;
						}
					}
					si[12] = 0;
					si[11] = 0;
					si[9] = 0;

					// Outfield frames start at 0 or 32 by team. Goalkeepers use the range from 64
					// and stand at the middle of their goal line (312 px, y 40 or 680).
					if (i != 0 && i != 11) {
						si[15] = 32 * si[13];
						break;
					}
					if (si[13] == playerSide) {
						si[7] = 2621440;
					} else {
						si[7] = 44564480;
					}
					si[6] = 20447232;
					si[15] = 64;
					break;
				case 1:
					// The ball goes back to the centre spot, 312 by 360 px, with all motion
					// cleared.
					si[1] = 20447232;
					si[2] = 23592960;
					si[8] = 0;
					si[7] = 0;
					si[6] = 0;
					si[11] = 0;
					si[10] = 0;
					si[9] = 0;
					si[12] = 0;
					si[15] = 64;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws a framed panel from x to the mirrored right edge (width - x) and from y + i2 down to
	 * i3. panelImages[4] is tiled inside, [3] runs along the top (rotated 180 degrees) and the
	 * bottom, [1] along the sides (mirrored on the right), and [0] and [2] form the corners. The
	 * clip is set per part and restored to 800 by 800. Returns y + i2 + 10, where content can
	 * start.
	 */
	private int drawPanel(Graphics g, int x, int y, int i2, int i3) {
		g.setClip(x + panelImages[4].getWidth(), y + i2 + panelImages[4].getHeight(),
				getWidth() - (x + panelImages[4].getWidth()) - (x + panelImages[4].getWidth()),
				i3 - (y + i2 + panelImages[4].getHeight()));
		for (int i = x + panelImages[4].getWidth(); i < getWidth()
				- (x + panelImages[4].getWidth()); i += panelImages[4].getWidth()) {
			for (int i4 = y + i2 + panelImages[4].getHeight(); i4 < i3; i4 += panelImages[4].getHeight()) {
				g.drawRegion(panelImages[4], 0, 0, panelImages[4].getWidth(),
						panelImages[4].getHeight(), 0, i, i4, 0);
			}
		}

		g.setClip(x + panelImages[4].getWidth(), 0, getWidth()
				- (x + panelImages[4].getWidth()) - (x + panelImages[4].getWidth()), 800);
		for (int i = x + panelImages[3].getWidth(); i < getWidth()
				- (x + panelImages[4].getWidth()); i += panelImages[3].getWidth()) {
			g.drawRegion(panelImages[3], 0, 0, panelImages[3].getWidth(),
					panelImages[3].getHeight(), 3, i, y + i2, 0);
			g.drawRegion(panelImages[3], 0, 0, panelImages[3].getWidth(),
					panelImages[3].getHeight(), 0, i, i3, 0);
		}

		g.setClip(0, y + i2 + panelImages[4].getHeight(), 800, i3 - (y + i2 + panelImages[4].getHeight()));
		for (int i4 = y + i2 + panelImages[1].getHeight(); i4 < i3; i4 += panelImages[2].getHeight()) {
			g.drawRegion(panelImages[1], 0, 0, panelImages[1].getWidth(),
					panelImages[1].getHeight(), 2, getWidth()
							- (x + panelImages[4].getWidth()), i4, 0);
			g.drawRegion(panelImages[1], 0, 0, panelImages[1].getWidth(),
					panelImages[1].getHeight(), 0, x, i4, 0);
		}

		g.setClip(0, 0, 800, 800);
		g.drawImage(panelImages[0], x, y + i2, 0);
		g.drawRegion(panelImages[0], 0, 0, panelImages[0].getWidth(),
				panelImages[0].getHeight(), 2, getWidth()
						- (x + panelImages[4].getWidth()), y + i2, 0);
		g.drawRegion(panelImages[2], 0, 0, panelImages[0].getWidth(),
				panelImages[0].getHeight(), 2, getWidth()
						- (x + panelImages[4].getWidth()), i3, 0);
		g.drawImage(panelImages[2], x, i3, 0);
		return i2 + (y + 10);
	}

	/**
	 * Starts a fresh match: clears scores, clock and flags, rebuilds the sprite records and places
	 * them for kick-off. playerSide keeps the value playPairing set in a tournament and is 1 for a
	 * single match.
	 */
	private void resetMatch() {
		aimTicks = 0;
		idleStartMillis = -1;
		eventPending = false;
		matchOver = false;
		period = 0;
		penaltyIndex = 0;
		messageTimer = 0;
		elapsedMillis = 0;
		scores[1] = 0;
		scores[0] = 0;
		aimPulse = 983040;
		userTurn = false;
		kickoffReady = false;
		super.paused = false;
		dirty = false;
		selectedIndex = 10;
		excludedPiece = 255;
		pendingKey = 0;
		visibleCount = 0;
		sideIndex = 0;
		if (!hasSavedState) {
			playerSide = 1;
		}
		cameraX = 0;
		cameraY = 23592960;
		savedX = 20447232;
		savedY = 23592960;
		messageShowing = false;
		// A half lasts 150 s when ResourceLoader.musicEnabled is true and 300 s otherwise; extra
		// time later divides this by 3.
		if (ResourceLoader.musicEnabled) {
			matchLength = 150000;
		} else {
			matchLength = 300000;
		}
		createBuffer(getWidth() + 16 + 15 >> 4 << 4,
				getHeight() + 16 + 15 >> 4 << 4);

		// Rebuilt from scratch for each match: 22 players, then the ball at index 22, which other
		// code reads by index.
		sprites.removeAllElements();
		int i = 0;
		try {
			for (; i < 23; i++) {
				int[] si = new int[16];
				if (i != 22) {
					si[0] = 0;
				} else {
					si[0] = 1;
				}
				si[4] = 0;
				sprites.addElement(si);
			}
		} catch (Throwable e) {
		}

		playSound(goalSound, 1);
		resetKickoff();
		System.gc();
		pendingKey = 0;
	}

	/**
	 * onOff 1 draws button backgrounds with the shared button image 4. Any other value draws a
	 * group table with flags and no buttons.
	 */
	private int drawMenuOption(String[] s, boolean[] wc, Graphics g, int x,
			int y, boolean b, int onOff, boolean keepState, int option) {
		if (onOff == 1) {
			return drawTextBlock(s, wc, g, x, y, b, true, keepState, false,
					true, false);
		}
		return drawTextBlock(s, wc, g, x, y, b, false, keepState, false,
				true, true);
	}

	/**
	 * Draws plain text, or buttons when onOff is set, with no panel, shared button or flags.
	 */
	private int drawMenuText(String[] s, boolean[] wc, Graphics g, int x,
			int y, boolean b, boolean onOff, boolean keepState, int option) {
		return drawTextBlock(s, wc, g, x, y, b, onOff, keepState, false, false,
				false);
	}

	/*
	 * Draws a column of texts centred on x. b selects centred text, onOff
	 * draws button backgrounds, panel draws a scrolling panel, drawButtons
	 * uses the selected button image and groupTable draws a group table with
	 * team flags. Returns the height used.
	 */
	private int drawTextBlock(String[] s, boolean[] wc, Graphics g, int x,
			int y, boolean b, boolean onOff, boolean keepState,
			boolean panel, boolean drawButtons, boolean groupTable) {
		// Panels always start at y 30.
		if (panel) {
			y = 30;
		}

		// The column is the widest text plus 5 and any text shift, capped at screen width minus 30
		// for panels and group tables, then widened by 4.
		int wid = 0;
		int length = s.length;
		for (int i = 0; i < length; i++) {
			int sw = stringWidth(s[i], 0, s[i].length()) + 5;
			if (textShift != 0) {
				sw += Math.abs(textShift);
			}
			if (sw > wid) {
				wid = sw;
			}
			if ((groupTable || panel) && wid > getWidth() - 30) {
				wid = getWidth() - 30;
			}
		}

		wid += 4;
		int buttonHeight = super.lineHeight;
		int origy = 0;
		// With buttons, each row is one button image high and origy centres the text inside it.
		if (onOff) {
			buttonHeight = buttonImages[0].getHeight();
			origy = buttonImages[0].getHeight() / 2 - super.lineHeight / 2;
		}
		buttonHeight += 3;
		int totalButtonHeight = buttonHeight * length;
		totalButtonHeight--;
		if (groupTable) {
			drawPanel(g, 10, y, origy - 10, y + origy + totalButtonHeight - 10);
		}
		if (panel) {
			drawPanel(g, 10, y, origy, getHeight() - getHeight() / 5);
			g.setClip(10, y + panelImages[0].getHeight(), getWidth()
					- panelImages[4].getWidth() - 10, getHeight()
					- getHeight() / 5 - y - panelImages[0].getHeight());
		}
		// Too tall for the screen: the block starts at menuOffsetY, which run() scrolls, and
		// menuHeight records its height for the scroll limit.
		if (totalButtonHeight > getHeight() - (panel ? getHeight() / 5 : 0)) {
			y = menuOffsetY;
			if (panel) {
				menuHeight = totalButtonHeight + getHeight() / 5;
			} else {
				menuHeight = totalButtonHeight;
			}
		} else if (panel) {
			y += panelImages[0].getHeight();
		}
		menuX = x - (wid >> 1) + 1;
		if (textShift > 0) {
			menuX += textShift;
		}
		int textX;
		if (textShift > 0) {
			textX = x + 1 + textShift / 2;
		} else if (textShift < 0) {
			textX = x + 1 + textShift / 2;
		} else {
			textX = x + 1;
		}
		int lwx = 0;
		int centerX = x;
		int lp = 0;
		for (int i = 0; i < length; i++) {
			if (groupTable) {
				x = centerX - stringWidth(s[i], 0, s[i].length()) / 2;
			}
			// On the pause menu, each entry's highlight comes from menuEnabled.
			if (menu == 11) {
				keepState = menuEnabled[menu][i];
			}

			// Button image: 4 with drawButtons; 2 or 3 for highlighted entries; 0 or 1 otherwise.
			// Callers pass menuCursor != index, so wc[i] false marks the cursor entry and selects
			// 3 or 1.
			if (drawButtons && onOff) {
				g.drawImage(buttonImages[4], (getWidth() - buttonImages[4].getWidth()) / 2,
						y + (buttonHeight * i + 1), 0);
			} else if (onOff && keepState && (wc == null || wc[i])) {
				g.drawImage(buttonImages[2], (getWidth() - buttonImages[2].getWidth()) / 2,
						y + (buttonHeight * i + 1), 0);
			} else if (onOff && keepState && !wc[i]) {
				g.drawImage(buttonImages[3], (getWidth() - buttonImages[3].getWidth()) / 2,
						y + (buttonHeight * i + 1), 0);
			} else if (onOff && (wc == null || wc[i])) {
				g.drawImage(buttonImages[0], (getWidth() - buttonImages[0].getWidth()) / 2,
						y + (buttonHeight * i + 1), 0);
			} else if (onOff && !wc[i]) {
				g.drawImage(buttonImages[1], (getWidth() - buttonImages[1].getWidth()) / 2,
						y + (buttonHeight * i + 1), 0);
			}
			if (stringWidth(s[i], 0, s[i].length()) + 5 > wid) {
				// too wide: break the text at a space into two lines
				for (int k = s[i].length() / 2 + 4; k >= 0; k--) {
					if (s[i].charAt(k) == ' ') {
						if (b) {
							drawString(s[i].substring(0, k), 12, textX, y + buttonHeight * i + 1 + origy, -1, -1, g);
						} else {
							drawString(s[i].substring(0, k), 9, x, y + buttonHeight * i + 1 + origy, -1, -1, g);
						}
						if (groupTable) {
							drawFlag(standings[(userGroup << 2) + i], g, 25, y + buttonHeight * i + 1 + origy);
						}
						// The wrapped second line pushes every later row down through origy and
						// adds to menuHeight.
						origy += buttonHeight + 1;
						lp += buttonHeight + 1;
						if (b) {
							drawString(s[i].substring(k, s[i].length()), 12, textX, y + buttonHeight * i + 1 + origy, -1, -1, g);
						} else {
							drawString(s[i].substring(k, s[i].length()), 9, x, y + buttonHeight * i + 1 + origy, -1, -1, g);
						}
						menuHeight += buttonHeight + 1;
						break;
					}
				}
			} else {
				if (b) {
					drawString(s[i], 12, textX, y + buttonHeight * i + 1 + origy, -1, -1, g);
				} else {
					drawString(s[i], 9, x, y + buttonHeight * i + 1 + origy, -1, -1, g);
				}
				if (groupTable) {
					drawFlag(standings[(userGroup << 2) + i], g, 25, y
							+ buttonHeight * i + 1 + origy
							+ super.lineHeight / 2
							- flagImages[0].getHeight() / 2);
				}
			}
			// Height used so far, including lines added by wrapping; the last value is returned.
			lwx = buttonHeight * (i + 1) + lp;
		}

		if (textShift > 0) {
			menuX -= textShift;
		}
		textShift = 0;
		return lwx;
	}

	/**
	 * Draws a panel with four rows of rating icons for the team; the fourth row is an overall
	 * value of (3 attack + 3 midfield + 2 defence - 8) / 4. Example: 8, 6 and 5 give (24 + 18 + 10
	 * - 8) / 4 = 11 icons. Returns a y just below the last row.
	 */
	private int drawTeamStats(int team, Graphics g, int x, int y) {
		System.out.println("DBGcenterY " + y);
		int lwx = 0;
		int[] stats = new int[4];
		stats[0] = teamStats[(team << 2) + 1]; // attack
		stats[1] = teamStats[(team << 2) + 2]; // midfield
		stats[2] = teamStats[(team << 2) + 3]; // defence
		stats[3] = (teamStats[(team << 2) + 1] * 3
				+ teamStats[(team << 2) + 2] * 3 + (teamStats[(team << 2) + 3] << 1) - 8) / 4;

		int inWidth = super.lineHeight + 10;
		inWidth += 10;
		int nMenuOffsetY = drawPanel(g, 9, y, inWidth, y + inWidth + (super.lineHeight << 2));

		for (int i = 0; i < 4; i++) {
			lwx = nMenuOffsetY;
			drawStyledString(menuTexts[i + 48], -1, -1, false, false, false, 17, lwx, g);
			lwx++;
			for (int j = 0; j < stats[i]; j++) {
				int px = x + (21 + statIcons[0].getWidth() * j);
				g.drawImage(statIcons[i], px, lwx, 0);
			}
			nMenuOffsetY += super.lineHeight;
		}

		lwx = lwx + super.lineHeight;
		return lwx + 3;
	}

	private void drawFlag(int team, Graphics g, int x, int y) {
		g.drawImage(flagImages[team], x, y, 0);
	}

	/**
	 * Draws the screen for the inherited menu number, then the scroll arrows and soft key labels.
	 * Menus 0 and 14 are timed through idleStartMillis: the logo shows for 3 s and then menu 14,
	 * which shows the background for 5 s and returns to the main menu.
	 */
	private void drawHud(Graphics g) {
		int sx = g.getClipWidth();
		int sy = g.getClipHeight();
		int lastLength = 0;
		int ttop = 99;
		int atop = 0;
		int nMenuOffsetY = 10;
		switch (menu) {
			case 0:
			case 14:
				menuScrollTarget = 0;
				menuScroll = 0;
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, getWidth(), getHeight());
				if (menu == 0) {
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.drawImage(logoImage, sx / 2 - logoImage.getWidth() / 2, sy
							/ 2 - logoImage.getHeight() / 2, 0);
					if (System.currentTimeMillis() - idleStartMillis > 3000L) {
						menu = 14;
						menuOffsetY = 0;
						idleStartMillis = System.currentTimeMillis();
						return;
					}
					break;
				}
				g.drawImage(backgroundImage, 0, 0, 0);
				if (System.currentTimeMillis() - idleStartMillis > 5000L) {
					menuScrollTarget = 0;
					menuScroll = 0;
					idleStartMillis = -1;
					returnToMenu();
					return;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 15:
			case 16:
			case 17: {
				int lwx = 0;
				if (menu == 1) {
					g.setClip(0, 0, getWidth(), getHeight());
					g.drawImage(bannerImage, getWidth() - bannerImage.getWidth() >> 1, 10, 0);
					nMenuOffsetY = 10 + bannerImage.getHeight();
				}
				// Each entry of menuItems[menu] is drawn in turn. ttop ends as the first entry
				// drawn at a positive y and lastLength as the last entry started above the bottom;
				// the arrows and the scroll target use both.
				for (int index = 0; index < menuItems[menu].length; index++) {
					if (index == menuFirst) {
						nMenuOffsetY += 10;
					}
					int item = menuItems[menu][index];
					// the continue entry only shows while a tournament is saved
					if (item != 31 || round != -1) {
						int piece = -1;
						String[] leftLabel = new String[1];
						boolean[] rightFlag = new boolean[1];
						if (nMenuOffsetY > 0 && index < ttop) {
							ttop = index;
						}
						// Options menus append the current on or off text. Entry 3 shows the
						// language name, stored as consecutive texts starting from the entry's id.
						if ((menu == 4 || menu == 15) && index == 1) {
							leftLabel[0] = menuTexts[item]
									+ (ResourceLoader.soundEnabled ? menuTexts[26] : menuTexts[27]);
						} else if ((menu == 4 || menu == 15) && index == 2) {
							leftLabel[0] = menuTexts[item]
									+ (ResourceLoader.musicEnabled ? menuTexts[28] : menuTexts[29]);
						} else if ((menu == 4 || menu == 15) && index == 3) {
							leftLabel[0] = menuTexts[item + language];
						} else if (item == -1) {
							piece = teamPick[0];
							leftLabel[0] = teamNames[piece];
							textShift = 22;
						} else if (item == -2) {
							piece = teamPick[1];
							leftLabel[0] = teamNames[piece];
							textShift = 22;
						} else if (item == -11 || item == -12) {
							// animFrame 0 to 47 selects running animation 8 + animFrame / 6 and
							// step animFrame % 6, so each of the eight directions shows for six
							// frames. Example: 20 gives animation 11, step 2.
							if (++animFrame >= 48) {
								animFrame = 0;
							}
						} else if (item == -30) {
							leftLabel = new String[4];
							rightFlag = new boolean[4];
							nMenuOffsetY += 10;
							for (int i = 0; i < 4; i++) {
								piece = standings[(userGroup << 2) + i];
								// Before the first match day only names are listed; after that
								// each line starts with the team's points.
								if (round == 0) {
									leftLabel[i] = teamNames[piece];
									textShift = 22;
								} else {
									leftLabel[i] = points[piece] + menuTexts[34] + teamNames[piece];
									textShift = 22;
								}
								rightFlag[i] = true;
							}
						} else {
							leftLabel[0] = menuTexts[item];
						}

						// false marks the entry under the cursor.
						rightFlag[0] = menuCursor != index;

						// -11 and -12 show the running figure and ratings of team 0 and team 1;
						// adding 32 selects team 1's sprite range.
						if (item == -11) {
							if (!loading) {
								drawSprite(animationFrames[0][8 + animFrame / 6][animFrame % 6],
										sx >> 1, getHeight() / 4);
							}
							nMenuOffsetY = drawTeamStats(teamPick[0], g, sx >> 1, getHeight() / 4);
						} else if (item == -12) {
							if (!loading) {
								drawSprite(animationFrames[0][8 + animFrame / 6][animFrame % 6] + 32,
										sx >> 1, getHeight() / 4);
							}
							nMenuOffsetY = drawTeamStats(teamPick[1], g, sx >> 1, getHeight() / 4);
						} else if (nMenuOffsetY < sy - 3) {
							// The next-match screen frames the team names in a panel.
							if (menu == 8 && item == -1) {
								drawPanel(g, 10, nMenuOffsetY, 0, nMenuOffsetY
										+ super.lineHeight * 3 + 10);
								nMenuOffsetY += 5;
							}
							if (item == -30) {
								lwx = drawMenuOption(leftLabel, rightFlag, g, sx >> 1,
										nMenuOffsetY, item != -30, 2,
										menuEnabled[menu][index], index);
							} else if (index == 0 && menu != 1) {
								lwx = drawMenuOption(leftLabel, rightFlag, g, sx >> 1,
										nMenuOffsetY, item != -30, 1,
										menuEnabled[menu][index], index);
							} else if (menu == 1 && index != 0 || menu != 1) {
								lwx = drawMenuText(leftLabel, rightFlag, g, sx >> 1,
										nMenuOffsetY, item != -30,
										index == 0 ? false : leftLabel.length > 1 ? false
												: index >= menuFirst,
										menuEnabled[menu][index], index);
							}
							nMenuOffsetY += lwx;
							atop = menuItems[menu].length - 1;
							if (index > lastLength) {
								lastLength = index;
							}
							// On the main menu, entry 0 is not drawn as text, since the banner
							// takes its place.
							if (menu == 1 && index == 0) {
								continue;
							}
						}
						if (item != -30 && piece >= 0) {
							if (index < menuFirst) {
								drawFlag(piece, g, menuX + 2, nMenuOffsetY - lwx);
							} else {
								drawFlag(piece, g, menuX + 2, nMenuOffsetY - lwx
										+ (buttonImages[0].getHeight() / 2 - super.lineHeight / 2));
							}
						}
					}
				}

				// scroll arrows
				if (ttop > 0) {
					// Arrow wedges appear in both top corners when entries above are hidden, and
					// in both bottom corners when entries below are hidden.
					g.setColor(3775727);
					g.fillArc(0, -10, 20, 20, 245, 50);
					g.fillArc(sx - 20 - 1, -10, 20, 20, 245, 50);
				}
				if (lastLength < atop) {
					g.setColor(3775727);
					g.fillArc(0, sy - 11, 20, 20, 65, 50);
					g.fillArc(sx - 20 - 1, sy - 11, 20, 20, 65, 50);
				}
				break;
			}
			case 5: {
				int startYc;
				// Long credits start near the top; short ones are centred by (height - rows *
				// lineHeight) >> 1.
				if (creditsTexts.length * (super.lineHeight + 3) > getHeight()) {
					startYc = 10;
				} else {
					startYc = getHeight() - creditsTexts.length * super.lineHeight >> 1;
				}
				drawTextBlock(creditsTexts, null, g, sx >> 1, startYc, true, false,
						false, true, false, false);
				break;
			}
			case 6: {
				int startYh;
				if (helpTexts.length * (super.lineHeight + 3) > getHeight()) {
					startYh = 10 + super.lineHeight;
				} else {
					startYh = getHeight() - helpTexts.length * super.lineHeight >> 1;
				}
				drawTextBlock(helpTexts, null, g, sx >> 1, startYh, true, false,
						false, true, false, false);
				break;
			}
			case 11:
			case 12: {
				// Entry 43 gets the name of the user's current formation, taken from texts 44
				// onwards.
				String[] s = new String[menuItems[menu].length];
				boolean[] wc = new boolean[menuItems[menu].length];
				int i;
				for (i = 0; i < menuItems[menu].length; i++) {
					s[i] = menuTexts[menuItems[menu][i]];
					if (menuItems[menu][i] == 43) {
						s[i] = s[i] + menuTexts[44 + teamFormations[teamPick[0]]];
					}
					wc[i] = menuCursor != i;
				}
				drawMenuText(s, wc, g, sx >> 1,
						getHeight() - (s.length * buttonImages[0].getHeight() + 3) >> 1,
						true, true, false, i);
				break;
			}
			default:
				break;
		}

		// smooth scrolling towards the target offset
		if (menuScroll < menuScrollTarget) {
			// Moves by up to 4 per frame. Once the scroll has settled, a cursor outside the drawn
			// range shifts the target by 10.
			menuScroll += 2;
			if (menuScroll < menuScrollTarget) {
				menuScroll += 2;
			}
		} else if (menuScroll > menuScrollTarget) {
			menuScroll -= 2;
			if (menuScroll > menuScrollTarget) {
				menuScroll -= 2;
			}
		} else {
			if (menuCursor > lastLength) {
				menuScrollTarget -= 10;
			}
			if (menuCursor < ttop) {
				menuScrollTarget += 10;
			}
		}

		// soft key labels
		if (menu != 14 && menu != 0) {
			g.setClip(0, 0, 800, 800);
			if (menu != 6 && menu != 5) {
				g.drawImage(cornerImages[0], 10, getHeight()
						- cornerImages[0].getHeight() - 1, 0);
			}
			if (menu != 15) {
				g.drawImage(cornerImages[1], getWidth()
						- cornerImages[1].getWidth() - 10, getHeight()
						- cornerImages[1].getHeight() - 1, 0);
			}

			// The left label defaults to text 0 and the right label to text 1. Menus 1 and 11 use
			// text 8 on the right, and menus 16 and 17 use texts 58 and 59.
			String text = menuTexts[0], st2 = menuTexts[1];
			if (menu == 1 || menu == 11) {
				st2 = menuTexts[8];
			}
			if (menu == 17 || menu == 16) {
				text = menuTexts[58];
				st2 = menuTexts[59];
			}

			int y = getHeight() - cornerImages[0].getHeight() / 2 - 1 - super.lineHeight / 2;
			int x = 10 + cornerImages[1].getWidth() / 3
					- stringWidth(text, 0, text.length()) / 2;
			int x2 = getWidth() - cornerImages[1].getWidth() - 10
					+ cornerImages[1].getWidth() / 3
					- stringWidth(st2, 0, st2.length()) / 2;
			if (menu != 6 && menu != 5) {
				drawString(text, 0, x, y, -1, -1, g);
			}
			if (menu != 15) {
				drawString(st2, 0, x2, y, -1, -1, g);
			}
		}
	}

	/**
	 * Draws one frame. In a match (phase 1 or more) it draws the map from the camera, the goal,
	 * players and ball back to front, the aim marker, curl bar, messages, score and clock. In
	 * menus (phase 0) it draws the pitch behind drawHud. A paused game also draws the menu on top.
	 * Exceptions are swallowed, and frameDelta is measured at the end.
	 */
	public final void render(Graphics g) {
		drawQueue.removeAllElements();
		int sx = g.getClipWidth();
		int sy = g.getClipHeight();
		try {
			if (matchPhase >= 1) {
				drawMap(cameraX >> 16, cameraY >> 16);
				// Pitch values become screen pixels by subtracting the camera and shifting right
				// by 16; 20447232 and 44564480 are 312 and 680 px.
				drawSprite(100, 20447232 - cameraX >> 16, 44564480 - cameraY >> 16);
				// marker under the nearest outfield player of the home team
				if (nearestHome != 255 && nearestHome != 0 && nearestHome != 11) {
					int[] pos = (int[]) sprites.elementAt(nearestHome);
					g.setColor(16776960);
					g.fillArc((pos[1] - cameraX >> 16) - 7, pos[2] - cameraY >> 16, 15, 10, 0, 360);
				}

				// Locked because run() rebuilds this array between frames.
				synchronized (visibleSprites) {
					int lastSpriteIndex = -1;
					for (int sprite_i = 0; sprite_i < visibleCount; sprite_i++) {
						int[] s = (int[]) visibleSprites[sprite_i];
						if (s[0] == 1) {
							lastSpriteIndex = sprite_i;
							// ball shadow, then the ball raised by its height
							drawSprite(99, (s[1] - cameraX >> 16) + 1, (s[2] - cameraY >> 16) + 1);
							drawSprite(s[3], s[1] - cameraX >> 16, (s[2] - cameraY >> 16) - chargeLevel);
						} else {
							int minX = s[1] - cameraX >> 16;
							int minY = s[2] - cameraY >> 16;
							int distance = 0;
							// off-screen players are shown as small boxes at the edge
							if (drawSprite(s[3], minX, minY) < 0 && Math.abs(s[3]) < 64) {
								if (minX < 0) {
									distance = 0 - minX;
									minX = 0;
								}
								if (minX >= sx) {
									distance += minX - sx;
								}
								if (minY < 0) {
									distance -= minY;
									minY = 0;
								}
								if (minY >= sy) {
									distance += minY - sy;
								}
								int pSize;
								// The box shrinks with the distance off screen: under 42 px it is
								// 6 px, up to 256 px it is 256 / distance (64 px gives 4), and
								// beyond that it is not drawn.
								if (distance > 256) {
									pSize = 0;
								} else if (distance < 42) {
									pSize = 6;
								} else {
									pSize = 256 / distance;
								}
								if (minX >= sx) {
									minX = sx - pSize;
								}
								if (minY >= sy) {
									minY = sy - pSize;
								}
								if (pSize > 0) {
									g.setColor(0);
									g.drawRect(minX - 1, minY - 1, pSize + 1, pSize + 1);
									// Frames below 32 belong to team 0, so the box uses the first
									// three kit values of team 0 as RGB, and team 1's otherwise.
									if (Math.abs(s[3]) < 32) {
										g.setColor(teamColors[teamPick[0] * 12 + kitChoice[0]],
												teamColors[teamPick[0] * 12 + kitChoice[0] + 1],
												teamColors[teamPick[0] * 12 + kitChoice[0] + 2]);
									} else {
										g.setColor(teamColors[teamPick[1] * 12 + kitChoice[1]],
												teamColors[teamPick[1] * 12 + kitChoice[1] + 1],
												teamColors[teamPick[1] * 12 + kitChoice[1] + 2]);
									}
									g.fillRect(minX, minY, pSize, pSize);
								}
							}
						}
					}

					drawGoalFront(100, 20447232 - cameraX >> 16, 44564480 - cameraY >> 16);
					// a high ball is drawn again above the goal
					if (chargeLevel >= 15 && lastSpriteIndex >= 0) {
						int[] s = (int[]) visibleSprites[lastSpriteIndex];
						drawSprite(s[3], s[1] - cameraX >> 16, (s[2] - cameraY >> 16) - chargeLevel);
					}
				}

				// Aim marker: a shadow at the aim point, with wedges bobbing 40 px minus aimPulse
				// above it.
				if (userTurn) {
					drawSprite(99, targetX - cameraX >> 16, targetY - cameraY >> 16);
					g.setColor(16711680);
					g.fillArc((targetX - cameraX >> 16) - 10, targetY - cameraY
							- (2621440 - aimPulse) >> 16, 20, 20, 45, 90);
					g.setColor(16746632);
					g.fillArc((targetX - cameraX >> 16) - 10, targetY - cameraY
							- (2621440 - aimPulse) >> 16, 20, 20, 45, 45);
					g.drawArc((targetX - cameraX >> 16) - 10, targetY - cameraY
							- (2621440 - aimPulse) >> 16, 20, 20, 45, 90);
				}

				// The curl bar grows 6 px per kickOffset step, to the right or left of centre.
				if (powerBarShown) {
					g.setColor(16711680);
					g.fillRect((sx >> 1) - 2, sy - 6, 4, 4);
					g.setColor(0);
					g.drawRect((sx >> 1) - 3, sy - 3, 5, 5);
					g.setColor(16746632);
					if (kickOffset > 0) {
						g.fillRect((sx >> 1) + 2, sy - 5, kickOffset * 6, 2);
					} else if (kickOffset < 0) {
						g.fillRect((sx >> 1) - 2 + kickOffset * 6, sy - 5, -kickOffset * 6, 2);
					}
				}
				String[] s = new String[1];
				boolean[] wd = { true, true };

				if (messageShowing) {
					if (matchOver) {
						s = new String[2];
						s[0] = teamNames[teamPick[0]] + " - " + teamNames[teamPick[1]];
						s[1] = scores[0] + " - " + scores[1];
					} else {
						// Phase 1 uses text 21, or after a period end text 14 past period 3, text
						// 11 past period 1 and text 22 otherwise; phases 3 to 8 each have their
						// own text, and any other phase closes the message.
						switch (matchPhase) {
							case 1:
								if (!eventPending) {
									s[0] = menuTexts[21];
									break;
								}
								if (period > 3) {
									s[0] = menuTexts[14];
									break;
								}
								if (period > 1) {
									s[0] = menuTexts[11];
									break;
								}
								s[0] = menuTexts[22];
								break;
							case 3:
								s[0] = menuTexts[19];
								break;
							case 4:
							case 5:
								s[0] = menuTexts[20];
								break;
							case 6:
								s[0] = menuTexts[23];
								break;
							case 7:
								s[0] = menuTexts[17];
								break;
							case 8:
								s[0] = menuTexts[18];
								break;
							default:
								messageShowing = false;
								break;
						}
					}

					if (s[0] != null) {
						drawMenuText(s, wd, g, sx >> 1, sy >> 1, true, false, false, 0);
					}
					if (messageTimer == 0) {
						messageTimer = 1500;
					}
					if (!matchOver) {
						messageTimer = (int) (messageTimer - frameDelta);
					}
					// A message closes 1500 ms after messageStartMillis, which also clears
					// eventPending and pendingAction.
					if (System.currentTimeMillis() - messageStartMillis > 1500L) {
						messageTimer = 0;
						messageShowing = false;
						eventPending = false;
						pendingAction = 0;
					}
				}

				// score and match clock
				if (super.paused || messageShowing || sx > 150) {
					String[] score = new String[1];
					int ax = 5 + flagImages[0].getWidth() + 3;
					g.drawImage(scoreBox, 5, 5, 0);
					int sy5 = 5 + scoreBox.getHeight() / 2 - super.lineHeight / 2;
					int sy2 = 5 + scoreBox.getHeight() / 2 - flagImages[0].getHeight() / 2;
					score[0] = "" + scores[0];
					textShift = 22;
					drawMenuText(score, wd, g, ax, sy5, false, false, false, 0);
					drawFlag(teamPick[0], g, 6, sy2);
					int homeWidth = stringWidth(score[0], 0, score[0].length());
					score[0] = "-";
					drawMenuText(score, wd, g, 5 + flagImages[0].getWidth() + 5 + homeWidth,
							sy5, false, false, false, 0);
					int x = homeWidth + stringWidth(score[0], 0, score[0].length());
					score[0] = "" + scores[1];
					textShift = -22;
					drawMenuText(score, wd, g, 5 + flagImages[0].getWidth() + 7 + x,
							sy5, false, false, false, 0);
					drawFlag(teamPick[1], g, 6 + flagImages[0].getWidth() + 5 + (x << 1), sy2);

					// Minutes scale the period to 45: elapsed seconds * 2700 / period seconds /
					// 60. Example: 75 s into a 150 s half gives 75 * 2700 / 150 / 60 = 22. Extra
					// time divides by 3, so a 50 s period ends at 15, and earlier periods add 45,
					// 45, 15 and 15.
					long mint = elapsedMillis / 1000L * 2700L / (matchLength / 1000) / 60L;
					if (extraTimeActive) {
						mint /= 3L;
					}
					if (period > 0) {
						mint += 45L;
						if (extraTimeActive) {
							if (period > 1) {
								mint += 45L;
							}
							if (period > 2) {
								mint += 15L;
							}
							if (shootoutActive) {
								mint += 15L;
							}
						}
					}
					score[0] = mint + ":00";
					int timeWidth = stringWidth(score[0], 0, score[0].length());
					g.drawImage(scoreBox, sx - scoreBox.getWidth() - 5, 5, 0);
					drawMenuText(score, wd, g, sx - 5 - scoreBox.getWidth() / 2 - timeWidth / 2,
							sy5, false, false, false, 0);
				}

				// The bottom-right corner shows a half-width, quarter-height cell of softKeyImage;
				// another cell shows bottom-left while kickoffWait runs.
				g.drawRegion(softKeyImage, softKeyImage.getWidth() / 2,
						softKeyImage.getHeight() - softKeyImage.getHeight() / 4,
						softKeyImage.getWidth() / 2,
						softKeyImage.getHeight() / 4, 0,
						getWidth() - softKeyImage.getWidth() / 2 - 10,
						getHeight() - softKeyImage.getHeight() / 4 - 10, 0);
				if (kickoffWait > 0) {
					g.drawRegion(softKeyImage, 0,
							softKeyImage.getHeight() / 4,
							softKeyImage.getWidth() / 2,
							softKeyImage.getHeight() / 4, 0, 10, getHeight()
									- softKeyImage.getHeight() / 4 - 10, 0);
				}
			} else if (matchPhase == 0) {
				// Menus show the pitch centred on the centre spot, 312 by 360 px.
				cameraX = 20447232 - (screenWidthFixed >> 1);
				cameraY = 23592960 - (screenHeightFixed >> 1);
				drawMap(cameraX >> 16, cameraY >> 16);
				g.setClip(0, 0, getWidth(), getHeight());
				drawHud(g);
			}

			if (super.paused) {
				g.setClip(0, 0, getWidth(), getHeight());
				drawHud(g);
			}
		} catch (Exception e) {
		}

		// The time since run() stamped frameStartMillis, at least 1, and 0 while paused so that
		// message timers stop.
		if (!super.paused) {
			frameDelta = System.currentTimeMillis() - frameStartMillis;
			if (frameDelta == 0) {
				frameDelta = 1;
			}
		} else {
			frameDelta = 0;
		}
	}

	/**
	 * One pass per frame. Each pass decays sprint boosts and advances the clock. With matchPhase 0
	 * or paused it handles menu input; otherwise it runs period logic, the match update, aiming,
	 * the camera and y-sorting. It then paints synchronously. Exceptions end only the current
	 * pass, and the loop continues.
	 */
	public final void run() {
		while (true) {
			frameStartMillis = System.currentTimeMillis();
			// Sprint boosts fade by a factor of 5 each frame.
			for (int i = 0; i < 11; i++) {
				if (cooldowns[i] > 0) {
					cooldowns[i] /= 5;
				}
			}

			try {
				// match clock only runs while play is live
				if (matchPhase >= 1 && !messageShowing && kickoffWait == 0
						&& !userTurn && !super.paused) {
					// -1 means no stamp yet, so the first live pass only stamps the time;
					// afterwards each pass adds the time since the previous stamp. Passes that are
					// not live only restamp, so stoppages are not counted.
					if (idleStartMillis != -1) {
						elapsedMillis += System.currentTimeMillis() - idleStartMillis;
					}
					idleStartMillis = System.currentTimeMillis();
				} else if (matchPhase >= 1) {
					idleStartMillis = System.currentTimeMillis();
				}

				if (matchPhase == 0 || paused) {
					if (++blinkCounter >= 5) {
						blinkCounter = 0;
						blinkOn = !blinkOn;
					}
					// Up moves to the previous entry and wraps to the last one. On the main menu
					// without a tournament, it jumps from 3 to 1, over the hidden continue entry.
					if (pendingKey == -1) {
						if (menu == 1 && round == -1 && menuCursor == 3) {
							menuCursor = 1;
						} else {
							menuCursor = menuCursor > menuFirst ? menuCursor - 1
									: menuItems[menu].length - 1;
							pendingAction = 0;
							pendingKey = 0;
							if (menuOffsetY + 10 < 10 + (super.lineHeight << 1)) {
								menuOffsetY += 10;
							} else {
								menuOffsetY = 10 + (super.lineHeight << 1);
							}
						}
					} else if (pendingKey == -2) {
						if (menu == 1 && round == -1 && menuCursor == 1) {
							menuCursor = 3;
						} else {
							menuCursor = menuCursor < menuItems[menu].length - 1 ? menuCursor + 1
									: menuFirst;
							pendingAction = 0;
							pendingKey = 0;
							if (menuOffsetY - 10 > getHeight() - menuHeight - 10) {
								menuOffsetY -= 10;
							} else {
								menuOffsetY = getHeight() - menuHeight - 10;
							}
						}
					} else if (pendingKey != -6 && pendingKey != -5
							&& pendingKey != -6 && pendingKey != KEY_NUM5) {
						// The select keys (-6, -5 and keypad 5) are handled further down; -7 goes
						// back one screen.
						if (pendingKey == -7) {
							// back
							switch (menu) {
								case 1:
									menuCursor = 1;
									menu = 16;
									menuOffsetY = 0;
									break;
								case 2:
									menuCursor = 1;
									returnToMenu();
									menuOffsetY = 0;
									break;
								case 3:
									menuCursor = 1;
									returnToMenu();
									menuOffsetY = 0;
									updatePlayerSprites();
									break;
								case 4:
									menuCursor = 1;
									returnToMenu();
									menuOffsetY = 0;
									break;
								case 5:
								case 9:
								case 10:
								case 14:
									menuCursor = 1;
									menuScrollTarget = 0;
									menuScroll = 0;
									returnToMenu();
									break;
								case 6:
									menuCursor = 1;
									menu = 4;
									menuOffsetY = 0;
									break;
								case 7:
									menuCursor = 1;
									returnToMenu();
									break;
								case 8:
									menuCursor = 1;
									returnToMenu();
									break;
								case 11:
									menuCursor = 1;
									menu = 17;
									menuOffsetY = 0;
									break;
								case 13:
									menuCursor = 1;
									returnToMenu();
									break;
								case 16:
									menuCursor = 1;
									menuScrollTarget = 0;
									menuScroll = 0;
									returnToMenu();
									break;
								case 17:
									menuFirst = 0;
									menuCursor = 1;
									menu = 11;
									pendingAction = 0;
									pendingKey = 0;
									super.paused = true;
									break;
								default:
									break;
							}
						} else if (pendingKey == -3 || pendingKey == -4) {
							// left / right changes the value of the current entry
							switch (menu) {
								// Left and right change the value of the entry under the cursor;
								// on menus 2 and 3 that is the team at entry 2.
								case 2:
									if (menuCursor == 2) {
										if (pendingKey == -3) {
											teamPick[0]--;
										} else {
											teamPick[0]++;
										}
										// Team indices wrap within 0 to 15.
										if (teamPick[0] >= 16) {
											teamPick[0] = 0;
										}
										if (teamPick[0] < 0) {
											teamPick[0] = 15;
										}
										updatePlayerSprites();
									}
									break;
								case 3:
									if (menuCursor == 2) {
										if (pendingKey == -3) {
											teamPick[1]--;
										} else {
											teamPick[1]++;
										}
										if (teamPick[1] >= 16) {
											teamPick[1] = 0;
										}
										if (teamPick[1] < 0) {
											teamPick[1] = 15;
										}
										updatePlayerSprites();
										// The opponent never equals the user's team: on a clash it
										// steps once more in the same direction.
										if (teamPick[1] == teamPick[0]) {
											if (pendingKey == -3) {
												teamPick[1]--;
											} else {
												teamPick[1]++;
											}
											if (teamPick[1] >= 16) {
												teamPick[1] = 0;
											}
											if (teamPick[1] < 0) {
												teamPick[1] = 15;
											}
										}
										updatePlayerSprites();
									}
									break;
								case 4:
								case 15:
									switch (menuCursor) {
										case 1:
											ResourceLoader.soundEnabled = !ResourceLoader.soundEnabled;
											if (menu == 4) {
												if (ResourceLoader.soundEnabled) {
													if (matchPhase == 0) {
														playSound(menuMusic, 0);
													}
												} else {
													playSound(-1, 0);
												}
											}
											break;
										case 2:
											ResourceLoader.musicEnabled = !ResourceLoader.musicEnabled;
											break;
										case 3:
											if (pendingKey == -4) {
												language++;
												if (language >= languageCount) {
													language = 0;
												}
											} else {
												language--;
												if (language < 0) {
													language = languageCount - 1;
												}
											}
											// loadLanguage also saves and persists.
											loadLanguage(language);
											break;
										default:
											break;
									}
									break;
								case 11:
									menuScrollTarget = 0;
									// Pause menu entry 1 cycles the user's formation through 0 to
									// 3 and reloads its table, with loading set meanwhile.
									if (menuCursor == 1) {
										// switch formation
										loading = true;
										releaseBuffer();
										fieldLayouts[0] = null;
										System.gc();
										if (pendingKey == -3) {
											teamFormations[teamPick[0]] = teamFormations[teamPick[0]] > 0 ? (byte) (teamFormations[teamPick[0]] - 1)
													: (byte) 3;
										} else {
											teamFormations[teamPick[0]] = teamFormations[teamPick[0]] < 3 ? (byte) (teamFormations[teamPick[0]] + 1)
													: (byte) 0;
										}
										resource.open(layoutNames[teamFormations[teamPick[0]]] + ".tmr");
										fieldLayouts[0] = super.resource.readShorts();
										super.resource.close();
										System.gc();
										createBuffer(getWidth() + 16 + 15 >> 4 << 4,
												getHeight() + 16 + 15 >> 4 << 4);
										System.gc();
										loading = false;
									}
									break;
								default:
									break;
							}
							pendingKey = 0;
							pendingAction = 0;
						}
					} else {
						// select
						int previousMask = menu;
						menuOffsetY = 10;
						select: switch (menu) {
							case 1:
								if (currentMusic >= 0) {
									playSound(menuMusic, -1);
								}
								currentMusic = -1;
								menuScrollTarget = 0;
								hasSavedState = false;
								// Entries 1 and 3 both open team selection (menu 2), 1 for a
								// tournament and 3 for a single match. Entry 2 continues the saved
								// tournament, 4 opens menu 5 and 5 opens menu 4.
								switch (menuCursor) {
									case 1:
										hasSavedState = true;
										break;
									case 2:
										// If the record cannot be loaded, the main menu stays.
										if (!ResourceLoader.persist(false)) {
											returnToMenu();
											break select;
										}
										menuOffsetY = 0;
										loadState();
										sortStandings();
										// Before the knockouts the group table (menu 7) comes
										// first; later rounds are played at once.
										if (round < 4) {
											menu = 7;
											menuFirst = 2;
											break select;
										}
										advanceRound();
										break select;
									case 3:
										break;
									case 4:
										menu = 5;
										menuOffsetY = 10 + (super.lineHeight << 1);
										break select;
									case 5:
										menu = 4;
										menuOffsetY = 0;
										break select;
									default:
										break select;
								}
								menu = 2;
								menuOffsetY = 0;
								menuFirst = 2;
								break;
							case 2:
								// On menu 2, soft key -6 confirms the team and the other select
								// keys step to the next team.
								if (pendingKey == -6) {
									menuScrollTarget = 0;
									if (hasSavedState) {
										// start a new tournament with the chosen team
										int homeTeam = teamPick[0];
										// round 0 starts with all tables cleared; the draw screen
										// (menu 13) shuffles order until -6 calls advanceRound.
										round = 0;
										teamPick[0] = homeTeam;
										for (int i = 0; i < 16; i++) {
											points[i] = 0;
										}
										for (int i = 0; i < 16; i++) {
											goalDiff[i] = 0;
										}
										for (int outer = 0; outer < 4; outer++) {
											for (int i2 = 0; i2 < 3; i2++) {
												for (int i3 = 0; i3 < 4; i3++) {
													for (int i4 = 0; i4 < 2; i4++) {
														groupFixtures[outer][i2][i3][i4] = -1;
													}
												}
											}
										}
										for (int i = 0; i < 7; i++) {
											for (int voffset = 0; voffset < 2; voffset++) {
												for (int team = 0; team < 2; team++) {
													knockoutSchedule[i][voffset][team] = -1;
												}
											}
										}
										userGroup = groupOf(homeTeam);
										sortStandings();
										menu = 13;
										menuFirst = 2;
										menuOffsetY = 0;
										break;
									}
									menu = 3;
									// A single match starts with the next team index as the
									// opponent.
									teamPick[1] = teamPick[0] + 1;
									if (teamPick[1] >= 16) {
										teamPick[1] = 0;
									}
									updatePlayerSprites();
									menuOffsetY = 0;
									break;
								}
								teamPick[0]++;
								if (teamPick[0] >= 16) {
									teamPick[0] = 0;
								}
								updatePlayerSprites();
								break;
							case 3:
								if (pendingKey == -6) {
									// inMenus is cleared before loadStage(1), so
									// updatePlayerSprites recolours both teams and may choose a
									// second kit.
									ResourceLoader.inMenus = false;
									loadStage(1);
									resetMatch();
									menuFirst = 0;
									menuCursor = 1;
									menu = 11;
									menuOffsetY = 0;
									break;
								}
								teamPick[1]++;
								if (teamPick[1] >= 16) {
									teamPick[1] = 0;
								}
								updatePlayerSprites();
								if (teamPick[1] == teamPick[0]) {
									teamPick[1]++;
									if (teamPick[1] >= 16) {
										teamPick[1] = 0;
									}
								}
								updatePlayerSprites();
								break;
							case 4:
								switch (menuCursor) {
									case 1:
										ResourceLoader.soundEnabled = !ResourceLoader.soundEnabled;
										if (ResourceLoader.soundEnabled) {
											if (matchPhase == 0) {
												playSound(menuMusic, 0);
											}
											break;
										}
										playSound(-1, 0);
										break;
									case 2:
										ResourceLoader.musicEnabled = !ResourceLoader.musicEnabled;
										break;
									case 3:
										language++;
										if (language >= languageCount) {
											language = 0;
										}
										loadLanguage(language);
										break;
									case 4:
										menu = 6;
										menuOffsetY = 10 + (super.lineHeight << 1);
										break;
									default:
										break;
								}
								break;
							case 5:
							case 9:
							case 10:
							case 14:
								menuScrollTarget = 0;
								menuScroll = 0;
								returnToMenu();
								break;
							case 6:
								menu = 4;
								menuOffsetY = 0;
								break;
							case 7:
								advanceRound();
								menuOffsetY = 0;
								break;
							case 8:
								ResourceLoader.inMenus = false;
								loadStage(1);
								resetMatch();
								menuFirst = 0;
								menuCursor = 1;
								menu = 11;
								menuOffsetY = 0;
								break;
							case 11:
								menuScrollTarget = 0;
								menuOffsetY = 0;
								switch (menuCursor) {
									case 0:
										super.paused = false;
										break;
									case 1:
										loading = true;
										releaseBuffer();
										fieldLayouts[0] = null;
										System.gc();
										teamFormations[teamPick[0]] = teamFormations[teamPick[0]] < 3 ? (byte) (teamFormations[teamPick[0]] + 1)
												: (byte) 0;
										resource.open(layoutNames[teamFormations[teamPick[0]]] + ".tmr");
										fieldLayouts[0] = super.resource.readShorts();
										super.resource.close();
										System.gc();
										createBuffer(getWidth() + 16 + 15 >> 4 << 4,
												getHeight() + 16 + 15 >> 4 << 4);
										System.gc();
										loading = false;
										break;
									case 2:
										menu = 5;
										menuOffsetY = 10 + (super.lineHeight << 1);
										menuFirst = 1;
										break;
									case 3:
										menu = 4;
										menuFirst = 1;
										break;
									default:
										break;
								}
								break;
							case 13:
								if (pendingKey == -6) {
									advanceRound();
								} else if (pendingKey == -5) {
									// redraw the groups
									for (int i = 0; i < 16; i++) {
										// Each position swaps with a random one, and the user's
										// group is recomputed afterwards.
										int lDex = randomInt(16);
										byte ltemp = order[i];
										order[i] = order[lDex];
										order[lDex] = ltemp;
									}
									userGroup = groupOf(teamPick[0]);
									sortStandings();
								}
								menuOffsetY = 0;
								break;
							case 15:
								// On menu 15, any select key other than -6 changes the entry; -6
								// leaves for the logo screen.
								if (pendingKey != -6 && pendingKey != -6) {
									switch (menuCursor) {
										case 1:
											ResourceLoader.soundEnabled = !ResourceLoader.soundEnabled;
											break;
										case 2:
											ResourceLoader.musicEnabled = !ResourceLoader.musicEnabled;
											break;
										case 3:
											language++;
											if (language >= languageCount) {
												language = 0;
											}
											loadLanguage(language);
											break;
										case 4:
											menu = 6;
											menuOffsetY = 10 + (super.lineHeight << 1);
											break;
										default:
											break;
									}
									break;
								}
								menu = 0;
								menuOffsetY = 0;
								idleStartMillis = System.currentTimeMillis();
								break;
							case 16:
								try {
									midlet.destroyApp(true);
									return;
								} catch (MIDletStateChangeException e) {
									return;
								}
							case 17:
								// leave the match
								super.paused = false;
								// Leaving a match reloads stage 1 with inMenus set, so only the
								// menu's team range is recoloured.
								ResourceLoader.inMenus = true;
								matchPhase = 0;
								loadStage(1);
								playSound(menuMusic, 0);
								menuCursor = 1;
								menuFirst = 1;
								menuScrollTarget = 0;
								menuScroll = 0;
								returnToMenu();
								break;
							default:
								break;
						}

						// Whenever the selection changed the menu, the cursor moves to the new
						// menu's first selectable entry.
						if (menu != previousMask) {
							menuCursor = menuFirst;
						}
						pendingKey = 0;
						pendingAction = 0;
					}
					// Keys not consumed above are dropped; on the credits, result and timed
					// screens, any key returns to the main menu.
					if (pendingKey != 0) {
						switch (menu) {
							case 5:
							case 9:
							case 10:
							case 14:
								returnToMenu();
								break;
							default:
								break;
						}
						pendingKey = 0;
						pendingAction = 0;
					}
					// A pause that happens on the main menu shows the pause menu instead, with the
					// cursor on entry 0.
					if (paused && menu == 1) {
						menuFirst = 0;
						menuCursor = 0;
						menu = 11;
					}
				}

				// The menu branch clears every key, so -7 is still pending here only during play;
				// the back key then pauses and opens menu 11.
				if (pendingKey == -7) {
					menuFirst = 0;
					menuCursor = 0;
					menu = 11;
					pendingAction = 0;
					pendingKey = 0;
					super.paused = true;
				}

				// Soft key action 8 during a message or kick-off wait skips the players' walk.
				if (pendingAction == 8 && (messageShowing || kickoffWait > 0)) {
					skipMotion = true;
					pendingKey = 0;
				}
				super.resource.throttle(0L);
				if (matchPhase >= 1 && !paused) {
					// In play, soft key action 8 gives the nearest home player a sprint boost once
					// its previous boost has faded to 0.
					if (pendingAction == 8 && nearestHome != 255
							&& cooldowns[nearestHome] == 0) {
						cooldowns[nearestHome] = 400000;
						pendingKey = 0;
						pendingAction = 0;
					}
					// Once the period time is up, each frame ends the period with chance 1 / tr.
					// tr falls from 100 by one for each millisecond over time, down to 1. Example:
					// 40 ms over gives a 1 in 60 chance.
					int tr = 100 - (int) (elapsedMillis - matchLength);
					if (tr < 1) {
						tr = 1;
					}
					if (elapsedMillis >= matchLength) {
						// the period ends once the ball is in a harmless position
						int[] ball = (int[]) sprites.elementAt(22);
						boolean canEnd;
						// Ending is allowed while the ball is below the halfway line (y 360 px)
						// and not held by team playerSide, or above it and held by team
						// playerSide. It is never allowed during a shootout.
						if (!shootoutActive) {
							if (ball[2] > 23592960 && selectedPiece / 11 != playerSide) {
								canEnd = true;
							} else if (ball[2] < 23592960 && selectedPiece / 11 == playerSide) {
								canEnd = true;
							} else {
								canEnd = false;
							}
						} else {
							canEnd = false;
						}
						if (canEnd && !messageShowing && !userTurn && randomInt(tr) == 0) {
							messageShowing = true;
							eventPending = true;
							elapsedMillis = 0;
							// Teams change ends every period.
							playerSide = playerSide == 0 ? 1 : 0;
							kickoffReady = false;
							selectedIndex = 10;
							if (period == 0) {
								period = 1;
								playSound(periodSound, 1);
								resetKickoff();
							} else if (period == 1) {
								period = 2;
								// A level score after two halves leads to extra time, a third as
								// long, when extra time is allowed; otherwise the match ends.
								if (allowExtraTime && scores[0] == scores[1]) {
									extraTimeActive = true;
									matchLength /= 3;
									playSound(periodSound, 1);
									resetKickoff();
								} else {
									matchOver = true;
									playSound(endSound, 1);
								}
							} else if (period >= 2) {
								// Two extra-time periods (2 and 3) are played; still level after
								// the second, period 4 starts the shootout.
								period++;
								if (scores[0] == scores[1]) {
									if (period >= 4) {
										runPenaltyKick(penaltyIndex++);
									} else {
										resetKickoff();
										playSound(periodSound, 1);
									}
								} else {
									matchOver = true;
									playSound(endSound, 1);
								}
							}
						}
					}

					if (matchOver && !messageShowing) {
						// In a tournament, the result goes into the user's fixture and the table,
						// the same way playPairing scores simulated matches.
						if (hasSavedState) {
							userFixture[0][1] = (byte) scores[0];
							userFixture[1][1] = (byte) scores[1];
							if (scores[0] == scores[1]) {
								points[teamPick[0]]++;
								points[teamPick[1]]++;
							} else if (scores[0] > scores[1]) {
								points[teamPick[0]] += 3;
							} else {
								points[teamPick[1]] += 3;
							}
							goalDiff[teamPick[0]] += scores[0] - scores[1];
							goalDiff[teamPick[1]] += scores[1] - scores[0];
							sortStandings();
						}
						if (hasSavedState) {
							super.paused = false;
							ResourceLoader.inMenus = true;
							menuScrollTarget = 0;
							menuScroll = 0;
							matchPhase = 0;
							// During the group rounds the table comes next; from the quarter
							// finals on, advanceRound runs at once.
							if (round < 4) {
								menu = 7;
								menuFirst = 2;
								menuCursor = 2;
							} else {
								advanceRound();
							}
						} else {
							// A single match ends on menu 14, after the menu sprites are reloaded.
							super.paused = false;
							ResourceLoader.inMenus = true;
							matchPhase = 0;
							loadStage(1);
							playSound(menuMusic, 0);
							menu = 14;
							menuCursor = 1;
						}
						pendingKey = 0;
						pendingAction = 0;
					}

					int moving = updateMatch();
					// everybody in place: the kick-off is taken
					if (matchPhase == 1 && moving == 0 && kickoffWait == 0) {
						playSound(whistleSound, 1);
						kickoffReady = true;
						matchPhase++;
					}
					if (userTurn) {
						// The user has 120 frames to aim, and the direction keys move the point 10
						// px per frame.
						if (aimTicks == 0) {
							aimTicks = 120;
						}
						aimTicks--;
						if (keyStates[0]) {
							targetX -= 655360;
						} else if (keyStates[1]) {
							targetX += 655360;
						}
						if (keyStates[2]) {
							targetY -= 655360;
						} else if (keyStates[3]) {
							targetY += 655360;
						}
						// Fire, pound or the timeout fixes the kick point in savedX/savedY and
						// hands control back to play.
						if (!messageShowing && (pendingAction == 6 || pendingAction == 7 || aimTicks == 0)) {
							savedX = targetX;
							savedY = targetY;
							pendingKey = 0;
							pendingAction = 0;
							userTurn = false;
						}
						// The aim point stays on the 624 by 720 px pitch.
						if (targetX < 0) {
							targetX = 0;
						} else if (targetX > 40894464) {
							targetX = 40894464;
						}
						if (targetY < 0) {
							targetY = 0;
						} else if (targetY > 47185920) {
							targetY = 47185920;
						}
						// Each frame the pulse moves a fifth of the way towards 30 px, and it
						// restarts at 15 px once past 29 px.
						aimPulse += (1966080 - aimPulse) / 5;
						if (aimPulse >= 1900544) {
							aimPulse = 983040;
						}
					}
					// The camera follows the ball, except while kickoffWait is above 50 during a
					// kick-off, when it follows the last kicker.
					if (!userTurn && (matchPhase != 1 || kickoffWait <= 50)) {
						targetX = ((int[]) sprites.elementAt(22))[1];
						targetY = ((int[]) sprites.elementAt(22))[2];
					} else if (!userTurn) {
						targetX = ((int[]) sprites.elementAt(selectedIndex))[1];
						targetY = ((int[]) sprites.elementAt(selectedIndex))[2];
					}
					// camera follows the target
					int dx = targetX - (cameraX + centerXFixed);
					int dy = targetY - (cameraY + centerYFixed);
					// The camera eases by a third of the gap per frame: a 90 px gap moves it 30
					// px.
					cameraX += dx / 3;
					cameraY += dy / 3;
					if (kickoffWait > 0) {
						kickoffWait--;
					}
					// The view stays inside the map's pixel size, taken from resource.
					if (cameraX < 0) {
						cameraX = 0;
					} else if (cameraX > (super.resource.pixelWidth << 16) - screenWidthFixed) {
						cameraX = (super.resource.pixelWidth << 16) - screenWidthFixed;
					}
					if (cameraY < 0) {
						cameraY = 0;
					} else if (cameraY > (super.resource.pixelHeight << 16) - screenHeightFixed) {
						cameraY = (super.resource.pixelHeight << 16) - screenHeightFixed;
					}
					// sort the sprites by y for drawing
					synchronized (visibleSprites) {
						sprites.copyInto(visibleSprites);
						visibleCount = sprites.size();
						playerSpriteIndex = 0;
						keeperSpriteIndex = 11;
						// Exchange sort by y, ascending, so render() draws sprites higher on the
						// pitch first. playerSpriteIndex and keeperSpriteIndex follow where the
						// records of sprites 0 and 11 end up.
						for (int i = 0; i < visibleCount; i++) {
							for (int j = i + 1; j < visibleCount; j++) {
								int[] a = (int[]) visibleSprites[i];
								int[] b = (int[]) visibleSprites[j];
								if (b[2] < a[2]) {
									visibleSprites[i] = b;
									visibleSprites[j] = a;
									if (i == playerSpriteIndex) {
										playerSpriteIndex = j;
									} else if (j == playerSpriteIndex) {
										playerSpriteIndex = i;
									}
									if (i == keeperSpriteIndex) {
										keeperSpriteIndex = j;
									} else if (j == keeperSpriteIndex) {
										keeperSpriteIndex = i;
									}
								}
							}
						}
					}
				}
				// repaint followed by serviceRepaints paints before the next pass starts.
				repaint();
				serviceRepaints();
				super.resource.throttle(100L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts the animation at step 0 and shows its first frame, shifted by the record's offset in
	 * slot 15. Player animations are 0 to 7 standing, 8 to 15 running and 16 to 23 sliding, by
	 * direction; ball animations are 0 still and 1 rolling. The last entry of each sequence names
	 * the animation that follows.
	 */
	private void setAnimation(int[] spr, int index) {
		spr[4] = index;
		spr[5] = 0;
		spr[3] = animationFrames[spr[0]][index][0];
		spr[3] += spr[15];
	}

	// distance between two points; the unit direction goes to unitVector
	private long vectorBetween(long x1, long y1, long x2, long y2) {
		// The distance, in 16.16, is isqrt of the squared whole-pixel sums. The direction is dx
		// and dy divided by the distance in whole pixels, which gives 16.16 fractions. Example: 30
		// and 40 px give 50 px and a direction of (39321, 52428), about 0.6 and 0.8. Under 1 px
		// the direction is (0, 0).
		long dx = x2 - x1;
		long dy = y2 - y1;
		long distance = isqrt((dx * dx >> 16) + (dy * dy >> 16));
		if (distance >> 16 > 0) {
			unitVector[0] = (int) (dx / (distance >> 16));
			unitVector[1] = (int) (dy / (distance >> 16));
		} else {
			unitVector[1] = 0;
			unitVector[0] = 0;
		}
		return distance;
	}

	// kicks the ball from the current holder towards a point
	private void aimPieceTo(long xt, long yt, int speed, int dx, boolean passing) {
		// Kicks the ball from its holder towards xt, yt. The distance is clamped to 1 to 240 px,
		// and the ball starts at sqrt(2 * distance) + speed px per frame, so 50 px with speed 2
		// gives 12. Kicks over 190 px get a lift of half the square-root part (200 px gives 10);
		// shorter kicks use dx as lift. The holder becomes the last kicker and the ball is loose.
		// With passing set, the kicker also cannot pick the ball up again.
		int[] ball = (int[]) sprites.elementAt(22);
		long distance = vectorBetween(ball[1], ball[2], xt, yt);
		if (distance >> 16 == 0) {
			distance = 65536;
		} else if (distance >= 15728640) {
			distance = 15728640;
		}
		ball[6] = unitVector[0];
		ball[7] = unitVector[1];
		ball[8] = (int) isqrt(distance << 1) + (speed << 16);
		if (distance > 12451840) {
			ball[10] = ball[9] = (ball[8] >> 16) - speed >> 1;
		} else {
			ball[9] = dx;
			ball[10] = dx;
		}
		lastBallPos[0] = (int) xt;
		lastBallPos[1] = (int) yt;
		// Reads the holder's record, so selectedPiece must not be 255 here.
		focusSide = ((int[]) sprites.elementAt(selectedPiece))[13];
		selectedIndex = selectedPiece;
		selectedPiece = 255;
		if (passing) {
			excludedPiece = selectedIndex;
			return;
		}
		excludedPiece = 255;
	}

	/**
	 * Starts a slide by the nearest player of team p (0 home, 1 away) towards the ball when it is
	 * within 100 px, at 10 px per frame. It picks one of the slide animations 16 to 23 by which
	 * direction component exceeds a third (21845 in 16.16). Returns false when the ball is too far
	 * away.
	 */
	private boolean tryPassTo(int p) {
		int[] piece = p == 0 ? (int[]) sprites.elementAt(nearestHome)
				: (int[]) sprites.elementAt(nearestAway);
		int[] ball = (int[]) sprites.elementAt(22);
		if (vectorBetween(piece[1], piece[2], ball[1], ball[2]) > 6553600) {
			return false;
		}
		piece[10] = unitVector[0];
		piece[11] = unitVector[1];
		piece[12] = 655360;
		int flag = 0;
		int abs = Math.abs(unitVector[0]);
		int abs2 = Math.abs(unitVector[1]);
		if (abs <= 21845 && unitVector[1] < 0) {
			flag = 20;
		} else if (abs <= 21845 && unitVector[1] > 0) {
			flag = 16;
		} else if (abs2 <= 21845 && unitVector[0] < 0) {
			flag = 18;
		} else if (abs2 <= 21845 && unitVector[0] > 0) {
			flag = 22;
		} else if (abs > 21845 && unitVector[1] > 0 && unitVector[0] > 0) {
			flag = 23;
		} else if (abs > 21845 && unitVector[1] < 0 && unitVector[0] > 0) {
			flag = 21;
		} else if (abs > 21845 && unitVector[1] > 0 && unitVector[0] < 0) {
			flag = 17;
		} else if (abs > 21845 && unitVector[1] < 0 && unitVector[0] < 0) {
			flag = 19;
		}
		setAnimation(piece, flag);
		playSound(passSound, 1);
		return true;
	}

	/**
	 * Chooses the holder's kick. When the holder is in zone 0 or 2 after mirroring, which are the
	 * wide zones at the goal being attacked, with x outside 150 to 474 px and a team-mate in zone
	 * 1 or 10, it crosses to that mate. Otherwise it passes to a team-mate in the facing
	 * direction. With none there, it shoots when facing the goal within 190 px of it, or else
	 * kicks 80 px ahead. Returns false only with no holder.
	 */
	private boolean tryShot() {
		if (selectedPiece == 255) {
			return false;
		}
		int[] piece = (int[]) sprites.elementAt(selectedPiece);
		int az = setDirection(piece[4]);
		int rawZone = zoneOf(piece);
		int zone = rawZone;
		if (piece[13] == playerSide) {
			zone = 11 - rawZone;
		}
		boolean goodPos = false;
		if (piece[13] != playerSide && az > 2 && az < 6 || piece[13] == playerSide
				&& (az < 2 || az > 6)) {
			goodPos = true;
		}
		int mate;
		if (piece[13] != playerSide) {
			mate = findPlayerAtZone(piece[13], 1, selectedPiece);
		} else {
			mate = findPlayerAtZone(piece[13], 10, selectedPiece);
		}
		if (zone != 0 && zone != 2 || mate == 255 || piece[1] >= 9830400
				&& piece[1] <= 31064064) {
			int n;
			if ((n = findPassTarget(selectedPiece, az)) == 255 && goodPos
					&& (piece[2] < 12451840 && playerSide != piece[13] || piece[2] > 34734080
							&& playerSide == piece[13])) {
				// shot at goal
				if (playerSide == piece[13]) {
					if (selectedPiece < 11) {
						powerBarShown = true;
						kickOffset = 0;
						aimPieceTo(piece[1] + unitVector[0] * (47185920 - piece[2]),
								47185920L, 8, 4 + randomInt(3), false);
					} else {
						aimPieceTo(20447232 - (90 - (adjustByStat(40, 1, 1) >> 1) << 16)
								+ (randomInt(180 - adjustByStat(40, 1, 1)) << 16),
								47185920L, 8, 4 + randomInt(3), false);
					}
				} else if (selectedPiece < 11) {
					powerBarShown = true;
					kickOffset = 0;
					aimPieceTo(piece[1] + unitVector[0] * piece[2], 0L, 8,
							4 + randomInt(3), false);
				} else {
					aimPieceTo(20447232 - (90 - (adjustByStat(40, 1, 1) >> 1) << 16)
							+ (randomInt(180 - adjustByStat(40, 1, 1)) << 16),
							0L, 8, 4 + randomInt(3), false);
				}
			} else if (n != 255) {
				int[] npiece = (int[]) sprites.elementAt(n);
				aimPieceTo(npiece[1], npiece[2], 2, 0, false);
			} else {
				aimPieceTo(piece[1] + unitVector[0] * 5242880, piece[2]
						+ unitVector[1] * 5242880, 2, 0, false);
			}
			// Kicks facing straight sideways never curl.
			if (az == 2 || az == 6) {
				powerBarShown = false;
			}
			return true;
		}
		int[] piece2 = (int[]) sprites.elementAt(mate);
		aimPieceTo(piece2[1], piece2[2], 2, 5, false);
		return true;
	}

	/**
	 * Squared distance in whole pixels; the fractional parts are dropped before squaring.
	 */
	private static int squaredDistance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1 >> 16;
		int dy = y2 - y1 >> 16;
		return dx * dx + dy * dy;
	}

	// pitch zone in a 3 by 4 grid
	private static int zoneOf(int[] sprite) {
		// Columns are 208 px wide and rows 180 px high, numbered left to right and then top to
		// bottom: (300, 400 px) is column 1, row 2, zone 7.
		return (sprite[1] >> 16) / 208 + (sprite[2] >> 16) / 180 * 3;
	}

	/**
	 * Returns the first sprite of the side, other than exclude, whose stored zone equals dist, or
	 * 255.
	 */
	private int findPlayerAtZone(int side, int dist, int exclude) {
		for (int k = 0; k < 11; k++) {
			int[] p = (int[]) sprites.elementAt(k + side * 11);
			if (k + side * 11 != exclude && p[14] == dist) {
				return k + side * 11;
			}
		}
		return 255;
	}

	/**
	 * Finds the team-mate to the left (dir -1) or right (dir 1) within a 90-degree cone, where the
	 * vertical offset stays below the horizontal one, nearest by horizontal distance. The starting
	 * bound 16777215 is just under 256 px in 16.16, so mates farther than that along x are never
	 * chosen.
	 */
	private int findNearestOpen(int side, int piece, int x, int y, int dir) {
		int l = 16777215;
		int closest = 255;
		for (int k = 0; k < 22; k++) {
			int[] in = (int[]) sprites.elementAt(k);
			if (in[13] == side && k != piece && (dir != 1 || x <= in[1])
					&& (dir != -1 || x >= in[1])) {
				int igt = Math.abs(x - in[1]);
				if (in[2] > y - igt && in[2] < y + igt && igt < l) {
					l = igt;
					closest = k;
				}
			}
		}
		return closest;
	}

	// team mate in the given facing direction
	private int findPassTarget(int piece, int dir) {
		int[] in = (int[]) sprites.elementAt(piece);
		// Directions follow setDirection: 0 down and 4 up search a vertical cone, 2 left and 6
		// right a horizontal cone, and the diagonals their quadrant; any other value gives 255.
		if (dir == 0) {
			return findNearestAlongX(in[13], piece, in[1], in[2], 1);
		}
		if (dir == 1) {
			return findClosestInBox(in[13], piece, in[1], in[2], -1, 1);
		}
		if (dir == 7) {
			return findClosestInBox(in[13], piece, in[1], in[2], 1, 1);
		}
		if (dir == 4) {
			return findNearestAlongX(in[13], piece, in[1], in[2], -1);
		}
		if (dir == 3) {
			return findClosestInBox(in[13], piece, in[1], in[2], -1, -1);
		}
		if (dir == 5) {
			return findClosestInBox(in[13], piece, in[1], in[2], 1, -1);
		}
		if (dir == 2) {
			return findNearestOpen(in[13], piece, in[1], in[2], -1);
		}
		if (dir == 6) {
			return findNearestOpen(in[13], piece, in[1], in[2], 1);
		}
		return 255;
	}

	/**
	 * Same as findNearestOpen with the axes swapped: dir 1 looks down and -1 looks up, nearest by
	 * vertical distance.
	 */
	private int findNearestAlongX(int side, int piece, int x2, int y2, int dir) {
		int l = 16777215;
		int closest = 255;
		for (int k = 0; k < 22; k++) {
			int[] in = (int[]) sprites.elementAt(k);
			if (in[13] == side && k != piece && (dir != 1 || y2 <= in[2])
					&& (dir != -1 || y2 >= in[2])) {
				int igt = Math.abs(y2 - in[2]);
				if (in[1] > x2 - igt && in[1] < x2 + igt && igt < l) {
					l = igt;
					closest = k;
				}
			}
		}
		return closest;
	}

	/**
	 * Nearest team-mate by Manhattan distance within the quadrant given by the signs of dx and dy
	 * (x grows to the right, y grows downwards), under the same 256 px bound.
	 */
	private int findClosestInBox(int side, int piece, int x2, int y2, int dx,
			int dy) {
		int l = 16777215;
		int closest = 255;
		for (int k = 0; k < 22; k++) {
			int[] in = (int[]) sprites.elementAt(k);
			int h;
			if (in[13] == side && k != piece && (dx <= 0 || x2 <= in[1])
					&& (dx >= 0 || x2 >= in[1]) && (dy <= 0 || y2 <= in[2])
					&& (dy >= 0 || y2 >= in[2])
					&& (h = Math.abs(x2 - in[1]) + Math.abs(y2 - in[2])) < l) {
				l = h;
				closest = k;
			}
		}
		return closest;
	}

	// square root of a 16.16 fixed point value
	private static long isqrt(long rad) {
		// Works on the integer part only, using the bit-by-bit method, and rounds to the nearest
		// value. Example: 2600 gives 50 with a remainder of 100, which is more than 50, so the
		// result is 51; 2510 stays at 50.
		long shft = rad >> 16;
		long result = 0;
		long b = 4294967296L;
		do {
			long t;
			if ((t = result + b) <= shft) {
				shft -= t;
				result = t + b;
			}
			result >>= 1;
		} while ((b >>= 2) != 0);
		if (shft > result) {
			result++;
		}
		return result << 16;
	}

	// moves all players and the ball for one frame; returns 1 if a player moved
	private int updateMatch() {
		// matchPhase: 1 kick-off walk-in, 2 open play, 3 goalkeeper restart, 4 and 5 corners at
		// the top and bottom, 6 throw-in, 7 free kick, 8 penalty. moved becomes 1 when any player
		// changed position.
		int moved = 0;
		boolean playerRunning = false;
		boolean holderRunning = false;
		if (matchPhase == 2 && lastSelectedPlayer != 255) {
			// user steers the selected home player
			int[] sprite = (int[]) sprites.elementAt(lastSelectedPlayer);
			// The target starts at the current position, so the player stops unless a direction is
			// held or switchMode is off.
			sprite[6] = sprite[1];
			sprite[7] = sprite[2];
			if (pendingAction == 9) {
				switchMode = !switchMode;
				pendingKey = 0;
				pendingAction = 0;
			}
			int currentDir = setDirection(sprite[4]);
			int up = -1;
			int turn = 8;
			if (pendingAction == 5) {
				turn = 1;
				pendingKey = 0;
				pendingAction = 0;
			} else if (pendingAction == 4) {
				turn = -1;
				pendingKey = 0;
				pendingAction = 0;
			} else if (!switchMode) {
				turn = 0;
			}
			// The held keys give the wanted direction in setDirection numbering: up 4, up-right 5,
			// up-left 3, right 6, down-right 7, down 0, down-left 1, left 2.
			if (keyStates[2]) {
				up = keyStates[1] ? 5 : keyStates[0] ? 3 : 4;
			} else if (keyStates[1]) {
				up = keyStates[3] ? 7 : 6;
			} else if (keyStates[3]) {
				up = keyStates[0] ? 1 : 0;
			} else if (keyStates[0]) {
				up = keyStates[2] ? 3 : 2;
			}
			if (turn == 8 && up == -1) {
				if (up == -1) {
					lastMoveMillis = 0;
				}
			} else {
				// Turns one step towards the wanted direction at most every 250 ms, taking the
				// shorter way round. Example: at 0 wanting 6, (6 - 0) % 8 = 6 becomes -2, so it
				// steps to 7.
				if (up != -1 && lastMoveMillis + 250 < frameStartMillis) {
					lastMoveMillis = frameStartMillis;
					int tt;
					if ((tt = (up - currentDir) % 8) > 4) {
						tt -= 8;
					}
					if (tt < -4) {
						tt += 8;
					}
					if (tt > 0) {
						currentDir++;
					}
					if (tt < 0) {
						currentDir--;
					}
					switchMode = false;
				} else if (turn != 8) {
					currentDir += turn;
					switchMode = false;
				}
				if (currentDir < 0) {
					currentDir = 7;
				} else if (currentDir > 7) {
					currentDir = 0;
				}
				// The target is set 16 px ahead along the direction, using setDirection's whole
				// steps.
				setDirection(currentDir);
				sprite[6] += 16 * unitVector[0] << 16;
				sprite[7] += 16 * unitVector[1] << 16;
			}
		}

		tickCount++;
		for (int i = 0; i < sprites.size(); i++) {
			int[] sp = (int[]) sprites.elementAt(i);
			// At the last slot of a sequence, which holds the next animation's index, the record
			// switches to that animation.
			if (sp[5] == animationFrames[sp[0]][sp[4]].length - 1) {
				setAnimation(sp, animationFrames[sp[0]][sp[4]][sp[5]]);
			}
			sp[3] = animationFrames[sp[0]][sp[4]][sp[5]];
			sp[3] += sp[15];
			sp[5]++;

			switch (sp[0]) {
				case 0:
					// Slot 9 freezes a player for that many frames.
					if (sp[9] > 0) {
						sp[9]--;
					}
					if (sp[12] == 0 && sp[9] == 0) {
						int dx = 0;
						int dy = 0;
						// The step per frame is half the base speed (4 px for the holder, 5 px for
						// others) plus that half scaled by the midfield rating. Example: 5 px with
						// a rating of 7 gives 2.5 + 3.125 = 5.625 px. Sprint boosts add on, and
						// goalkeepers in play move twice as fast along x.
						int playerSpeed;
						if (selectedPiece == i) {
							playerSpeed = 262144;
						} else {
							playerSpeed = 327680;
						}
						int step = (playerSpeed >> 1) + adjustByStat(playerSpeed >> 1, i / 11, 2);
						if (i < 11 && cooldowns[i] > 0) {
							step += cooldowns[i];
						}
						int factor = 1;
						if (matchPhase == 2 && (i == 0 || i == 11)) {
							factor = 2;
						}
						// Skipping puts the player straight onto its target and ends the kick-off
						// wait.
						if (skipMotion) {
							dx = sp[6] - sp[1];
							dy = sp[7] - sp[2];
							kickoffWait = 0;
						} else {
							// Moves one full step towards the target on each axis, or exactly onto
							// it when it is within one step.
							if (sp[1] < sp[6] - step * factor) {
								dx = step * factor;
							} else if (sp[1] > sp[6] + step * factor) {
								dx = -step * factor;
							} else if (sp[1] != sp[6]) {
								dx = sp[6] - sp[1];
							}
							if (sp[2] < sp[7] - step) {
								dy = step;
							} else if (sp[2] > sp[7] + step) {
								dy = -step;
							} else if (sp[2] != sp[7]) {
								dy = sp[7] - sp[2];
							}
						}
						if (i == lastSelectedPlayer || i / 11 == 0 || i / 11 == 1) {
							sp[1] += dx;
							sp[2] += dy;
							boolean running = sp[4] >= 8 && sp[4] <= 15;
							if (running) {
								playerRunning = true;
								if (i == selectedPiece) {
									holderRunning = true;
								}
							}
							if (dx != 0 || dy != 0) {
								moved = 1;
								sp[14] = zoneOf(sp);
							}
							int last = 0;
							// Running animation 8 to 15 from the signs of the motion, matching
							// setDirection numbering plus 8.
							if (dx == 0 && dy > 0) {
								last = 8;
							} else if (dx < 0 && dy > 0) {
								last = 9;
							} else if (dx < 0 && dy == 0) {
								last = 10;
							} else if (dx < 0 && dy < 0) {
								last = 11;
							} else if (dx == 0 && dy < 0) {
								last = 12;
							} else if (dx > 0 && dy < 0) {
								last = 13;
							} else if (dx > 0 && dy == 0) {
								last = 14;
							} else if (dx > 0 && dy > 0) {
								last = 15;
							}
							// The animation changes only when the player moves more than 2.5 px
							// per frame. A runner that stops shows its stored resting facing once,
							// and otherwise the standing animation of its running direction.
							if (sp[4] != last && Math.abs(dx) + Math.abs(dy) > 163840) {
								setAnimation(sp, last);
							} else if (running && sp[8] > 0 && dx == 0 && dy == 0) {
								setAnimation(sp, sp[8] - 1);
								sp[8] = 0;
							} else if (running && dx == 0 && dy == 0) {
								setAnimation(sp, sp[4] - 8);
							}
						}
					} else if (sp[12] != 0) {
						// sliding tackle
						sp[1] += sp[10] * (sp[12] >> 16);
						sp[2] += sp[11] * (sp[12] >> 16);
						// Speed drops by 2 px per frame, so a 10 px slide covers 10 + 8 + 6 + 4 +
						// 2 = 30 px; at the end the player stands facing the same way and keeps
						// its spot as its target.
						sp[12] -= 131072;
						if (sp[12] <= 0) {
							sp[12] = 0;
							if (sp[4] >= 16) {
								setAnimation(sp, sp[4] - 16);
							} else if (sp[4] >= 8) {
								setAnimation(sp, sp[4] - 8);
							}
							sp[14] = zoneOf(sp);
							sp[6] = sp[1];
							sp[7] = sp[2];
						}
					}

					// goalkeepers
					if ((i == 0 || i == 11) && (!userTurn || matchPhase >= 7)) {
						// The goalkeeper of team playerSide guards y 50 px and the other 670 px;
						// b2 is 15 px further out, where a keeper holding the ball kicks it.
						boolean attacking = i / 11 == playerSide;
						int b;
						int b2;
						if (attacking) {
							b = 3276800;
							b2 = 3276800 + 983040;
						} else {
							b = 43909120;
							b2 = 43909120 - 983040;
						}
						// A keeper holding the ball at its spot, outside a shootout, kicks to the
						// restart point; play resumes and the point resets to the centre.
						if (selectedPiece == i && b2 == sp[2] && !shootoutActive) {
							matchPhase = 2;
							aimPieceTo(savedX, savedY, 3, 5, false);
							savedX = 20447232;
							savedY = 23592960;
						} else if (selectedPiece == i) {
							sp[7] = b2;
						} else if (i != nearestHome && i != nearestAway) {
							int[] ball = (int[]) sprites.elementAt(22);
							if (selectedPiece != 255) {
								sp[6] = ball[1];
							} else {
								sp[6] = lastBallPos[0];
							}
							if (sp[6] < 17825792) {
								sp[6] = 17825792;
							}
							if (sp[6] > 23068672) {
								sp[6] = 23068672;
							}
							sp[7] = b;
							if (attacking) {
								sp[8] = 1;
							} else {
								sp[8] = 5;
							}
						}
					}

					// outfield players take their formation position for the ball's zone
					if (matchPhase >= 2 && i != 0 && i != 11) {
						// delay starts as the player's pair offset within a 20-short zone block
						// (0, 2 ... 18). It then gains the block: zone * 20 for a loose ball, 240
						// + zone * 20 when the other team holds it and 480 + zone * 20 when the
						// player's own team does, or kickDelayFar/kickDelayNear at restarts. Zones
						// are mirrored for team playerSide.
						int delay = i - 1 - 11 * sp[13] << 1;
						boolean swapped = false;
						int[] ref;
						int pos;
						if (selectedPiece == 255) {
							ref = (int[]) sprites.elementAt(22);
							pos = ref[14];
							if (sp[13] == playerSide) {
								swapped = true;
								pos = 11 - pos;
							}
							if (matchPhase == 2) {
								delay += 0 + pos * 20;
							}
						} else if (selectedPiece / 11 == sp[13]) {
							ref = (int[]) sprites.elementAt(selectedPiece);
							pos = ref[14];
							if (sp[13] == playerSide) {
								swapped = true;
								pos = 11 - pos;
							}
							if (matchPhase != 2 && matchPhase != 6 && matchPhase != 7) {
								delay += kickDelayNear;
							} else {
								delay += 480 + pos * 20;
							}
						} else {
							ref = (int[]) sprites.elementAt(selectedPiece);
							pos = ref[14];
							if (sp[13] == playerSide) {
								swapped = true;
								pos = 11 - pos;
							}
							if (matchPhase != 2 && matchPhase != 6 && matchPhase != 7) {
								delay += kickDelayFar;
							} else {
								delay += 240 + pos * 20;
							}
						}
						if ((i != nearestHome && i != nearestAway || matchPhase != 2)
								&& (matchPhase != 6 && matchPhase != 7 && matchPhase != 8 || i != selectedPiece)) {
							if (delay < 720) {
								// blend the positions of the four nearest zones
								int x = ref[1] >> 16;
								int y = ref[2] >> 16;
								if (swapped) {
									x = 624 - x;
									y = 720 - y;
								}
								// Bilinear blend towards the neighbouring zones on the side of the
								// reference point. dtx and dty are its offsets from the zone
								// centre in 256ths of a zone. Example: 52 px right of centre gives
								// 52 * 256 / 208 = 64, a quarter weight on the right neighbour. At
								// the pitch edge the neighbour is the zone itself.
								int dx2 = x - (pos % 3 * 208 + 104);
								int dy2 = y - (pos / 3 * 180 + 90);
								int col = dx2 >= 0 ? pos % 3 + 1 : pos % 3 - 1;
								int row = dy2 >= 0 ? pos / 3 + 1 : pos / 3 - 1;
								int xx = col >= 2 ? 2 : col < 0 ? 0 : col;
								int yy = row >= 3 ? 3 : row < 0 ? 0 : row;
								int dtx = Math.abs((dx2 << 8) / 208);
								int dty = Math.abs((dy2 << 8) / 180);
								if (dtx > 255) {
									dtx = 255;
								}
								if (dty > 255) {
									dty = 255;
								}
								if (dtx < 0) {
									dtx = 0;
								}
								if (dty < 0) {
									dty = 0;
								}
								// Both branches work out to the sprite's own team, so each team
								// reads its own formation.
								int side = swapped ? playerSide : playerSide == 1 ? 0 : 1;
								int setingx = delay - pos * 20;
								int[] posz = new int[4];
								int[][] post = new int[4][2];
								posz[0] = pos;
								posz[1] = xx + pos / 3 * 3;
								posz[2] = pos % 3 + yy * 3;
								posz[3] = xx + yy * 3;
								for (int pid = 0; pid < 4; pid++) {
									post[pid][0] = fieldLayouts[side][setingx + 20 * posz[pid]];
									post[pid][1] = fieldLayouts[side][setingx + 20 * posz[pid] + 1];
								}
								for (int pid = 0; pid < 2; pid++) {
									post[0][pid] = post[0][pid] * (256 - dtx) + post[1][pid] * dtx >> 8;
									post[2][pid] = post[2][pid] * (256 - dtx) + post[3][pid] * dtx >> 8;
									post[1][pid] = post[0][pid] * (256 - dty) + post[2][pid] * dty >> 8;
								}
								// Team playerSide's positions are mirrored into pitch coordinates
								// as (624 - x, 720 - y).
								if (!swapped) {
									sp[6] = post[1][0] << 16;
									sp[7] = post[1][1] << 16;
								} else {
									sp[6] = 40894464 - (post[1][0] << 16);
									sp[7] = 47185920 - (post[1][1] << 16);
								}
							} else if (!swapped) {
								sp[6] = fieldLayouts[playerSide == 1 ? 0 : 1][delay] << 16;
								sp[7] = fieldLayouts[playerSide == 1 ? 0 : 1][delay + 1] << 16;
							} else {
								sp[6] = 40894464 - (fieldLayouts[playerSide][delay] << 16);
								sp[7] = 47185920 - (fieldLayouts[playerSide][delay + 1] << 16);
							}
							// keep clear of the player taking a set piece
							if (selectedPiece != 255) {
								int[] piece = (int[]) sprites.elementAt(selectedPiece);
								// In phases 3, 6 and 7, players whose target lies within 100 px of
								// the taker's target move it 100 px towards the nearer pitch end,
								// unless they are already within 150 px of it.
								if (matchPhase > 2 && matchPhase != 5
										&& matchPhase != 4 && matchPhase != 8
										&& Math.abs(sp[6] - piece[6]) < 6553600
										&& Math.abs(sp[7] - piece[7]) < 6553600) {
									if (sp[7] < 23592960) {
										if (sp[7] > 9830400) {
											sp[7] -= 6553600;
										}
										break;
									}
									if (sp[7] + 9830400 < 47185920) {
										sp[7] += 6553600;
									}
								}
							}
						}
					}
					break;
				case 1: {
					// shot keeps the holder from the start of this frame, so a player who just
					// kicked cannot pick the ball up again in the same frame.
					int shot = selectedPiece;
					// User controls in play while a home outfield player holds the ball: fire
					// kicks through tryShot, and pound plays a 200 px long ball with lift 6. Fire
					// without the ball makes the nearest home player slide, unless it is already
					// sliding.
					if (matchPhase == 2 && pendingAction == 6
							&& selectedPiece < 11 && selectedPiece != 0) {
						tryShot();
						pendingKey = 0;
						pendingAction = 0;
					} else if (matchPhase == 2 && pendingAction == 7
							&& selectedPiece < 11 && selectedPiece != 0) {
						// long ball
						int[] piece2 = (int[]) sprites.elementAt(selectedPiece);
						setDirection(piece2[4]);
						aimPieceTo(piece2[1] + unitVector[0] * 13107200,
								piece2[2] + unitVector[1] * 13107200, 2, 6, false);
						pendingKey = 0;
						pendingAction = 0;
					} else if (nearestHome != 255 && selectedPiece != 0
							&& selectedPiece != 11 && matchPhase == 2
							&& pendingAction == 6) {
						int[] piece2 = (int[]) sprites.elementAt(nearestHome);
						if (piece2[4] < 16) {
							tryPassTo(0);
						}
						pendingKey = 0;
						pendingAction = 0;
					}

					// In a shootout, the next kick follows 20 frames after the last one.
					if (shootoutActive && --penaltyTimer == 0) {
						runPenaltyKick(penaltyIndex++);
					}

					if (selectedPiece == 255 && sp[8] > 0) {
						// ball in flight
						if (sp[9] <= 0 && chargeLevel <= 0) {
							if (sp[9] != 0) {
								sp[10] >>= 1;
								sp[9] = sp[10];
							}
						} else {
							// Slot 9 is the vertical speed; it is added to the height each frame
							// and then lowered by 2. On landing, the ball bounces with half the
							// lift kept in slot 10. Example with lift 10: heights 10, 18, 24, 28,
							// 30, 30, 28 and so on down to 0, then a bounce with lift 5.
							chargeLevel += sp[9];
							sp[9] -= 2;
							if (chargeLevel < 0) {
								chargeLevel = 0;
							}
						}
						int endframe;
						// Speed in whole pixels per frame; below 10 the curl control ends.
						if ((endframe = sp[8] >> 16) < 10) {
							powerBarShown = false;
						}
						if (powerBarShown) {
							// curl the shot
							int dir = 0;
							if (!keyStates[1]) {
								if (keyStates[0]) {
									dir = 1;
								} else if (pendingAction == 5) {
									if (playerSide != 1) {
										dir = 1;
									} else {
										dir = -1;
									}
								} else if (pendingAction == 4) {
									if (playerSide == 1) {
										dir = 1;
									} else {
										dir = -1;
									}
								}
							} else {
								dir = -1;
							}
							// Each frame a curl key is held bends the direction by 6144 (about
							// 0.09) on each axis and moves the bar one step.
							if (dir != 0) {
								kickOffset -= dir;
								if (dir < 0) {
									sp[6] += 6144;
									sp[7] -= 6144;
								} else {
									sp[6] -= 6144;
									sp[7] += 6144;
								}
								pendingKey = 0;
								pendingAction = 0;
							}
						}
						if (sp[4] != 1) {
							setAnimation(sp, 1);
						}
						// Moves by the direction times the whole-pixel speed; the speed then drops
						// by 54613, about 5/6 px, per frame.
						sp[1] += sp[6] * endframe;
						sp[2] += sp[7] * endframe;
						sp[14] = zoneOf(sp);
						sp[8] -= 54613;
					} else if (sp[4] == 1 && selectedPiece == 255) {
						setAnimation(sp, 0);
						chargeLevel = 0;
						sp[9] = 0;
					} else if (selectedPiece != 255
							&& (matchPhase == 2 || matchPhase == 3
									|| matchPhase == 7 || matchPhase == 8)) {
						// ball at the holder's feet
						int[] holder = (int[]) sprites.elementAt(selectedPiece);
						setDirection(holder[4]);
						// A held ball sits 8 px ahead of the holder, in its facing direction.
						sp[1] = holder[1] + 524288 * unitVector[0];
						sp[2] = holder[2] + 524288 * unitVector[1];
						sp[14] = zoneOf(sp);
						if (holder[4] >= 8 && holder[4] < 15 && sp[4] != 1) {
							setAnimation(sp, 1);
						} else if ((holder[4] < 8 || holder[4] > 15) && sp[4] == 1) {
							setAnimation(sp, 0);
						}
						chargeLevel = 0;
						sp[9] = 0;
						powerBarShown = false;
					} else if (selectedPiece != 255) {
						int[] pos = (int[]) sprites.elementAt(selectedPiece);
						setAnimation(sp, 0);
						sp[1] = pos[6];
						sp[2] = pos[7];
						sp[9] = 0;
						sp[14] = zoneOf(sp);
						chargeLevel = 0;
						powerBarShown = false;
					}

					// nearest player of each team to the ball
					nearestDistances[1] = 6553600;
					nearestDistances[0] = 6553600;
					int start, end;
					// For a loose ball both teams are scanned. When team 1 holds it, only team 0
					// is scanned and nearestAway is the holder; when team 0 holds it, only team 1
					// is scanned.
					if (selectedPiece == 255) {
						start = 0;
						end = 1;
						if (pendingAction == 9) {
							passTarget = nearestHome;
							pendingKey = 0;
							pendingAction = 0;
						}
					} else if (selectedPiece >= 11) {
						start = 0;
						end = 0;
						nearestDistances[1] = 0;
						nearestAway = selectedPiece;
						if (pendingAction == 9) {
							passTarget = nearestHome;
							pendingKey = 0;
							pendingAction = 0;
						}
					} else {
						start = 1;
						end = 1;
						nearestDistances[0] = 0;
						nearestHome = selectedPiece;
					}
					int ox, oy;
					// For a held ball, the search point is 20 px ahead of it in the holder's
					// facing.
					if (selectedPiece == 255) {
						ox = sp[1];
						oy = sp[2];
					} else {
						setDirection(((int[]) sprites.elementAt(selectedPiece))[4]);
						ox = sp[1] + unitVector[0] * 1310720;
						oy = sp[2] + unitVector[1] * 1310720;
					}
					for (int j2 = start * 11; j2 < 11 * (end + 1); j2++) {
						int[] other = (int[]) sprites.elementAt(j2);
						int d;
						// passTarget and the excluded kicker are skipped, and so are both
						// goalkeepers while the ball is held.
						if (j2 != passTarget
								&& (d = squaredDistance(other[1], other[2], ox, oy)) < nearestDistances[j2 / 11]
								&& (selectedPiece == 255 || j2 != 0 && j2 != 11)
								&& j2 != excludedPiece) {
							nearestDistances[j2 / 11] = d;
							if (j2 / 11 == 0) {
								nearestHome = j2;
							} else {
								nearestAway = j2;
							}
						}
					}
					// The distances are then measured again to the ball itself.
					if (nearestHome != selectedPiece) {
						int[] playerNearBall = (int[]) sprites.elementAt(nearestHome);
						nearestDistances[0] = squaredDistance(playerNearBall[1], playerNearBall[2], sp[1], sp[2]);
					}
					if (nearestAway != selectedPiece) {
						int[] playerNearBall = (int[]) sprites.elementAt(nearestAway);
						nearestDistances[1] = squaredDistance(playerNearBall[1], playerNearBall[2], sp[1], sp[2]);
					}

					if (matchPhase == 2) {
						// computer controlled challenges and movement
						int[] away = (int[]) sprites.elementAt(nearestAway);
						// Computer-controlled movement, challenges and pick-ups apply only in open
						// play.
						int[] home = (int[]) sprites.elementAt(nearestHome);
						int shspeed = 0;
						if (selectedPiece != 255) {
							shspeed = 393216;
						}
						// The nearest home player runs at the ball (6 px beyond it when held)
						// unless it holds the ball or is frozen. The goalkeeper does so only for a
						// loose, slow ball (under 4 px per frame) that is closer to it than to the
						// nearest away player.
						if ((nearestHome != 0 || selectedPiece == 255
								&& nearestDistances[0] <= nearestDistances[1] && sp[8] < 262144)
								&& selectedPiece != nearestHome && home[9] == 0) {
							home[6] = sp[1] + shspeed;
							home[7] = sp[2] + shspeed;
						}
						if (nearestHome != 11 || selectedPiece == 255
								&& nearestDistances[1] <= nearestDistances[0] && sp[8] < 262144) {
							// Challenge chance: 100 for a loose ball, otherwise shotPowers by the
							// holder's zone. The nearest computer player goes for the ball when
							// the roll passes and it is near (squared distance under 50 * shprob,
							// e.g. 4500 for 90, about 67 px), or when a 25 % roll scaled by
							// defence passes. It slides when the home holder is the nearest home
							// player and a roll of 15 + shprob / 10 % passes, or when it is
							// already on its target.
							int shprob;
							if (selectedPiece == 255) {
								shprob = 100;
							} else if (playerSide == 1) {
								shprob = shotPowers[11 - home[14]];
							} else {
								shprob = shotPowers[home[14]];
							}
							int sht = randomInt(100);
							if (selectedPiece != nearestAway && away[9] == 0 && sht < shprob
									&& (nearestDistances[1] < shprob * 50 || randomInt(100) < adjustByStat(25, 1, 3))) {
								away[6] = sp[1] - shspeed;
								away[7] = sp[2] - shspeed;
								if ((selectedPiece == nearestHome && randomInt(100) < 15 + shprob / 10
										|| away[6] == away[1] && away[7] == away[2])
										&& away[9] == 0) {
									tryPassTo(1);
								}
							}
						}
						if (selectedPiece == nearestAway && selectedPiece != 11) {
							// computer player dribbles towards goal
							if (away[13] == playerSide) {
								away[7] = away[2] + 1048576;
							} else {
								away[7] = away[2] - 1048576;
							}
							// shootCooldown restarts at 30 to 70 and counts down each frame. Above
							// 40, a holder inside the x bands 332 to 504 px or 120 to 292 px, away
							// from both goal lines, cuts 16 px sideways.
							if (shootCooldown < 0) {
								shootCooldown = randomInt(5) * 10 + 30;
							}
							if (away[1] >= 21757952 && away[1] <= 33030144
									&& away[2] > 6553600 && away[2] < 40632320
									&& shootCooldown > 40) {
								away[6] = away[1] - 1048576;
							} else if (away[1] < 19136512 && away[1] >= 7864320
									&& away[2] > 6553600 && away[2] < 40632320
									&& shootCooldown > 40) {
								away[6] = away[1] + 1048576;
							}
							shootCooldown--;
							boolean shootAttempt = false;
							// Shoots when facing the goal it attacks within 190 px of it, and
							// otherwise with a 7 % chance per frame.
							int pos = setDirection(away[4]);
							if (away[13] != playerSide && pos > 2 && pos < 6
									|| away[13] == playerSide && (pos < 2 || pos > 6)) {
								shootAttempt = true;
							}
							if (shootAttempt
									&& (away[2] < 12451840 && playerSide != away[13] || away[2] > 34734080
											&& playerSide == away[13])) {
								tryShot();
							} else if (randomInt(100) < 7) {
								tryShot();
							}
						}
						if (selectedPiece == 255) {
							// free ball: the nearest player takes it
							int homeBonus = nearestHome == 0 ? 30 : 0;
							// Goalkeepers reach further: a keeper picks the ball up within a
							// squared distance of 100 (10 px) at a height under 30 px, an outfield
							// player within 70 (about 8 px) at under 15 px. Ties go to the home
							// team, whose player then runs towards the goal it attacks (animation
							// 8 down or 12 up).
							int awayBonus = nearestAway == 11 ? 30 : 0;
							if (shot != nearestHome && nearestDistances[0] <= nearestDistances[1]
									&& nearestDistances[0] < homeBonus + 70
									&& chargeLevel < 15 + homeBonus / 2) {
								selectedPiece = nearestHome;
								home[11] = 0;
								home[10] = 0;
								if (playerSide == 0) {
									setAnimation(home, 8);
								} else {
									setAnimation(home, 12);
								}
							} else if (shot != nearestAway && nearestDistances[1] < nearestDistances[0]
									&& nearestDistances[1] < awayBonus + 70
									&& chargeLevel < 15 + awayBonus / 2) {
								selectedPiece = nearestAway;
								away[11] = 0;
								away[10] = 0;
							}
						} else if (selectedPiece != 255 && chargeLevel < 15) {
							// challenge for the ball
							int jOpp = selectedPiece == nearestHome ? nearestAway : nearestHome;
							long dY;
							int[] rival;
							// An opponent within a squared distance of 80 (about 9 px) wins the
							// challenge when it is sliding (always for team 1, half the time for
							// team 0), or half the time when it stands exactly on the ball. The
							// holder is frozen for 10 frames.
							if ((dY = selectedPiece == nearestHome ? nearestDistances[1]
									: nearestDistances[0]) < 80
									&& ((rival = (int[]) sprites.elementAt(jOpp))[4] >= 16
											&& (jOpp / 11 != 0 || randomInt(100) < 50) || dY == 0
											&& randomInt(100) < 50)) {
								int[] holder = (int[]) sprites.elementAt(selectedPiece);
								holder[9] = 10;
								int a = randomInt(100);
								if (dY < 50 && a < 15) {
									// foul: free kick or penalty
									savedX = targetX = holder[1];
									// With a squared distance under 50, a 15 % roll gives the
									// holder's team a free kick 60 px towards the goal it attacks,
									// which the user aims for team 0. Inside the box in front of
									// that goal (x 170 to 454 px, y 40 to 135 or 585 to 680 px) it
									// becomes a penalty through setupKickoff.
									if (holder[13] != playerSide) {
										setAnimation(holder, 4);
										savedY = targetY = holder[2] - 3932160;
									} else {
										setAnimation(holder, 0);
										savedY = targetY = holder[2] + 3932160;
									}
									userTurn = holder[13] == 0;
									matchPhase = 7;
									messageStartMillis = System.currentTimeMillis();
									messageShowing = true;
									if (holder[13] != playerSide && holder[1] > 11141120
											&& holder[1] < 29753344 && holder[2] > 2621440
											&& holder[2] < 8847360) {
										setupKickoff(1, holder[13]);
										holder[1] = holder[6] = targetX;
										holder[7] = 6815744;
										holder[2] = 6815744;
									} else if (holder[13] == playerSide && holder[1] > 11141120
											&& holder[1] < 29753344 && holder[2] < 44564480
											&& holder[2] > 38338560) {
										setupKickoff(0, holder[13]);
										holder[1] = holder[6] = targetX;
										holder[7] = 40370176;
										holder[2] = 40370176;
									} else {
										playSound(whistleSound, 1);
									}
								} else if (a < 90 && jOpp == nearestHome) {
									// The challenger takes the ball; on a roll of 90 or more for
									// team 0, or 60 or more for team 1, it pokes the ball 60 px
									// along its slide direction at once.
									selectedPiece = jOpp;
									passTarget = -1;
								} else if (a < 60) {
									selectedPiece = jOpp;
									passTarget = -1;
								} else {
									selectedPiece = jOpp;
									passTarget = -1;
									aimPieceTo(rival[1] + rival[10] * 60,
											rival[2] + rival[11] * 60, 3, 10, false);
								}
							}
						}
						// Only home outfield holders can be steered.
						if (selectedPiece > 0 && selectedPiece < 11) {
							lastSelectedPlayer = selectedPiece;
						} else {
							lastSelectedPlayer = 255;
						}
						// A goalkeeper with the ball starts a phase 3 restart.
						if ((selectedPiece == 0 || selectedPiece == 11) && matchPhase != 3) {
							matchPhase = 3;
							kickDelayFar = 840;
							kickDelayNear = 860;
						}
					}

					// A restart kick waits until the holder stops running and no aiming or message
					// is pending. When team 1 or nobody kicks, it also waits until nobody is
					// running, with a 5 % chance per frame of going anyway, or with none for
					// corners.
					boolean awayKicks = selectedPiece / 11 != 0;
					boolean canKick = !holderRunning && !userTurn && !messageShowing;
					boolean ready = !(playerRunning && randomInt(100) >= 5 && awayKicks);
					// Corners are kicked to the restart point at speed 2 with lift 5.
					if (canKick && (!playerRunning || !awayKicks)
							&& (matchPhase == 4 || matchPhase == 5)) {
						// corner kick
						aimPieceTo(savedX, savedY, 2, 5, true);
						matchPhase = 2;
						savedX = 20447232;
						savedY = 23592960;
						break;
					}
					if (canKick && ready && matchPhase == 6) {
						// throw-in
						int closest = 255;
						// A team 1 thrower looks for a team-mate inwards: to the left from the
						// right half and to the right from the left half. Otherwise, and always
						// for team 0, the ball goes to the aimed point with no added speed and
						// lift 2.
						if (sp[1] >= 20447232 && selectedPiece / 11 != 0) {
							closest = findPassTarget(selectedPiece, 2);
						} else if (selectedPiece / 11 != 0) {
							closest = findPassTarget(selectedPiece, 6);
						}
						if (closest == 255) {
							aimPieceTo(savedX, savedY, 0, 2, true);
						} else {
							int[] piece = (int[]) sprites.elementAt(closest);
							aimPieceTo(piece[1], piece[2], 0, 2, true);
						}
						matchPhase = 2;
						savedX = 20447232;
						savedY = 23592960;
						break;
					}
					if (canKick && ready && (matchPhase == 7 || matchPhase == 8)) {
						// free kick or penalty
						int act = 3;
						// Free kicks use speed 3 and penalties speed 6. On a free kick, team 1
						// passes to a team-mate ahead and team 0 kicks to the aimed point.
						// Penalties, and free kicks with no mate ahead, go to the aimed point
						// after the goalkeeper's dive.
						if (matchPhase == 8) {
							act = 6;
						}
						int closest;
						if (selectedPiece / 11 == playerSide) {
							closest = findPassTarget(selectedPiece, 0);
						} else {
							closest = findPassTarget(selectedPiece, 4);
						}
						if (closest != 255 && matchPhase != 8) {
							if (selectedPiece / 11 == 1) {
								int[] piece = (int[]) sprites.elementAt(closest);
								aimPieceTo(piece[1], piece[2], act, 2, true);
							} else {
								aimPieceTo(savedX, savedY, act, 2, true);
							}
						} else {
							if (shootoutActive) {
								playerSide = selectedPiece / 11;
							}
							// the keeper dives: user controlled or random
							int zaxis = 0;
							// Against team 1, the user moves goalkeeper 0 with left or right;
							// against team 0, goalkeeper 11 stays, dives left or dives right with
							// equal chance. A dive shifts the keeper 30 px, and a positive zaxis
							// moves it to a smaller x.
							if (selectedPiece / 11 == 1) {
								if (!keyStates[1]) {
									if (keyStates[0]) {
										zaxis = 1;
									} else if (pendingAction != 5) {
										if (pendingAction == 4) {
											if (playerSide == 1) {
												zaxis = 1;
											} else {
												zaxis = -1;
											}
										}
									} else if (playerSide != 1) {
										zaxis = 1;
									} else {
										zaxis = -1;
									}
								} else {
									zaxis = -1;
								}
							} else {
								switch (randomInt(3)) {
									case 0:
										zaxis = 0;
										break;
									case 1:
										zaxis = 1;
										break;
									case 2:
										zaxis = -1;
										break;
									default:
										break;
								}
							}
							if (zaxis != 0) {
								int[] keeper = (int[]) sprites.elementAt(selectedPiece / 11 == 1 ? 0 : 11);
								if (zaxis < 0) {
									keeper[1] += 1966080;
								} else {
									keeper[1] -= 1966080;
								}
								pendingKey = 0;
								pendingAction = 0;
							}
							aimPieceTo(savedX, savedY, act, 2, true);
							if (shootoutActive) {
								penaltyTimer = 20;
							}
						}
						matchPhase = 2;
						savedX = 20447232;
						savedY = 23592960;
						break;
					}

					// Checks on the ball during open play.
					if (matchPhase == 2) {
						if (selectedPiece != 255) {
							selectedIndex = selectedPiece;
							focusSide = selectedPiece / 11;
						}
						// A low ball (under 15 px) between x 266 and 358 px that is past a goal
						// line is a goal; elsewhere in that x range nothing else is checked.
						if (sp[1] > 17432576 && sp[1] < 23461888 && chargeLevel < 15) {
							if (sp[2] < 2621440) {
								scoreGoal(1);
								break;
							}
							if (sp[2] > 44564480) {
								scoreGoal(0);
							}
							break;
						}
						// A ball over the top line from team playerSide's opponents, or over the
						// bottom line from team playerSide, gives a restart to the defending
						// goalkeeper.
						if (sp[2] < 2621440 && focusSide != playerSide) {
							setupCornerKick(1);
							break;
						}
						if (sp[2] > 44564480 && focusSide == playerSide) {
							setupCornerKick(0);
							break;
						}
						// While the ball is still between the goal lines, only the side lines at
						// 40 and 584 px matter.
						if (sp[2] >= 2621440 && sp[2] <= 44564480) {
							if (sp[1] >= 2621440 && sp[1] <= 38273024) {
								break;
							}
							// ball over the side line
							playSound(whistleSound, 1);
							messageStartMillis = System.currentTimeMillis();
							messageShowing = true;
							// The team that did not touch the ball last throws in: the nearest
							// home player under user aim, or the nearest away player. The thrower
							// stands on the line and aims 30 px inwards at the same height.
							if (focusSide == 1) {
								userTurn = true;
								if (nearestHome >= 0) {
									selectedPiece = nearestHome;
								} else {
									selectedPiece = 4;
								}
							} else if (nearestAway >= 0) {
								selectedPiece = nearestAway;
							} else {
								selectedPiece = 15;
							}
							int[] taker = (int[]) sprites.elementAt(selectedPiece);
							if (sp[1] < 2621440) {
								targetX = 4587520;
								savedX = 4587520;
								taker[1] = 2621440;
								taker[6] = 2621440;
								taker[8] = 7;
							} else {
								targetX = 36306944;
								savedX = 36306944;
								taker[1] = 38273024;
								taker[6] = 38273024;
								taker[8] = 3;
							}
							savedY = targetY = sp[2];
							taker[7] = sp[2];
							matchPhase = 6;
							break;
						}
						// corner
						playSound(whistleSound, 1);
						messageStartMillis = System.currentTimeMillis();
						messageShowing = true;
						// Reached for a ball over a goal line last touched by the defending team.
						// setupY is 1 for the top line, and team 0 takes the corner under user aim
						// when it attacks that line. setupX depends on the half of the line: one
						// half uses sprite 1 or 12, the other 3/4 or 14/15 depending on formation
						// index 2, and each sets its own restart rows for the others.
						int setupY;
						int setupX;
						if (sp[2] < 2621440) {
							matchPhase = 4;
							targetY = 5898240;
							savedY = 5898240;
							setupY = 1;
							if (sp[1] < 20447232) {
								setupX = 1;
							} else {
								setupX = 0;
							}
						} else {
							matchPhase = 5;
							targetY = 41287680;
							savedY = 41287680;
							setupY = 0;
							if (sp[1] >= 20447232) {
								setupX = 1;
							} else {
								setupX = 0;
							}
						}
						targetX = 20447232;
						savedX = 20447232;
						if (playerSide == setupY) {
							userTurn = true;
							if (setupX == 0) {
								if (teamFormations[teamPick[0]] == 2) {
									selectedPiece = 3;
								} else {
									selectedPiece = 4;
								}
							} else {
								selectedPiece = 1;
							}
						} else if (setupX == 0) {
							if (teamFormations[teamPick[1]] == 2) {
								selectedPiece = 14;
							} else {
								selectedPiece = 15;
							}
						} else {
							selectedPiece = 12;
						}
						int[] taker = (int[]) sprites.elementAt(selectedPiece);
						if (setupX == 0) {
							if (setupY == 1) {
								taker[8] = 2;
							} else {
								taker[8] = 8;
							}
							kickDelayFar = 820;
							kickDelayNear = 800;
							break;
						}
						if (setupY == 1) {
							taker[8] = 8;
						} else {
							taker[8] = 4;
						}
						kickDelayFar = 780;
						kickDelayNear = 760;
					}
					break;
				}
				default:
					break;
			}

			// keep everything on the pitch; the ball bounces back
			int awdiffX = 655360;
			boolean pixelOutX = false;
			boolean pixelOutY = false;
			// Every record is kept 10 px inside the 624 by 720 px pitch, and the ball's direction
			// component along a clamped axis is reversed.
			if (sp[1] - awdiffX < 0) {
				sp[1] = awdiffX + 1;
				pixelOutX = true;
			} else if (sp[1] + awdiffX > 40894464) {
				sp[1] = 40894464 - awdiffX - 1;
				pixelOutX = true;
			}
			if (sp[2] - awdiffX < 0) {
				sp[2] = awdiffX + 1;
				pixelOutY = true;
			} else if (sp[2] + awdiffX > 47185920) {
				sp[2] = 47185920 - awdiffX - 1;
				pixelOutY = true;
			}
			if (sp[0] == 1) {
				if (pixelOutX) {
					sp[6] = -sp[6];
				}
				if (pixelOutY) {
					sp[7] = -sp[7];
				}
			}
		}

		// skipMotion lasts for one update only.
		skipMotion = false;
		return moved;
	}

	/**
	 * Paints at once, sleeps for the given time and restamps frameStartMillis, so the pause is not
	 * counted as frame time.
	 */
	private void waitFrame(int millis) {
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
		frameStartMillis = System.currentTimeMillis();
	}

	// sets unitVector to the unit step of one of the eight directions
	private int setDirection(int dir) {
		// Running (8 to 15) and sliding (16 to 23) animation indexes fold onto 0 to 7. unitVector
		// gets whole steps from -1 to 1 with y pointing down, not the 16.16 fractions of
		// vectorBetween. Returns the folded direction.
		if (dir >= 16) {
			dir -= 16;
		} else if (dir >= 8) {
			dir -= 8;
		}
		if (dir == 0) {
			unitVector[0] = 0;
			unitVector[1] = 1;
		} else if (dir == 1) {
			unitVector[0] = -1;
			unitVector[1] = 1;
		} else if (dir == 2) {
			unitVector[0] = -1;
			unitVector[1] = 0;
		} else if (dir == 3) {
			unitVector[0] = -1;
			unitVector[1] = -1;
		} else if (dir == 4) {
			unitVector[0] = 0;
			unitVector[1] = -1;
		} else if (dir == 5) {
			unitVector[0] = 1;
			unitVector[1] = -1;
		} else if (dir == 6) {
			unitVector[0] = 1;
			unitVector[1] = 0;
		} else if (dir == 7) {
			unitVector[0] = 1;
			unitVector[1] = 1;
		}
		return dir;
	}
}
