import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Recommending by SMS - the number form, a message sent through the stand-in, an empty number refused. */
public class SmsTest
{
	static final String MESSAGE = "I flew 1234 m in DC Jump! Can you beat that? Get the game for your phone now!";

	@Test
	public void sendsTheRecommendationToTheNumberEntered() throws Exception
	{
		// The submitted 1234 is the distance that MESSAGE carries, so it must be in the highscores
		// before Recommend is chosen.
		Emulator.toMainMenu(false, "6=on");
		((ScoreBoard)Emulator.get("DCJump", "scoreBoard")).submitScore(0, new int[] { 1234 });
		MenuLayout menu = Emulator.layout(113);
		// The selected row is Play, not a caption row above it.
		assertEquals("Play", ((String[])Emulator.field(menu, "texts"))[menu.selectedIndex]); // no trial caption row
		Emulator.choose("Recommend", 3);
		assertEquals("Tell a friend about DC Jump!\\nSend a recommendation by SMS? Normal SMS charges apply.", page());
		assertEquals("OK", Emulator.get("GameScreen", "leftLabel"));
		Emulator.press(Emulator.SOFT_LEFT);

		// An empty number prints nothing and leads to the page asking for a number.
		assertEquals("", send(""));
		assertEquals("Please enter a phone number.", page());
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals("SMS to sms://5551234: " + MESSAGE, send("5551234").trim());
		assertEquals("Message sent.\\nThank you!", page());
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(113);
	}

	/** enters the number in the form and sends it with the form's OK command; returns what the stand-in printed */
	static String send(String number) throws Exception
	{
		Emulator.waitFor("the number form", () -> Emulator.current() instanceof Form);
		Form form = (Form)Emulator.current();
		assertEquals("Phone number:", form.get(0).getLabel());
		assertEquals(MESSAGE, ((StringItem)form.get(1)).getText());
		((TextField)form.get(0)).setString(number);
		// System.out is captured so the sent message can be read, and it is restored in finally so
		// a failing send cannot keep later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			Emulator.display().commandAction((Command)Emulator.field(SmsScreen.class, "okForm"), form);
			// Waits until the sending page has gone, so the message has been printed before the
			// captured output is read.
			page();
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString();
	}

	/** the SMS page shown, once it is neither the form nor the sending page */
	static String page() throws Exception
	{
		Emulator.waitFor("an SMS page", () ->
		{
			int state = (Integer)Emulator.field(SmsScreen.class, "state");
			// States 1 and 2 are the form and the sending page, and current must be the page of
			// its state, so a page is not read before it is in place.
			return state != 1 && state != 2 && Emulator.field(SmsScreen.class, "current") == ((Object[])Emulator.field(SmsScreen.class, "screens"))[state];
		});
		return ((String[])Emulator.field(Emulator.field(SmsScreen.class, "current"), "texts"))[0];
	}
}
