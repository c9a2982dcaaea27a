/*
 * Checks the launcher screen with Robolectric: a layout is inflated into the content view at once,
 * nothing is started for the first 1900 ms of main-looper time, and by 2100 ms StartPage has been
 * started and the splash is finishing.
 */
package co.uk.DalreFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J4: the splash (the launcher) shows its layout, then after 2 s opens StartPage and closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Test
	public void showsLayoutThenFinishesAfterTwoSeconds() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertNotNull(splash.findViewById(android.R.id.content));
		assertTrue(((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildCount() > 0);
		// idleFor moves the paused looper's clock forward and runs only the work due by then, so
		// the two-second step is still pending here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// 1900 + 200 = 2100 ms, past the 2000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
		assertEquals(StartPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
