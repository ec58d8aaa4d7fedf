package an.UzbekTranslate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import translate.TranslateServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
	HttpServer server;

	@Before
	public void startService() throws Exception {
		server = TranslateServer.start(0);
		System.setProperty("translate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/b1/api/v3/translate/");
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	/** Types the text and clicks the button. */
	static Button press(StartTranslator activity, int buttonId, String text) {
		((TextView) activity.findViewById(R.id.input)).setText(text);
		Button button = activity.findViewById(buttonId);
		button.performClick();
		return button;
	}

	/** Waits for the button's task to finish; returns the output. */
	static String finish(StartTranslator activity, Button button) throws Exception {
		for (int i = 0; i < 500 && !button.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(button.isEnabled());
		return ((TextView) activity.findViewById(R.id.output)).getText().toString();
	}

	static String translate(StartTranslator activity, int buttonId, String text) throws Exception {
		return finish(activity, press(activity, buttonId, text));
	}

	@Test
	public void uzbekToEnglish() throws Exception {
		StartTranslator activity = LaunchTest.launch();
		Button english = press(activity, R.id.english, "Salom dunyo\nrahmat");
		assertFalse(english.isEnabled());
		assertEquals("Translating…", english.getText().toString());
		assertEquals("hello world\nthanks", finish(activity, english));
		assertEquals("To English", english.getText().toString());
	}

	@Test
	public void englishToUzbek() throws Exception {
		StartTranslator activity = LaunchTest.launch();
		Button uzbek = press(activity, R.id.uzbek, "good morning, friend");
		assertFalse(uzbek.isEnabled());
		assertEquals("Translating…", uzbek.getText().toString());
		assertEquals("yaxshi tong, do'st", finish(activity, uzbek));
		assertEquals("To Uzbek", uzbek.getText().toString());
	}

	@Test
	public void cacheAnswersRepeatsAndFailuresAreNotCached() throws Exception {
		StartTranslator activity = LaunchTest.launch();
		assertEquals("", translate(activity, R.id.english, ""));
		assertEquals("book", translate(activity, R.id.english, "kitob"));
		assertEquals("kitob", translate(activity, R.id.uzbek, "book"));
		server.stop(0);
		assertEquals("book", translate(activity, R.id.english, "kitob"));
		assertEquals("kitob", translate(activity, R.id.uzbek, "book"));
		assertEquals("", translate(activity, R.id.english, "olma"));
		assertEquals("", translate(activity, R.id.uzbek, "apple"));
		startService();
		assertEquals("apple", translate(activity, R.id.english, "olma"));
		assertEquals("olma", translate(activity, R.id.uzbek, "apple"));
	}

	@Test
	public void everyThirdCompletionShowsAnAdBeforeTheNextPress() throws Exception {
		StartTranslator activity = LaunchTest.launch();
		ShadowLog.clear();
		long[] adsAfterPress = {0, 0, 0, 1, 1, 1, 2};
		for (int press = 0; press < adsAfterPress.length; press++) {
			translate(activity, press % 2 == 0 ? R.id.english : R.id.uzbek, "kitob");
			assertEquals("press " + (press + 1), adsAfterPress[press], LaunchTest.adsShown());
		}
	}
}
