/*
 * Stand-in for the liveness SDK's native library liboz_native.so (loaded by
 * com.zenmebex.liveness.sdk.core.NativeLibWrapper), which is not available.
 * The image-plane copies do the real copying their callers expect. The licence check always
 * answers false, and the key and asset functions hold no key and no decoder: each throws
 * UnsupportedOperationException. Built by build/resources.sh into target/native.
 */
#include <jni.h>

#define FN(name) Java_com_zenmebex_liveness_sdk_core_NativeLibWrapper_##name

static jobject unsupported(JNIEnv *env, const char *what) {
    jclass cls = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, cls, what);
    return NULL;
}

/* to[y*toRowStride + x*toPixelStride] = from[fromOffset + y*fromRowStride + x*fromPixelStride] */
JNIEXPORT jboolean JNICALL FN(copyPlane)(JNIEnv *env, jobject self, jbyteArray from, jint fromOffset,
        jint fromRowStride, jint fromPixelStride, jobject to, jint toRowStride, jint toPixelStride,
        jint width, jint height) {
    jbyte *dst = (*env)->GetDirectBufferAddress(env, to);
    if (dst == NULL) return JNI_FALSE;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (src == NULL) return JNI_FALSE;
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            dst[y * toRowStride + x * toPixelStride] = src[fromOffset + y * fromRowStride + x * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
    return JNI_TRUE;
}

/* Copies the crop (coordinates >> toShift) row by row into to[toOffset + i*toPixelStride]. */
JNIEXPORT jboolean JNICALL FN(extractPlaneCropped)(JNIEnv *env, jobject self, jobject from,
        jint fromRowStride, jint fromPixelStride, jint left, jint top, jint right, jint bottom,
        jbyteArray to, jint toOffset, jint toPixelStride, jint toShift) {
    jbyte *src = (*env)->GetDirectBufferAddress(env, from);
    if (src == NULL) return JNI_FALSE;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    if (dst == NULL) return JNI_FALSE;
    jint i = 0;
    for (jint y = top >> toShift; y < bottom >> toShift; y++)
        for (jint x = left >> toShift; x < right >> toShift; x++)
            dst[toOffset + (i++) * toPixelStride] = src[y * fromRowStride + x * fromPixelStride];
    (*env)->ReleasePrimitiveArrayCritical(env, to, dst, 0);
    return JNI_TRUE;
}

/* Writes count byte pairs at position, each pair swapped (UV becomes VU). */
JNIEXPORT jboolean JNICALL FN(putPairsSwapped)(JNIEnv *env, jobject self, jobject to, jint position,
        jbyteArray from, jint offset, jint count) {
    jbyte *dst = (*env)->GetDirectBufferAddress(env, to);
    if (dst == NULL) return JNI_FALSE;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (src == NULL) return JNI_FALSE;
    for (jint i = 0; i < count; i++) {
        dst[position + 2 * i] = src[offset + 2 * i + 1];
        dst[position + 2 * i + 1] = src[offset + 2 * i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
    return JNI_TRUE;
}

/* Keeps every 2^sample-th luma sample and chroma pair of an NV12 frame. */
JNIEXPORT jboolean JNICALL FN(sampleNV12)(JNIEnv *env, jobject self, jbyteArray to, jbyteArray from,
        jint width, jint height, jint sample) {
    jint n = 1 << sample, w = width >> sample, h = height >> sample;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, to, NULL);
    if (dst == NULL) return JNI_FALSE;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, from, NULL);
    if (src == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, to, dst, JNI_ABORT);
        return JNI_FALSE;
    }
    for (jint y = 0; y < h; y++)
        for (jint x = 0; x < w; x++)
            dst[y * w + x] = src[y * n * width + x * n];
    jbyte *dstUV = dst + w * h, *srcUV = src + width * height;
    for (jint y = 0; y < h / 2; y++)
        for (jint x = 0; x < w / 2; x++) {
            dstUV[y * w + 2 * x] = srcUV[y * n * width + 2 * x * n];
            dstUV[y * w + 2 * x + 1] = srcUV[y * n * width + 2 * x * n + 1];
        }
    (*env)->ReleasePrimitiveArrayCritical(env, from, src, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, to, dst, 0);
    return JNI_TRUE;
}

/* No licence signature is ever accepted. */
JNIEXPORT jboolean JNICALL FN(isLicenseValid)(JNIEnv *env, jobject self, jbyteArray key,
        jbyteArray message, jbyteArray sign) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getJWTToken)(JNIEnv *env, jobject self) {
    return unsupported(env, "getJWTToken: no key in this stand-in");
}

JNIEXPORT jobject JNICALL FN(decryptAsset)(JNIEnv *env, jobject self, jobject assets, jstring name) {
    return unsupported(env, "decryptAsset: no decoder in this stand-in");
}

JNIEXPORT jobject JNICALL FN(encryptAsset)(JNIEnv *env, jobject self, jobject assets, jstring name) {
    return unsupported(env, "encryptAsset: not in this stand-in");
}

JNIEXPORT jbyteArray JNICALL FN(decryptByteArray)(JNIEnv *env, jobject self, jbyteArray data) {
    return unsupported(env, "decryptByteArray: no decoder in this stand-in");
}

JNIEXPORT jbyteArray JNICALL FN(encryptByteArray)(JNIEnv *env, jobject self, jbyteArray data) {
    return unsupported(env, "encryptByteArray: not in this stand-in");
}
