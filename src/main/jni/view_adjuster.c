/*
 * view-adjuster: the native side of com.garsalix.Utility.ViewAdjuster.
 * Scales sizes from a design (original) size to the screen. Filling the screen stretches
 * widths and heights by their own ratios and scales samples by the larger ratio; fitting it
 * keeps the design's proportions with the smaller ratio and centres points in the screen.
 * One ViewAdjuster is used at a time on the UI thread, so the values are kept per process.
 */
#include <jni.h>
#include <math.h>

static float ratio = 1.0f, ratio_w = 1.0f, ratio_h = 1.0f;
static float offset_x = 0.0f, offset_y = 0.0f;

#define JNI_METHOD(ret, name) JNIEXPORT ret JNICALL Java_com_garsalix_Utility_ViewAdjuster_##name

JNI_METHOD(void, setScreenWidthAndHeight)(JNIEnv *env, jobject self, jint original_width,
		jint original_height, jint screen_width, jint screen_height, jboolean fill_all_screen)
{
	float rw = original_width > 0 ? (float) screen_width / original_width : 1.0f;
	float rh = original_height > 0 ? (float) screen_height / original_height : 1.0f;
	if (fill_all_screen) {
		ratio = rw > rh ? rw : rh;
		ratio_w = rw;
		ratio_h = rh;
		offset_x = offset_y = 0.0f;
	} else {
		ratio = rw < rh ? rw : rh;
		ratio_w = ratio_h = ratio;
		offset_x = (screen_width - original_width * ratio) / 2.0f;
		offset_y = (screen_height - original_height * ratio) / 2.0f;
	}
}

JNI_METHOD(jfloat, getRatio)(JNIEnv *env, jobject self)
{
	return ratio;
}

JNI_METHOD(jint, convertLayoutWidthToScreenWidth)(JNIEnv *env, jobject self, jint width)
{
	return (jint) lroundf(width * ratio_w);
}

JNI_METHOD(jint, convertLayoutHeightToScreenHeight)(JNIEnv *env, jobject self, jint height)
{
	return (jint) lroundf(height * ratio_h);
}

JNI_METHOD(jint, convertLayoutPointXToScreenPointX)(JNIEnv *env, jobject self, jint x)
{
	return (jint) lroundf(offset_x + x * ratio_w);
}

JNI_METHOD(jint, convertLayoutPointYToScreenPointY)(JNIEnv *env, jobject self, jint y)
{
	return (jint) lroundf(offset_y + y * ratio_h);
}

JNI_METHOD(jint, convertSampleRatio)(JNIEnv *env, jobject self, jint value)
{
	return (jint) lroundf(value * ratio);
}

JNI_METHOD(jfloat, convertLayoutTextSizeToScreenTextSize)(JNIEnv *env, jobject self, jfloat size)
{
	return size * ratio;
}
