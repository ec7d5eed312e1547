package com.dratetec.rugbynations10;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Starts DemoActivity as Android would, on a phone with an accelerometer, as a new process would
 * find the game's static state, and collects what the engine and OpenFeint stand-ins print.
 */
public abstract class GameTestBase {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;
	SensorManager sensors;
	ActivityController<DemoActivity> controller;
	DemoActivity activity;
	DemoGLSurfaceView view;
	DemoRenderer renderer;

	@Before public void startGame() {
		// These static fields outlive an activity within one run; they are reset so each test sees
		// a fresh start.
		DemoRenderer.m_surfaceCreated = false;
		DemoRenderer.m_userSubmit = false;
		DemoRenderer.m_scoreReplace = false;
		DemoRenderer.m_collectionState = 0;
		OFDelegate.m_getNewScores = false;
		OFDelegate.uname = null;
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity is built, so the game finds an accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		console = System.out;
		// Swapped in before the activity starts, so what starting prints is caught too.
		System.setOut(new PrintStream(printed, true));
		controller = Robolectric.buildActivity(DemoActivity.class).setup();
		activity = controller.get();
		view = (DemoGLSurfaceView) activity.findViewById(0xFFAAAAFF);
		renderer = view.mRenderer;
	}

	@After public void restoreConsole() {
		System.setOut(console);
	}

	/** What was printed since the last call. */
	String printed() {
		String s = printed.toString();
		printed.reset();
		return s;
	}
}
