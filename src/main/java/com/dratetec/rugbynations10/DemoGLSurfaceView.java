/*
 * Turns Android key and touch input into calls on native functions. Keys map to small ids and are
 * sent to native code once on press and once on release. Each touch point is scaled from screen
 * pixels into a 480x320 space, using the screen offset and size held by the renderer. Touches are
 * kept in up to four packed slots, can be smoothed, and are reported to native code as press, move
 * and release with ids 0 or 1. On platforms without multi-touch, each touch event also waits up to
 * 100 ms on touchWaitLock.
 */
package com.dratetec.rugbynations10;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

class DemoGLSurfaceView extends GLSurfaceView {
	/**
	 * These ids index m_key_state and are passed to nativeProjectKey; KEY_ID_NUM sizes the array.
	 */
	private static final int KEY_ID_A = 0;
	private static final int KEY_ID_B = 1;
	private static final int KEY_ID_C = 2;

	private static final int KEY_ID_BACK = 3;
	private static final int KEY_ID_A_FLIP = 4;
	private static final int KEY_ID_B_FLIP = 5;
	private static final int KEY_ID_C_FLIP = 6;

	private static final int KEY_ID_UP = 7;
	private static final int KEY_ID_DOWN = 8;
	private static final int KEY_ID_LEFT = 9;
	private static final int KEY_ID_RIGHT = 10;
	private static final int KEY_ID_MENU = 11;

	private static final int KEY_ID_NUM = 12;

	/**
	 * The switch in touchHandlePoint matches on these values.
	 */
	private static final int PHASE_PRESS = 0;
	private static final int PHASE_MOVE = 1;
	private static final int PHASE_CANCEL = 4;
	private static final int PHASE_RELEASE = 3;

	/**
	 * Column indices into each m_touchPts row: current position and frame, start position and
	 * frame, raw screen coordinates, the id sent to native code, a 16.16 fixed-point filtered
	 * position, a copy of the press position, and a stillness counter.
	 */
	private static final int PNT_CX = 0;
	private static final int PNT_CY = 1;
	private static final int PNT_CT = 2;

	private static final int PNT_SX = 3;
	private static final int PNT_SY = 4;
	private static final int PNT_ST = 5;

	private static final int PNT_RAWX = 6;
	private static final int PNT_RAWY = 7;

	private static final int PNT_ID = 8;

	private static final int PNT_FCX = 9;
	private static final int PNT_FCY = 10;

	private static final int PNT_CX2 = 11;
	private static final int PNT_CY2 = 12;

	private static final int PNT_NOMOVE = 13;

	private static final int PNT_PID = 14;

	private static final int PNT_SIZE = 15;

	/**
	 * Caps both the number of tracked touches and the number of pooled point pairs.
	 */
	private static final int TOUCH_MAX = 4;

	/**
	 * Rows 0 to m_touchCount-1 of m_touchPts hold live touches, and touchRemove keeps them packed
	 * with no gaps.
	 */
	private int m_touchCount = 0;

	private boolean m_touchFiltering = false;

	/**
	 * Remembers which keys are down, so key auto-repeat sends only one down event to native code.
	 */
	private boolean[] m_key_state = new boolean[KEY_ID_NUM];

	public DemoRenderer mRenderer;

	private int[][] m_touchPts = new int[TOUCH_MAX][PNT_SIZE];

	/**
	 * The wait in onTouchEvent ends when this object is notified or after 100 ms, whichever comes
	 * first.
	 */
	public static Object touchWaitLock = new Object();

	/**
	 * Holds x,y pairs added by touchPoolAddPoint, and m_apIndex counts the pairs;
	 * touchPoolSendPoints sets the count back to zero.
	 */
	private int[] m_touchPoints = new int[TOUCH_MAX * 2];

	private boolean m_hasMultiTouch;

	/**
	 * Pointer ids whose move and up events are skipped; an id leaves the list when its pointer
	 * goes up.
	 */
	private int[] m_pidsIgnore = new int[TOUCH_MAX];
	private int m_pidsIgnoreCount = 0;

	private int m_apIndex = 0;

