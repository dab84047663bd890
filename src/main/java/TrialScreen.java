/*
 * Enforces a trial mode configured by application properties: a download link turns it on, and
 * optional limits on play time in seconds and on the number of launches decide when it expires.
 * The constructor counts this launch in the record "pc" and picks the starting screen. handleInput
 * then shows one of three MenuLayout screens chosen by state and returns 4 when play may start.
 * While timing is on, addUsage adds frame times and switches to the expired screen once the limit
 * passes, and an expired choice opens the link or exits through destroyApp(false).
 */
import javax.microedition.lcdui.Graphics;

/*
 * 试用时间显示界面 如果程序不是试玩版将会被屏蔽，不占用资源
 */
public final class TrialScreen implements Runnable {
	// 当前状态机器（state of machine）
	// 0-活动界面（Active screen)
	// 1-过期界面（Expired screen）
	// 2-发布界面（Release screen）
	private int state;

	// 试玩模式下才有效的控制变量
	private int usedMillis; // 已用的时间
	/**
	 * Zero, when property 11 is absent, turns the time limit off in addUsage.
	 */
	private int limitMillis; // 限制的时间
	private boolean timing; // 记时
	private int launchCount; // 启动的次数
	private int maxLaunches; // 最大启动次数
	private String link; // 下载链接
	private boolean hasLink; // 链接状态
	/**
	 * False when property 10 is missing; every method then acts as if there were no trial.
	 */
	private boolean enabled; // 屏蔽试用界面
	private boolean expired; // 已经过期

	private MenuLayout[] screens; // 界面
	private MenuLayout current;

	public TrialScreen() {
		// 设定初始状态机
		state = 0;

		// 载入下载链接
		link = GameScreen.getAppProperty2(10);

		// 试用时间标志，这个是由属性栏设置，用于标记是否是试玩版
		enabled = link != null;

		// 链接标志
		hasLink = !"nolink".equals(link);

		// 限制时间的长度
		String s;
		if ((s = GameScreen.getAppProperty2(11)) != null) {
			// Property 11 holds seconds, so 600 becomes 600000 ms. A value that is not a number
			// throws NumberFormatException out of the constructor.
			limitMillis = Integer.parseInt(s) * 1000;
		}

		// 初始化启动次数
		if ((s = GameScreen.getAppProperty2(12)) != null) {
			maxLaunches = Integer.parseInt(s);

			// A maximum of zero means no launch limit, and no launch record is kept.
			if (maxLaunches != 0) {
				byte[] record;
				// 已有的启动次数
				if ((record = GameScreen.loadRecord("pc")) != null)
					launchCount = record[0];
				else
					record = new byte[1];

				// 启动次数+1
				launchCount++;

				// 保存启动次数
				record[0] = (byte) launchCount;
				// Example: with maxLaunches 3 and a stored count of 3, launchCount becomes 4, so
				// the expired screen comes first.
				GameScreen.saveRecordWithFlag("pc", record, 1);

				// 启动次数过多，进入过期界面
				if (launchCount > maxLaunches)
					state = 1;
			}
		}
	}

	/**
	 * 执行界面
	 */
	public final boolean handleKey(int input) {
		if (!enabled)
			return false;

		// Input 2 chooses the screen from the launch count alone and ignores the time already
		// used.
		if (input == 2) {
			GameScreen.setSaveDisabled(false);

			if (launchCount > maxLaunches)
				state = 1;
			else
				state = 0;

			return true;
		}

		// 显示发布界面
		if (input == 4) {
			// Stopping the timer here keeps addUsage from replacing the release screen with the
			// expired one.
			timing = false;

			// 进入发布界面
			state = 2;

			return true;
		}

		return false;
	}

	public final int handleInput(int input) {
		if (!enabled)
			// 屏蔽试用界面，直接启动界面
			return 2;

		// 已经过期
		if (expired)
			return 0;

		// 设置最终操作结果，控制了程序的流程
		int result = 0;

		// 创建界面
		if (screens == null)
			buildScreens();

		// 初始化界面
		if (current == null || current != screens[state]) {
			// As with the other screens, a switch takes one call, and events are read from the
			// next call on.
			current = screens[state];
			current.activate();
		} else {
			// Events 1 and 5 go on to the game, 24 opens the download link and 6 ends the trial;
			// other events are ignored.
			int[] e = current.update(input);
			if (e != null) {
				// 登陆界面，保存界面退出
				if (e[1] == 1) {
					timing = true;

					// 启动Boot界面
					result = 4;
				}
				// 类似于引流界面，点击即退出
				else if (e[1] == 24) {
					// Whether or not the link opens, expired makes the program exit below.
					GameMidlet.openLink(link);
					expired = true;
				} else if (e[1] == 5) {
					timing = true;

					// 启动Boot界面
					result = 4;
				} else if (e[1] == 6)
					expired = true;
			}
		}

		// Leaving for the game discards the screens; a later handleKey or time-out sets state, and
		// handleInput rebuilds them.
		if (result != 0) {
			// 复位试用界面
			state = 0;
			GameScreen.clearSoftKeys();

			// 销毁试用相关界面
			current = null;

			// 清空当前模块
			screens = null;
		}

		// destroyApp(false) sets exiting, so the game loop releases sound and calls
		// notifyDestroyed on its next pass. From then on handleInput returns 0, and paint and
		// pointerEvent do nothing.
		if (expired)
			try {
				// 关闭程序
				GameMidlet.getInstance().destroyApp(false);
			} catch (Exception err) {
			}

		// 返回操作结果
		return result;
	}

