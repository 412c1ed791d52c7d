package com.ixrilia.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public final class AndroidLibUtil {
	
	private static final String TAG = AndroidLibUtil.class.getSimpleName();
	
	/** Same number of Connect modes that are in the shared services app */
	public static final int MAX_CONNECT_MODE = 5;
	
	/** Same name of preference file in the shared services app */
	public static final String PREFERENCE_FILE = "preference";
	
	/** Same name of preference key in the shared services app */
	public static final String KEY_CONNECT_MODE = "connect-mode";
	
	/** Package name of the shared services app */ 
	public static final String SHARED_APP_NAME = "com.ixrilia.android.js1.quickstart";
	
	private static Application mCurrentApplication = null;
	/**
	 * Flag shared between the waiting caller and the main-thread runnable; it reads true until
	 * unlock is called.
	 */
	private static final class _syncObject {
		
		private boolean spinLock = true;
		
		public boolean hasLock() {
			return spinLock;
		}

		public void unlock() {
			this.spinLock = false;
		}
	}
	
	public static final Application getApplication() {
		// The application is looked up once and cached; a failed lookup leaves null, so the next
		// call tries again.
		if (mCurrentApplication == null) {
			// this is some outside thing calling us
			if(Looper.myLooper() == null) {
				// no Looper on this thread: do the lookup on the main thread and wait for it
				
				Handler h = new Handler(Looper.getMainLooper());
				final _syncObject lock = new _syncObject();
				h.post(new Runnable() {

					@Override
					public void run() {
						// If getApplicationInner throws, the lock is never released and the caller
						// keeps polling indefinitely.
						try {
							getApplicationInner();
							synchronized (lock) {
								try {
									// Unlock comes before notify, so a waiter woken by notify or
									// by the 100 ms timeout sees the flag cleared.
									lock.unlock();
									lock.notify();
								} catch (Exception e) { 
								}
							}
						} catch (Exception e) {
						}
						
					}
					
				});
				synchronized(lock) {
					// poll until the main thread has released the lock
					while(lock.hasLock()) {
						try {
							// The 100 ms timeout rechecks the flag even if notify was sent before
							// this thread started waiting.
							lock.wait(100);
						} catch (Exception e) {
						}
					}
				}
		
			} else {
				getApplicationInner();
			}
		}
		return mCurrentApplication;
	}
	
	/**
	 * Reads the process Application through reflection on ActivityThread; each failure is logged
	 * and leaves the cached field as it was.
	 */
	static final void getApplicationInner() {
		try {
			Class<?> ActivityThreadClass = Class
					.forName("android.app.ActivityThread");
			Method m = ActivityThreadClass.getMethod("currentActivityThread"
					, (Class[]) null);
			Object at = m.invoke(ActivityThreadClass, (Object[]) null);
			m = ActivityThreadClass.getMethod("getApplication", (Class[]) null);
			mCurrentApplication = (Application) m.invoke(at, (Object[]) null);
		} catch (ExceptionInInitializerError e) {
			Log.e(TAG, e.toString());
		} catch (LinkageError e) {
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	
	/**
	 * Retrieve an Integer value for a <code>key</code> from the shared services app
	 * preference.
	 * 
	 * @param key preference key
	 * @return Value of <code>key</code> saved to the shared services app preference, if no values
	 *         are found, <b>-1</b> is returned (which is the default return from
	 *         <code>SharedPreference.getInt()</code>), if an error occurs, <b>-2</b> is returned
	 */
	public static int getIntSharedPreference(String key) {
		// -2 is kept when getApplication returns null, the package context cannot be created, or
		// the preferences cannot be read.
		int result = -2;
		try {
			// Opens the package context of the other app, so it works only when that app is
			// installed.
			Context context = getApplication().createPackageContext(
					SHARED_APP_NAME, Context.MODE_MULTI_PROCESS);
			SharedPreferences prefs = context.getSharedPreferences(
					PREFERENCE_FILE, Context.MODE_WORLD_READABLE
							| Context.MODE_WORLD_WRITEABLE);
			result = prefs.getInt(key, -1);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}
	
	public static FileInputStream getSharedInputFile(String path) {
		FileInputStream in = null;
		try {
			Context context = getApplication().createPackageContext(
					SHARED_APP_NAME, Context.MODE_MULTI_PROCESS);
			File f = context.getFileStreamPath(path);
			// Null is returned when the file is absent or an error occurs; when a stream is
			// returned, the caller owns it and must close it.
			if (f.exists()) {
				in = context.openFileInput(f.getName());
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return in;
	}
}
