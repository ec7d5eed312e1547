/*
 * Runs the game as a JUnit test under Robolectric and reads commands from standard input until it
 * ends: frames N, down/move/up X Y, key NAME, tilt DEG, pause, resume and call METHOD ARGS. After
 * each command the main Looper is idled and any activity the game started is printed. pause also
 * destroys the surface, and resume creates a new one at the view's size. call picks a public
 * DemoRenderer method by name and argument count and converts each word to an int, a boolean,
 * bytes ("null" for none), a zeroed int array of that length or a string. It then prints the array
 * arguments and the result.
 */
package com.dratetec.rugbynations10;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the phone, not a phone: the start of the game here. Robolectric plays Android's
 * part (DemoActivity created and taken through its lifecycle); this class plays the GL thread
 * (onSurfaceCreated, onSurfaceChanged, onDrawFrame), the touch screen, the keys, the accelerometer
 * and the native engine's calls into DemoRenderer, one command a line from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Phone {
	private ActivityController<DemoActivity> controller;
	private DemoActivity activity;
	private DemoGLSurfaceView view;
	private SensorManager sensors;
	private long downTime;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void say(String msg) {
		System.out.println("phone: " + msg);
	}

	@Test public void play() throws Exception {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(DemoActivity.class).setup();
		activity = controller.get();
		view = (DemoGLSurfaceView) activity.findViewById(0xFFAAAAFF);
		newSurface();
		idle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			try {
				command(words);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				say("bad or missing argument in: " + line.trim());
			}
			idle();
		}
		controller.pause().stop().destroy();
		idle();
	}

	/** Lets the main Looper run what is posted, then tells which activities the game started. */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			say("opens " + intent.getAction() + " " + intent.getDataString());
		}
	}

	/** The GL thread's part when a surface comes: created, then changed to the view's size. */
	private void newSurface() {
		view.mRenderer.onSurfaceCreated(null, null);
		say("screen " + view.getWidth() + "x" + view.getHeight());
		view.mRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
	}

	private void command(String[] w) throws Exception {
		switch (w[0]) {
		case "frames":
			for (int i = Integer.parseInt(w[1]); i > 0; i--) {
				view.mRenderer.onDrawFrame(null);
			}
			break;
		case "down":
			downTime = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, w);
			break;
		case "move":
			touch(MotionEvent.ACTION_MOVE, w);
			break;
		case "up":
			touch(MotionEvent.ACTION_UP, w);
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
			if (code == KeyEvent.KEYCODE_UNKNOWN) {
				say("unknown key: " + w[1]);
				break;
			}
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "tilt":
			// OrientationEventListener reads 90 - atan2(-y, x) degrees from the negated values.
			double a = Math.toRadians(90 - Integer.parseInt(w[1]));
			float[] values = { (float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0 };
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			break;
		case "pause":
			controller.pause().stop();
			view.surfaceDestroyed(view.getHolder());
			break;
		case "resume":
			controller.restart().resume();
			newSurface();
			break;
		case "call":
			call(w);
			break;
		default:
			say("unknown command: " + w[0]);
		}
	}

	private void touch(int action, String[] w) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The engine's call into DemoRenderer: call METHOD ARGS... */
	private void call(String[] w) throws IllegalAccessException {
		String name = w[1];
		for (Method m : DemoRenderer.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name) || types.length != w.length - 2) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String word = w[i + 2];
				if (types[i] == int.class) {
					args[i] = Integer.parseInt(word);
				} else if (types[i] == boolean.class) {
					args[i] = Boolean.parseBoolean(word);
				} else if (types[i] == byte[].class) {
					args[i] = word.equals("null") ? null : word.getBytes();
				} else if (types[i] == int[].class) {
					args[i] = new int[Integer.parseInt(word)];
				} else {
					args[i] = word;
				}
			}
			Object result;
			try {
				result = m.invoke(view.mRenderer, args);
			} catch (InvocationTargetException e) {
				say(name + " failed: " + e.getCause());
				return;
			}
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof int[]) {
					say(name + " argument " + (i + 1) + " " + Arrays.toString((int[]) args[i]));
				}
			}
			if (m.getReturnType() != void.class) {
				say(name + " -> " + (result instanceof byte[] ? new String((byte[]) result) : result));
			}
			return;
		}
		say("no method " + name + " with " + (w.length - 2) + " arguments");
	}
}
