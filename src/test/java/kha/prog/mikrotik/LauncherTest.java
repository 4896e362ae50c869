package kha.prog.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsStoredNameAndPasswordWithStartUnchecked() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("mainShared", 0).edit()
				.putString("network_name", "DIRECT-NS-home").putString("network_pass", "secret12").commit();

		Pro screen = Robolectric.buildActivity(Pro.class).setup().get();

		assertEquals("Name  DIRECT-NS-home", ((TextView) screen.findViewById(R.id.connect_hint)).getText().toString());
		assertEquals("Password  secret12", ((TextView) screen.findViewById(R.id.pass)).getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.start)).isChecked());
	}
}
