/*
 * Runs a MIDP game on one background thread: startApp starts it once, and the thread loads
 * resources, then repeats update, key release and repaint with a 1 ms sleep until exiting is set.
 * Platform lifecycle callbacks mostly set volatile flags (paused, resumePending, exiting,
 * quitting), and the loop reads them on its next pass, so pausing and resuming take effect between
 * frames. Frame timing keeps the last eight frame durations in a ring, and the capped average is
 * passed to updateGame. Subclasses supply drawing, updating, keys, state notices and strings, and
 * static helpers give the other screens access to the single instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
	private int[] frameTimes; // 帧时表用于计算平均一帧的值
	private int frameIndex; // 帧指针
	private int totalFrameTime; // 帧时累积
	private long lastTimeMillis; // 上次运行时的时间
	private boolean started; // 程序开始运行标记
	private boolean initialized; // 初始化完成标记
	/**
	 * Volatile because destroyApp and other callers set it on their own thread while the game loop
	 * reads it on each pass; once it is true, the loop stops updating and leaves after its release
	 * step.
	 */
	public volatile boolean exiting; // 正在退出
	private volatile boolean quitting; // 正在从系统退出退出
	private volatile boolean paused; // 处于暂停状态
	private volatile boolean resumePending; // 恢复标记
	private static GameMidlet main; // 本体
	private static Thread gameThread; // 游戏线程
	private static boolean skipFrameFlag; // 是否丢弃掉当前帧

	public GameMidlet() {
		// The instance is published statically so getInstance, setDisplay and openLink can reach
		// it; constructing a second instance would replace it.
		main = this;
		GameScreen.setMidlet(this);
	}

	public static GameMidlet getInstance() {
		return main;
	}

	/**
	 * 游戏主进程
	 */
	public void run() {
		// 死循环
		while (true) {
			try {
				// 初始化
				if (!initialized) {
					// Eight slots match averageFrameTime, which wraps its index with & 7 and
					// divides the sum with >> 3.
					frameTimes = new int[8];
					// Seeds every slot with 40 ms (sum 320, average 40). From then on each frame
					// replaces the oldest slot and counts at most 500 ms per slot: a 1000 ms frame
					// replacing a 40 gives 320 - 40 + 500 = 780, and 780 >> 3 = 97. The raw value
					// is stored, but the cap is applied again when it is removed, so the sum stays
					// consistent.
					resetTiming();

					// 加载资源
					GameScreen.initialize();

					// 更新子线程状态为 初始化完成
					setState(2);

					initialized = true;
				}

				// 暂停状态下，接受到恢复信号
				if (resumePending) {
					// 更新游戏运行状态
					setState(1);

					// 重置按键流控
					GameScreen.releaseAllKeys(1);

					// Both flags are cleared together, so the resume block runs once per startApp
					// call; the same pass then goes on to a normal frame.
					paused = false;
					resumePending = false;

					// 更新游戏场景的变量，保持游戏组件一致性
					GameScreen.repaintScreen();
				}

				// 处于正常游戏状态
				if (!paused && !exiting) {
					// 更新帧平均时间
					int avgFrameTime = averageFrameTime();

					// 是否丢掉当前帧
					if (!skipFrameFlag)
						GameScreen.getSettings().addUsage(lastFrameTime());
					
					// A skipNextFrame call made during the previous update keeps the next measured
					// frame, which covers that update, out of the usage count; the flag lasts one
					// pass.
					skipFrameFlag = false;

					// 执行游戏模块
					updateGame(avgFrameTime);
					
					// 重置按键流控
					GameScreen.releaseAllKeys(2);

					// 按照新游戏模块数据，更新游戏场景的变量，保持游戏组件一致性
					GameScreen.repaintScreen();
				}

				// 子线程运行过程中，仍留出小部分空闲时间来给厂商的线程程序运行，避免厂商程序的阻塞
				Thread.sleep(1L);
			} catch (Exception e) {
				// Errors after initialization are only printed, and the loop carries on with the
				// next pass.
				e.printStackTrace();
				// 初始化失败时退出，不再空转重试
				if (!initialized)
					exiting = true;
			}

			// 仅当程序处于退出状态时，可以向系统申请退出
			if (exiting) {
				// quitting is true only after destroyApp(true), when the platform is already
				// destroying the MIDlet and joining this thread, so notifyDestroyed is skipped;
				// after destroyApp(false), as called by openLink or TrialScreen, this branch
				// releases sound and notifies.
				if (exiting && !quitting) {
					// 解析片源
					GameScreen.releaseIdlePlayer();

					// 释放音频资源
					GameScreen.releaseMusic();

					// 标记程序退出标志
					setState(3);
					notifyDestroyed();
				}
				// 程序运行结束
				break;
			}
		}
	}

	/**
	 * 应用程序销毁，用于清理所有分配的资源，保存状态，发出退出信号
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// 解析片源
		GameScreen.releaseIdlePlayer();

		// 释放音频资源
		GameScreen.releaseMusic();

		// Set before exiting, so by the time the loop sees exiting it already knows whether to
		// call notifyDestroyed.
		quitting = unconditional;
		exiting = true;

		if (unconditional) {
			// 标记程序已退出
			setState(3);

			try {
				// 停止子线程
				if (gameThread != null) {
					// Blocks until the loop sees exiting and breaks; InterruptedException and any
					// other exception are ignored.
					gameThread.join();
					gameThread = null;
				}
			} catch (Exception ie) {
			}
		}
	}

	// 这部分代码比较简单，基本是些底层库的赋值
	// --------------------------暂停--------------------------
	/**
	 * 作用是关闭音乐 释放片源，保存状态标记 重置按键流控，暂停标记
	 */
	public void pauseApp() {
		// The guard keeps a repeated pause from stopping music or sending state 0 twice; once
		// paused is true, the loop stops updating.
		if (!paused) {
			// 关闭音乐
			GameScreen.stopMusic();

			// 解析片源
			GameScreen.releaseIdlePlayer();

			// 标记程序已暂停
			setState(0);

			// 重置按键流控
			GameScreen.releaseAllKeys(0);
			paused = true;
		}
	}

	// --------------------------初始化--------------------------
	/**
	 * 应用程序启动 重置时间轴，设置恢复标记 启动子线程，标记已开启
	 */
	public void startApp() throws MIDletStateChangeException {
		// After a pause the time base moves to now, so the pause is not measured as one long
		// frame; the game thread does the actual resume through resumePending. A startApp while
		// started but not paused does nothing.
		if (started && paused) {
			// 重置时间轴
			lastTimeMillis = System.currentTimeMillis();

			// 设置线程需要恢复执行
			resumePending = true;
		} else if (!started) {
			// 标记已经启动游戏
			started = true;

			// 设置暂停抑制标记
			GameScreen.setCanvasShown(true);

			// 启动子线程
			if (gameThread == null) {
				// A new thread is started only while gameThread is null; destroyApp(true) clears
				// it after joining.
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
	}

	/**
	 * 绘制游戏层，模块负责绘制界面到GAME层
	 */
	public abstract void paint(Graphics g);

	/**
	 * 游戏模块激活执行
	 */
	public abstract void updateGame(int frameTime);

	/**
	 * 按键事件，模块负责处理该事件
	 */
	public abstract void onKeyEvent(int keyCode, int event);

	/**
	 * 更改程序标志
	 * 0-暂停
	 * 1-恢复
	 * 2-初始化完成
	 * 3-退出
	 */
	public abstract void setState(int code);

	/**
	 * 获取模块
	 */
	public abstract String[][] getLabels();

	/**
	 * 获取对应编号的字符串
	 */
	public abstract String getString(int key);

	/**
	 * 获取菜单对象
	 */
	public static MenuLayout newScreen() {
		return new MenuLayout();
	}

	/**
	 * 时间轴重置
	 */
	public final void resetTiming() {
		// 拿到当前系统时间戳
		lastTimeMillis = System.currentTimeMillis();

		// 重置帧指针
		frameIndex = 0;

		// 重置帧时表
		for (int i = 0; i < 8; i++)
			frameTimes[i] = 40;

		// 重置帧累积
		totalFrameTime = 320;
	}

	/**
	 * 求所有帧时的平均值
	 */
	public final int averageFrameTime() {
		// 拿到当前系统时间戳
		long currentTimeMillis = System.currentTimeMillis();

		// 计算得到当前一帧时间
		int frameTime = (int) (currentTimeMillis - lastTimeMillis);

		// 更新时间轴的时间戳
		lastTimeMillis = currentTimeMillis;

		// 减去当前帧指针指向的帧时数据
		totalFrameTime -= Math.min(frameTimes[frameIndex], 500);

		// 累加最后一帧数据
		totalFrameTime += Math.min(frameTime, 500);

		// 需要保存当前的帧时数据
		frameTimes[frameIndex] = frameTime;

		// 移动帧指针
		frameIndex = frameIndex + 1 & 7;

		// 计算平均一帧的平均值
		return totalFrameTime >> 3;
	}

	/**
	 * 倒出最后一帧的时长
	 */
	public final int lastFrameTime() {
		int i;
		// frameIndex already points past the slot averageFrameTime just wrote, so one step back,
		// with 0 wrapping to 7, gives the latest raw, uncapped duration.
		if ((i = frameIndex - 1) < 0) {
			i = 7;
		}
		return frameTimes[i];
	}

	/**
	 * 绘制一层之外的 图层
	 */
	public void paintBackground(Graphics g, int width, int height) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * 手机三方库接口，指定当前显示界面
	 */
	public static void setDisplay(Displayable scr) {
		Display.getDisplay(getInstance()).setCurrent(scr);
	}

	public static boolean openLink(String link) {
		boolean ok = true;

		// platformRequest returns true when the MIDlet must exit before the request can be served.
		// In that case destroyApp(false) sets exiting and the loop later calls notifyDestroyed. ok
		// is false only when the request throws.
		try {
			// 打开链接，并关闭当前程序
			if (getInstance().platformRequest(link)) {
				// 打开链接成功
				getInstance().destroyApp(false);
			}
		} catch (Exception e) {
			// 打开链接遇到错误
			ok = false;
		}

		return ok;
	}

	public static void skipNextFrame() {
		skipFrameFlag = true;
	}

	// -------------------------------------------

}
