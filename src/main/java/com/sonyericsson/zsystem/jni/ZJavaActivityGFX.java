/*
 * Sets up an EGL display, window surface and OpenGL ES 2 context for a native window, presents
 * frames from it, and frees them again. eglInitialize must succeed before eglSwapBuffers is used,
 * because the swap reads the display and surface it stored. The fields hold the EGL objects shared
 * between the three methods. Each failing step of eglInitialize logs the EGL error code and
 * returns false. Whatever it created up to that point stays in the fields, where eglTerminate can
 * still free it. eglTerminate resets the display, surface and context fields, so eglInitialize can
 * later start over.
 */
package com.sonyericsson.zsystem.jni;

import android.opengl.EGL14;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class ZJavaActivityGFX {
	
	private static String TAG = "Z-System gfx";
	/**
	 * Set once in the constructor and used for every EGL call. The other fields start as null,
	 * which eglTerminate treats the same as the EGL "no display/surface/context" values.
	 */
	private EGL10 mEGL;
	private EGLDisplay mDisplay = null;
	private EGLSurface mSurface = null;
	private EGLContext mContext = null;
	private EGLConfig mConfig = null;

	public ZJavaActivityGFX() {		
		mEGL = (EGL10)EGLContext.getEGL();
	}

	/**
	 * pixelformat is the attribute list handed to eglChooseConfig, and win is the native window
	 * for the surface. gfxapi sets the colour layout the chosen config must have: 1 or 2 need 8
	 * bits each of red, green, blue and alpha, and any other value needs 5-6-5 bits with no alpha.
	 * The context asks for client version 2 whatever gfxapi is.
	 */
	public boolean eglInitialize(Object win,int[] pixelformat,int gfxapi) {
		Log.i(TAG,"eglInitialize() - Getting display");
		/* Get an EGL display compatible with the current platform */
		mDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		Log.i(TAG,"eglInitialize() - disp ="+mDisplay);

		/* If the display is not valid, quit!*/
		if (mDisplay == EGL10.EGL_NO_DISPLAY) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Couldn't retrieve display! err="+eglError);
			return false;
		}
		int[] version = new int[2];
		/* Initialize current EGL display*/
		Log.i(TAG,"eglInitialize() - Initializing EGL");
		if(mEGL.eglInitialize(mDisplay, version)==false) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2! err="+eglError);
			return false;
		}

		Log.i(TAG,"eglInitialize() - Major="+version[0]+" Minor="+version[1]);
		// eglChooseConfig writes at most 20 configs, and numConfigs[0] then holds how many it
		// wrote, so the loop below stays inside the array.
		int maxConfigs = 20;
		EGLConfig configs[] = new EGLConfig[maxConfigs];
		int[] numConfigs = new int[1];
		int[] value = new int[1]; 
		int configIndex = -1;

		/* Get an EGL config list */
		Log.i(TAG,"eglInitialize() - Getting config");
		// This call only puts the display's total config count in numConfigs. eglChooseConfig then
		// overwrites that count, so here only the success of the call is checked.
		if(mEGL.eglGetConfigs( mDisplay, null, 0, numConfigs)==false) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2 (eglGetConfig)! err="+eglError);
			return false;
		}

		Log.i(TAG,"eglInitialize() - Choosing config");
		/* Choose the best matching configs */
		if(mEGL.eglChooseConfig( mDisplay, pixelformat,configs,maxConfigs,numConfigs)==false) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2 (eglChooseConfig)! err="+eglError);
			return false;
		}
		
		/* Pick the first config with the wanted color depth */
		if(numConfigs[0]>=1) {
			configIndex = -1;
			// Configs are tried in the order eglChooseConfig returned them, and the first with
			// matching channel sizes wins. Depth, stencil and the other attributes are read only
			// for the log line. For example, with gfxapi 2 and configs [5-6-5-0, 8-8-8-8], index 1
			// is chosen.
			for(int i=0;i<numConfigs[0];i++) {
				// Each read overwrites value[0], so it is copied out straight after the call.
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_RED_SIZE, value); int r = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_GREEN_SIZE, value); int g = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_BLUE_SIZE, value); int b = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_ALPHA_SIZE, value); int a = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_DEPTH_SIZE, value); int d = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_ALPHA_FORMAT, value); int af = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_ALPHA_MASK_SIZE, value); int ams = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_STENCIL_SIZE, value); int ss = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_SAMPLES, value); int samples = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_SAMPLE_BUFFERS, value); int sampleBuffers = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_BUFFER_SIZE, value); int bb = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_LEVEL, value); int l = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_SURFACE_TYPE, value); int st = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_LUMINANCE_SIZE, value); int luminance = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_COLOR_BUFFER_TYPE, value); int colorBufferType = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_CONFIG_CAVEAT, value); int caveat = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_CONFIG_ID, value); int cid = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value); int maxPbufferWidth = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_MAX_PBUFFER_HEIGHT, value); int maxPbufferHeight = value[0];
				mEGL.eglGetConfigAttrib(mDisplay,configs[i], EGL10.EGL_MAX_PBUFFER_PIXELS, value); int mpps = value[0];
				Log.i(TAG,"eglInitialize() - config["+i+"] = "+r+""+g+""+b+""+a+" D:"+d+" AF:"+af+" AMS:"+ams+" SS:"+ss+" MSAA:"+samples+":"+sampleBuffers+" BS:"+bb+" L:"+l+" ST:"+st);
				if(gfxapi == 1 || gfxapi == 2)
				{
					if(r==8 && g==8 && b==8 && a==8) {
						configIndex = i;
						break;
					}
				}
				else
				{
					if(r==5 && g==6 && b==5 && a==0) {
						configIndex = i;
						break;
					}
				}
			}
			/* No support for this? */
			if(configIndex == -1) {
				Log.i(TAG,"eglInitialize() - No matching config!");
				return false;
			}
			Log.i(TAG,"eglInitialize() - MatchingConfigs="+numConfigs[0]);
		} else {
			// Reached when eglChooseConfig succeeds but reports zero configs; this is treated as a
			// failure like the other steps.
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to initialize OpenGL ES2!, No matching configurations err="+eglError);
			return false;
		}

		// configIndex is a valid index here, because every path that leaves it at -1 has already
		// returned false.
		mConfig = configs[configIndex];		
		// Create EGL window surface
		Log.i(TAG,"eglInitialize() - Creating display surface. NativeWindow="+win.toString());
		// A null attribute list creates the surface with default surface attributes.
		mSurface = mEGL.eglCreateWindowSurface( mDisplay,mConfig,win,null);

		if(mSurface == EGL10.EGL_NO_SURFACE)  {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to create surface in OpenGL ES2! err="+eglError);
			return false;
		}

		/* Create an EGL context */
		Log.i(TAG,"eglInitialize() - Creating context");
		// Pairs EGL_CONTEXT_CLIENT_VERSION with 2 and ends with EGL_NONE, asking for an OpenGL ES
		// 2 context. EGL_NO_CONTEXT below means it shares objects with no other context.
		int []ctx_attribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE }; 
		mContext = mEGL.eglCreateContext( mDisplay, mConfig, EGL11.EGL_NO_CONTEXT, ctx_attribs);
		
		if(mContext == EGL10.EGL_NO_CONTEXT) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to create context current in OpenGL ES2! err="+eglError);
			return false;
		}
	
		/* Make the context current */
		Log.i(TAG,"eglInitialize() - Making context the current one");
		// The surface is bound as both draw and read target, and the context becomes current on
		// the calling thread only. GL calls and swaps are meant to run on that thread.
		if(mEGL.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)==false) {
			int eglError = mEGL.eglGetError();
			Log.e(TAG,"eglInitialize() - Failed to make context current in OpenGL ES2! err="+eglError);
			return false;
		}

		return true;
	}
	
	/**
	 * The context is released from this thread, then destroyed before the surface, and both
	 * before the display is terminated. If there is no display, nothing is freed. This method
	 * always returns true, and calling it twice does nothing the second time.
	 */
	public boolean eglTerminate() {
		
		if(mDisplay != EGL10.EGL_NO_DISPLAY && mDisplay != null)
		{
			mEGL.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if(mContext != EGL10.EGL_NO_CONTEXT && mContext != null)
			{
				mEGL.eglDestroyContext(mDisplay, mContext);
			}
			if(mSurface != EGL10.EGL_NO_SURFACE && mSurface != null)
			{
				mEGL.eglDestroySurface(mDisplay, mSurface);
			}
	
			mEGL.eglTerminate(mDisplay);
			mDisplay = EGL10.EGL_NO_DISPLAY;
			mSurface = EGL10.EGL_NO_SURFACE;
			mContext = EGL10.EGL_NO_CONTEXT;
		}					
		
		return true;
	}

	public boolean eglSwapBuffers() {
			
		// Uses the display and surface stored by a successful eglInitialize. Any failure reported
		// by EGL is logged and returned as false.
		boolean retval = mEGL.eglSwapBuffers(mDisplay, mSurface);
		if(retval == false) {
			Log.e(TAG,"eglSwapBuffers() - Failed");
			return false;
		}
		else {
			return true;
		}
	}
}
