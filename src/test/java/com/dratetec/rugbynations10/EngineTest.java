package com.dratetec.rugbynations10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** The game loop, lifecycle, keys, touch and tilt, as the engine stand-in sees them. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest extends GameTestBase {

	/**
	 * Three frames must take at least 66 ms, which is 22 ms or more per frame on average.
	 */
	@Test public void gameLoopRunsCappedFramesAndResumesAfterInterruption() {
		printed();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
		}
		assertTrue(System.currentTimeMillis() - start >= 66);
		String out = printed();
		assertTrue(out.startsWith("engine: nativeProjectInit "));
		assertTrue(out.contains("engine: nativeSetScreenSize 800 480 0 0\n"));
		// Splitting with limit -1 keeps a trailing empty piece, so pieces minus one counts every
		// match, including one at the very end: three calls give four pieces.
		assertEquals(3, out.split("engine: nativeProjectRun\n", -1).length - 1);
		assertEquals(3, renderer.m_frameCount);
		// A first surface does not count as a resume.
		assertFalse(out.contains("nativeResume"));

		controller.pause().stop();
		view.surfaceDestroyed(view.getHolder());
		controller.restart().resume();
		// With no new surface yet, this frame is not counted.
		renderer.onDrawFrame(null);
		assertEquals(3, renderer.m_frameCount);
		printed();
		renderer.onSurfaceCreated(null, null);
		// nativeResume is sent only with the surface created after the interruption.
		assertTrue(printed().contains("engine: nativeResume\n"));
		renderer.onDrawFrame(null);
		assertEquals(4, renderer.m_frameCount);
	}

	@Test public void pauseSavesAndClearsKeysAndDestroyExits() {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		printed();
		controller.pause();
		String out = printed();
		// Pause saves the state and then clears held keys, in this order, after nativePause.
		assertTrue(out.contains("engine: nativePause\nengine: nativeSaveState\nengine: nativeProjectClearKeys\n"));
		assertTrue(renderer.m_interupted);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		assertEquals("engine: nativeProjectKey 0 1\n", printed());

		controller.stop().destroy();
		assertTrue(printed().endsWith("engine: nativeSaveState\nengine: nativeExit\n"));
		// Once the engine has exited, late callbacks and saves print nothing.
		renderer.didComplete(1, 2, "late".getBytes(), 4);
		renderer.saveState();
		assertEquals("", printed());
	}

	@Test public void keysMapToIdsWithoutRepeats() {
		// Pairs of key code and engine id; BACK and SPACE share id 3.
		int[][] keys = { { KeyEvent.KEYCODE_I, 0 }, { KeyEvent.KEYCODE_O, 1 }, { KeyEvent.KEYCODE_P, 2 },
				{ KeyEvent.KEYCODE_BACK, 3 }, { KeyEvent.KEYCODE_SPACE, 3 }, { KeyEvent.KEYCODE_D, 4 },
				{ KeyEvent.KEYCODE_S, 5 }, { KeyEvent.KEYCODE_A, 6 }, { KeyEvent.KEYCODE_MENU, 11 } };
		printed();
		for (int[] key : keys) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0]));
			assertEquals("engine: nativeProjectKey " + key[1] + " 1\nengine: nativeProjectKey " + key[1] + " 0\n", printed());
		}
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O));
		// Repeat count 1 marks an auto-repeat, which sends nothing, so only one press is printed;
		// the second release below is still sent.
		view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O, 1));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_O));
		assertEquals("engine: nativeProjectKey 1 1\nengine: nativeProjectKey 1 0\nengine: nativeProjectKey 1 0\n", printed());

		// An unmapped key is still reported as handled but sends nothing.
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z)));
		assertEquals("", printed());
	}

	/** A touch event with one pointer (id i) at each x,y pair. */
	private void touch(int action, int... xy) {
		touch(action, null, xy);
	}

	/** A touch event with one pointer at each x,y pair, with the given ids. */
	private void touch(int action, int[] ids, int... xy) {
		// The values come in x,y pairs; an odd last value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids == null ? i : ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test public void touchesAreMappedTo480x320() {
		renderer.onSurfaceCreated(null, null);
		// A 960x640 surface halves every touch, so (600,320) becomes (300,160).
		renderer.onSurfaceChanged(null, 960, 640);
		printed();
		// This press is ignored; x 1000 lies past the surface's 960 width.
		touch(MotionEvent.ACTION_DOWN, 1000, 100);
		assertEquals("", printed());
		touch(MotionEvent.ACTION_DOWN, 600, 320);
		// On a press, the middle pair is -1 -1 and the last pair repeats the press point.
		assertEquals("engine: nativeProjectSetPress 0 300 160 -1 -1 300 160\n", printed());
		// No frame has been drawn since the press, so this move is not sent.
		touch(MotionEvent.ACTION_MOVE, 700, 320);
		assertEquals("", printed());
		renderer.onDrawFrame(null);
		printed();
		touch(MotionEvent.ACTION_MOVE, 700, 320);
		touch(MotionEvent.ACTION_MOVE, 800, 320);
		// Only the first move after the frame is sent, with the last sent point as the middle
		// pair; the move to 800 is dropped.
		assertEquals("engine: nativeProjectSetPress 0 350 160 300 160 300 160\n", printed());

		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), 700, 320, 100, 60);
		assertEquals("engine: nativeProjectSetPress 1 50 30 -1 -1 50 30\n", printed());
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), 700, 320, 100, 60);
		assertEquals("engine: nativeProjectReleasePress 1 50 30\n", printed());
		touch(MotionEvent.ACTION_UP, 700, 320);
		assertEquals("engine: nativeProjectReleasePress 0 350 160\n", printed());

		touch(MotionEvent.ACTION_DOWN, 600, 320);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), 600, 320, 100, 60);
		printed();
		// Cancel releases every held pointer, pointer 1 before pointer 0.
		touch(MotionEvent.ACTION_CANCEL, 600, 320, 100, 60);
		assertEquals("engine: nativeProjectReleasePress 1 50 30\nengine: nativeProjectReleasePress 0 300 160\n", printed());

		renderer.onDrawFrame(null);
		touch(MotionEvent.ACTION_DOWN, 1000, 100);
		touch(MotionEvent.ACTION_MOVE, 600, 320, 100, 60);
		touch(MotionEvent.ACTION_UP, 600, 320);
		// The moves and release that follow the ignored press send nothing, so only the frame's
		// call is printed.
		assertEquals("engine: nativeProjectRun\n", printed());

		touch(MotionEvent.ACTION_DOWN, 100, 60);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), 100, 60, 300, 60);
		touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_ID_SHIFT), 100, 60, 300, 60, 500, 60);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), 100, 60, 300, 60, 500, 60);
		printed();
		// The lifted pointer has index 1 and id 2 at (500,60); the engine gets 1 with that
		// pointer's halved point (250,30).
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_ID_SHIFT), new int[] { 0, 2 }, 100, 60, 500, 60);
		assertEquals("engine: nativeProjectReleasePress 1 250 30\n", printed());
	}

	/** An accelerometer reading that OrientationEventListener turns into deg degrees. */
	private void tilt(int deg) {
		// With a = 90 - deg, OrientationEventListener's angle comes out as deg: for 300, a = -210,
		// atan2 gives 150, and 90 - 150 = -60 wraps to 300. A z of 0 keeps the reading from
		// counting as lying flat.
		double a = Math.toRadians(90 - deg);
		float[] values = { (float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0 };
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
	}

	@Test public void tiltReachesTheEngineShiftedAndWrapped() {
		printed();
		tilt(300);
		// The engine gets the angle plus 90, wrapped into -180..179: 300 + 90 = 390 gives 30, 0
		// gives 90, and 90 + 90 = 180 gives -180.
		assertEquals("engine: nativeProjectSetAcceleration 0 30 0\n", printed());
		tilt(0);
		assertEquals("engine: nativeProjectSetAcceleration 0 90 0\n", printed());
		tilt(90);
		assertEquals("engine: nativeProjectSetAcceleration 0 -180 0\n", printed());
	}
}
