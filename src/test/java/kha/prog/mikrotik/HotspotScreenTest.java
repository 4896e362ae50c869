package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import kha.prog.mikrotik.shadows.PhoneP2p;

@RunWith(RobolectricTestRunner.class)
public class HotspotScreenTest {

	@Test
	public void startCreatesGroupAndRunsService() throws Exception {
		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();
		CheckBox start = screen.findViewById(R.id.start);
		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DIRECT-ab-Phone", screen.getSharedPreferences("mainShared", 0).getString("network_name", ""));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(service.class.getName(), started.getComponent().getClassName());
		service s = Robolectric.buildService(service.class, started).create().get();
		Thread.sleep(300);
		new Socket("127.0.0.1", 8282).close();
		new Socket("127.0.0.1", 8181).close();
		assertTrue(start.isChecked());
		s.onDestroy();
	}
}
