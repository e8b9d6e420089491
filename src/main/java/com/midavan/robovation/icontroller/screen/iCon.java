/*
 * Turns on-screen touch, accelerometer tilt and button presses into values in one SignalSettings
 * object, which a TransmitThread built around it sends while power is on. handleTouch maps each
 * pointer to a throttle stick on the left or a two-axis stick on the right. When tilt is on,
 * onSensorChanged drives the right stick instead, and both paths pass the right-stick offset
 * through applyStickOffset. onClick handles every button: it toggles mode flags, steps trim,
 * chooses a channel and arms recording and playback. Lifecycle callbacks tie power to visibility:
 * onPause always switches power off and zeroes throttle, and onWindowFocusChanged captures the
 * stick geometry that touch and tilt rely on once views have sizes.
 */
package com.midavan.robovation.icontroller.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.midavan.robovation.icontroller.Channel;
import com.midavan.robovation.icontroller.SignalGenerator;
import com.midavan.robovation.icontroller.SignalSettings;
import com.midavan.robovation.icontroller.TransmitThread;
import com.midavan.robovation.icontroller.UsbLink;
import com.nordatra.rd2.icontroller.udi.R;

/**
 * Full-screen landscape controller screen. Touch, tilt and the buttons all write into
 * controlState, and TransmitThread sends that state while powerOn is set. Stick geometry is scaled
 * by density in onCreate and then shifted by offsetX/offsetY on the first focus change.
 */