	public DemoGLSurfaceView(Context context) {
		super(context);

		// ECLAIR is API level 5, and this flag picks EclairMethods or the single-pointer
		// MotionEvent getters in the touchGet helpers.
		m_hasMultiTouch = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR;

		// mRenderer is set before setRenderer, so setActivity and touchHandlePoint can read its
		// fields.
		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);

		setFocusableInTouchMode(true);

		nativeProjectOneTimeInit();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		DemoRenderer.m_surfaceCreated = false;
	}

	public void setActivity(DemoActivity _act) {
		mRenderer.m_main = _act;
	}

	/**
	 * Keys with no mapped id still return true, so the system never gets them, including keys it
	 * would normally handle.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		int id = keyCodeToId(keyCode);
		if (id < 0) {
			return true;
		}
		if (!m_key_state[id]) {
			m_key_state[id] = true;
			nativeProjectKey(id, 1);
		}
		return true;
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		int id = keyCodeToId(keyCode);
		if (id < 0) {
			return true;
		}
		// Sends an up event even when the key was not recorded as down.
		m_key_state[id] = false;
		nativeProjectKey(id, 0);
		return true;
	}

	/**
	 * Tracked touches are dropped without any release being sent to native code.
	 */
	public void clearKeys() {
		for (int i = 0; i < KEY_ID_NUM; i++) {
			m_key_state[i] = false;
		}
		nativeProjectClearKeys();
		m_touchCount = 0;
	}

	public int touchGetPointerCount(MotionEvent event) {
		return m_hasMultiTouch ? EclairMethods.getPointerCount(event) : 1;
	}
	public int touchGetX(MotionEvent event, int idx) {
		return m_hasMultiTouch ? EclairMethods.getX(event, idx) : (int)event.getX();
	}
	public int touchGetY(MotionEvent event, int idx) {
		return m_hasMultiTouch ? EclairMethods.getY(event, idx) : (int)event.getY();
	}
	public int touchGetPointerId(MotionEvent event, int idx) {
		return m_hasMultiTouch ? EclairMethods.getPointerId(event, idx) : 0;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int action_code = action & MotionEvent.ACTION_MASK;

		int touchcount;
		if (action_code == MotionEvent.ACTION_POINTER_DOWN) {
			// The pointer index is read from the bits above ACTION_POINTER_ID_SHIFT. Only the
			// pointer with that index's id becomes a new press.
			int pid = touchGetPointerId(event, action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			touchcount = touchGetPointerCount(event);
			for (int i = 0; i < touchcount; i++) {
				if (touchGetPointerId(event, i) == pid && !needToIgnore(touchGetPointerId(event, i), touchGetX(event, i), touchGetY(event, i))) {
					touchHandlePoint(m_touchCount, PHASE_PRESS, touchGetX(event, i), touchGetY(event, i), 0);
				}
			}
		} else if (action_code == MotionEvent.ACTION_POINTER_UP) {
			// The slot to release is found by nearest raw position rather than by pointer id,
			// because slots do not store pointer ids.
			int pid = touchGetPointerId(event, action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			touchcount = touchGetPointerCount(event);
			for (int i = 0; i < touchcount; i++) {
				if (touchGetPointerId(event, i) == pid) {
					if (!inIgnoreList(touchGetPointerId(event, i))) {
						touchHandlePoint(touchFind(touchGetX(event, i), touchGetY(event, i)), PHASE_RELEASE, 0, 0, 0);
					} else {
						removeFromIgnoreList(touchGetPointerId(event, i));
					}
				}
			}
		} else if (action_code == MotionEvent.ACTION_DOWN) {
			touchcount = touchGetPointerCount(event);
			for (int i = 0; i < touchcount; i++) {
				if (!needToIgnore(touchGetPointerId(event, i), touchGetX(event, i), touchGetY(event, i))) {
					touchHandlePoint(m_touchCount, PHASE_PRESS, touchGetX(event, i), touchGetY(event, i), 0);
				}
			}
		} else if (action_code == MotionEvent.ACTION_MOVE) {
			// The first pointer goes to the nearest slot and the second to its partner via XOR 1,
			// so 0 pairs with 1 and 2 with 3. For example, if pointer 0 is nearest slot 1, pointer
			// 1 updates slot 0. With only one tracked touch, closest[1] is 1, and touchHandlePoint
			// drops that move.
			int[] closest = new int[2];
			closest[0] = touchFind(touchGetX(event, 0), touchGetY(event, 0));
			closest[1] = closest[0] ^ 1;
			touchcount = touchGetPointerCount(event);
			// only the first two pointers are tracked while moving
			for (int i = 0; i < touchcount && i < closest.length; i++) {
				if (!inIgnoreList(touchGetPointerId(event, i))) {
					touchHandlePoint(closest[i], PHASE_MOVE, touchGetX(event, i), touchGetY(event, i), 0);
				}
			}
		} else if (action_code == MotionEvent.ACTION_UP) {
			touchcount = touchGetPointerCount(event);
			for (int i = 0; i < touchcount; i++) {
				if (!inIgnoreList(touchGetPointerId(event, i))) {
					touchHandlePoint(touchFind(touchGetX(event, i), touchGetY(event, i)), PHASE_RELEASE, 0, 0, 0);
				} else {
					removeFromIgnoreList(touchGetPointerId(event, i));
				}
			}
		} else if (action_code == MotionEvent.ACTION_CANCEL) {
			// Releasing from the last slot to the first stops touchRemove's shifting from moving
			// rows that have not yet been released.
			for (int i = m_touchCount - 1; i >= 0; i--) {
				touchHandlePoint(i, PHASE_RELEASE, 0, 0, 0); // force a release.
			}
			m_pidsIgnoreCount = 0;
		}
		// On single-touch platforms this slows the rate at which touch events are delivered.
		if (!m_hasMultiTouch) {
			synchronized (touchWaitLock) {
				try {
					touchWaitLock.wait(100);
				} catch (InterruptedException ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Pairs beyond TOUCH_MAX are silently dropped.
	 */
	private void touchPoolAddPoint(int x, int y) {
		if (m_apIndex < TOUCH_MAX) {
			m_touchPoints[m_apIndex * 2 + 0] = x;
			m_touchPoints[m_apIndex * 2 + 1] = y;
			m_apIndex++;
		}
	}

	private void touchPoolSendPoints(int phase) {
		m_apIndex = 0;
	}

	private void touchHandlePoint(int index, int phase, int rx, int ry, int time) {
		// Subtraction comes before the multiply and integer divide. For example, with offset 0,
		// screen width 960 and rx 600, x is 600*480/960 = 300.
		int x = (rx - mRenderer.m_screenoffx) * 480 / mRenderer.m_screenx;
		int y = (ry - mRenderer.m_screenoffy) * 320 / mRenderer.m_screeny;
		// The frame count stamps presses and limits each slot to one move per frame.
		int ft = mRenderer.m_frameCount;

		// Points outside the 480x320 space are dropped before any state changes, so a press there
		// never becomes a tracked touch and a move there leaves its slot untouched. Releases carry
		// no position. A move or release for a slot that holds no tracked touch is dropped too.
		if (phase != PHASE_RELEASE && (x < 0 || y < 0 || y >= 320 || x >= 480)) {
			return;
		}
		if (phase != PHASE_PRESS && index >= m_touchCount) {
			return;
		}

		switch (phase) {
		case PHASE_PRESS:
			// A fifth simultaneous press is ignored.
			if (m_touchCount < TOUCH_MAX) {
				m_touchPts[m_touchCount][PNT_CX] = x;
				m_touchPts[m_touchCount][PNT_CY] = y;
				m_touchPts[m_touchCount][PNT_CX2] = x;
				m_touchPts[m_touchCount][PNT_CY2] = y;
				// The filtered position is stored as 16.16 fixed point, so the integer pixel value
				// is shifted left by 16.
				m_touchPts[m_touchCount][PNT_FCX] = x << 16;
				m_touchPts[m_touchCount][PNT_FCY] = y << 16;
				m_touchPts[m_touchCount][PNT_CT] = ft;
				m_touchPts[m_touchCount][PNT_SX] = x;
				m_touchPts[m_touchCount][PNT_SY] = y;
				m_touchPts[m_touchCount][PNT_ST] = ft;
				m_touchPts[m_touchCount][PNT_RAWX] = rx;
				m_touchPts[m_touchCount][PNT_RAWY] = ry;
				m_touchPts[m_touchCount][PNT_NOMOVE] = 0;
				m_touchPts[m_touchCount][PNT_ID] = touchMakeId();

				// A press passes -1, -1 where a move passes the previous position.
				nativeProjectSetPress(
						m_touchPts[m_touchCount][PNT_ID],
						m_touchPts[m_touchCount][PNT_CX],
						m_touchPts[m_touchCount][PNT_CY],
						-1,
						-1,
						m_touchPts[m_touchCount][PNT_SX],
						m_touchPts[m_touchCount][PNT_SY]);

				touchPoolAddPoint(
						m_touchPts[m_touchCount][PNT_CX],
						m_touchPts[m_touchCount][PNT_CY]);

				m_touchCount++;
			}
			break;

			case PHASE_MOVE:
			if (ft == m_touchPts[index][PNT_CT]) {
				break;
			}

			int px = m_touchPts[index][PNT_CX];
			int py = m_touchPts[index][PNT_CY];

			m_touchPts[index][PNT_CT] = ft;
			m_touchPts[index][PNT_RAWX] = rx;
			m_touchPts[index][PNT_RAWY] = ry;

			float fdx, fdy;

			// The blend weight f is the squared distance moved divided by (NOMOVE+4), capped at 1.
			// With NOMOVE 0, a 1-pixel step gives f = 0.25, so the new position is three quarters
			// old and one quarter new. A 2-pixel step gives f = 1 and jumps straight to the new
			// point.
			if (m_touchFiltering) {
				float dd;
				dd = x - px;
				fdx = dd * dd;
				dd = y - py;
				fdy = dd * dd;
				float f = (fdx + fdy) / (m_touchPts[index][PNT_NOMOVE] + 4);
				if (f > 1.0f) {
					f = 1.0f;
				}
				fdx =
					m_touchPts[index][PNT_FCX] * (1.0f / 65536.0f) * (1.0f - f)
					+ x * f;
				fdy =
					m_touchPts[index][PNT_FCY] * (1.0f / 65536.0f) * (1.0f - f)
					+ y * f;
			} else {
				fdx = x;
				fdy = y;
			}

			m_touchPts[index][PNT_FCX] = (int)(fdx * 65536.0f);
			m_touchPts[index][PNT_FCY] = (int)(fdy * 65536.0f);

			// The shift by 16 takes the integer part of the fixed-point value as the current
			// pixel.
			m_touchPts[index][PNT_CX] = m_touchPts[index][PNT_FCX] >> 16;
			m_touchPts[index][PNT_CY] = m_touchPts[index][PNT_FCY] >> 16;

			// NOMOVE goes up by 4, to at most 16, while the position holds still, and down by 4 to
			// 0 when it changes. A higher value damps small moves more in the filter.
			if (
					px == m_touchPts[index][PNT_CX]
					&& py == m_touchPts[index][PNT_CY]) {
				if (m_touchPts[index][PNT_NOMOVE] < 16) {
					m_touchPts[index][PNT_NOMOVE] += 4;
				}
			} else {
				if (m_touchPts[index][PNT_NOMOVE] > 0) {
					m_touchPts[index][PNT_NOMOVE] -= 4;
				}
			}

			nativeProjectSetPress(
					m_touchPts[index][PNT_ID],
					m_touchPts[index][PNT_CX],
					m_touchPts[index][PNT_CY],
					px,
					py,
					m_touchPts[index][PNT_SX],
					m_touchPts[index][PNT_SY]);

			touchPoolAddPoint(
					m_touchPts[index][PNT_CX],
					m_touchPts[index][PNT_CY]);

			break;

			case PHASE_RELEASE:
			// The release reports the slot's last current position, and then the slot is removed.
			nativeProjectReleasePress(
					m_touchPts[index][PNT_ID],
					m_touchPts[index][PNT_CX],
					m_touchPts[index][PNT_CY]);

			touchPoolAddPoint(
					m_touchPts[index][PNT_CX],
					m_touchPts[index][PNT_CY]);

			// Later rows shift down, so the index of every later touch drops by one.
			touchRemove(index);
			break;

			case PHASE_CANCEL:
			// Drops all tracked touches without calling native code.
			m_touchCount = 0;
			break;
		}
	}

	/**
	 * Gives the squared distance in raw screen pixels, since event positions arrive unscaled.
	 */
	private int touchFindDistance(int i, int x, int y) {
		int dx = x - m_touchPts[i][PNT_RAWX];
		int dy = y - m_touchPts[i][PNT_RAWY];
		return dx * dx + dy * dy;
	}

	private int touchFindXDistance(int i, int x) {
		int dx = x - m_touchPts[i][PNT_RAWX];
		return dx * dx;
	}

	private boolean inIgnoreList(int pid) {
		for (int i = 0; i < m_pidsIgnoreCount; i++) {
			if (m_pidsIgnore[i] == pid) {
				return true;
			}
		}
		return false;
	}

	private boolean needToIgnore(int pid, int rx, int ry) {
		return false;
	}

	/**
	 * Removes the first match and shifts later entries down so the list stays packed.
	 */
	private void removeFromIgnoreList(int pid) {
		for (int i = 0; i < m_pidsIgnoreCount; i++) {
			if (m_pidsIgnore[i] == pid) {
				System.out.println("Removing Ignore pid=" + pid);
				for (int j = i; j < m_pidsIgnoreCount - 1; j++) {
					m_pidsIgnore[j] = m_pidsIgnore[j + 1];
				}
				m_pidsIgnoreCount--;
				return;
			}
		}
	}

	// returns the index of the tracked touch whose raw position is closest to (x, y)
	private int touchFind(int x, int y) {
		// With no tracked touches this still returns 0. touchHandlePoint then sees 0 >=
		// m_touchCount and drops the event. On a tie, the lower index wins.
		int closest = 0;
		int best = touchFindDistance(0, x, y);
		for (int i = 1; i < m_touchCount; i++) {
			int dd = touchFindDistance(i, x, y);
			if (dd < best) {
				best = dd;
				closest = i;
			}
		}
		return closest;
	}

	private void touchRemove(int idx) {
		if (m_touchCount > 0) {
			m_touchCount--;
			for (int i = idx; i < m_touchCount; i++) {
				for (int j = 0; j < PNT_SIZE; j++) {
					m_touchPts[i][j] = m_touchPts[i + 1][j];
				}
			}
		}
	}

	// picks id 0 or 1 for a new touch, avoiding the id already held by a single active touch
	private int touchMakeId() {
		if (m_touchCount == 0) {
			return 0;
		}
		// For example, if one touch holds id 0, the new touch gets 1. If two touches are already
		// live, the new one gets 1.
		if (m_touchCount == 1 && m_touchPts[0][PNT_ID] == 1) {
			return 0;
		}
		return 1;
	}

	private int keyCodeToId(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_I:
			return KEY_ID_A;
		case KeyEvent.KEYCODE_O:
			return KEY_ID_B;
		case KeyEvent.KEYCODE_P:
			return KEY_ID_C;
		case KeyEvent.KEYCODE_BACK:
		// Both BACK and SPACE give the same id, and any key not listed gives -1.
		case KeyEvent.KEYCODE_SPACE:
			return KEY_ID_BACK;
		case KeyEvent.KEYCODE_D:
			return KEY_ID_A_FLIP;
		case KeyEvent.KEYCODE_S:
			return KEY_ID_B_FLIP;
		case KeyEvent.KEYCODE_A:
			return KEY_ID_C_FLIP;
		case KeyEvent.KEYCODE_MENU:
			return KEY_ID_MENU;
		}
		return -1;
	}

	public void setOrientation(int deg) {
		// Shifts the angle by 270 degrees and wraps it, so inputs 0 to 359 become -180 to 179. For
		// example, 0 becomes 90, 90 becomes -180 and 270 becomes 0. The result is passed as the y
		// acceleration.
		deg = deg - 270;
		if (deg < -180) {
			deg += 360;
		}
		nativeProjectSetAcceleration(0.0f, deg, 0.0f);
	}

	/**
	 * These are bound at run time to a native library; calling one before that library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	private static native void nativeProjectKey(int key, int down);
	private static native void nativeProjectClearKeys();
	private static native void nativeProjectOneTimeInit();

	private static native void nativeProjectSetAcceleration(float x, float y, float z);

	private static native void nativeProjectSetPress(int id, int x, int y, int px, int py, int sx, int sy);
	private static native void nativeProjectReleasePress(int id, int x, int y);

	private static native void nativeProjectHandleInput(int type, int count, int[] pnt_arrays);
}
