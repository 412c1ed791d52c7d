package com.BelvoNix.BeyondYnthXmas;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLSurfaceView;

// The view the game draws in. Its renderer runs on the GL thread and hands the surface and each
// frame to native code.
public class BYGLSurfaceView extends GLSurfaceView {

	static native void nativeInit();

	static native void nativeResize(int width, int height);

	static native void nativeRender();

	public BYGLSurfaceView(Context context) {
		super(context);
		setRenderer(new BYRenderer());
	}

	static class BYRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			nativeInit();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			nativeResize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			nativeRender();
		}
	}
}
