/*
 * Links Android input to native code. The native on* methods pass touch, trackball, button and
 * text events to native handlers. The constructor stores the package and window managers, then
 * runs queryInputDevices once to fill the touchscreen and touchpad size fields. query answers
 * native probes from those fields. When no touchscreen size was found, it uses the system display
 * size instead. queryInputDevices can be called again to refresh the sizes.
 */
package com.sonyericsson.zsystem.jni;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

public class ZJavaActivityInput {
	
	public static final int TEXTINPUT_FLAG_ACTION_COMPLETE	= 1;
	public static final int TEXTINPUT_FLAG_ACTION_CANCEL	= 2;
		
	public native boolean onTouchUp(int dt, int ID, int x, int y, float pressure, int view_scale);
	public native boolean onTouchDown(int dt, int ID, int x, int y, float pressure);		
	public native boolean onTouchMove(int dt, int ID, int x, int y, float pressure);
	public native boolean onTrackballMove(int dt, float relativeX, float relativeY);
	public native boolean onButtonDown(int dt, int ButtonId);
	public native boolean onButtonUp(int dt, int ButtonId, int view_scale);
	public native boolean onTextInput(String text, int flags);
	
	/**
	 * Probe codes accepted by query; any other code returns 0.
	 */
	private static final int QUERY_TOUCHSCREEN_WIDTH = 1;
	private static final int QUERY_TOUCHSCREEN_HEIGHT = 2;
	private static final int QUERY_TOUCHSCREEN_FINGERS = 3;
	private static final int QUERY_TOUCHPAD_WIDTH = 4;
	private static final int QUERY_TOUCHPAD_HEIGHT = 5;
	private static final int QUERY_TOUCHPAD_FINGERS = 6;
	
	private static String TAG = "Z-System input";
	private Context mContext = null;
	private PackageManager mPackageManager = null;
	private WindowManager mWindowManager = null;
	
	/**
	 * A touchscreen size of 0 means no device reported one, and query then falls back to the
	 * display size. Touchpad sizes start at 1.0. The finger count stays 2.0 because nothing here
	 * changes it.
	 */
	private int mTouchscreenWidth = 0;
	private int mTouchscreenHeight = 0;
	private float mTouchpadWidth = 1.0f;
	private float mTouchpadHeight = 1.0f;
	private float mTouchpadFingers = 2.0f;
	
	public ZJavaActivityInput(Context context) {
		
		mContext = context;
		
		mPackageManager = context.getPackageManager(); 
		if(mPackageManager == null) Log.i(TAG,"Failed to retrieve PackageManager"); 

		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(mWindowManager == null) Log.i(TAG,"Failed to retrieve WindowManager");	
	
		queryInputDevices();
		return;
	}
	
	public void queryInputDevices() {

		try {
			// When several devices match, the last one listed sets the sizes. A device that
			// reports both touchpad and touchscreen sources counts only as a touchpad. Devices
			// without an X or Y motion range are skipped, so earlier values stay in place.
			int[] deviceIds = InputDevice.getDeviceIds();
			for (int i = 0; i < deviceIds.length; i++) {
	            InputDevice dev = InputDevice.getDevice(deviceIds[i]);
	            if(dev ==null) {
	            	continue;
	            }
	            if((dev.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
	    		{
	    			InputDevice.MotionRange mrX = dev.getMotionRange(MotionEvent.AXIS_X);
	    			InputDevice.MotionRange mrY = dev.getMotionRange(MotionEvent.AXIS_Y);
					if(mrX == null || mrY == null) {
						continue;
					}
					mTouchpadWidth = mrX.getRange();
					mTouchpadHeight = mrY.getRange();
	    		}
	    		else if((dev.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
	    		{
	    			InputDevice.MotionRange mrX = dev.getMotionRange(MotionEvent.AXIS_X);
	    			InputDevice.MotionRange mrY = dev.getMotionRange(MotionEvent.AXIS_Y);
	    			if(mrX == null || mrY == null) {
	    				continue;
	    			}
	    			// getRange is max minus min, so an X axis from 0 to 1079 gives 1079; the cast
	    			// drops any fraction.
	    			mTouchscreenWidth = (int)mrX.getRange();
	    			mTouchscreenHeight = (int)mrY.getRange();	
	    		}
	        }
		}
		catch(java.lang.LinkageError e) {
			/* We may end up here if GetDeviceIds not are implemented */
			mTouchpadWidth = 2.0f;
			mTouchpadHeight = 2.0f;	
		}
	}
	
	public float query(int probe,int player) {
		
		float result = 0.0f;
		switch(probe) {
		case QUERY_TOUCHSCREEN_WIDTH:
			// Uses the default display's width only when no touchscreen width was found and the
			// window manager exists; otherwise it returns the stored value, which can be 0.
			if(mWindowManager != null && mTouchscreenWidth == 0) result = mWindowManager.getDefaultDisplay().getWidth();
			else result = mTouchscreenWidth;
			break;
		case QUERY_TOUCHSCREEN_HEIGHT:
			if(mWindowManager != null && mTouchscreenHeight == 0) result = mWindowManager.getDefaultDisplay().getHeight();
			else result = mTouchscreenHeight;
			break;
		case QUERY_TOUCHSCREEN_FINGERS:
			// Without a package manager the result stays 0. With one, it reports 4 for distinct
			// multitouch and 2 for basic multitouch. Every other case gives 1, even with no
			// touchscreen, because result starts at 1.
			if(mPackageManager != null) {
				result = 1f;
				if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)==true) result = 4f;
				else if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)==true) result = 2f;
				else if(mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)==true) result = 1f;				
			}
			break;
		case QUERY_TOUCHPAD_WIDTH:
			result = mTouchpadWidth;
			break;
		case QUERY_TOUCHPAD_HEIGHT:
			result = mTouchpadHeight;
			break;
		case QUERY_TOUCHPAD_FINGERS:
			result = mTouchpadFingers;
			break;
		default:
			break;
		}
		
		return result;
	}
}
