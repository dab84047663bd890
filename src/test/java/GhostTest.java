import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: the best run is saved as the ghost "jumpgho" and replayed as a second vehicle in the next run. */
public class GhostTest
{
	@Test
	public void savesTheBestRunAndReplaysItAsTheGhost() throws Exception
	{
		SingleRunTest.toMainMenu();
		SingleRunTest.playRuns(1);
		assertEquals("Get ready!", SingleRunTest.dialog());
		SingleRunTest.confirm(60);
		Emulator.waitForScreen(40);
		assertNull(GameView.recordedTimes);
		Emulator.display().keyPressed(Emulator.FIRE); // fire held all the run long
		assertEquals(41, SingleRunTest.afterAchievements());
		Emulator.display().keyReleased(Emulator.FIRE);
		RecordStore store = RecordStore.openRecordStore("jumpgho", false);
		assertArrayEquals(DCJump.ghostData, store.getRecord(1));
		store.closeRecordStore();

		assertEquals("Retry", Emulator.get("GameScreen", "rightLabel"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(60);
		assertEquals("Get ready!|Race the ghost of your best run!", SingleRunTest.dialog());
		SingleRunTest.confirm(60);
		Emulator.waitForScreen(40);
		int ghost = GameView.objectIndex[GameView.objectRefs[0]];
		assertEquals(4, GameView.objectData[ghost + 16]);
		int x = GameView.objectData[ghost];
		Emulator.waitFor("the race", () -> GameView.gameState == 3);
		Emulator.pause(3000);
		assertTrue("the ghost moves", GameView.objectData[ghost] > x + (100 << 8));
		assertEquals("the ghost holds fire as the best run did", 0x100, Emulator.get("GameView", "lastKeys"));
	}
}
