/*
 * Keeps a five-row high-score table per difficulty, stores it as the record "hs", and drives two
 * MenuLayout screens: a difficulty list and the table itself. The tables and the control array
 * state are static, so getScore, clearScores and submitScore work on the same data as the instance
 * that draws. A caller submits a score and calls onKey to choose the first screen. It then calls
 * handleInput every frame, which switches screens on the first call after state[3] changes and
 * otherwise feeds update events to handleEvent until a result of 1 asks to close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/*
 * 积分榜模块，界面由难度选择界面和积分榜界面构成。
 */
public final class ScoreBoard {
	/*
	 * 游戏难度-分数表
	 */
	private static String[][] labels; // 难度列表
	/**
	 * Indexed [difficulty][row][field], with rows sorted best first. The sixth row only receives
	 * the entry pushed off by insertScore, so it is neither shown nor saved.
	 */
	private static int[][][] scores; // 积分榜

	// 控制变量定义，用于控制积分榜流程跳转
	// 说明：
	// state[0] = 难度的数量
	// state[1] = 每行积分记录的字段数
	// state[2] = 选择的游戏难度
	// state[3] = 当前界面，0难度选择界面，1积分榜界面
	// state[4] = 最近一次提交的积分排名
	private static int[] state;

	/**
	 * True when onKey got key 1; the board then opens directly, and its right command closes it
	 * instead of returning to the difficulty list.
	 */
	private boolean firstVisit; // 第一次进入

	private MenuLayout[] screens; // 积分榜界面
	/**
	 * For each screen index, the value state[3] takes when command 5 arrives as a soft-key event;
	 * -7 means close.
	 */
	private int[] transitions;
	private MenuLayout current; // 当前界面

	/**
	 * 初始化积分榜
	 */
	public ScoreBoard() {
		// Each construction replaces the shared static state, which resets any earlier selection
		// and screen; state[1] = 1 means one field per row.
		state = new int[5];
		GameMidlet midlet = GameMidlet.getInstance();
		String[][] levels = midlet.getLabels();
		state[0] = levels.length;
		state[1] = 1;
		// Six rows per difficulty leave room for the shift in insertScore. The arrays start at
		// zero, so any positive score enters an empty table.
		scores = new int[state[0]][6][state[1]];
		loadScores();
	}

	/**
	 * 提交积分
	 */
	public final int submitScore(int lev, int[] score) {
		// 设置控制变量
		state[2] = lev;
		state[4] = insertScore(lev, score);

		// 返回当前积分排名
		return state[4];
	}

	public final boolean onKey(int key) {
		// Only key 1 opens the board directly; with several difficulties, other keys start at the
		// list. The return value is false only for key 2.
		firstVisit = key == 1;

		if (state[0] == 1 || firstVisit)
			// 只有一种等级，直接显示积分榜
			state[3] = 1;
		else
			// 有多种等级，显示难度选择界面
			state[3] = 0;

		return key != 2;
	}

	/**
	 * 翻页器
	 */
	public final int handleInput(int dt) {
		// 跳过这一帧
		GameMidlet.skipNextFrame();

		int result = 0;

		// 创建界面
		if (screens == null)
			buildScreens();

		// 更换界面例如从难度选择界面切换到积分榜界面
		if (current != screens[state[3]]) {
			// The assignment happens once per switch, so the block below runs only on the frame
			// the screen changes, and events are read from the next frame on.
			current = screens[state[3]];

			if (state[3] == 1) // 积分界面
			{
				// Closing directly applies when there is no list to return to: either the board
				// was opened with key 1 or there is only one difficulty.
				if (firstVisit || state[0] <= 1)
					// 设置关闭
					transitions[1] = -7;
				else
					// 排行榜返回难度
					transitions[1] = 0;

				current.setTitle(labels[state[2]][0], null, 1);

				// 生成积分榜字符串来显示
				String s = "";
				// Rows 1 to 5 are joined by a literal backslash-n pair, and the last row gets
				// none.
				for (int i = 1; i <= 5; i++) {
					s += formatRow(i);
					if (i < 5)
						s += "\\n";
				}
				current.addItem(0, 1, s, null, -1);
				current.setSize(GameScreen.designWidth(), GameScreen.designHeight());
			}

			// 初始化设定的状态机
			current.activate();
		} else {
			// update returns null until the menu reports an event; handleEvent treats event[0] 0
			// as a soft-key command and 1 as a list choice.
			int[] e = current.update(dt);
			if (e != null)
				// 处理输入事件
				result = handleEvent(e);
		}

		// 返回操作结果
		return result;
	}

	/**
	 * 绘制界面
	 */
	public final void paint(Graphics g) {
		// 显示排行榜
		if (current != null)
			current.paint(g, 0, 0);
	}

	/**
	 * 触屏事件
	 */
	public final void pointerEvent(int key, int type) {
		// 处理屏幕触屏事件
		if (current != null)
			current.keyEvent(key, type);
	}

	/**
	 * 读取指定难度的积分
	 */
	public static int[] getScore(int lev, int rank) {
		// rank is 1-based, matching the value submitScore returns, and the returned row is the
		// stored array itself.
		return scores[lev][rank - 1];
	}

