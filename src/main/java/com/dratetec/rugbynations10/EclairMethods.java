/*
 * Static wrappers that read a pointer's count, id or coordinates from a MotionEvent by pointer
 * index; coordinates are truncated to int.
 */
package com.dratetec.rugbynations10;

import android.view.MotionEvent;

class EclairMethods {

	static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	static int getX(MotionEvent event, int pointer_index) {
		return (int) event.getX(pointer_index);
	}

	static int getY(MotionEvent event, int pointer_index) {
		return (int) event.getY(pointer_index);
	}

	static int getPointerId(MotionEvent event, int pointer_index) {
		return event.getPointerId(pointer_index);
	}
}