	public final void paint(Graphics g) {
		if (!enabled || expired)
			return;

		if (current != null)
			current.paint(g, 0, 0);
	}

	public final void pointerEvent(int type, int point) {
		if (!enabled || expired)
			return;

		if (current != null)
			current.keyEvent(type, point);
	}

	public final void run() {
	}

	/**
	 * 创建菜单
	 */
	public final void buildScreens() {
		// 活动描述
		String s1 = GameScreen.loadString(71);
		// 状态描述
		String status;
		// The remaining launches include the current one: maxLaunches 5 and launchCount 2 show 4.
		if (maxLaunches > 0) {
			// 追加剩余启动次数
			s1 += "\\n"
					+ GameScreen.formatText(GameScreen.loadString(153), new String[] { String.valueOf((maxLaunches - launchCount) + 1) });

			if (launchCount > maxLaunches)
				status = GameScreen.loadString(154);
			else
				status = GameScreen.loadString(72);
		} else
			status = GameScreen.loadString(72);

		// 初始化链接
		String endPromoDesc;
		String endDesc;
		// With a link, the expired and release screens add command 24 to open it; without one,
		// they show only the exit or continue command.
		if (hasLink) {
			// Command id 24 and string 155 are passed to GameScreen before setCommand(24, …) uses
			// that id below.
			GameScreen.putMenuItem(24, 155, null, 0);
			endPromoDesc = status + "\\n" + GameScreen.loadString(156);
			endDesc = GameScreen.loadString(157);
		} else {
			endDesc = GameScreen.loadString(158);
			endPromoDesc = status + "\\n" + endDesc;
		}

		// 3个界面：
		// - 活动界面
		// - 过期界面
		// - 链接界面
		screens = new MenuLayout[3];

		// 状态选择菜单
		String mainTitleText = GameScreen.loadString(159);
		screens[0] = GameMidlet.newScreen();
		screens[0].init(1, 2, 0);
		screens[0].setTitle(mainTitleText, null, 1);
		screens[0].addItem(1, 1, s1, null, 0);
		screens[0].setCommand(1, 0);
		screens[0].setSize(GameScreen.designWidth(), GameScreen.designHeight());

		screens[1] = GameMidlet.newScreen();
		screens[1].init(1, 2, 0);
		screens[1].setTitle(mainTitleText, null, 1);
		screens[1].addItem(1, 1, endPromoDesc, null, 0);

		if (hasLink)
			screens[1].setCommand(24, 0);

		// Command 6 sets expired in handleInput, so leaving the expired screen always ends the
		// program, either directly or after opening the link.
		screens[1].setCommand(6, 1);
		screens[1].setSize(GameScreen.designWidth(), GameScreen.designHeight());

		screens[2] = GameMidlet.newScreen();
		screens[2].init(1, 2, 0);
		screens[2].setTitle(mainTitleText, null, 1);
		screens[2].addItem(1, 1, endDesc, null, 0);

		if (hasLink)
			screens[2].setCommand(24, 0);

		// On the release screen the right command is exit (6) once launches are used up, and
		// continue (5) otherwise.
		if (launchCount > maxLaunches)
			screens[2].setCommand(6, 1);
		else
			screens[2].setCommand(5, 1);

		screens[2].setSize(GameScreen.designWidth(), GameScreen.designHeight());
	}

	/**
	 * 累积试用时间
	 */
	public final void addUsage(int frameTime) {
		// Example: a limit of 300 s runs out on the first frame that pushes usedMillis above
		// 300000. Timing then stops, so setState(5) is sent only once.
		if (timing && limitMillis != 0) {
			// 累积时间
			usedMillis += frameTime;

			// 已经过了有效期
			if (usedMillis > limitMillis) {
				// 到期界面
				state = 1;
				timing = false;

				// 跳转到试用界面
				GameMidlet.getInstance().setState(5);
			}
		}
	}

	/**
	 * 试玩版的提示文字，非试玩版返回null
	 */
	public final String getCaption() {
		if (!enabled)
			return null;

		return GameScreen.loadString(160);
	}

	public final int getScreenType() {
		// Returns 4 with a trial and 2 without one, matching the 2 that handleInput returns when
		// the trial is off.
		return enabled ? 4 : 2;
	}
}
