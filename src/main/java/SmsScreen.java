/*
 * Walks the player through sending a text message: a prompt screen, the platform's phone-number
 * Form, a sending screen, then a success, failure or input-error screen. Everything is static, and
 * the integer state both selects the MenuLayout in screens and drives the steps. handleInput is
 * called every frame and returns 0 while running, 1 after success and 2 after cancel or failure.
 * The Form's commandAction runs on the platform UI thread and only changes state, which the next
 * handleInput picks up. setMessage must supply the text before each run, because reset clears it.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * 发送短信界面
 */
public final class SmsScreen implements CommandListener, Runnable {
	private static MenuLayout[] screens; // 界面

	private static MenuLayout current;

	/**
	 * The value -1 is set by a cancel in the Form, and it makes the next handleInput reset and
	 * return 2.
	 */
	private static int state = 0; // 状态机记录

	private static Command okForm; // 表格指令

	private static Command cancelForm;

	private static String phoneNumber; // 输入电话号码

	private static String smsText; // 短信内容

	private static String strDefault; // 默认短信内容

	private static SmsScreen smsInstance; // 短信实例

	private static Form form;

	private static TextField phoneField;

	private static MessageConnection msgConn; // 短信连接

	/**
	 * Call this before the flow starts; the text is shown in the Form and sent as the message, and
	 * reset clears it.
	 */
	public static void setMessage(String sms) {
		smsText = sms;
	}

	/**
	 * 流程控制
	 *        0 - 界面显示
	 *        1 - 电话号码输入界面
	 *        2 - 发送短信
	 *        3 - 成功
	 *        4 - 失败
	 *        5 - 错误
	 *        -1 - 重置
	 */
	public static int handleInput(int dt) {
		// 跳过这一帧
		GameMidlet.skipNextFrame();

		int result = 0;

		// 恢复标记
		if (state == -1) {
			reset();
			return 2;
		}

		// 首次初始化界面
		if (screens == null)
			buildScreens();

		// 界面需要切换
		if (current == null || current != screens[state]) {
			// 短信界面，创建form窗口
			if (state == 1) {
				// Entering state 1 while a menu is current builds and shows the Form once and sets
				// current to null. Later calls with state 1 and current null pass through here
				// doing nothing, waiting for commandAction.
				if (current != null) {
					current = null;
					// 没有软件按键
					GameScreen.clearSoftKeys();

					// The canvas is marked hidden while the Form is up, and commandAction marks it
					// shown again.
					GameScreen.setCanvasShown(false);

					// 创建界面
					phoneField = new TextField(GameScreen.loadString(167), "", 15, TextField.PHONENUMBER);
					form = new Form(GameScreen.loadString(70));
					form.append(phoneField);
					form.append(smsText);

					// 初始化按键
					okForm = new Command(GameScreen.loadString(89), 1, 0);
					cancelForm = new Command(GameScreen.loadString(85), 2, 0);

					// 布局小键盘
					form.addCommand(okForm);
					form.addCommand(cancelForm);

					if (smsInstance == null) {
						smsInstance = new SmsScreen();
					}

					// The instance serves only as the listener; all the state it changes is
					// static.
					form.setCommandListener(smsInstance);

					// 显示
					GameMidlet.setDisplay(form);
				}
			} else {
				// State 2 also arrives here first, so the sending screen is shown for one frame
				// before the number is read on the next call.
				current = screens[state];
				current.activate();
			}
		}

		else {
			// 输入事件
			if (state == 2) {
				try {
					// 获取电话号码
					phoneNumber = phoneField.getString();
					// An empty number moves to screen 5, whose confirm sets state 1 and reopens
					// the Form.
					if (phoneNumber != null && !phoneNumber.equals("")) {
						// 刷新界面
						GameScreen.repaintScreen();

						// 发送短信
						sendSms();
					} else {
						// 显示错误界面
						state = 5;
					}
				} catch (Exception e) {
				}
			} else {
				int[] event = null;

				if ((event = current.update(dt)) != null) {
					// 短信界面提示
					// 确定同意发送
					if (state == 0) {
						// Event 5 is the right command of the prompt screen; any other event, such
						// as the left command 1, opens the number form.
						if (event[1] == 5) {
							result = 2;
						} else {
							// 电话号码输入
							state = 1;
						}
					}

					// 短信发送成功
					if (state == 3)
						// 退出界面
						result = 1;

					// 短信发送失败
					if (state == 4)
						// 退出界面
						result = 2;

					// 错误提示确定
					// 复位界面（当前界面）
					if (state == 5) {
						// current still holds screen 5, which is not null, so the next call
						// rebuilds and shows the Form.
						state = 1;
					}
				}
			}

			// 短信流程结束
			if (result != 0)
				reset();
		}

		return result;
	}

