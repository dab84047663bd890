import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The tutorial with its hint dialogs, played to its end. */
public class TutorialTest
{
	@Test
	public void tutorialShowsItsHintsAndPlaysToItsEnd() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(80);
		assertEquals(2, GameView.mode);
		assertTrue(Emulator.dialogTexts().contains("Your car races down the slope by itself. Every bump costs energy."));

		List<Integer> hints = new ArrayList<Integer>();
		boolean[] held = { false };
		Emulator.waitFor("the end of the tutorial", () ->
		{
			int screen = Emulator.screen();
			// Fire is pressed on a hint screen only once transitionProgress is 600.
			if (screen >= 80 && screen <= 85 && DCJump.transitionProgress == 600)
			{
				if (!hints.contains(screen)) hints.add(screen);
				// The hint of screen s is string 15 + s: screen 80 shows string 95.
				assertTrue(Emulator.dialogTexts().contains(GameScreen.loadString(15 + screen)));
				// Fire is let go first, so the press that follows is a new key press.
				hold(held, false);
				Emulator.press(Emulator.FIRE);
			}
			else if (screen == 43)
			{
				// keep the car level in the air, let it spin for the backflip (17), then let it tumble until worn out
				int car = GameView.objectIndex[GameView.playerIndex], state = GameView.gameState;
				// The angle is bits 8 to 17 turned by half a circle, so tilt - 512 runs from -512
				// to 511, and a raw angle of 0 gives 0.
				int tilt = (GameView.objectData[car + 4] >> 8 & 1023) + 512 & 1023, spin = GameView.objectData[car + 5] / 64;
				// No fire in state 17. From state 19 on, fire is held while spin exceeds tilt -
				// 512; before that, while tilt - 512 + spin is above 0.
				hold(held, state == 17 ? false : state >= 19 ? spin > tilt - 512 : tilt - 512 + spin > 0);
			}
			return screen == 113;
		}, 90000);
		assertEquals("[80, 81, 82, 83, 84, 85]", hints.toString());
	}

	/** holds fire down or lets it go */
	private static void hold(boolean[] held, boolean down)
	{
		// Only a change is sent, so a key already down is never pressed twice.
		if (held[0] && !down) Emulator.keyUp(Emulator.FIRE);
		if (!held[0] && down) Emulator.keyDown(Emulator.FIRE);
		held[0] = down;
	}
}
