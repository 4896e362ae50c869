package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;

import kha.prog.minid.help;

/** The help screens (ActivityHelp, minid.help). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	static WebView web(android.app.Activity screen) {
		return screen.findViewById(R.id.andr);
	}

	@Test
	public void helpShowsBuiltInTextOrTheGivenPage() {
		ActivityHelp builtIn = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		assertEquals(builtIn.getString(R.string.help_others), shadowOf(web(builtIn)).getLastLoadDataWithBaseURL().data);
		ActivityHelp page = Robolectric.buildActivity(ActivityHelp.class,
				new Intent().putExtra("dir", "http://192.168.49.1:8080/guide")).setup().get();
		assertEquals("http://192.168.49.1:8080/guide", shadowOf(web(page)).getLastLoadedUrl());
		assertFalse(web(page).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void signInPageClosesOnceSomethingConnectsToItsPort() throws Exception {
		ActivityController<ActivityHelp> c = Robolectric.buildActivity(ActivityHelp.class,
				new Intent().putExtra("dir", "http://192.168.49.1:8082/login")).setup();
		ActivityHelp screen = c.get();
		assertEquals("Sign in", screen.getActionBar().getTitle());
		assertEquals("http://192.168.49.1:8082/login", shadowOf(web(screen)).getLastLoadedUrl());
		assertTrue(web(screen).getSettings().getJavaScriptEnabled());
		assertFalse(screen.isFinishing());
		for (int i = 0; i < 50 && screen.serverSocket == null; i++)
			Thread.sleep(20);
		new Socket("127.0.0.1", 8181).close();
		for (int i = 0; i < 50 && !screen.isFinishing(); i++)
			Thread.sleep(20);
		assertTrue(screen.isFinishing());
		c.destroy();
		assertNull(screen.serverSocket);
	}

	@Test
	public void minidHelpLoadsItsUrlAndBackCloses() {
		help screen = Robolectric.buildActivity(help.class, new Intent().putExtra("dir", "http://192.168.49.1:8080/")).setup().get();
		assertEquals("http://192.168.49.1:8080/", shadowOf(web(screen)).getLastLoadedUrl());
		screen.findViewById(R.id.back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
