/*
 * Runs the native game from the GL render thread and answers the native code's calls back into
 * Java. The surface callbacks start the native project, pass it the screen size and, in
 * onDrawFrame, run one native frame at most about every 33 ms. The back calls save and load files
 * in app storage, hand sound and web-view requests to m_main, and submit OpenFeint scores and
 * achievements. javaGetScoresPoll drives a score-collection state machine kept in static fields
 * that ScoreCB and OFDelegate also write. HTTP requests occupy one of eight slots until
 * didComplete or didError frees the slot and reports to native.
 */
package com.dratetec.rugbynations10;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer, DDHttpResponse {
	private long m_prevFrameTime;
	private DDHttpConnection[] m_connections;
	public DemoActivity m_main;
	/**
	 * Cap on simultaneous HTTP requests; javaHTTPConnection fails a request through didError when
	 * all slots are taken.
	 */
	private static final int MAX_CONNECTIONS = 8;

	public static final int NUM_LEADERBOARDS = 2;
	public static final int NUM_ACHIEVEMENTS = 36;

	/**
	 * The native side refers to leaderboards by position in this array, and every loop runs to
	 * NUM_LEADERBOARDS, so the two must stay the same length.
	 */
	static final String leaderboards_list[] = { "550274", "550294" };

	// number of strings must match value in NUM_ACHIEVEMENTS
	static final String[] achievements_list = { "687512", "687522", "687532",
			"687542", "687552", "687562", "687572", "687582", "687592",
			"687602", "687612", "687622", "687632", "687642", "687652",
			"687662", "687672", "687682", "687692", "687702", "687712",
			"687722", "687732", "687742", "687752", "687762", "687772",
			"687782", "687792", "687802", "687812", "687822", "687832",
			"687842", "687852", "687862" };

	/**
	 * Counts score replies, failures included; the poll treats collection as complete only when
	 * this equals NUM_LEADERBOARDS.
	 */
	public static int m_collectedScores;
	public static int m_collectedAchievements;
	public static int m_collectionState; // 0 = idle, 1 = send requests, 2 =
											// waiting for replies, 3 = collected
	public static long m_collectedScore[] = new long[NUM_LEADERBOARDS];
	public static boolean m_collectedAchievement[] = new boolean[NUM_ACHIEVEMENTS];
	public static boolean m_surfaceCreated;
	/**
	 * Set by OFDelegate when the same user (or a first user) logs in; javaOFUserChanged reads it
	 * and clears it.
	 */
	public static boolean m_userSubmit = false;
	public static boolean m_scoreReplace = false;
	public boolean m_interupted = false;
	public boolean m_exited = false;
	public int m_screenx = 320;
	public int m_screeny = 480;
	public int m_screenoffx = 0;
	public int m_screenoffy = 0;
	public int m_frameCount;
	/**
	 * Parallel to m_connections, holding the request id of each slot, with -1 marking a free slot.
	 */
	private int[] m_connectionIds;

	public DemoRenderer() {
		m_prevFrameTime = -1;
		m_frameCount = 0;
		m_connections = new DDHttpConnection[MAX_CONNECTIONS];
		m_connectionIds = new int[MAX_CONNECTIONS];
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			m_connectionIds[i] = -1;
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeProjectInit((int) Runtime.getRuntime().maxMemory(), (int) Runtime
				.getRuntime().totalMemory());
		// If the game was interrupted before this surface was created, native is resumed once here
		// and the flag is cleared so that onDrawFrame runs frames again.
		if (m_interupted) {
			nativeResume();
			m_interupted = false;
		}
		// Until this is set, onDrawFrame does nothing.
		m_surfaceCreated = true;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		m_screenx = w;
		m_screeny = h;
		m_screenoffx = 0;
		m_screenoffy = 0;

		nativeSetScreenSize(m_screenx, m_screeny, m_screenoffx, m_screenoffy);
	}

	public void onDrawFrame(GL10 gl) {
		if (m_surfaceCreated) {
			// --------------------------
			// Dodgy stuff to limit FPS if we have spare time...
			if (m_prevFrameTime != -1) {
				// Sleeps at least 1 ms, then keeps sleeping until 33 ms have passed since the last
				// frame started. For example, a frame starting at 1000 ms that is reached at 1010
				// ms sleeps 23 ms. An interrupted sleep just loops and checks again.
				long minsleep = 1;
				long framewait = 33;
				try {
					Thread.sleep(minsleep);
				} catch (Exception e) {
				}
				while ((System.currentTimeMillis() - m_prevFrameTime) < framewait) {
					try {
						Thread.sleep(framewait
								- (System.currentTimeMillis() - m_prevFrameTime));
					} catch (Exception e) {
					}
				}
			}
			// Stamped after the wait, so the 33 ms is measured from the start of one frame to the
			// start of the next.
			m_prevFrameTime = System.currentTimeMillis();
			// --------------------------

			if (m_interupted == false) {
				if (m_exited == false) {
					// A zero return from nativeProjectRun means the game has ended, and the whole
					// process is killed.
					if (nativeProjectRun() == 0) {
						// ending program so exit
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}

					m_frameCount++;
				}
			}
		}
	}

	private native void nativeHttpConnectionSuccess(int classid, int id, byte[] data,
			int datalen);

	private native void nativeHttpConnectionFailure(int classid, int id);

	private native void nativeProjectInit(int MaxMemory, int TotalMemory);

	private native int nativeProjectRun();

	private native void nativeSetScreenSize(int width, int height, int offx, int offy);

	private native void nativePause();

	private native void nativeResume();

	private native void nativeSaveState();

	private native void nativeExit();

	// JNI to java backward calls
	public void javaLoadSound() // Jump into main acticity and load all sound
								// files in a sound pool
	{
		// m_main must be set before native makes any of these back calls.
		m_main.soundLoad();
	}

	public static void writeLastUser(DemoActivity dact, String lastuser) {
		// Replaces the "lastuser" file with the name encoded as UTF-8; errors are swallowed.
		try (FileOutputStream fileStream = dact.openFileOutput("lastuser", Context.MODE_PRIVATE)) {
			fileStream.write(lastuser.getBytes("utf-8"));
		} catch (Exception ex) {
		}
	}

	public static String readLastUser(DemoActivity dact) {
		String nstr = null;
		// Returns null when the file is missing or unreadable; the file size decides the buffer
		// length for a single read.
		try (FileInputStream fileStream = dact.openFileInput("lastuser")) {
			FileChannel fileChannel = fileStream.getChannel();
			long fileSize = fileChannel.size();
			byte[] databuff = new byte[(int) fileSize];
			fileStream.read(databuff, 0, (int) fileSize);

			nstr = new String(databuff, "utf-8");
		} catch (Exception ex) {
		}
		return nstr;
	}

	public byte[] javaReadRMS(String filename) {
		byte[] databuff = null;
		// Returns null on any error after logging it, so the caller must handle a missing file.
		try (FileInputStream fileStream = m_main.openFileInput(filename)) {
			FileChannel fileChannel = fileStream.getChannel();
			long fileSize = fileChannel.size();
			databuff = new byte[(int) fileSize];
			fileStream.read(databuff, 0, (int) fileSize);
			DemoActivity.debugPrint("Read RMS file=" + filename + " size="
					+ fileSize);
		} catch (Exception ex) {
			DemoActivity.debugPrint("loadRMSFile: " + ex);
		}
		return databuff;
	}

	public boolean javaWriteRMS(String filename, byte[] data, int size) {
		boolean success = true;
		// Replaces the file with the first size bytes of data and reports false on any exception.
		try (FileOutputStream fileStream = m_main.openFileOutput(filename, Context.MODE_PRIVATE)) {
			fileStream.write(data, 0, size);
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}

	public void javaWebView(String url) {
		m_main.startWebView(url);
	}

	public void javaOpenLeaderboard(String leaderboardID) {

		Dashboard.openLeaderboard(leaderboardID);

	}
	
	/**
	 * True after a login by a user different from the one stored last.
	 */
	public boolean javaOFGetReplaceType(){
		return m_scoreReplace;
	}

	public boolean javaOFUserChanged() { // return if a user has just been
											// changed

		boolean retv = m_userSubmit;
		m_userSubmit = false;
		return retv;
	}

	public void javaOpenDashBoard() {
		Dashboard.open();
	}

	/**
	 * Linear search that maps an achievement string to its index, or -1 if it is not listed.
	 */
	public static int getAchievementID(String res_id) {
		for (int i = 0; i < NUM_ACHIEVEMENTS; i++) {
			if (res_id.equals(achievements_list[i])) {
				return i;
			}
		}
		return -1;
	}

	public void javaSubmitScore(int id, int score, boolean replace) {

		// Calls made while logged out, and zero scores, are dropped without notice; id must be 0
		// or 1 to index leaderboards_list.
		if (OpenFeint.isUserLoggedIn() && score != 0) {
			new Score(score, replace)
					.submitTo(new Leaderboard(leaderboards_list[id]),
							null /* callback */);
		}

	}

	public void javaSubmitAchievement(int achievement, boolean replace) {

		// achievement must lie in 0..35; nothing happens while the user is logged out.
		if (OpenFeint.isUserLoggedIn()) {
			new Achievement(achievements_list[achievement],
					replace).unlock(null /* callback */);
		}

	}

	public void javaOpenFeintInit() {

		if (!OpenFeint.isUserLoggedIn()) {
			OpenFeint.login();
		}

	}

	/**
	 * Besides reporting login, this starts a collection round (state 1) when idle and online.
	 */
	public boolean javaLoggedIn() {
		boolean res = OpenFeint.isUserLoggedIn();
		if (res) {
			if (OpenFeint.isNetworkConnected()) {
				if (m_collectionState == 0) {
					m_collectionState = 1;
				}
			}
		}
		return res;
	}

	public boolean javaNetworkConnected() {
		return OpenFeint.isNetworkConnected();
	}

	/**
	 * Consumes the flag set by OFDelegate.userLoggedIn and restarts collection, except in state 2,
	 * so that a round already waiting on replies is not sent twice.
	 */
	public boolean javaOFGetNewScores() {
		boolean retv = OFDelegate.m_getNewScores;
		if (retv == true) {
			OFDelegate.m_getNewScores = false;
			if (m_collectionState != 2) {
				m_collectionState = 1; // reestart collection
			}
		}
		return retv;
	}
	
	private void getLeaderboardScore(int lb) {

		CurrentUser user = OpenFeint.getCurrentUser();

		new Leaderboard(leaderboards_list[lb]).getUserScore(user, new ScoreCB(
				lb));

	}

	/**
	 * Returns -1 when offline and otherwise the collection state. It fills scores and achievements
	 * once requests have gone out (state 2 or more), and the values may be partial until state 3.
	 */
	public int javaGetScoresPoll(int scores[], int achievements[]) {
		if (OpenFeint.isNetworkConnected()) {

			switch (m_collectionState) {
			// State 1 resets the counters, sends one score request per leaderboard plus one
			// achievement list request, then moves to waiting.
			case 1:
				m_collectedScores = 0;
				m_collectedAchievements = 0;

				for (int lb = 0; lb < NUM_LEADERBOARDS; lb++) {
					// send leaderboard score request
					m_collectedScore[lb] = 0;
					getLeaderboardScore(lb);
				}

				{ // Send a achievement list request
					Achievement.list(new AchListCB());
				}

				m_collectionState++;
				break;
			case 2: // waiting for all the scores
				// ScoreCB.onFailure stores -1 and still increments the count, so the decrement
				// here cancels that reply. For example, with one failure the count is 2; after the
				// re-request it is 1, so the round keeps waiting.
				for (int lb = 0; lb < NUM_LEADERBOARDS; lb++) {
					// failure re-request leaderboard
					if (m_collectedScore[lb] == -1) {
						getLeaderboardScore(lb);
						m_collectedScores--;
						m_collectedScore[lb] = 0;
					}
				}
				// achievement list request fail
				if (m_collectedAchievements == -1) { // rerequest the
														// achievements list
					Achievement.list(new AchListCB());
					m_collectedAchievements = 0;
				}

				// check if all replys are done
				if (m_collectedScores == NUM_LEADERBOARDS) {
					if (m_collectedAchievements == 1) {
						m_collectionState++;
					}
				}
			}

			if (m_collectionState >= 2) {
				for (int lb = 0; lb < NUM_LEADERBOARDS; lb++) {
					// Scores are narrowed from long to int for the native array.
					scores[lb] = (int) m_collectedScore[lb];
				}

				for (int ach = 0; ach < NUM_ACHIEVEMENTS; ach++) {
					int av = 0;

					if (m_collectedAchievement[ach]) {
						av = 1;
					}

					achievements[ach] = av;
				}

				if (m_collectionState == 3) {
					// Runs on every poll made while in state 3.
					System.gc();
				}
			}

			// send last frame status
			return m_collectionState;

		} else {
			return -1;
		}

	}

	public void javaPlaySound(int sid, int repeat, int lvol, int rvol) // Jump
																		// into
																		// main
																		// acticity
																		// and
																		// play
																		// a
																		// sound
	{
		m_main.soundPlay(sid, repeat, lvol, rvol);
	}

	public void javaStopSound(int sid) // Jump into main acticity and stop a
										// sound
	{
		m_main.soundStop(sid);
	}

	public void javaStopAllSounds() // Jump into main acticity and stop all
									// sounds
	{
		m_main.soundStopAll();
	}

	public void javaResumeAllSounds() // Jump into main acticity and resume all
										// sounds
	{
		m_main.soundResumeAll();
	}

	public void javaSoundVol(int sid, int vol) {
		m_main.soundVol(sid, vol);
	}

	public String javaGetAppVersion() {
		return m_main.getVersion();
	}

	// --------------------------------------------
	// http connection back call
	// --------------------------------------------
	public boolean javaHTTPConnection(int classid, int id, String url,
			byte[] postdata) {
		// Takes the first free slot and passes this renderer as the response target; with all
		// slots busy, the failure is reported at once through didError.
		int idx = -1;
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			if (m_connections[i] == null) {
				m_connections[i] = new DDHttpConnection(this, classid, id, url,
						postdata);
				m_connectionIds[i] = id;
				idx = i;
				break;
			}
		}
		if (idx != -1) {
			return true;
		} else {
			didError(classid, id);
			return false;
		}
	}

	public void didComplete(int classid, int id, byte[] data, int datalen) {
		// Slots are matched on id alone, ignoring classid, so every slot holding that id is freed.
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			if (m_connectionIds[i] == id) {
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		// After exit(), results are dropped instead of going to native.
		if (m_exited == false) {
			nativeHttpConnectionSuccess(classid, id, data, datalen);
		}
	}

	public void didError(int classid, int id) {
		for (int i = 0; i < MAX_CONNECTIONS; i++) {
			if (m_connectionIds[i] == id) {
				m_connections[i] = null;
				m_connectionIds[i] = -1;
			}
		}
		if (m_exited == false) {
			nativeHttpConnectionFailure(classid, id);
		}
	}

	public void saveState() {
		if (m_exited == false) {
			nativeSaveState();
		}
	}

	public void exit() {
		// The flag is set before nativeExit so that HTTP results arriving afterwards do not reach
		// native.
		m_exited = true;
		nativeExit();
	}
}
