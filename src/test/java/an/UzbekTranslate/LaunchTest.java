package an.UzbekTranslate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/** Starts the manifest's launcher activity as the host does. */
	static StartTranslator launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (StartTranslator) Robolectric.buildActivity(type, intent).setup().get();
	}

	static long adsShown() {
		return ShadowLog.getLogsForTag("ads").stream().filter(l -> l.msg.startsWith("interstitial shown")).count();
	}

	@Test
	public void launcherShowsLayoutActionBarMenuAndAd() throws Exception {
		Field lastAdTime = StartTranslator.class.getDeclaredField("lastAdTime");
		lastAdTime.setAccessible(true);
		lastAdTime.setLong(null, 0);
		RuntimeEnvironment.getApplication().getSharedPreferences("StartTranslator", Context.MODE_PRIVATE)
				.edit().putInt("rated", 1).putInt("starts", 7).commit();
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
		assertEquals(ActionBar.DISPLAY_SHOW_HOME, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE));
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		assertNotNull(menu.findItem(R.id.action_voice));
		assertNotNull(menu.findItem(R.id.action_share));
		assertNotNull(menu.findItem(R.id.action_pro));

		launch();
		assertEquals("a second creation within 60 s shows no ad", 1, adsShown());
	}
}
