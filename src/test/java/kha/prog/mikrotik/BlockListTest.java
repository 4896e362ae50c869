package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** The block list (`blocked`) and the connection log (ActivityLog). */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {
	Context ctx = RuntimeEnvironment.getApplication();
	SharedPreferences block = ctx.getSharedPreferences("block", 0), log = ctx.getSharedPreferences("log", 0);

	/** Runs the main looper until the condition holds (AsyncTask work runs on a background thread). */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Holds AsyncTask work in the returned queue, for the test to run at a known point; undone by release(). */
	static List<Runnable> holdAsyncTasks() {
		List<Runnable> held = new ArrayList<>();
		ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor", (Executor) held::add);
		return held;
	}

	static void release() {
		ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor", AsyncTask.SERIAL_EXECUTOR);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@After
	public void clear() {
		release();
		block.edit().clear().commit();
		log.edit().clear().commit();
	}

	@Test
	public void addedHostIsListedAndStoredThenDeleted() throws Exception {
		blocked screen = Robolectric.buildActivity(blocked.class, new Intent().putExtra("addr", "192.168.49.2")).setup().get();
		ListView list = screen.findViewById(R.id.list);
		screen.findViewById(R.id.add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ed)).setText("ads.example");
		dialog.findViewById(R.id.connect).performClick();
		idleUntil(() -> list.getChildCount() == 1);
		assertEquals("Blocked Success", ShadowToast.getTextOfLatestToast());
		assertFalse(block.getBoolean("192.168.49.2,ads.example", true));
		assertEquals("ads.example", text(list.getChildAt(0), R.id.name));

		list.getChildAt(0).findViewById(R.id.icon).performClick();
		idleUntil(() -> list.getChildCount() == 0);
		assertFalse(block.contains("192.168.49.2,ads.example"));
	}

	@Test
	public void listsOnlyThisAddressesBlockedHosts() {
		block.edit().putBoolean("192.168.49.2,a.com", false).putBoolean("192.168.49.23,b.com", false)
				.putBoolean("192.168.49.2,c.com", true).putLong("rate", 7).commit();
		ListView list = Robolectric.buildActivity(blocked.class, new Intent().putExtra("addr", "192.168.49.2"))
				.setup().get().findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals("a.com", list.getItemAtPosition(0));
	}

	@Test
	public void logListsThisAddressNewestFirstAndTapBlocksHost() throws Exception {
		String[] keys = {"192.168.49.2:80,old.example,1000,2048,4096,", "192.168.49.2:443,new.example,3000,1024,512,",
				"192.168.49.2:80,mid.example,2000,1,1,", "192.168.49.23:80,other.example,4000,1,1,"};
		SharedPreferences.Editor e = log.edit().putLong("data_sent192.168.49.2", 9).putLong("session_limit", 1);
		for (String k : keys)
			e.putString(k, k);
		e.commit();
		List<Runnable> held = holdAsyncTasks();
		ActivityLog screen = Robolectric.buildActivity(ActivityLog.class, new Intent().putExtra("addr", "192.168.49.2"))
				.setup().get();
		ListView list = screen.findViewById(R.id.lvLog);
		held.forEach(Runnable::run);
		assertEquals(0, list.getAdapter().getCount()); // the list's data changes on the UI thread only
		idleUntil(() -> list.getChildCount() == 3);
		assertEquals("new.example", text(list.getChildAt(0), R.id.tvDest));
		assertEquals("mid.example", text(list.getChildAt(1), R.id.tvDest));
		assertEquals("old.example", text(list.getChildAt(2), R.id.tvDest));
		assertEquals("↑ 2.00 KB ↓ 4.00 KB", text(list.getChildAt(2), R.id.tvTraffic));

		list.getChildAt(0).performClick();
		assertFalse(block.getBoolean("192.168.49.2,new.example", true));
		assertEquals("Blocked Success", ShadowToast.getTextOfLatestToast());
	}
}