	public static void buildScreens() {
		// reset clears strDefault, so the prompt text is loaded again at the start of each run.
		if (strDefault == null) {
			strDefault = GameScreen.loadString(162);
		}

		screens = new MenuLayout[6];

		String s = GameScreen.loadString(70);

		// Index i equals the state that shows it. Screen 1 has no text because state 1 uses the
		// Form, and screen 2 has no commands because it is left after one frame.
		for (int i = 0; i < 6; i++) {
			String message = null;
			int leftButton = -1;
			int rightButton = -1;

			if (i == 0) {
				message = strDefault;
				leftButton = 1;
				rightButton = 5;
			}

			if (i == 2) {
				message = GameScreen.loadString(163);
			}

			if (i == 3) {
				message = GameScreen.loadString(164);
				leftButton = 1;
			}

			if (i == 4) {
				message = GameScreen.loadString(165);
				leftButton = 1;
			}

			if (i == 5) {
				message = GameScreen.loadString(166);
				leftButton = 1;
			}

			screens[i] = GameMidlet.newScreen();
			screens[i].init(1, 1, 0);
			screens[i].setTitle(s, null, 1);
			screens[i].addItem(0, 1, message, null, 0);
			screens[i].setSize(GameScreen.designWidth(), GameScreen.designHeight());

			if (leftButton != -1)
				screens[i].setCommand(leftButton, 0);

			if (rightButton != -1)
				screens[i].setCommand(rightButton, 1);
		}
	}

	public static void paint(Graphics g) {
		if (current != null)
			current.paint(g, 0, 0);
	}

	public static void pointerEvent(int key, int type) {
		if (current != null)
			current.keyEvent(key, type);
	}

	/**
	 * Clears all screens, form objects and smsText, so the next run starts at state 0 and needs a
	 * new setMessage.
	 */
	private static void reset() {
		GameScreen.clearSoftKeys();

		state = 0;

		// 清空界面
		screens = null;
		current = null;

		// 清空变量
		smsText = null;
		strDefault = null;

		okForm = null;
		cancelForm = null;

		form = null;
		phoneField = null;

		smsInstance = null;
	}

	public final void commandAction(Command cmd, Displayable d) {
		// Commands count only while the Form is in use; OK goes on to sending, and anything else
		// goes to the reset state -1.
		if (state == 1) {
			if (cmd == okForm)
				state = 2;
			else
				state = -1;

			// 恢复游戏
			GameScreen.setCanvasShown(true);
		}
	}

	public final void run() {
	}

	private static void sendSms() {
		try {
			// 连接短信服务器
			msgConn = (MessageConnection) Connector.open("sms://" + phoneNumber);
			// 创建短信服务实例
			TextMessage txtMessage = (TextMessage) msgConn.newMessage("text");
			//设置短信地址和内容
			txtMessage.setAddress("sms://" + phoneNumber);// 号码
			txtMessage.setPayloadText(smsText); //内容
			// 发送短信
			msgConn.send(txtMessage);

			// 短信发送成功
			state = 3;

		} catch (Exception e) {
			// 短信发送失败
			state = 4;

		} finally {
			// The close has its own try, so a failed or missing connection cannot throw out of
			// sendSms.
			try {
				// 关闭短信连接
				msgConn.close();
				msgConn = null;
			} catch (Exception e) {
			}
		}
	}
}
