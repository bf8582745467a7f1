/*
 * Stand-in for the game's native engine, which cannot be had here. It gives every native method
 * that the Java side declares (BootActivity, CommonFunctions, ZJavaActivity, ZJavaActivityInput)
 * so that the activities can run their lifecycle: it runs no game, draws nothing and keeps no
 * state. The licence and content checks always refuse. The build compiles it into both
 * libraries that the code loads (libzplatform_o1.so and libjava-activity_NCJA10093_T_1.so).
 */
#include <jni.h>

#define ACTIVITY(name) Java_com_sonyericsson_zsystem_jni_ZJavaActivity_##name
#define INPUT(name) Java_com_sonyericsson_zsystem_jni_ZJavaActivityInput_##name
#define COMMON(name) Java_com_draratro_android_psone_CommonFunctions_##name

/* refused: any non-zero result */
#define REFUSED 1

/* BootActivity */
JNIEXPORT void JNICALL Java_com_draratro_android_psone_BootActivity_JNIAndroidMediaEject(JNIEnv *env, jobject self) {}

/* CommonFunctions */
JNIEXPORT jboolean JNICALL COMMON(JNIFunc_1Init)(JNIEnv *env, jclass cls, jstring appName) { return JNI_TRUE; }

JNIEXPORT jint JNICALL COMMON(a)(JNIEnv *env, jclass cls, jint downloadReason, jstring packageName,
        jstring localZpakPath, jlong zpakSize, jstring zpakUrl, jstring httpCookie, jstring destUri,
        jint maxDataSpeed) { return REFUSED; }

JNIEXPORT jint JNICALL COMMON(b)(JNIEnv *env, jclass cls, jstring filePath, jstring packageName,
        jstring destUri, jint option) { return REFUSED; }

/* ZJavaActivity */
JNIEXPORT jboolean JNICALL ACTIVITY(JNIFunc_1Init)(JNIEnv *env, jclass cls, jstring library) { return JNI_TRUE; }

JNIEXPORT jint JNICALL ACTIVITY(JNI_1InitializeActivity)(JNIEnv *env, jobject self, jstring path,
        jstring extDataPath, jstring packageName, jobject assets) { return 1; }

JNIEXPORT jint JNICALL ACTIVITY(verifyLicense)(JNIEnv *env, jclass cls, jint type, jstring activityName,
        jstring licenseKey, jlong timestamp, jstring packageName, jstring deviceId, jstring userId,
        jint appVersion) { return REFUSED; }

JNIEXPORT jint JNICALL ACTIVITY(verifyExistingLicense)(JNIEnv *env, jclass cls, jstring packageName,
        jstring licenseKey, jstring activityName, jint error) { return REFUSED; }

JNIEXPORT void JNICALL ACTIVITY(JNI_1TerminateActivity)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1TriggerStart)(JNIEnv *env, jobject self, jint instance) {}

JNIEXPORT jboolean JNICALL ACTIVITY(JNI_1processTouchpadAsPointer)(JNIEnv *env, jobject self, jint instance,
        jobject viewRoot, jboolean value) { return JNI_TRUE; }

JNIEXPORT void JNICALL ACTIVITY(JNI_1onCreate)(JNIEnv *env, jobject self, jint instance, jbyteArray state,
        jint length) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onConfigurationChanged)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onDestroy)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onLayoutChanged)(JNIEnv *env, jobject self, jint instance, jint x, jint y,
        jint width, jint height) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onLowMemory)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onPause)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onResume)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT jbyteArray JNICALL ACTIVITY(JNI_1onSaveInstanceState)(JNIEnv *env, jobject self, jint instance) { return NULL; }
JNIEXPORT void JNICALL ACTIVITY(JNI_1onStart)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onStop)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onSurfaceCreated)(JNIEnv *env, jobject self, jint instance, jobject surface) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onSurfaceChanged)(JNIEnv *env, jobject self, jint instance,
        jobject surfaceHolder, jint format, jint width, jint height) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onSurfaceRedrawNeeded)(JNIEnv *env, jobject self, jint instance,
        jobject surface) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onSurfaceDestroyed)(JNIEnv *env, jobject self, jint instance) {}
JNIEXPORT void JNICALL ACTIVITY(JNI_1onWindowFocusChanged)(JNIEnv *env, jobject self, jint instance,
        jboolean hasFocus) {}

/* ZJavaActivityInput */
JNIEXPORT jboolean JNICALL INPUT(onTouchUp)(JNIEnv *env, jobject self, jint dt, jint id, jint x, jint y,
        jfloat pressure, jint viewScale) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onTouchDown)(JNIEnv *env, jobject self, jint dt, jint id, jint x, jint y,
        jfloat pressure) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onTouchMove)(JNIEnv *env, jobject self, jint dt, jint id, jint x, jint y,
        jfloat pressure) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onTrackballMove)(JNIEnv *env, jobject self, jint dt, jfloat relativeX,
        jfloat relativeY) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onButtonDown)(JNIEnv *env, jobject self, jint dt, jint buttonId) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onButtonUp)(JNIEnv *env, jobject self, jint dt, jint buttonId,
        jint viewScale) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL INPUT(onTextInput)(JNIEnv *env, jobject self, jstring text, jint flags) { return JNI_TRUE; }
