/*
 * Relays Android activity lifecycle events to registered handlers and to the JavaScript side, and
 * keeps a shared cache of parameters for lifecycle methods. Constructing a manager registers its
 * ILifeCycle with the dispatcher singleton. initialize hooks the activity lifecycle, either
 * through an application-wide callback or, on older API levels, by swapping in an instrumentation
 * object through reflection, and then creates the cache. The exec methods forward activity
 * callbacks to the dispatcher. The static cache maps each lifecycle method to a parameter map
 * under a read-write lock. Cached methods are announced to JavaScript once the native library has
 * loaded, and notifyLifeCycleEvent sends single events only after that.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MSDKPIXLifeCycleManager {

	/**
	 * Each manager instance creates its own handler and registers it with the dispatcher in the
	 * constructor.
	 */
	private ILifeCycle iLifeCycle = new LifeCycleNative();

	private static final String LIFECYCLE_TAG = "LifeCycle";

	private static final String KEY_METHODID = "methodID";

	private static final String KEY_MESSAGE = "message";

	/**
	 * Static and set by the first initialize call, so the application callback is registered once
	 * even when initialize is called again.
	 */
	public static MSDKPIXActivityLifeCycleCallback mMSDKPIXActivityLifeCycleCallback = null;

	private static ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private static Lock mReadLock = mLock.readLock();
	private static Lock mWriteLock = mLock.writeLock();
	/**
	 * Stays null until the first initialize, so cacheMethod, getParameterObject and removeParams
	 * need initialize to have run first. Insertion order is kept, which fixes the order in which
	 * onLibLoaded announces the cached methods.
	 */
	private static LinkedHashMap<JSMessageDefine.LifeCycleMethod, HashMap> mCachingMethods;

	public MSDKPIXLifeCycleManager() {
		MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(iLifeCycle);

	}

	public void initialize(Activity activity) {
		// Application-level lifecycle callbacks exist from API 14; below that, the activity's
		// instrumentation is replaced instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback == null){
				MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback = new MSDKPIXActivityLifeCycleCallback();
				activity.getApplication().registerActivityLifecycleCallbacks(MSDKPIXLifeCycleManager.mMSDKPIXActivityLifeCycleCallback);
			}
		} else {
			replaceInstrumentation(activity);
		}

		// The null check runs under the write lock so that two initialize calls can't both create
		// a map, with one replacing the other's entries.
		MSDKPIXLifeCycleManager.mWriteLock.lock();
		if (MSDKPIXLifeCycleManager.mCachingMethods == null)
			MSDKPIXLifeCycleManager.mCachingMethods = new LinkedHashMap<JSMessageDefine.LifeCycleMethod, HashMap>();
		MSDKPIXLifeCycleManager.mWriteLock.unlock();
	}

	/**
	 * Scans the cached methods whose numeric value equals methodID and returns the first non-null
	 * value stored under key. It returns null when no method matches or none holds the key, and
	 * both return paths release the lock.
	 */
	public static Object getParameterObject(String key, long methodID) {
		MSDKPIXLifeCycleManager.mWriteLock.lock();
		Iterator iter = MSDKPIXLifeCycleManager.mCachingMethods.keySet().iterator();
		while(iter.hasNext())
		{
			JSMessageDefine.LifeCycleMethod method = (JSMessageDefine.LifeCycleMethod) iter.next();
			if(method.getValue() == methodID)
			{
				HashMap map = MSDKPIXLifeCycleManager.mCachingMethods.get(method);
				if(map.get(key)!=null)
				{
					Object obj = map.get(key);
					MSDKPIXLifeCycleManager.mWriteLock.unlock();
					return obj;
				}
			}
		}
		MSDKPIXLifeCycleManager.mWriteLock.unlock();
		return null;
	}

	/**
	 * Expects the stored value to be an Integer and widens it to long, so a stored 7 gives 7L.
	 */
	public static long getParameterLong(String key, long methodID) {
		int requestCode = (Integer) getParameterObject(key, methodID);
		return requestCode;
	}

	/**
	 * Removes through the iterator so the map isn't changed behind the loop; every method with a
	 * matching value is dropped, not just the first.
	 */
	public static void removeParams(long methodID) {
		MSDKPIXLifeCycleManager.mWriteLock.lock();
		Iterator<Map.Entry<JSMessageDefine.LifeCycleMethod, HashMap>> iter = MSDKPIXLifeCycleManager.mCachingMethods.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<JSMessageDefine.LifeCycleMethod, HashMap> method = iter.next();
			if((method.getKey()).getValue() == methodID)
			{
				iter.remove();
			}
		}

		MSDKPIXLifeCycleManager.mWriteLock.unlock();
	}

	/**
	 * Caching a method that is already present replaces its parameter map but keeps its original
	 * place in the insertion order.
	 */
	public static void cacheMethod(JSMessageDefine.LifeCycleMethod method, HashMap params) {
		MSDKPIXLifeCycleManager.mWriteLock.lock();
		MSDKPIXLifeCycleManager.mCachingMethods.put(method, params);
		MSDKPIXLifeCycleManager.mWriteLock.unlock();
	}

	public void execOnActivityResult(int requestCode, int resultCode, Intent data) {
		MSDKPIXLifeCycleDispatcher.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The dispatcher's onCreate runs before the intent is passed on as a received intent, so
	 * handlers see the create event first.
	 */
	public void execOnCreate(Intent intent) {
		MSDKPIXLifeCycleDispatcher.getInstance().onCreate(intent);
		didReceiveIntent(intent);
	}

	public void execOnNewIntent(Intent intent) {
		MSDKPIXLifeCycleDispatcher.getInstance().onNewIntent(intent);
		didReceiveIntent(intent);
	}

	public void execOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		MSDKPIXLifeCycleDispatcher.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void didReceiveIntent(Intent intent) {
		MSDKPIXLifeCycleDispatcher.getInstance().onReceiveIntent(intent);
	}

	/**
	 * Installs one MSDKInstrumentation in two places: the activity's mInstrumentation field and,
	 * through reflection, the mInstrumentation field of the current ActivityThread. If the second
	 * step fails, the failure is logged and the activity's field stays replaced.
	 */
	private void replaceInstrumentation(Activity activity) {
		MSDKInstrumentation instrumentation = new MSDKInstrumentation(activity);
		setFieldValue(activity, instrumentation);
		try {
			Class mainThread = Class.forName("android.app.ActivityThread");
			Method currentActivityThreadMethod = mainThread.getDeclaredMethod("currentActivityThread");
			Object currentActivityThread = currentActivityThreadMethod.invoke(null);
			Field instrumentationF = mainThread.getDeclaredField("mInstrumentation");
			instrumentationF.setAccessible(true);
			instrumentationF.set(currentActivityThread, instrumentation);
		} catch (Exception e) {
			Log.e(LIFECYCLE_TAG, "Lifecycle replaceInstrumentation" + e.getMessage());
		}
	}

	/**
	 * getDeclaredField only sees fields declared on that exact class, so the loop walks up the
	 * superclasses and stops below Object, returning the first mInstrumentation it finds, or null
	 * if no class declares it.
	 */
	private Field getDeclaredField(Object obj) {
		Class clazz = obj.getClass();
		while (clazz != Object.class) {
			try {
				return clazz.getDeclaredField("mInstrumentation");
			} catch (Exception e) {
			}
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	private void setFieldValue(Object obj, Object val) {
		try {
			Field f = getDeclaredField(obj);
			if (f != null) {
				f.setAccessible(true);
				f.set(obj, val);
			} else {
				Log.e(LIFECYCLE_TAG, "unknown error occur while getDeclaredField");
			}
		} catch (Exception e) {
			Log.e(LIFECYCLE_TAG, e.getMessage());
		}
	}

	static {
        // Registered when the class loads. When the native library reports it has loaded, each
        // cached method is sent to JavaScript with its numeric value as a string, so methods
        // cached before loading still reach the script side.
        MSDKPIXInit.registerLibLoadListener(new MSDKPIXInit.LibLoadListener() {
				@Override
				public void onLibLoaded() {
					Iterator iter = MSDKPIXLifeCycleManager.mCachingMethods.keySet().iterator();
					while(iter.hasNext())
					{
						JSMessageDefine.LifeCycleMethod method = (JSMessageDefine.LifeCycleMethod) iter.next();
						HashMap<String, String> data = new HashMap<String, String>();
						data.put(MSDKPIXLifeCycleManager.KEY_METHODID, "" + method.getValue());
						data.put(MSDKPIXLifeCycleManager.KEY_MESSAGE, "java lifecycle notification");
						MSDKPIXMessageUtils.sendMsgToJs("", "android-lifecycle", data);
					}
				}
			});
    }

	/**
	 * Sends nothing until the library has loaded. The payload matches the one onLibLoaded sends;
	 * for example, a method whose value is 3 produces methodID "3".
	 */
	public static void notifyLifeCycleEvent(JSMessageDefine.LifeCycleMethod method) {
		if (MSDKPIXInit.isLoadLibDone()) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(KEY_METHODID, "" + method.getValue());
			data.put(KEY_MESSAGE, "java lifecycle notification");
			MSDKPIXMessageUtils.sendMsgToJs("", "android-lifecycle", data);
		}

	}
}
