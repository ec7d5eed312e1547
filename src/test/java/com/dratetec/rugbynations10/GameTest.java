/*
 * Checks what startup sends to the engine and the renderer's java* calls for sound, save data, the
 * browser, the app version and HTTP, using the activity and captured output that GameTestBase
 * prepares. Sound state is read from the activity's private fields with ReflectionHelpers. HTTP
 * goes to a local JDK HttpServer whose replies carry back the method and the posted field.
 */
package com.dratetec.rugbynations10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The start, sound, save data, web page, app version and HTTP jobs. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends GameTestBase {

	@Test public void startTellsTheEngineThePhoneAndThePackage() throws Exception {
		// Nothing has been drained yet, so this holds everything printed since setup.
		String out = printed();
		assertTrue(out.startsWith("engine: nativeProjectSetProperty 1 0\nengine: nativeProjectSetProperty 2 0\n"
				+ "engine: nativeProjectSetProperty 5 0\nengine: nativeProjectOneTimeInit\n"));
		long start = activity.getAssets().openFd("packres.png").getStartOffset();
		String apk = activity.getApplicationInfo().sourceDir;
		// The engine gets the APK path, the offset of packres.png inside it and that asset's
		// length, taken here from the source file.
		assertTrue(out.contains("engine: nativeSetFileSystem " + apk + " " + start + " " + new File("src/main/assets/packres.png").length() + "\n"));
	}

	@Test public void soundsPlayAtTheMusicLevelAndStop() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		// The music stream is set to half its maximum, and this fraction scales every played
		// volume.
		float level = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		renderer.javaLoadSound();
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "m_soundPool"));
		// This is the field's own array, so later assertions see the activity change it.
		int[] streams = ReflectionHelpers.getField(activity, "m_soundStream");

		renderer.javaPlaySound(0, 50, 0, 0);
		ShadowSoundPool.Playback crowd = pool.getResourcePlaybacks(R.raw.crowdambient).get(0);
		// The requested volume is a percentage of the music level: 50 gives half of level. Sound 0
		// loops forever (-1), while sound 10 plays once.
		assertEquals(50 * level / 100, crowd.leftVolume, 0.001);
		assertEquals(-1, crowd.loop);
		renderer.javaPlaySound(10, 100, 0, 0);
		assertEquals(0, pool.getResourcePlaybacks(R.raw.whistlestart).get(0).loop);
		renderer.javaPlaySound(21, 100, 0, 0);
		renderer.javaPlaySound(-1, 100, 0, 0);
		// Ids 21 and -1 add no playback of these two sounds.
		assertEquals(2, pool.getResourcePlaybacks(R.raw.crowdambient).size() + pool.getResourcePlaybacks(R.raw.whistlestart).size());

		renderer.javaSoundVol(0, 20);
		renderer.javaStopSound(0);
		// Stopping sound 0 clears only its own stream slot.
		assertEquals(0, streams[0]);
		assertNotEquals(0, streams[10]);
		controller.pause();
		controller.resume();
		renderer.javaResumeAllSounds();
		renderer.javaStopAllSounds();
		// After pause and resume, stopping all sounds also clears slot 10.
		assertEquals(0, streams[10]);
		controller.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(activity, "m_soundPool"));
	}

	@Test public void saveDataIsReadBack() {
		assertTrue(renderer.javaWriteRMS("save.dat", new byte[] { 1, 2, 3, 4 }, 3));
		// A length of 3 stores only the first three bytes, and a file never written reads as null.
		assertArrayEquals(new byte[] { 1, 2, 3 }, renderer.javaReadRMS("save.dat"));
		assertNull(renderer.javaReadRMS("missing.dat"));
	}

	@Test public void webPageOpensWithAViewIntent() {
		renderer.javaWebView("http://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test public void appVersionIsTheManifestsVersionName() {
		assertEquals("1.0", renderer.javaGetAppVersion());
	}

	/** Waits, five seconds at most, until text has been printed the given times, and returns all printed. */
	private String awaitPrinted(String text, int times) throws InterruptedException {
		String all = "";
		// The loop stops once text occurs at least times times, because the pieces are the
		// occurrences plus one, or after 100 waits of 50 ms. Whatever was gathered is returned
		// either way.
		for (int i = 0; i < 100 && all.split(text, -1).length <= times; i++) {
			Thread.sleep(50);
			all += printed();
		}
		return all;
	}

	@Test public void httpResultsReachTheEngine() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each held request its own thread, so one blocked handler cannot
		// stall the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/held")) {
				try {
					held.await();
				} catch (InterruptedException e) {
				}
			}
			String body = new String(exchange.getRequestBody().readAllBytes());
			// String.valueOf turns a missing header into "null" instead of throwing.
			String boundary = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replaceFirst(".*boundary=", "");
			// The reply appends the field only when the body ends with it as the last multipart
			// part.
			String reply = exchange.getRequestMethod() + (body.endsWith("\r\n\r\nscore=12\r\n--" + boundary + "--\r\n") ? " score=12" : "");
			boolean found = !exchange.getRequestURI().getPath().equals("/nothing");
			exchange.sendResponseHeaders(found ? 200 : 404, reply.length());
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			printed();
			assertTrue(renderer.javaHTTPConnection(7, 1, base + "/board", null));
			// The third number is the reply's length: "GET" is 3, and "POST score=12" below is 13.
			assertEquals("engine: nativeHttpConnectionSuccess 7 1 3 GET\n", awaitPrinted("engine", 1));
			assertTrue(renderer.javaHTTPConnection(7, 2, base + "/board", "score=12".getBytes()));
			assertEquals("engine: nativeHttpConnectionSuccess 7 2 13 POST score=12\n", awaitPrinted("engine", 1));
			assertTrue(renderer.javaHTTPConnection(7, 3, base + "/nothing", null));
			assertEquals("engine: nativeHttpConnectionFailure 7 3\n", awaitPrinted("engine", 1));

			for (int id = 10; id < 18; id++) {
				assertTrue(renderer.javaHTTPConnection(8, id, base + "/held", null));
			}
			// Eight requests are still open, so a ninth is refused at once and its failure is
			// printed without waiting.
			assertFalse(renderer.javaHTTPConnection(8, 18, base + "/held", null));
			assertEquals("engine: nativeHttpConnectionFailure 8 18\n", printed());
			held.countDown();
			String done = awaitPrinted("engine: nativeHttpConnectionSuccess 8 ", 8);
			assertTrue(done.contains("engine: nativeHttpConnectionSuccess 8 17 3 GET\n"));
			// Exactly eight lines arrive, so the refused request never succeeds later.
			assertEquals(8, done.split("\n").length);
		} finally {
			server.stop(0);
		}
	}
}
