/*
 * Plays one run with fire held throughout, then checks that the "jumpgho" record equals
 * DCJump.ghostData. Retry starts a second run whose dialog mentions the ghost. The test then
 * follows the ghost object through GameView's static arrays to see it move and replay the held
 * key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The best run is saved as the ghost "jumpgho" and replayed as a second vehicle in the next run. */
public class GhostTest
{
	@Test
	public void savesTheBestRunAndReplaysItAsTheGhost() throws Exception
	{
		Emulator.toMainMenu(false);
		Emulator.playRuns(1);
		assertEquals("Get ready!", Emulator.dialog());
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
		// The first run has no recorded times to replay.
		assertNull(GameView.recordedTimes);
		Emulator.keyDown(Emulator.FIRE); // fire held all the run long
		assertEquals(41, Emulator.afterAchievements());
		Emulator.keyUp(Emulator.FIRE);
		assertArrayEquals(DCJump.ghostData, Emulator.record("jumpgho"));

		assertEquals("Retry", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(60);
		assertEquals("Get ready!|Race the ghost of your best run!", Emulator.dialog());
		Emulator.confirm(60);
		Emulator.waitForScreen(40);
		// objectRefs[0] leads through objectIndex to the ghost's base offset in objectData; its
		// offset 16 must hold 4 and offset 0 its x.
		int ghost = GameView.objectIndex[GameView.objectRefs[0]];
		assertEquals(4, GameView.objectData[ghost + 16]);
		int x = GameView.objectData[ghost];
		Emulator.waitFor("the race", () -> GameView.gameState == 3);
		Emulator.pause(3000);
		// After three seconds of race, x must have grown by more than 100 << 8 = 25600.
		assertTrue("the ghost moves", GameView.objectData[ghost] > x + (100 << 8));
		assertEquals("the ghost holds fire as the best run did", 0x100, Emulator.get("GameView", "lastKeys"));
	}
}
