import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the runs rest on: the highscore table's insertion order, and when an achievement unlocks. */
public class ScoreRulesTest
{
	@Test
	public void insertsScoresInOrderAndUnlocksAchievementsByTheirRules() throws Exception
	{
		// the table as ScoreBoard() makes it (one level, one column) without a running game
		set(ScoreBoard.class, "state", new int[] { 1, 1, 0, 0, 0 });
		set(ScoreBoard.class, "scores", new int[1][6][1]);
		// The method is private and static, so it is reached by reflection and invoked with a null
		// target.
		Method insert = ScoreBoard.class.getDeclaredMethod("insertScore", int.class, int[].class);
		insert.setAccessible(true);
		// A score of 0 never ranks. An equal score goes below the one already there, so the second
		// 200 is rank 3. A 50 equal to the last of five full ranks is refused, while 60 enters at
		// 5, and 400 then pushes it out.
		int[] scores = { 0, 100, 300, 200, 200, 50, 50, 10, 60, 400 };
		int[] ranks = { -1, 1, 1, 2, 3, 5, -1, -1, 5, 1 };
		for (int i = 0; i < scores.length; i++)
			assertEquals("rank of " + scores[i], ranks[i], insert.invoke(null, 0, new int[] { scores[i] }));
		int[] table = new int[5];
		for (int rank = 1; rank <= 5; rank++)
			table[rank - 1] = ScoreBoard.getScore(0, rank)[0];
		assertArrayEquals(new int[] { 400, 300, 200, 200, 100 }, table);

		int[] stat = (int[])Emulator.field(DCJump.class, "statCounters");
		int[] status = (int[])Emulator.field(DCJump.class, "levelStatus");
		stat[5] = 9999; // 999.9 m in this run
		assertEquals(-1, DCJump.findUnlockableLevel(6));
		// 40000 tenths is 4000.0 m.
		stat[5] = 40000;
		assertEquals("1000 m and 4000 m in one run, the last found", 1, DCJump.findUnlockableLevel(6));
		assertFalse("unlocked once only", DCJump.canUnlockLevel(0));
		stat[6] = 4; // runs without a crash
		assertFalse(DCJump.canUnlockLevel(2));
		stat[6] = 5;
		assertTrue(DCJump.canUnlockLevel(2));
		set(DCJump.class, "penalty", 0); // launched at once, but not launched yet
		assertFalse(DCJump.canUnlockLevel(3));
		set(DCJump.class, "perfectRun", true);
		set(DCJump.class, "penalty", 15001);
		// 15000 still counts and 15001 does not, so the limit includes 15000.
		assertFalse(DCJump.canUnlockLevel(3));
		set(DCJump.class, "penalty", 15000);
		assertTrue(DCJump.canUnlockLevel(3));
		stat[7] = 1; // series of 2, 3 and 4 runs, counted on the result screen only
		stat[8] = 2;
		stat[9] = 5;
		set(DCJump.class, "currentScreen", 40);
		// The series only count on screen 41, so the same counters give false on screen 40.
		assertFalse(DCJump.canUnlockLevel(4));
		set(DCJump.class, "currentScreen", 41);
		assertFalse(DCJump.canUnlockLevel(5));
		stat[8] = 3;
		stat[1] = 1999; // flips
		stat[0] = 499; // bumps
		stat[4] = 1499999; // total distance in tenths of m
		// Each counter is one short of its threshold, so level 6 is the last one found; one more
		// of each reaches 2000 flips, 500 bumps and 1500000 tenths (150 km), and the last one
		// found becomes 9.
		assertEquals(6, DCJump.findUnlockableLevel(-1));
		stat[1]++;
		stat[0]++;
		stat[4]++;
		assertEquals(9, DCJump.findUnlockableLevel(-1));
		// the banner in the run turns 1 into 2; 0 and the series are shown as a dialog at once
		assertArrayEquals(new int[] { 1, 1, 2, 1, 2, 2, 2, 1, 1, 1 }, status);
		// Returns the next level with status 2 from the one given, and -1 once none is left.
		assertEquals(2, DCJump.findNextUnlocked(0));
		assertEquals(4, DCJump.findNextUnlocked(3));
		status[4] = status[5] = status[6] = 3;
		assertEquals(-1, DCJump.findNextUnlocked(3));
	}

	static void set(Class<?> c, String name, Object value) throws Exception
	{
		// The fields are static, so the value is set with a null target.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
