package kha.prog.mikrotik;

import static kha.prog.mikrotik.HotspotScreenTest.idle;
import static kha.prog.mikrotik.HotspotScreenTest.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import kha.prog.mikrotik.shadows.PhoneP2p;

/** The hotspot service's free-use timer, and WPS from the screen (H12; the tile's half is in WidgetTilesTest). */
@RunWith(RobolectricTestRunner.class)
public class HotspotServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<service> running;

	@Before
	@After
	public void clean() {
		if (running != null)
			running.destroy();
		running = null;
		PhoneP2p.reset();
		service.setRunning(false);
	}

	@Test
	public void unpaidServiceWithUsageStartsFreeUseTimer() throws InterruptedException {
		app.getSharedPreferences(Constant.getBlock(""), 0).edit().putLong("rate", 1000).commit();
		running = Robolectric.buildService(service.class).create();
		Thread timer = null;
		for (int i = 0; i < 40 && timer == null; i++, Thread.sleep(50))
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (Arrays.toString(t.getValue()).matches(".*Thread\\.sleep.*kha\\.prog\\.minid\\.service\\$.*"))
					timer = t.getKey();
		assertTrue(timer != null);
		timer.interrupt();
	}

	@Test
	public void wpsFromScreenReachesTheService() {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		screen.findViewById(R.id.start).performClick();
		idle();
		running = runStarted(app);
		idle();
		screen.findViewById(R.id.wps).performClick();
		idle();
		assertTrue(PhoneP2p.wpsStarted);
		assertEquals(screen.getString(R.string.turn_wps_on), ((TextView) screen.findViewById(R.id.wps)).getText().toString());
		assertFalse(screen.findViewById(R.id.wps).isClickable());
	}
}