public class iCon extends BasicScreen implements SensorEventListener,
		View.OnClickListener, View.OnLongClickListener {
	/**
	 * Handed, together with controlState, to each TransmitThread that updatePowerState starts.
	 */
	protected SignalGenerator generator;
	/**
	 * Keeps the toast last shown when power is pressed with no headset, replaced on each such
	 * press.
	 */
	private Toast toast;

	/**
	 * False lets touch in the right zone drive the right stick; true hands it to the accelerometer
	 * in onSensorChanged and stops handleTouch from moving it. Only the g button toggles it.
	 */
	private boolean tiltEnabled = false;
	/**
	 * Display density read in onCreate; every pixel constant there is multiplied by it, e.g. 2.0
	 * turns stickRadius 60 into 120.
	 */
	public float density = 0.0f;
	/**
	 * Requested orientation last set by the rotate button; onSensorChanged inverts tilt offsets
	 * whenever it is not plain landscape.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; // or reverse landscape

	/**
	 * Receives an empty message 0 each time the light button is pressed.
	 */
	private Handler handler = new ScreenHandler(this);
	/**
	 * Thread sending controlState; a new one is created and started on each power-on, and on
	 * power-off the current one is told to stop through its running flag.
	 */
	private TransmitThread pollThread;
	/**
	 * Opened on power-on and closed on power-off; stays null until the first power-on.
	 */
	private UsbLink usbLink;

	/* Views and resources */
	private ImageButton stopButton;
	private ImageButton recPlayButton;
	private ImageButton recButton;

	private ImageButton trimIndexView;
	protected ImageButton powerButton;

	private ImageButton channelButton1;
	private ImageButton channelButton2;
	private ImageButton channelButton3;

	private ImageButton gButton;
	private ImageButton lightButton;
	private ImageButton turboButton;
	private ImageButton demoButton;

	private Drawable stickGreenDrawable;
	private Drawable stickDrawable;
	private Drawable stickYellowDrawable;

	private ImageButton auxStick;
	private ImageButton leftStick;
	private ImageButton leftStickHighlight;
	private ImageButton rightStick;

	/**
	 * Resting left edge of the trim marker; 0 means not yet captured, so updateTrimIndex reads the
	 * view's left edge on every call until it sees a nonzero value.
	 */
	private int indexLeft = 0;
	/**
	 * Marker shift in pixels at full trim of ±32, scaled by density in onCreate.
	 */
	protected int indexStep = 28;

	/**
	 * Half the stick widths, zero until the first focus change measures the views; any layout made
	 * before then treats the sticks as zero-sized.
	 */
	private int leftStickHalfSize = 0;
	private int rightStickHalfSize = 0;
	/**
	 * Y range of the throttle stick centre. These defaults apply only until onWindowFocusChanged
	 * replaces them; minimum Y is full throttle and maximum Y is zero.
	 */
	private int leftStickMinY = 100;
	private int leftStickMaxY = 225;
	private int rightStickLeft = 0;
	private int rightStickTop = 0;
	/**
	 * Resting centre of the right stick, from which touch and tilt offsets are measured; 0 until
	 * first focus.
	 */
	private int rightCenterX = 0;
	private int rightCenterY = 0;

	private IntentFilter headsetFilter;
	private Intent headsetIntent;
	private BroadcastReceiver headsetReceiver;

	/* Device sensor management */
	private SensorManager sensorManager;
	/**
	 * Pixels of stick offset per unit of accelerometer reading, density-scaled in onCreate.
	 */
	private int tiltScale = 7;

	/**
	 * Largest right-stick offset in pixels on each axis, and the divisor that normalises offsets
	 * to 0..1.
	 */
	private int stickRadius = 60;
	/**
	 * Used by tilt only: when both offsets fall strictly inside ±deadZone they are zeroed
	 * together.
	 */
	private int deadZone = 10;
	/**
	 * Touches with x below this drive the throttle, and the right stick needs x above
	 * rightZoneLeft, so the band between the two drives neither. Both zones need y strictly
	 * between zoneTop and zoneBottom.
	 */
	protected int leftZoneRight = 200;
	protected int rightZoneLeft = 280;
	private int zoneTop = 50;
	private int zoneBottom = 270;
	/**
	 * Makes the geometry capture in onWindowFocusChanged run once; later focus changes leave the
	 * values alone.
	 */
	private boolean firstLayout = true;

	/**
	 * Fraction of stickRadius below which each right-stick output reads 0; above it, the rest of
	 * the travel is rescaled to 0..1.
	 */
	protected float stickThreshold = 0.5f;
	/**
	 * Single state object written by touch, tilt and buttons and passed to each TransmitThread,
	 * which reads it while this activity keeps changing it.
	 */
	protected SignalSettings controlState = new SignalSettings();

	/* Converts the right stick offset into normalized control values */
	private void applyStickOffset(int xOffset, int yOffset) {
		// With the left stick at the bottom (throttle 0), all four right-stick outputs
		// are forced to 0 whatever the offset. In stereo mode the outputs are left untouched.
		if (this.controlState.throttle == 0.0f) {
			controlState.stickRight = controlState.stickLeft = controlState.stickDown = controlState.stickUp = 0.0f;
		} else if (this.controlState.stereo) {
			// nothing
		} else {
			// Positive x is rightward. At most one of stickRight and stickLeft is nonzero; an
			// offset of exactly 0 takes the left branch and yields 0 for both. Example with
			// stickRadius 60 and threshold 0.5: xOffset 45 gives 0.75, rescaled to (0.75 - 0.5) /
			// 0.5 = 0.5, while xOffset 20 gives 0.33, below threshold, so 0.
			if (xOffset > 0) {
				this.controlState.stickRight = (float) Math
						.abs((xOffset * 1.0) / stickRadius);

				if (this.controlState.stickRight < stickThreshold) {
					this.controlState.stickRight = 0.0f;
				} else {
					this.controlState.stickRight = (this.controlState.stickRight - stickThreshold)
							/ (1.0f - stickThreshold);
				}

				this.controlState.stickLeft = 0.0f;
			} else {
				this.controlState.stickLeft = (float) Math
						.abs((xOffset * 1.0) / stickRadius);

				if (this.controlState.stickLeft < stickThreshold) {
					this.controlState.stickLeft = 0.0f;
				} else {
					this.controlState.stickLeft = (this.controlState.stickLeft - stickThreshold)
							/ (1.0f - stickThreshold);
				}

				this.controlState.stickRight = 0.0f;
			}

			// Screen y grows downward, so positive yOffset sets stickDown and negative sets
			// stickUp, with the same threshold rescaling; at ±stickRadius the output reaches 1.0.
			if (yOffset > 0) {
				this.controlState.stickDown = (float) Math
						.abs((yOffset * 1.0) / stickRadius);

				if (this.controlState.stickDown < stickThreshold) {
					this.controlState.stickDown = 0.0f;
				} else {
					this.controlState.stickDown = (this.controlState.stickDown - stickThreshold)
							/ (1.0f - stickThreshold);
				}

				this.controlState.stickUp = 0.0f;
			} else {
				this.controlState.stickUp = (float) Math
						.abs((yOffset * 1.0) / stickRadius);

				if (this.controlState.stickUp < stickThreshold) {
					this.controlState.stickUp = 0.0f;
				} else {
					this.controlState.stickUp = (this.controlState.stickUp - stickThreshold)
							/ (1.0f - stickThreshold);
				}

				this.controlState.stickDown = 0.0f;
			}
		}
	}

	/**
	 * Walks every pointer in the event, so the throttle and the right stick can be held at once. A
	 * null event skips the loop and applies only the release rule below, which onClick uses to
	 * recentre the right stick when tilt is switched off.
	 */
	private boolean handleTouch(MotionEvent event) {
		boolean leftTouched = false;
		boolean rightTouched = false;
		int pointerCount;

		if (event != null) {
			pointerCount = event.getPointerCount();

			for (int i = 0; i < pointerCount; i++) {
				int x = (int) event.getX(i);
				int y = (int) event.getY(i);

				// The throttle's y is clamped to the stick's travel, and the stick is laid out
				// centred on it. With the defaults 100 and 225, y = 150 gives throttle (225 - 150)
				// / 125 = 0.6, a clamped 225 gives 0 and a clamped 100 gives 1. Lifting the
				// pointer does not reset the throttle, so it holds its last value.
				if ((x < leftZoneRight) && (y < zoneBottom) && (y > zoneTop)) {
					if (y < leftStickMinY) {
						y = leftStickMinY;
					} else if (y > leftStickMaxY) {
						y = leftStickMaxY;
					}

					leftStick.layout(leftStick.getLeft(), y
							- leftStickHalfSize,
							leftStick.getRight(), y + leftStickHalfSize);

					controlState.throttle = (leftStickMaxY - y) * 1.0f
							/ (leftStickMaxY - leftStickMinY);

					leftTouched = true;
				}

				// With tilt on, touch ignores the right zone so that only the accelerometer drives
				// that stick.
				if (!tiltEnabled) {
					if ((x > rightZoneLeft) && (y < zoneBottom)
							&& (y > zoneTop)) {

						// Each axis is first clamped to ±stickRadius, which gives a square; the
						// corners of that square lie outside the circle and are pulled back below.
						int dx = x - rightCenterX;
						int dy = y - rightCenterY;

						if (dx > stickRadius) {
							dx = stickRadius;
						} else if (dx < -stickRadius) {
							dx = -stickRadius;
						}
						if (dy > stickRadius) {
							dy = stickRadius;
						} else if (dy < -stickRadius) {
							dy = -stickRadius;
						}

						double dis = Math.sqrt(dx * dx + dy * dy);

						if (dis > stickRadius) {
							// Project the offset back onto the stick circle
							double angle = Math.atan(1.0 * dy / dx);

							int px;
							int py;
							// atan returns an angle between -90 and 90 degrees, so for dx < 0 both
							// components are negated to land in the left half. With stickRadius
							// 60, (60, 60) has distance 84.9 and angle 45 degrees, giving (42,
							// 42). (-60, 60) has angle -45 degrees, which gives 42 and -42 after
							// truncation, negated to (-42, 42). dx is never 0 here, since dy alone
							// cannot exceed the radius.
							if (dx > 0) {
								px = (int) ((stickRadius) * Math.cos(angle));
								py = (int) ((stickRadius) * Math.sin(angle));
							} else {
								px = (int) ((stickRadius) * Math.cos(angle)) * -1;
								py = (int) ((stickRadius) * Math.sin(angle)) * -1;
							}
							dx = px;
							dy = py;
						}

						// The stick image is centred on the clamped point, not on the finger.
						rightStick.layout(rightCenterX + dx - rightStickHalfSize,
								rightCenterY + dy - rightStickHalfSize,
								rightCenterX + dx + rightStickHalfSize,
								rightCenterY + dy + rightStickHalfSize);

						applyStickOffset(dx, dy);
						rightTouched = true;
					}
				}

				// Releasing a pointer clicks the image button beneath it
				if ((i == 0 && MotionEvent.ACTION_POINTER_1_UP == event.getAction())
						|| (i == 1 && MotionEvent.ACTION_POINTER_2_UP == event.getAction())) {
					// The hit test covers only the direct children of the first view under the
					// content root. Each shown ImageButton that strictly contains the lifted point
					// gets onClick, which acts only on the ids it matches. It runs for pointer
					// index 0 on ACTION_POINTER_1_UP and for index 1 on ACTION_POINTER_2_UP.
					ViewGroup viewGroup = ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content))
							.getChildAt(0));
					int count = viewGroup.getChildCount();

					for (int m = 0; m < count; ++m) {

						View view = viewGroup.getChildAt(m);
						if (view instanceof ImageButton
								&& view.isShown()
								&& view.getLeft() < x
								&& view.getRight() > x
								&& view.getTop() < y
								&& view.getBottom() > y) {
							onClick(view);
						}
					}
				}
			}
		}

		// With tilt off, the right stick springs back to its resting centre with all four outputs
		// zeroed when no pointer is in the right zone or on ACTION_UP. With a null event
		// rightTouched is false, so getAction is never reached.
		if (!tiltEnabled) {
			if (!rightTouched
					|| (rightTouched && event.getAction() == MotionEvent.ACTION_UP)) {
				rightStick.layout(rightCenterX - rightStickHalfSize, rightCenterY
						- rightStickHalfSize, rightCenterX + rightStickHalfSize,
						rightCenterY + rightStickHalfSize);
				applyStickOffset(0, 0);
			}
		}

		// True when either stick took a pointer, which marks the event consumed in onTouchEvent.
		return rightTouched || leftTouched;
	}

	/* Enable sensor using */
	private void registerSensors() {
		// Acts only while tilt is on, so calls from onCreate and onResume do nothing until the g
		// button enables tilt. registerReceiver with a null receiver registers nothing and returns
		// the last sticky headset-plug broadcast.
		if (this.tiltEnabled) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			headsetIntent = registerReceiver(null, new IntentFilter(
					Intent.ACTION_HEADSET_PLUG), null, null);
		}
	}

	private void updateTrimIndex() {
		// trim stays within -32..32, so the shift stays within ±indexStep. The
		// multiplication happens before the integer division: 28*16/32 = 14 px. Truncation is
		// toward zero, so -1 gives 0.
		int indexShift = indexStep * controlState.trim / 32;

		if (indexLeft == 0) {
			indexLeft = trimIndexView.getLeft();
		}

		// Positive trim moves the marker left of its resting edge and negative trim moves it
		// right; top, bottom and width are kept.
		trimIndexView.layout(indexLeft - indexShift, trimIndexView
				.getTop(), indexLeft - indexShift
				+ trimIndexView.getWidth(), trimIndexView.getBottom());
	}

	/**
	 * Zeroes throttle and puts the left stick back at leftStickMaxY, the zero-throttle end; if
	 * throttle is already 0, the stick view is left where it is.
	 */
	private void resetLeftStick() {
		if (this.controlState.throttle != 0.0f) {
			this.controlState.throttle = 0.0f;
			leftStick.layout(leftStick.getLeft(), leftStickMaxY
					- leftStickHalfSize,
					leftStick.getRight(), leftStickMaxY + leftStickHalfSize);
		}
	}

	/**
	 * Looks views up by id, so it must run once the layout is in place. Optional buttons are
	 * null-checked, but the sticks, highlight, power, trim marker, rotate, lc and rc views are
	 * used directly and must exist.
	 */
	protected final void bindViews() {
		auxStick = (ImageButton) findViewById(R.id.stk4);
		if (auxStick != null) {
			auxStick.setVisibility(View.INVISIBLE);
		}

		leftStick = (ImageButton) findViewById(R.id.stk1);
		leftStickHighlight = (ImageButton) findViewById(R.id.stk1_);
		// The highlight stays hidden; onWindowFocusChanged still takes the full-throttle Y from
		// its position.
		leftStickHighlight.setVisibility(View.INVISIBLE);
		rightStick = (ImageButton) findViewById(R.id.stk2);

		powerButton = (ImageButton) findViewById(R.id.pwr_);

		trimIndexView = (ImageButton) findViewById(R.id.cindx);
		// Called right after binding so the index marker reflects the current trim.
		updateTrimIndex();

		channelButton1 = (ImageButton) findViewById(R.id.white_1);
		channelButton2 = (ImageButton) findViewById(R.id.white_2);
		channelButton3 = (ImageButton) findViewById(R.id.white_3);

		recButton = (ImageButton) findViewById(R.id.white_rec);
		recPlayButton = (ImageButton) findViewById(R.id.white_recplay);
		stopButton = (ImageButton) findViewById(R.id.white_stop);

		lightButton = (ImageButton) findViewById(R.id.white_light);
		if (lightButton != null) {
			lightButton.setOnClickListener(this);
		}

		gButton = (ImageButton) findViewById(R.id.white_g);
		if (gButton != null) {
			gButton.setOnClickListener(this);
		}

		demoButton = (ImageButton) findViewById(R.id.white_demo);
		if (demoButton != null) {
			demoButton.setOnClickListener(this);
		}

		turboButton = (ImageButton) findViewById(R.id.white_turbo);
		if (turboButton != null) {
			turboButton.setOnClickListener(this);
		}

		if (recButton != null) {
			recButton.setOnClickListener(this);
		}
		if (recPlayButton != null) {
			recPlayButton.setOnClickListener(this);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (Build.VERSION.RELEASE.startsWith("2.3")) { // only old
														// phones
														// need the
														// rotate button

			findViewById(R.id.rotate).setOnClickListener(this);
		} else {
			findViewById(R.id.rotate).setVisibility(View.INVISIBLE);
		}

		View landingBtn = findViewById(R.id.landing);
		if (landingBtn != null) {
			landingBtn.setOnClickListener(this);
		}

		powerButton.setOnClickListener(this);

		findViewById(R.id.lc).setOnClickListener(this);
		findViewById(R.id.rc).setOnClickListener(this);
		// Both trim buttons take clicks and long clicks, and each of these steps trim by one.
		findViewById(R.id.lc).setOnLongClickListener(this);
		findViewById(R.id.rc).setOnLongClickListener(this);

		if (channelButton1 != null) {
			channelButton1.setOnClickListener(this);
		}
		if (channelButton2 != null) {
			channelButton2.setOnClickListener(this);
		}
		if (channelButton3 != null) {
			channelButton3.setOnClickListener(this);
		}

		stickDrawable = getApplicationContext().getResources().getDrawable(
				R.drawable.stick);
		stickGreenDrawable = getApplicationContext().getResources()
				.getDrawable(R.drawable.stick_g);
		stickYellowDrawable = getApplicationContext().getResources()
				.getDrawable(R.drawable.stick_y);

		View backButton = findViewById(R.id.back);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}
		View infoButton = findViewById(R.id.info);
		if (infoButton != null) {
			infoButton.setOnClickListener(this);
		}
	}

	/* Starts or stops transmission according to the power state */

	protected final void updatePowerState() {
		// Each call with powerOn set creates and starts a new TransmitThread over generator and
		// controlState, then opens a UsbLink. If the UsbLink constructor is interrupted, the stack
		// trace is printed and usbLink keeps its previous value.
		if (controlState.powerOn) {
			pollThread = new TransmitThread(generator, controlState);
			pollThread.start();

			try {
				usbLink = new UsbLink(getApplicationContext());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			// Power-off blocks the calling thread for 200 ms, then clears running on the thread if
			// it is still alive and closes any UsbLink; both references are kept.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (pollThread != null) {
				if (pollThread.isAlive())
					pollThread.running = false;
			}

			if (usbLink != null)
				usbLink.close();
		}

		// The power icon follows powerOn: signal when on, signal_ when off.
		if (powerButton != null && controlState != null
				&& controlState.powerOn) {
			powerButton.setImageResource(R.drawable.signal);
		} else {
			powerButton.setImageResource(R.drawable.signal_);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#
	 * onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Dispatches on the view id; ids not matched below fall through with no effect.
		int viewId = view.getId();

		if (viewId == R.id.rotate) {
			// toggle between landscape and reverse landscape
			if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			// The choice is kept in orientation so that tilt offsets can be inverted for reverse
			// landscape.
			this.setRequestedOrientation(orientation);
		} else if (viewId == R.id.landing) {
			// Landing mode
			// 1. reset
			resetLeftStick();

			// 2. power off
			this.controlState.powerOn = false;
			// Landing zeroes throttle before powering off.
			updatePowerState();

		} else if (viewId == R.id.white_light) {
			// Message 0 is sent to the handler before the light state flips.
			handler.sendEmptyMessage(0);

			// light, demo and turbo act as 0/1 switches, each paired with a
			// visible/invisible image pair.
			if (controlState.light == 0) {
				findViewById(R.id.light).setVisibility(View.VISIBLE);
				findViewById(R.id.light_).setVisibility(View.INVISIBLE);
				controlState.light = 1;
			} else {
				findViewById(R.id.light).setVisibility(View.INVISIBLE);
				findViewById(R.id.light_).setVisibility(View.VISIBLE);
				controlState.light = 0;
			}
		} else if (viewId == R.id.white_demo) {
			if (controlState.demo == 0) {
				findViewById(R.id.btn3).setVisibility(View.VISIBLE);
				findViewById(R.id.btn3_).setVisibility(View.INVISIBLE);
				controlState.demo = 1;
			} else {
				findViewById(R.id.btn3).setVisibility(View.INVISIBLE);
				findViewById(R.id.btn3_).setVisibility(View.VISIBLE);
				controlState.demo = 0;
			}
		} else if (viewId == R.id.white_turbo) {
			if (controlState.turbo == 0) {
				findViewById(R.id.btn2).setVisibility(View.VISIBLE);
				findViewById(R.id.btn2_).setVisibility(View.INVISIBLE);
				controlState.turbo = 1;
			} else {
				findViewById(R.id.btn2).setVisibility(View.INVISIBLE);
				findViewById(R.id.btn2_).setVisibility(View.VISIBLE);
				controlState.turbo = 0;
			}
		} else if (viewId == R.id.white_rec) {
			// When recordArmed is false, a press arms recording (rec_off shown, recording off).
			// When it is already armed, a press starts recording and puts playback back to armed
			// and idle, so these buttons never leave recording and playing both true. startOffset
			// returns to 0 on both paths.
			if (controlState.recordArmed == false) {
				findViewById(R.id.rec_off).setVisibility(View.VISIBLE);
				findViewById(R.id.rec_on).setVisibility(View.INVISIBLE);
				controlState.recording = false;
				controlState.recordArmed = true;
				controlState.startOffset = 0;
			} else {
				findViewById(R.id.rec_off).setVisibility(View.INVISIBLE);
				findViewById(R.id.rec_on).setVisibility(View.VISIBLE);
				controlState.recording = true;
				controlState.recordArmed = false;
				controlState.playing = false;
				findViewById(R.id.recplay_off).setVisibility(View.VISIBLE);
				findViewById(R.id.recplay_on).setVisibility(View.INVISIBLE);
				controlState.playArmed = true;
				controlState.playing = false;
				controlState.startOffset = 0;
			}

		} else if (viewId == R.id.white_recplay) {
			// Mirrors the record button: a first press arms playback, and a press while armed
			// starts playing and returns recording to armed.
			if (controlState.playArmed == false) {
				findViewById(R.id.recplay_off).setVisibility(View.VISIBLE);
				findViewById(R.id.recplay_on).setVisibility(View.INVISIBLE);
				controlState.playing = false;
				controlState.playArmed = true;
				controlState.startOffset = 0;
			} else {
				findViewById(R.id.recplay_off).setVisibility(View.INVISIBLE);
				findViewById(R.id.recplay_on).setVisibility(View.VISIBLE);
				controlState.playing = true;
				controlState.playArmed = false;

				findViewById(R.id.rec_off).setVisibility(View.VISIBLE);
				findViewById(R.id.rec_on).setVisibility(View.INVISIBLE);

				controlState.recording = false;
				controlState.recordArmed = true;
				controlState.startOffset = 0;
			}

		} else if (viewId == R.id.white_stop) {
			// Stop returns both record and playback to the armed, idle state and resets
			// startOffset.
			findViewById(R.id.recplay_off).setVisibility(View.VISIBLE);
			findViewById(R.id.recplay_on).setVisibility(View.INVISIBLE);
			controlState.playing = false;
			controlState.playArmed = true;

			findViewById(R.id.rec_off).setVisibility(View.VISIBLE);
			findViewById(R.id.rec_on).setVisibility(View.INVISIBLE);
			controlState.recording = false;
			controlState.recordArmed = true;
			controlState.startOffset = 0;
		} else if (viewId == R.id.lc) {
			// Click and long click both step trim by one within -32..32 and move the
			// index marker.
			if (controlState.trim < 32) {
				controlState.trim++;

			}
			// lc raises trim and rc lowers it; at the limit, only the marker is laid out again.
			updateTrimIndex();
		} else if (viewId == R.id.rc) {
			if (controlState.trim > -32) {
				controlState.trim--;
			}
			updateTrimIndex();
		} else if (viewId == R.id.pwr_) {
			// Power can be toggled only while headsetPlugged or powerOn is true. Otherwise only the toast
			// is shown.
			if (!controlState.headsetPlugged && !controlState.powerOn) {
				if (!controlState.headsetPlugged) {
					int duration = 3;
					toast = Toast.makeText(getApplicationContext(),
							"Please plug in iController!!", duration);
					toast.show();
				}
			} else {

				// Volume
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int max = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Music-stream volume is raised to its maximum on every toggle, before powerOn
				// flips.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						max, 0);

				// Power turns on only with headsetPlugged true, and turns off whether or not a
				// headset is present. The icon is set here and again in updatePowerState.
				this.controlState.powerOn = !controlState.powerOn;
				if (!this.controlState.powerOn) {
					powerButton.setImageResource(R.drawable.signal_);
				} else {
					powerButton.setImageResource(R.drawable.signal);
				}
				// Throttle is zeroed on both power-on and power-off, before the thread is started
				// or stopped.
				resetLeftStick();
				updatePowerState();
			}
		} else if (viewId == R.id.white_1) {
			// Selecting a channel that is not current toggles that channel's flag and image pair,
			// forces the other two flags true with their _g images shown, then makes it current.
			// Pressing the current channel does nothing. Since leaving a channel always sets its
			// flag true, switching back to it shows its _h image and clears its flag.
			if (controlState.channel != Channel.CHANNEL_A) {
				if (controlState.channelAFlag) {
					findViewById(R.id.a_h).setVisibility(View.VISIBLE);
					findViewById(R.id.a_g).setVisibility(View.INVISIBLE);
					controlState.channelAFlag = false;
				} else {
					findViewById(R.id.a_h).setVisibility(View.INVISIBLE);
					findViewById(R.id.a_g).setVisibility(View.VISIBLE);
					controlState.channelAFlag = true;
				}

				controlState.channelBFlag = true;
				controlState.channelCFlag = true;

				findViewById(R.id.b_g).setVisibility(View.VISIBLE);
				findViewById(R.id.b_h).setVisibility(View.INVISIBLE);

				findViewById(R.id.c_g).setVisibility(View.VISIBLE);
				findViewById(R.id.c_h).setVisibility(View.INVISIBLE);

				controlState.channel = Channel.CHANNEL_A;
			}
		} else if (viewId == R.id.white_2) {
			// Same rule as the first channel, for channel B.
			if (controlState.channel != Channel.CHANNEL_B) {
				if (controlState.channelBFlag) {
					findViewById(R.id.b_h).setVisibility(View.VISIBLE);
					findViewById(R.id.b_g).setVisibility(View.INVISIBLE);
					controlState.channelBFlag = false;
				} else {
					findViewById(R.id.b_h).setVisibility(View.INVISIBLE);
					findViewById(R.id.b_g).setVisibility(View.VISIBLE);
					controlState.channelBFlag = true;
				}

				controlState.channelAFlag = true;

				controlState.channelCFlag = true;

				findViewById(R.id.a_g).setVisibility(View.VISIBLE);
				findViewById(R.id.a_h).setVisibility(View.INVISIBLE);

				findViewById(R.id.c_g).setVisibility(View.VISIBLE);
				findViewById(R.id.c_h).setVisibility(View.INVISIBLE);

				controlState.channel = Channel.CHANNEL_B;
			}
		} else if (viewId == R.id.white_3) {
			// Same rule as the first channel, for channel C.
			if (controlState.channel != Channel.CHANNEL_C) {

				if (controlState.channelCFlag) {
					findViewById(R.id.c_h).setVisibility(View.VISIBLE);
					findViewById(R.id.c_g).setVisibility(View.INVISIBLE);
					controlState.channelCFlag = false;
				} else {
					findViewById(R.id.c_h).setVisibility(View.INVISIBLE);
					findViewById(R.id.c_g).setVisibility(View.VISIBLE);
					controlState.channelCFlag = true;
				}

				controlState.channelAFlag = true;
				controlState.channelBFlag = true;

				findViewById(R.id.b_g).setVisibility(View.VISIBLE);
				findViewById(R.id.b_h).setVisibility(View.INVISIBLE);

				findViewById(R.id.a_g).setVisibility(View.VISIBLE);
				findViewById(R.id.a_h).setVisibility(View.INVISIBLE);

				controlState.channel = Channel.CHANNEL_C;
			}
		} else if (viewId == R.id.white_g) {
			// The flag flips first so that registerSensors sees tilt on. handleTouch(null) then
			// recentres the right stick and zeroes outputs only when tilt has just been turned
			// off.
			this.tiltEnabled = !this.tiltEnabled;

			handleTouch(null);

			if (this.tiltEnabled) {
				findViewById(R.id.g_off).setVisibility(View.INVISIBLE);
				findViewById(R.id.g_on).setVisibility(View.VISIBLE);
				registerSensors();
			} else {
				findViewById(R.id.g_off).setVisibility(View.VISIBLE);
				findViewById(R.id.g_on).setVisibility(View.INVISIBLE);
				// Turning tilt off removes the accelerometer listener at once; the headset
				// receiver from onCreate stays registered.
				sensorManager.unregisterListener(this);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Landscape mode
		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		/* Update sensible parameters using density */
		density = getResources().getDisplayMetrics().density;

		// Zone bounds, radius, dead zone, tilt scale and trim step are turned into pixels here.
		// With density 1.5, leftZoneRight 200 becomes 300 and stickRadius 60 becomes 90, and the
		// cast truncates. leftStickMinY and leftStickMaxY are not scaled, since first focus
		// replaces them.
		leftZoneRight = (int) (leftZoneRight * density);

		rightZoneLeft = (int) (rightZoneLeft * density);
		zoneTop = (int) (zoneTop * density);
		zoneBottom = (int) (zoneBottom * density);
		stickRadius = (int) (stickRadius * density);
		deadZone = (int) (deadZone * density);
		tiltScale = (int) (tiltScale * density);
		indexStep = (int) (indexStep * density);

		// The hardware volume keys adjust the music stream, the same stream raised to maximum on
		// each power toggle.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The receiver listens for headset-plug and Bluetooth connect and disconnect broadcasts
		// for the life of the activity; onDestroy unregisters it.
		headsetReceiver = new HeadsetReceiver(this);
		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
		headsetFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED);

		registerReceiver(headsetReceiver, headsetFilter);
		// sensorManager is assigned before registerSensors and before any click can enable tilt;
		// tilt starts off, so this call registers nothing.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		registerSensors();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean ret;
		// Back moves the whole task to the background instead of finishing, so the activity and
		// its receiver survive; onPause still cuts power.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, keyEvent);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v) {
		// Same trim step and limits as a click on lc or rc.
		if (v.getId() == R.id.lc) {
			if (controlState.trim < 32) {
				controlState.trim++;
			}
			updateTrimIndex();
		} else if (v.getId() == R.id.rc) {
			if (controlState.trim > -32) {
				controlState.trim--;
			}
			updateTrimIndex();
		}
		// Returning false leaves the long press unconsumed, so the normal click also fires on
		// release and steps trim a second time.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Leaving the foreground always switches transmission off and zeroes throttle, whatever
		// power state was chosen; power must be pressed again after returning.
		this.controlState.powerOn = false;
		resetLeftStick();
		updatePowerState();

		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Registers the accelerometer again if tilt was on when onStop removed it, and refreshes
		// the sticky headset-plug broadcast.
		registerSensors();
		headsetIntent = registerReceiver(null, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG), null, null);
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[1] drives x and values[0] drives y; each is scaled by tiltScale and clamped to
		// ±stickRadius per axis, without the circular limit used for touch. With density 1, a
		// reading of 5 gives 35 px, and 10 gives 70, clamped to 60.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (tiltEnabled) {
				int xOffset = (int) (event.values[1] * tiltScale);
				if (xOffset > stickRadius) {
					xOffset = stickRadius;
				} else if (xOffset < -stickRadius) {
					xOffset = -stickRadius;
				}

				int yOffset = (int) (event.values[0] * tiltScale);
				if (yOffset > stickRadius) {
					yOffset = stickRadius;
				} else if (yOffset < -stickRadius) {
					yOffset = -stickRadius;
				}

				// The dead zone zeroes only when both axes are small: with deadZone 10, (5, 30) is
				// kept as is and (5, 8) becomes (0, 0).
				if ((deadZone > xOffset && xOffset > -deadZone)
						&& (deadZone > yOffset && yOffset > -deadZone)) {
					xOffset = yOffset = 0;
				}

				// Any orientation other than landscape is treated as reverse landscape, so both
				// offsets are inverted.
				if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					xOffset = xOffset * -1;
					yOffset = yOffset * -1;
				}

				// The stick is laid out on every reading, so it follows tilt continuously while
				// tilt is on.
				rightStick.layout(rightCenterX + xOffset - rightStickHalfSize,
						rightCenterY + yOffset - rightStickHalfSize,
						rightCenterX + xOffset + rightStickHalfSize,
						rightCenterY + yOffset + rightStickHalfSize);
				applyStickOffset(xOffset, yOffset);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Removes the listener only when tilt is on, matching when registerSensors added it.
		if (this.tiltEnabled) {
			sensorManager.unregisterListener(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(headsetReceiver);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity-level handler, so touches reach it only when no child view consumes them first.
		return handleTouch(event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs once, at the first focus change, when views have been measured. offsetX and offsetY
		// are added to every stick centre and zone bound that handleTouch compares with touch
		// coordinates, after onCreate has already density-scaled the zone bounds.
		if (firstLayout) {
			firstLayout = false;
			leftStickHalfSize = (leftStick.getWidth() / 2);
			rightStickHalfSize = (rightStick.getWidth() / 2);

			rightStickLeft = rightStick.getLeft() + offsetX;
			rightStickTop = rightStick.getTop() + offsetY;
			rightCenterX = rightStickLeft + rightStickHalfSize;
			rightCenterY = rightStickTop + rightStickHalfSize;

			// Full throttle sits at the highlight's centre and zero throttle at the left stick's
			// resting centre, so the stick rests at zero throttle.
			leftStickMinY = leftStickHighlight.getTop() + offsetY
					+ (leftStickHighlight.getHeight() / 2);
			leftStickMaxY = leftStick.getTop() + offsetY
					+ (leftStick.getHeight() / 2);
			leftZoneRight += offsetX;
			rightZoneLeft += offsetX;
			zoneTop += offsetY;
			zoneBottom += offsetY;
		}
	}

}
