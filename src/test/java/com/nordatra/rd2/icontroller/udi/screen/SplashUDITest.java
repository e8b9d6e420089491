/*
 * Checks that the manifest's launcher is SplashUDI and that it hands over to iConUDI in both ways:
 * on a first touch, and on its own timer. Each case expects the controller's start intent and the
 * splash finishing.
 */
package com.nordatra.rd2.icontroller.udi.screen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashUDITest {
	private static SplashUDI launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Fails if the manifest launches a different activity.
		assertEquals(SplashUDI.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashUDI.class, launcher).setup().get();
	}

	private static void assertOpensController(SplashUDI splash) {
		assertEquals(iConUDI.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstTouchOpensTheController() {
		SplashUDI splash = launch();
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 160, 0));
		assertOpensController(splash);
	}

	@Test
	public void timerOpensTheControllerAfterThreeSeconds() throws InterruptedException {
		SplashUDI splash = launch();
		// Nothing has started at 2.5 s. The loop then waits up to 60 × 50 ms = 3 s more, so the
		// timer must fire between 2.5 and 5.5 s.
		Thread.sleep(2500);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		for (int i = 0; i < 60 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		assertOpensController(splash);
	}
}
