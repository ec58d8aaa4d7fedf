/*
 * Robolectric tests that launch StartTranslator through the manifest's launcher intent and drive
 * it against a local TranslateServer, which each test starts on a free port and publishes through
 * the translate.url system property. press() types into the input and clicks a button, and
 * finish() waits for the button to be enabled again before reading the output; translate() chains
 * the two. Ads are counted from log lines with the tag "ads". State carried between launches lives
 * in the activity's preferences and in the static lastAdTime field, so the tests set or reset both
 * before they assert counts.
 */
package an.UzbekTranslate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import translate.TranslateServer;

@RunWith(RobolectricTestRunner.class)
public class StartTranslatorTest {
	/**
	 * Replaced on every startService() call, including the mid-test restart in the cache test.
	 */
	HttpServer server;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the OS pick a free port, and the URL below is built from the port actually
		// bound.
		server = TranslateServer.start(0);
		System.setProperty("translate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/b1/api/v3/translate/");
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	/** Starts the manifest's launcher activity as the host does. */
	static StartTranslator launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity from the manifest instead of naming the class. A launcher
		// that is not a StartTranslator fails at the cast below with ClassCastException.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so the layout, menu and
		// launch-time ad exist on return.
		return (StartTranslator) Robolectric.buildActivity(type, intent).setup().get();
	}

	static long adsShown() {
		// The ads stub logs "<unit> shown in <activity>", so AdUnit.interstitial gives lines
		// starting "interstitial shown". The count accumulates over launches until
		// ShadowLog.clear().
		return ShadowLog.getLogsForTag("ads").stream().filter(l -> l.msg.startsWith("interstitial shown")).count();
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
		// The button stays disabled while a translation runs. Each pass gives the background work
		// 10 ms and then idles the main looper so that posted UI updates run. The cap of 500
		// passes is about 5 s.
		for (int i = 0; i < 500 && !button.isEnabled(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here on timeout, rather than returning stale output.
		assertTrue(button.isEnabled());
		return ((TextView) activity.findViewById(R.id.output)).getText().toString();
	}

	static String translate(StartTranslator activity, int buttonId, String text) throws Exception {
		return finish(activity, press(activity, buttonId, text));
	}

	@Test
	public void launcherShowsLayoutActionBarMenuAndAd() throws Exception {
		// lastAdTime is static (setLong with a null target works only on a static field), so it
		// outlives activity instances in one JVM. Setting it to 0 makes this launch count as long
		// after the last ad.
		Field lastAdTime = StartTranslator.class.getDeclaredField("lastAdTime");
		lastAdTime.setAccessible(true);
		lastAdTime.setLong(null, 0);
		// "StartTranslator" is the activity's local class name, which is the file that
		// getPreferences() in prefs() also uses. commit() writes synchronously, so launch() sees
		// these values.
		RuntimeEnvironment.getApplication().getSharedPreferences("StartTranslator", Context.MODE_PRIVATE)
				.edit().putInt("rated", 1).putInt("starts", 7).commit();
		// Keeps only this test's ad lines.
		ShadowLog.clear();

		StartTranslator activity = launch();
		assertEquals(1, adsShown());
		assertEquals(1, activity.ratedCount);
		assertEquals(7, activity.startCount);
		assertNotNull(activity.findViewById(R.id.input));
		assertEquals("To English", ((Button) activity.findViewById(R.id.english)).getText().toString());
		assertEquals("To Uzbek", ((Button) activity.findViewById(R.id.uzbek)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.output)).isTextSelectable());
		ActionBar bar = activity.getActionBar();
		// Masks both flags, so the test passes only when home is shown and the title is hidden.
		assertEquals(ActionBar.DISPLAY_SHOW_HOME, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		assertNotNull(menu.findItem(R.id.action_voice));
		assertNotNull(menu.findItem(R.id.action_share));
		assertNotNull(menu.findItem(R.id.action_pro));

		launch();
		// The first launch set lastAdTime, so this second one falls inside the 60 s window.
		assertEquals("a second creation within 60 s shows no ad", 1, adsShown());
	}

	@Test
	public void uzbekToEnglish() throws Exception {
		StartTranslator activity = launch();
		// The server translates word by word and keeps every other character, so the newline
		// survives. "Salom" is lowercased for lookup and comes back as "hello".
		Button english = press(activity, R.id.english, "Salom dunyo\nrahmat");
		assertFalse(english.isEnabled());
		// The label changes while the task runs and is restored when finish() returns.
		assertEquals("Translating…", english.getText().toString());
		assertEquals("hello world\nthanks", finish(activity, english));
		assertEquals("To English", english.getText().toString());
	}

	@Test
	public void englishToUzbek() throws Exception {
		StartTranslator activity = launch();
		Button uzbek = press(activity, R.id.uzbek, "good morning, friend");
		assertFalse(uzbek.isEnabled());
		assertEquals("Translating…", uzbek.getText().toString());
		// The comma is copied through. The apostrophe in "do'st" is part of a word in the server's
		// pattern.
		assertEquals("yaxshi tong, do'st", finish(activity, uzbek));
		assertEquals("To Uzbek", uzbek.getText().toString());
	}

	@Test
	public void cacheAnswersRepeatsAndFailuresAreNotCached() throws Exception {
		StartTranslator activity = launch();
		// Empty input must yield empty output.
		assertEquals("", translate(activity, R.id.english, ""));
		assertEquals("book", translate(activity, R.id.english, "kitob"));
		assertEquals("kitob", translate(activity, R.id.uzbek, "book"));
		// With the server down, kitob and book still come back, so those answers must come from a
		// cache kept per direction.
		server.stop(0);
		assertEquals("book", translate(activity, R.id.english, "kitob"));
		assertEquals("kitob", translate(activity, R.id.uzbek, "book"));
		// olma and apple were never asked before, so they fail and give "". The passes after the
		// restart prove the failures were not stored.
		assertEquals("", translate(activity, R.id.english, "olma"));
		assertEquals("", translate(activity, R.id.uzbek, "apple"));
		// Restarting binds a new port and rewrites translate.url, and the next two assertions
		// expect requests to reach it.
		startService();
		assertEquals("apple", translate(activity, R.id.english, "olma"));
		assertEquals("olma", translate(activity, R.id.uzbek, "apple"));
	}

	@Test
	public void everyThirdCompletionShowsAnAdBeforeTheNextPress() throws Exception {
		StartTranslator activity = launch();
		// Drops the launch ad so the table below counts only ads tied to completions.
		ShadowLog.clear();
		// Cumulative ad counts after each press. Completions 1 to 3 show none, and the ad appears
		// during press 4, which follows 3 completions. Press 7 follows 6 completions, giving 2.
		long[] adsAfterPress = {0, 0, 0, 1, 1, 1, 2};
		for (int press = 0; press < adsAfterPress.length; press++) {
			// Alternates direction with the same word. EN_UZ has no "kitob", so the Uzbek pass
			// returns it unchanged, and a completion counts either way.
			translate(activity, press % 2 == 0 ? R.id.english : R.id.uzbek, "kitob");
			assertEquals("press " + (press + 1), adsAfterPress[press], adsShown());
		}
	}

	static SharedPreferences prefs(StartTranslator activity) {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void voiceInputReplacesTheInputWithTheBestMatch() throws Exception {
		StartTranslator activity = launch();
		TextView input = activity.findViewById(R.id.input);
		input.setText("old");
		// Voice input is expected to start the recognizer for a result with request code 100.
		shadowOf(activity).clickMenuItem(R.id.action_voice);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals(100, started.requestCode);
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(Locale.getDefault(), started.intent.getExtras().get(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("Record", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("salom dunyo", "salom")));
		// A cancelled result must leave "old" in place. On RESULT_OK only the first match, "salom
		// dunyo", is used.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, heard);
		assertEquals("old", input.getText().toString());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, heard);
		assertEquals("salom dunyo", input.getText().toString());

		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, which the activity is expected to turn into a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.action_voice);
		assertEquals("Speech not supported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheOutputThroughAChooser() throws Exception {
		StartTranslator activity = launch();
		// Gives the output "book" to share.
		translate(activity, R.id.english, "kitob");
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// This two-argument getParcelableExtra needs API 33 or later.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("book", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void proOpensTheProVersionStorePage() throws Exception {
		StartTranslator activity = launch();
		shadowOf(activity).clickMenuItem(R.id.action_pro);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market", view.getData().getScheme());
		assertEquals("details", view.getData().getHost());
		assertTrue(view.getData().getQueryParameter("id").endsWith(".pro"));
	}

	@Test
	public void backWithoutATranslationCountsTheExitAndCloses() throws Exception {
		StartTranslator activity = launch();
		// No translation was made, so Back finishes at once and the exit count goes from 0 to 1.
		// The preferences begin empty because Robolectric resets the application for each test.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, prefs(activity).getInt("starts", 0));
	}

	/** Translates, presses Back and returns the rate dialog that shows. */
	AlertDialog rateDialog(StartTranslator activity) throws Exception {
		// A finished translation is what makes Back offer the dialog, and the activity must stay
		// open while it shows.
		assertEquals("book", translate(activity, R.id.english, "kitob"));
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertEquals("Rate this App!", shadowOf(dialog).getTitle().toString());
		assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	@Test
	public void rateDialogNoCountsTheExitAndTheNextLaunchReadsTheCount() throws Exception {
		StartTranslator activity = launch();
		rateDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the click handling posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, prefs(activity).getInt("starts", 0));

		// Same preferences, so starts is 1 here. Back finishes without a dialog and raises the
		// count to 2.
		activity = launch();
		translate(activity, R.id.english, "kitob");
		activity.onBackPressed();
		assertTrue("1 exit is not a multiple of 20: no dialog", activity.isFinishing());
		assertEquals(2, prefs(activity).getInt("starts", 0));
	}

	@Test
	public void rateDialogYesStoresTheRatingAndOpensTheStorePage() throws Exception {
		StartTranslator activity = launch();
		// YES keeps the activity open, sets rated to 1 and opens the store page, without counting
		// an exit.
		rateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(1, prefs(activity).getInt("rated", 0));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=an.UzbekTranslate"), store.getData());

		// The next launch reads rated=1, so Back finishes with no dialog and counts the exit:
		// starts goes from 0 to 1.
		activity = launch();
		translate(activity, R.id.english, "kitob");
		activity.onBackPressed();
		assertTrue("rated: no dialog", activity.isFinishing());
		assertEquals(1, prefs(activity).getInt("starts", 0));
	}
}
