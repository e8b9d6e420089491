/*
 * Drives iConUDI under Robolectric the way a user would. Each test builds a fresh focused activity
 * and acts through clicks, raw multi-pointer MotionEvents, broadcasts and fake accelerometer
 * events. It then checks three things: the SignalSettings object the screen exposes as
 * controlState, the visibility and position of views, and the audio samples that
 * RecordingAudioTrack captures. The after-step stops the screen's transmit thread, so one test's
 * samples never reach the next test's list.
 */
package com.midavan.robovation.icontroller.screen;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_1_UP;
import static android.view.MotionEvent.ACTION_POINTER_2_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_2_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.nordatra.rd2.icontroller.udi.RecordingAudioTrack.writes;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.midavan.robovation.icontroller.SignalSettings;
import com.midavan.robovation.icontroller.TransmitThread;
import com.nordatra.rd2.icontroller.codec.SignalEncoderTest;
import com.nordatra.rd2.icontroller.udi.R;
import com.nordatra.rd2.icontroller.udi.RecordingAudioTrack;
import com.nordatra.rd2.icontroller.udi.screen.HelpUDI;
import com.nordatra.rd2.icontroller.udi.screen.iConUDI;

import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The controller screen's controls, on a 480x320 dp screen: the left stick travels from y 230
 * (rest) to 90, the right stick centres on (380, 160) with a 60 dp radius.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class ControllerScreenTest {
	private ActivityController<iConUDI> controller;
	private iConUDI screen;
	/**
	 * This is the same object the screen writes its control values into, so assertions see each
	 * change at once.
	 */
	private SignalSettings state;

	@Before
	public void open() {
		// writes is static and shared with other test classes, so it is emptied before the
		// activity can start transmitting.
		writes.clear();
		controller = Robolectric.buildActivity(iConUDI.class).setup().windowFocusChanged(true);
		screen = controller.get();
		state = screen.controlState;
	}

	/** Lets no transmission of one test write into the next one's samples. */
	@After
	public void stopTransmitting() throws InterruptedException {
		// pollThread is private, so it is read by reflection, and it may be null. Clearing running
		// and then joining waits until the loop has made its last write.
		TransmitThread transmit = ReflectionHelpers.getField(screen, "pollThread");
		if (transmit != null) {
			transmit.running = false;
			transmit.join();
		}
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void broadcast(Intent intent) {
		screen.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void plug(int plugged) {
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged));
	}

	/** Sends a touch of the given pointers, each as id, x, y. */
	private void touch(int action, float... pointers) {
		// Each pointer takes three floats. The action goes in unchanged, so values such as
		// ACTION_POINTER_2_UP carry pointer index 1 in their high bits.
		int count = pointers.length / 3;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = (int) pointers[3 * i];
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = pointers[3 * i + 1];
			places[i].y = pointers[3 * i + 2];
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, ids, places, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private Sensor accelerometer() {
		// Tilt tests add an accelerometer before clicking white_g.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(screen.getSystemService(SensorManager.class)).addSensor(sensor);
		return sensor;
	}

	private void tilt(Sensor sensor, float... values) {
		shadowOf(screen.getSystemService(SensorManager.class))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	private int powerImage() {
		// The drawable's source resource id distinguishes the off image signal_ from the on image
		// signal.
		return shadowOf(((ImageButton) view(R.id.pwr_)).getDrawable()).getCreatedFromResId();
	}

	private Object usbConnection() {
		// Reads UsbLink.connection through the private usbLink field; close() sets it back to
		// null.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "usbLink"), "connection");
	}

	@Test
	public void startsWithItsLayoutAndPowerOff() {
		assertEquals(R.drawable.signal_, powerImage());
		for (int id : new int[] { R.id.stk1, R.id.stk2, R.id.a_h, R.id.b_g, R.id.c_g, R.id.light_, R.id.btn3_,
				R.id.btn2_, R.id.rec_off, R.id.recplay_off, R.id.g_off }) {
			assertTrue(shown(id));
		}
		// At start only the unlit half of each on/off pair is shown.
		assertFalse(shown(R.id.stk1_) || shown(R.id.stk4) || shown(R.id.a_g) || shown(R.id.light));
	}

	@Test
	public void headsetPlugArmsPowerAndUnplugPowersOff() {
		plug(1);
		assertTrue(state.headsetPlugged);
		click(R.id.pwr_);
		assertTrue(state.powerOn);
		// Unplugging clears the plug flag, turns power off and restores the off image.
		plug(0);
		assertFalse(state.headsetPlugged || state.powerOn);
		assertEquals(R.drawable.signal_, powerImage());

		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.AUDIO_VIDEO));
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertEquals(2, ShadowLog.getLogsForTag("Bingo").size());
	}

	@Test
	public void powerRefusesWithNothingPluggedIn() {
		// With no headset plugged in, a click only shows this toast.
		click(R.id.pwr_);
		assertEquals("Please plug in iController!!", ShadowToast.getTextOfLatestToast());
		assertFalse(state.powerOn);
	}

	@Test
	public void powerStreamsFramesToTheHeadsetAndOpensTheUsbLink() throws Exception {
		// A device with no configurations, added with permission granted, is enough for UsbLink to
		// open a connection.
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf(screen.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		plug(1);
		click(R.id.pwr_);
		assertTrue(state.powerOn);
		assertEquals(R.drawable.signal, powerImage());
		AudioManager audio = screen.getSystemService(AudioManager.class);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNotNull(usbConnection());

		// The transmit thread runs on its own, so the test polls up to 100 × 20 ms = 2 s for the
		// five security bursts and the first frame.
		for (int i = 0; i < 100 && writes.size() < 6; i++) {
			Thread.sleep(20);
		}
		for (int i = 0; i < 5; i++) {
			// 938 is the burst length checked in SignalEncoderTest: 336 + 2 × 28 + 5 × 13 + 480 +
			// 1.
			assertEquals("security burst", 938, writes.get(i).length);
		}
		assertEquals(1, SignalEncoderTest.decode(writes.get(5), 0)[0]); // no throttle
		TransmitThread transmit = ReflectionHelpers.getField(screen, "pollThread");

		// Powering off must close the USB connection, and the thread must exit within a second.
		click(R.id.pwr_);
		assertFalse(state.powerOn);
		assertEquals(R.drawable.signal_, powerImage());
		assertNull(usbConnection());
		transmit.join(1000);
		assertFalse(transmit.isAlive());
	}

	@Test
	public void leftStickSetsTheThrottle() {
		// Throttle is the finger's share of the travel from rest: (230 − 160) / (230 − 90) = 0.5.
		// The knob's top is expected 30 dp above the finger, at 130.
		touch(ACTION_DOWN, 0, 100, 160);
		assertEquals(0.5f, state.throttle, 1e-6f);
		assertEquals(130, view(R.id.stk1).getTop());
		touch(ACTION_MOVE, 0, 100, 55); // past the top of the travel
		// Above y 90 the throttle clamps to 1, and the knob stops level with stk1_.
		assertEquals(1f, state.throttle, 0f);
		assertEquals(view(R.id.stk1_).getTop(), view(R.id.stk1).getTop());
	}

	@Test
	public void rightStickSteersWithinItsRadiusAndRecentres() {
		// The throttle is raised first; with zero throttle the stick values stay 0, as the last
		// step shows.
		touch(ACTION_DOWN, 0, 100, 160);
		// Offset (70, 70) has length about 99, so it is scaled to the 60 dp radius: 70 × 60 / 99 ≈
		// 42. That gives left 380 + 42 − 30 = 392 and top 160 + 42 − 30 = 172.
		touch(ACTION_MOVE, 0, 100, 160, 1, 450, 230); // (70, 70) comes back to (42, 42)
		assertEquals(392, view(R.id.stk2).getLeft());
		assertEquals(172, view(R.id.stk2).getTop());
		// The values fit (offset − 18) / 42, an 18 dp dead zone then 42 dp to full: (42 − 18) / 42
		// ≈ 0.5714. The tilt test's 35 gives 0.4048, and 60 gives 1.
		assertEquals(0.5714f, state.stickRight, 1e-3f);
		assertEquals(0.5714f, state.stickDown, 1e-3f);
		assertEquals(0f, state.stickLeft + state.stickUp, 0f);

		// Lifting the steering finger puts the knob back at 380 − 30 = 350 and zeroes both axes.
		touch(ACTION_UP, 1, 450, 230);
		assertEquals(350, view(R.id.stk2).getLeft());
		assertEquals(0f, state.stickRight + state.stickDown, 0f);

		// y 260 is below the rest line at 230, so throttle is 0. The knob still moves, to 380 − 42
		// − 30 = 308, but no direction is reported.
		touch(ACTION_DOWN, 0, 100, 260, 1, 320, 100); // zero throttle
		assertEquals(308, view(R.id.stk2).getLeft());
		assertEquals(0f, state.stickLeft + state.stickUp, 0f);
	}

	@Test
	public void trimStepsWithinItsBoundsAndMovesTheMarker() {
		// 40 clicks overshoot: trim stops at 32, and the marker sits 55 dp left of 230.
		for (int i = 0; i < 40; i++) {
			click(R.id.lc);
		}
		assertEquals(32, state.trim);
		assertEquals(230 - 55, view(R.id.cindx).getLeft());
		view(R.id.rc).performLongClick();
		assertEquals(31, state.trim);
		// A long click stepped once, to 31. From there 70 clicks pass the lower bound, which holds
		// at −32 with the marker 55 dp right of 230.
		for (int i = 0; i < 70; i++) {
			click(R.id.rc);
		}
		assertEquals(-32, state.trim);
		assertEquals(230 + 55, view(R.id.cindx).getLeft());
	}

	@Test
	public void channelButtonsSelectAndLightTheirChannel() {
		int[][] channels = { { R.id.white_1, R.id.a_h, R.id.a_g }, { R.id.white_2, R.id.b_h, R.id.b_g },
				{ R.id.white_3, R.id.c_h, R.id.c_g } };
		// The start state shows channel 0 selected (a_h shown), so in the order 1, 2, 0 every
		// click changes the channel.
		for (int selected : new int[] { 1, 2, 0 }) {
			click(channels[selected][0]);
			assertEquals(selected, state.channel.ordinal());
			for (int c = 0; c < 3; c++) {
				assertEquals(c == selected, shown(channels[c][1]));
				assertEquals(c != selected, shown(channels[c][2]));
			}
		}
	}

	/**
	 * Two clicks must give 1 and then 0, with only the matching on or off view shown each time.
	 */
	private void assertToggles(int button, int on, int off, IntSupplier value) {
		for (int expected : new int[] { 1, 0 }) {
			click(button);
			assertEquals(expected, value.getAsInt());
			assertEquals(expected == 1, shown(on));
			assertEquals(expected == 0, shown(off));
		}
	}

	@Test
	public void lightToggles() {
		assertToggles(R.id.white_light, R.id.light, R.id.light_, () -> state.light);
	}

	@Test
	public void demoAndTurboToggle() {
		assertToggles(R.id.white_demo, R.id.btn3, R.id.btn3_, () -> state.demo);
		assertToggles(R.id.white_turbo, R.id.btn2, R.id.btn2_, () -> state.turbo);
	}

	@Test
	public void commandButtonsSetTheirOneShotBits() {
		// Each button sets only its own flag; SignalEncoderTest shows the encoder clearing both
		// after one frame.
		click(R.id.btn0);
		assertTrue(state.command0Enabled && !state.command1Enabled);
		click(R.id.btn1);
		assertTrue(state.command1Enabled);
	}

	@Test
	public void recordPlayAndStop() {
		// It takes two clicks on rec before recording is on.
		click(R.id.white_rec);
		click(R.id.white_rec);
		assertTrue(state.recording && shown(R.id.rec_on) && !shown(R.id.rec_off));
		// Starting playback ends recording and resets the rec indicator; stop then ends both.
		click(R.id.white_recplay);
		assertTrue(state.playing && !state.recording);
		assertTrue(shown(R.id.recplay_on) && shown(R.id.rec_off) && !shown(R.id.rec_on));
		click(R.id.white_stop);
		assertFalse(state.playing || state.recording);
		assertTrue(shown(R.id.recplay_off) && !shown(R.id.recplay_on) && shown(R.id.rec_off));
	}

	@Test
	public void tiltDrivesTheRightStick() {
		Sensor accelerometer = accelerometer();
		SensorManager sensors = screen.getSystemService(SensorManager.class);
		touch(ACTION_DOWN, 0, 100, 160);
		// Tilt mode registers the screen itself as the sensor listener.
		click(R.id.white_g);
		assertTrue(shown(R.id.g_on) && !shown(R.id.g_off) && shadowOf(sensors).hasListener(screen));

		// Sensor y 5 gives x offset 35, so left is 380 + 35 − 30 = 385. Sensor x 20 gives a y
		// offset clamped to 60, so top is 160 + 60 − 30 = 190. Each axis is clamped alone, not
		// scaled along the line as a touch is.
		tilt(accelerometer, 20, 5, 0); // x 35, y clamped to 60
		assertEquals(385, view(R.id.stk2).getLeft());
		assertEquals(190, view(R.id.stk2).getTop());
		assertEquals(0.4048f, state.stickRight, 1e-3f);
		assertEquals(1f, state.stickDown, 1e-6f);
		tilt(accelerometer, 1, 1, 0); // dead zone
		assertEquals(350, view(R.id.stk2).getLeft());
		assertEquals(0f, state.stickRight + state.stickDown, 0f);

		click(R.id.white_g);
		assertTrue(shown(R.id.g_off) && !shadowOf(sensors).hasListener(screen));
	}

	@Test
	public void rotateShowsOnlyOn23AndReversesTheTilt() {
		assertFalse(shown(R.id.rotate));
		// The build version stays set for the rest of the test, so open() rebuilds the screen
		// under it.
		ShadowBuild.setVersionRelease("2.3.6");
		open();
		assertTrue(shown(R.id.rotate));
		screen.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // as the manifest asks
		click(R.id.rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, screen.getRequestedOrientation());
		Sensor accelerometer = accelerometer();
		click(R.id.white_g);
		tilt(accelerometer, 0, 5, 0);
		// In reverse landscape the same tilt moves the knob the other way: 380 − 35 − 30 = 315.
		assertEquals(380 - 35 - 30, view(R.id.stk2).getLeft());
		click(R.id.rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
	}

	@Test
	public void landingCutsThrottleAndPower() {
		plug(1);
		click(R.id.pwr_);
		touch(ACTION_DOWN, 0, 100, 160);
		// Landing returns the throttle knob to rest at 230 − 30 = 200 and powers off.
		click(R.id.landing);
		assertEquals(0f, state.throttle, 0f);
		assertEquals(200, view(R.id.stk1).getTop());
		assertFalse(state.powerOn);
	}

	@Test
	public void infoAndBackOpenHelp() {
		click(R.id.info);
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelpUDI.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(HelpUDI.class, help).setup();
		plug(1);
		click(R.id.pwr_);
		click(R.id.info);
		// While powered, info opens nothing, but the back button still opens help.
		assertNull("not while powered", shadowOf(screen).getNextStartedActivity());
		click(R.id.back);
		assertEquals(HelpUDI.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backKeyKeepsTheScreenAndLeavingItPowersOff() {
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(screen).isTaskMovedToBack());
		assertFalse(screen.isFinishing());

		accelerometer();
		click(R.id.white_g);
		plug(1);
		click(R.id.pwr_);
		// Stopping powers off and removes the sensor listener; restarting adds it again because
		// tilt mode stayed on.
		controller.pause().stop();
		assertFalse(state.powerOn);
		SensorManager sensors = screen.getSystemService(SensorManager.class);
		assertFalse(shadowOf(sensors).hasListener(screen));
		controller.restart().resume();
		assertTrue(shadowOf(sensors).hasListener(screen));
	}

	@Test
	@Config(qualifiers = "w560dp-h400dp-land-mdpi")
	public void layoutIsCentredAndTheSticksFollowIt() {
		View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// On 560 × 400 dp the 480 × 320 layout is centred by (560 − 480) / 2 = 40 and (400 − 320)
		// / 2 = 40.
		assertEquals(40, root.getPaddingLeft());
		assertEquals(40, root.getPaddingTop());
		// Touches shift by the same 40, so (140, 200) maps to (100, 160), still throttle 0.5.
		touch(ACTION_DOWN, 0, 140, 200);
		assertEquals(0.5f, state.throttle, 1e-6f);
	}

	@Test
	public void liftingTheFirstFingerLeavesTheSecondSteering() {
		touch(ACTION_DOWN, 0, 100, 160);
		touch(ACTION_POINTER_2_DOWN, 0, 100, 160, 1, 450, 230);
		// Steering must follow pointer id 1 rather than its index, which is 0 after this release.
		touch(ACTION_POINTER_1_UP, 0, 100, 160, 1, 450, 230);
		touch(ACTION_MOVE, 1, 450, 230); // id 1 is now at index 0
		assertEquals(392, view(R.id.stk2).getLeft());
		assertEquals(0.5714f, state.stickRight, 1e-3f);
	}

	@Test
	public void releasingASecondFingerOverAButtonClicksIt() {
		touch(ACTION_DOWN, 0, 100, 160);
		// Index 1 lifts over white_light, so the release clicks it.
		touch(ACTION_POINTER_2_UP, 0, 100, 160, 1, 168, 22); // over white_light
		assertEquals(1, state.light);
	}
}