	/**
	 * 插入一行积分
	 */
	private static int insertScore(int lev, int[] val) {
		// 下一个循环会用到，这里先定义
		int result = 6;

		// 转换数据格式到Int数组
		int[] newrow = new int[1];
		// A row keeps one field, the size given to state[1].
		for (int i = 0; i < val.length; i++)
			newrow[i] = val[i];

		// 和最后一行比较，小于则返回
		if (newrow[0] <= scores[lev][4][0])
			return -1;

		// 插入到对应的位置
		for (int i = 4; i >= 0; i--) {
			// 存在更优的纪录
			if (newrow[0] > scores[lev][i][0]) {
				// 后移积分榜纪录
				scores[lev][i + 1] = scores[lev][i];

				// Example: rows 90, 70, 50, 30, 10 and a new 60. The loop moves 10, 30 and 50 down
				// one row each while result drops from 6 to 3, then stops at 70 and stores 60 at
				// index 2, so the returned rank is 3.
				result--;

				// A score above every row reaches i == 0 and becomes rank 1.
				if (i == 0) {
					// 插入新纪录
					scores[lev][i] = newrow;
					break;
				}
			} else if (newrow[0] <= scores[lev][i][0]) {
				// 插入新纪录
				scores[lev][i + 1] = newrow;
				break;
			}
		}

		// 保存记录
		saveScores();

		// 返回积分排名
		return result;
	}

	/**
	 * 获得一行积分排名
	 */
	private static String formatRow(int row) {
		// The stored value of each field is passed to getString for its text; row runs from 1 to 5
		// here, so the trailing space is always added.
		String result = row + ". ";

		// 添加一行积分记录各个字段
		for (int col = 0; col < 1; col++) {
			result += GameMidlet.getInstance().getString(scores[state[2]][row - 1][col]);
			// 若游戏有多项记录，则以空格隔开（目前只有时间）
			if (row != 0)
				result += " ";
		}

		return result;
	}

	/**
	 * 保存积分榜
	 */
	private static void saveScores() {
		try {
			// Writes state[0] * 5 * state[1] ints, difficulty by difficulty and rows 1 to 5 only.
			// loadScores reads in the same order, so the two loops must change together.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);

			for (int lev = 0; lev < state[0]; lev++)
				for (int row = 0; row < 5; row++)
					for (int cnt = 0; cnt < state[1]; cnt++)
						data.writeInt(scores[lev][row][cnt]);

			// Failures anywhere in this block are ignored, and the table in memory is kept either
			// way.
			GameScreen.saveRecord("hs", bytes.toByteArray());

			data.close();
			bytes.close();
		} catch (Exception err) {
		}
	}

	/**
	 * 读取积分榜
	 */
	private static void loadScores() {
		try {
			byte[] record;
			// With no record, the zero-filled table from the constructor stays. A record shorter
			// than expected throws on readInt, which keeps the values read so far and zeros after
			// them.
			if ((record = GameScreen.loadRecord("hs")) == null) {
				return;
			}
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream data = new DataInputStream(bytes);
			for (int i = 0; i < state[0]; i++) {
				for (int j = 0; j < 5; j++) {
					for (int k = 0; k < state[1]; k++) {
						scores[i][j][k] = data.readInt();
					}

				}

			}

			data.close();
			bytes.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * 事件处理器
	 */
	private int handleEvent(int[] event) {
		// 操作结果
		int result = 0;

		// Command 5 is bound on both screens with setCommand(5, 1). On the list it closes
		// (transitions[0] = -7); on the board it closes or returns to the list.
		if (event[0] == 0) {
			// 按下右软键
			if (event[1] == 5) {
				state[3] = transitions[state[3]];

				// 关闭积分榜界面
				if (state[3] == -7) {
					// 需要返回主菜单
					result = 1;

					// 销毁积分榜相关界面
					current = null;

					// 清空当前模块
					screens = null;
				}
			}
		} else if (event[0] == 1)
			// 有多种游戏难度，显示列表选择框
			if (state[3] == 0) {
				// 点击列表对应位置，选择后，设置游戏难度
				state[2] = event[1];

				// 显示积分榜
				state[3] = 1;
			}

		return result;
	}

	/**
	 * Zeroes every saved row for all difficulties and writes the empty table to "hs"; the sixth
	 * row of each difficulty is left as it is.
	 */
	public static void clearScores() {
		// 清空积分榜
		for (int lev = 0; lev < state[0]; lev++)
			for (int row = 0; row < 5; row++)
				for (int cnt = 0; cnt < state[1]; cnt++)
					scores[lev][row][cnt] = 0;

		saveScores();
	}

	public final void buildScreens() {
		GameMidlet midlet = GameMidlet.getInstance();
		// labels is static and refreshed here. handleInput reads labels[state[2]][0] as the board
		// title, so this must run first, which handleInput ensures.
		labels = midlet.getLabels();

		screens = new MenuLayout[2];
		transitions = new int[2];

		// 等级选择的菜单，分为两个难度就显示，否则直接进入积分榜模式
		// 游戏只有一种等级就屏蔽
		if (state[0] != 1) {
			screens[0] = GameMidlet.newScreen();
			transitions[0] = -7;
			// Each item is added with i as its last argument, and handleEvent takes event[1] as
			// the chosen difficulty.
			screens[0].init(0, state[0], 0);
			screens[0].setTitle(GameScreen.loadString(161), null, 1);

			for (int i = 0; i < state[0]; i++) {
				// 初始化难度项
				screens[0].addItem(i, 0, labels[i][0], null, i);
			}

			// 初始化系统按键
			screens[0].setCommand(0, 0);
			screens[0].setCommand(5, 1);
			screens[0].setSize(GameScreen.designWidth(), GameScreen.designHeight());
		}

		// 排行榜显示菜单
		screens[1] = GameMidlet.newScreen();
		// The board screen gets its text and size later in handleInput, when it is first shown for
		// a difficulty.
		screens[1].init(1, 1, 0);
		screens[1].setCommand(5, 1);
	}
}
