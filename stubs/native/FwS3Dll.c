/*
 * Stand-in for the maker's native library libFwS3Dll.so, which can't be had here. No device is
 * behind it: every native that js3ht.s3ht_javacall declares is exported, returns 0 and leaves
 * its output arrays as they are, except the port openers, which return handle 1.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_js3ht_s3ht_1javacall_IC_1InitPort(JNIEnv *env, jclass clazz, jint port, jlong baud)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_js3ht_s3ht_1javacall_IC_1InitPort_1Ex(JNIEnv *env, jclass clazz, jint port, jcharArray portName, jlong baud)
{
    return 1;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ExitComm(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Erase(JNIEnv *env, jclass clazz, jint icdev, jint offset, jint length)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Write(JNIEnv *env, jclass clazz, jint icdev, jint offset, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Read(JNIEnv *env, jclass clazz, jint icdev, jint offset, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1WriteProtection(JNIEnv *env, jclass clazz, jint icdev, jint offset, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ReadProtection(JNIEnv *env, jclass clazz, jint icdev, jint offset, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_asc2hex(JNIEnv *env, jclass clazz, jcharArray asc, jcharArray hex, jint length)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_hex2asc(JNIEnv *env, jclass clazz, jcharArray hex, jcharArray asc, jint length)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ReadVer(JNIEnv *env, jclass clazz, jint icdev, jcharArray version)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Status(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1DevBeep(JNIEnv *env, jclass clazz, jint icdev, jint time)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Check_124Cxx(JNIEnv *env, jclass clazz, jint icdev, jcharArray cardType)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_124Cxx(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_124C64(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Check_1102(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_1102(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ReadErrorCnt_1102(JNIEnv *env, jclass clazz, jint icdev, jcharArray count)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1CheckUserCode_1102(JNIEnv *env, jclass clazz, jint icdev, jcharArray code)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ChangeUserCode_1102(JNIEnv *env, jclass clazz, jint icdev, jcharArray code)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Check_14442(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_14442(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ReadCount_1SLE4442(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1CheckPass_1SLE4442(JNIEnv *env, jclass clazz, jint icdev, jcharArray password)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ChangePass_1SLE4442(JNIEnv *env, jclass clazz, jint icdev, jcharArray password)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Check_14428(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_14428(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ReadCount_1SLE4428(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1CheckPass_1SLE4428(JNIEnv *env, jclass clazz, jint icdev, jcharArray password)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1ChangePass_1SLE4428(JNIEnv *env, jclass clazz, jint icdev, jcharArray password)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1Choose_1Cpu(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1SetCardSeat(JNIEnv *env, jclass clazz, jint icdev, jint seat)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1CpuReset(JNIEnv *env, jclass clazz, jint icdev, jcharArray responseLength, jcharArray response)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_js3ht_s3ht_1javacall_IC_1CpuApdu(JNIEnv *env, jclass clazz, jint icdev, jint commandLength, jcharArray command, jintArray responseLength, jcharArray response)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosCreateMF(JNIEnv *env, jclass clazz, jint icdev, jcharArray data, jint length)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosCreateDF(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray data, jint length)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosCreateEndMF(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosCreateEndDF(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosDeleteMF(JNIEnv *env, jclass clazz, jint icdev)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosCreateEF(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray fileType, jcharArray access, jint size, jint recordLength)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosSelectFile(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray response)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosAppendRecord(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray flags, jint recordNumber, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosReadRecord(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray recordNumber, jcharArray length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosUpdateRecord(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray recordNumber, jcharArray mode, jint offset, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosWriteKEY(JNIEnv *env, jclass clazz, jint icdev, jcharArray keyType, jcharArray keyId, jint usage, jint length, jcharArray key)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosUpdateKEY(JNIEnv *env, jclass clazz, jint icdev, jcharArray keyType, jcharArray keyId, jint usage, jint length, jcharArray key)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosGetChallenge(JNIEnv *env, jclass clazz, jint icdev, jchar length, jcharArray challenge, jlongArray challengeLength)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosExternalAuthentication(JNIEnv *env, jclass clazz, jint icdev, jcharArray data, jint length)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosVerify(JNIEnv *env, jclass clazz, jint icdev, jcharArray pin, jint length)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosGetData(JNIEnv *env, jclass clazz, jint icdev, jcharArray tag, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosUpdateBinary(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray mode, jcharArray offset, jint start, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosUpdateBinaryEx(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray offset, jint start, jint length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosReadBinary(JNIEnv *env, jclass clazz, jint icdev, jcharArray fileId, jcharArray offset, jcharArray length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_FWCosReadBinaryEx(JNIEnv *env, jclass clazz, jint icdev, jcharArray offset, jcharArray length, jcharArray data)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_js3ht_s3ht_1javacall_configLogFile(JNIEnv *env, jclass clazz, jcharArray path)
{
    return 0;
}
