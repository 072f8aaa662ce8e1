/*
 * Plays the menus from a fresh start through the keys and checks each screen by the canvas' menu
 * number, its texts, the team picks and ResourceLoader's static sound and music flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.microemu.MIDletBridge;

import org.junit.Test;

/* Start, options, credits, the friendly set-up and exit, played through the keys. */
public class MenuTest extends PlayTest {

	private String text(int id) throws Exception {
		return ((String[]) phone.get("menuTexts"))[id];
	}

	@Test
	public void startShowsOptionsThenSplashTitleAndMainMenu() throws Exception {
		// A new record store opens first on the options screen, 15; the left soft key goes on to
		// 0, then the splash, 14, and the main menu, 1.
		phone = Phone.start(false);
		phone.frames(5);
		assertEquals(15, phone.num("menu"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.num("menu"));
		phone.await("menu", 14);
		phone.await("menu", 1);
		assertEquals(0, phone.num("paused"));
	}

	@Test
	public void optionsSwitchSoundMusicLanguageAndShowHelp() throws Exception {
		phone = Phone.startToMainMenu();
		// Options, menu 4: fire on the first row turns sound off, and on the second row music.
		phone.choose(5);
		assertEquals(4, phone.num("menu"));
		phone.press(Phone.FIRE);
		assertEquals(false, phone.staticField("ResourceLoader", "soundEnabled"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(false, phone.staticField("ResourceLoader", "musicEnabled"));
		phone.press(Phone.DOWN);
		// Row three switches the language: fire loads Italian texts, RIGHT brings back the first,
		// so text 6 matches again.
		String english = text(6);
		phone.press(Phone.FIRE);
		assertEquals("Opzioni", text(6));
		phone.press(Phone.RIGHT);
		assertEquals(english, text(6));
		phone.press(Phone.DOWN);
		// Row four shows help, menu 6; each right soft key goes back one screen.
		phone.press(Phone.FIRE);
		assertEquals(6, phone.num("menu"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, phone.num("menu"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.num("menu"));
		// music off plays the long match
		phone.startFriendly();
		assertEquals(300000, phone.num("matchLength"));
	}

	@Test
	public void creditsOpenAndReturn() throws Exception {
		phone = Phone.startToMainMenu();
		phone.choose(4);
		assertEquals(5, phone.num("menu"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.num("menu"));
	}

	@Test
	public void friendlyPicksTwoTeamsAndStartsTheMatch() throws Exception {
		phone = Phone.startToMainMenu();
		phone.choose(3);
		assertEquals(2, phone.num("menu"));
		// The picks array is read by reference, so it shows each later change.
		int[] teams = (int[]) phone.get("teamPick");
		phone.press(Phone.FIRE);
		assertEquals(1, teams[0]);
		phone.press(Phone.LEFT);
		// From 1, LEFT twice wraps through 0 to 15; for the opponent a single LEFT from 1 lands on
		// 15, skipping the home team's 0.
		phone.press(Phone.LEFT);
		assertEquals(15, teams[0]);
		phone.press(Phone.RIGHT);
		assertEquals(0, teams[0]);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(3, phone.num("menu"));
		assertEquals(1, teams[1]);
		phone.press(Phone.LEFT);
		assertEquals(15, teams[1]);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals(2, teams[1]);
		phone.press(Phone.LEFT_SOFT);
		// Phase 1 is the walk to the places before kick-off.
		assertEquals(1, phone.num("matchPhase"));
		assertEquals(0, phone.num("paused"));
		assertEquals(0, teams[0]);
		assertEquals(2, teams[1]);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		phone = Phone.startToMainMenu();
		// The exit question is menu 16; its left soft key ends the MIDlet, so the bridge no longer
		// holds it.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(16, phone.num("menu"));
		phone.press(Phone.LEFT_SOFT);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
