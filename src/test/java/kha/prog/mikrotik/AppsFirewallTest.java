package kha.prog.mikrotik;

import static kha.prog.mikrotik.BlockListTest.idleUntil;
import static kha.prog.mikrotik.BlockListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The apps firewall (appsActivity, appsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class AppsFirewallTest {
	Application ctx = RuntimeEnvironment.getApplication();
	SharedPreferences allowed = ctx.getSharedPreferences("device.allowed", 0);
	appsActivity screen;
	ListView list;

	void install(String pkg, String label, int uid, int flags, long lastUse) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.uid = uid;
		p.applicationInfo.flags = flags;
		shadowOf(ctx.getPackageManager()).installPackage(p);
		ctx.getSharedPreferences("time_sort", 0).edit().putLong(pkg, lastUse).commit();
	}

	@Before
	public void open() throws Exception {
		install("com.maps", "Maps", 10100, 0, 100);
		install("com.chat", "Chat", 10101, 0, 300);
		install("com.chat.voice", "Voice", 10101, 0, 200);
		install("com.android.phone", "Phone", 1001, ApplicationInfo.FLAG_SYSTEM, 400);
		screen = Robolectric.buildActivity(appsActivity.class).setup().get();
		list = screen.findViewById(R.id.list);
		idleUntil(() -> list.getChildCount() > 2);
	}

	@After
	public void clear() {
		BlockListTest.release();
		allowed.edit().clear().commit();
		ctx.getSharedPreferences("time_sort", 0).edit().clear().commit();
	}

	@Test
	public void listsUserAppsRecentFirstAndIconFlipsTheUid() throws Exception {
		assertEquals("Chat", text(list.getChildAt(0), R.id.name));
		assertEquals("Voice", text(list.getChildAt(1), R.id.name));
		assertEquals("com.maps", text(list.getChildAt(2), R.id.address));
		for (int i = 0; i < list.getCount(); i++)
			assertFalse(((app) list.getItemAtPosition(i)).isSys);

		list.getChildAt(1).findViewById(R.id.stata).performClick();
		idleUntil(() -> list.getChildAt(0).findViewById(R.id.statb).getVisibility() == View.VISIBLE);
		assertFalse(allowed.getBoolean("com.chat", true));
		assertFalse(allowed.getBoolean("com.chat.voice", true));
		assertTrue(allowed.getBoolean("com.maps", true));
		list.getChildAt(0).findViewById(R.id.statb).performClick();
		assertTrue(allowed.getBoolean("com.chat", false) && allowed.getBoolean("com.chat.voice", false));
	}

	@Test
	public void systemBoxListsSystemAppsAndBulkButtonsSetEveryApp() throws Exception {
		screen.findViewById(R.id.sys).performClick();
		idleUntil(() -> list.getCount() > 0 && "Phone".equals(((app) list.getItemAtPosition(0)).appN));
		assertEquals("com.android.phone:System", text(list.getChildAt(0), R.id.address));

		screen.findViewById(R.id.bl).performClick();
		idleUntil(() -> !allowed.getBoolean("com.maps", true) && !allowed.getBoolean("com.android.phone", true));
		screen.findViewById(R.id.al).performClick();
		idleUntil(() -> allowed.getBoolean("com.maps", false) && allowed.getBoolean("com.android.phone", false));
	}

	@Test
	public void bulkButtonsSetTheAppsShownWhenTappedThoughTheSystemBoxReloads() {
		java.util.List<Runnable> held = BlockListTest.holdAsyncTasks();
		for (int button : new int[]{R.id.bl, R.id.al}) {
			screen.findViewById(button).performClick();
			screen.findViewById(R.id.sys).performClick();
			held.forEach(Runnable::run);
			held.clear();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(button == R.id.al, allowed.getBoolean("com.maps", button == R.id.bl));
		}
	}

	@Test
	public void rowOptionsOpenLogAndBlockListOfThePackage() {
		for (int item = 0; item < 2; item++) {
			shadowOf(list).performItemClick(2);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(item == 0 ? ActivityLog.class.getName() : blocked.class.getName(), next.getComponent().getClassName());
			assertEquals("com.maps", next.getStringExtra("addr"));
		}
	}
}
