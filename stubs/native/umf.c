/*
 * Stand-in for the maker's native library libumf.so, which can't be had here. No device is
 * behind it: every native that jcumf.umf_javacall declares is exported, returns 0 and leaves
 * its output arrays as they are, except the port openers, which return handle 1.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_jcumf_umf_1javacall_fw_1init_1ex(JNIEnv *env, jclass clazz, jint portType, jcharArray fpath, jint baud)
{
    return 1;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1exit(JNIEnv *env, jclass clazz, jint hdev)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getver(JNIEnv *env, jclass clazz, jint hdev, jcharArray version)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1beep(JNIEnv *env, jclass clazz, jint hdev, jshort Msec)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1load_1key(JNIEnv *env, jclass clazz, jint lDevice, jshort iMode, jshort iSecNr, jcharArray pKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1request(JNIEnv *env, jclass clazz, jint hdev, jshort cardMode, jintArray tag)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1anticoll(JNIEnv *env, jclass clazz, jint hdev, jshort iBcnt, jintArray pSnr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1select(JNIEnv *env, jclass clazz, jint lDevice, jint lSnr, jshortArray pSize)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1card_1str(JNIEnv *env, jclass clazz, jint lDevice, jshort iMode, jcharArray pSnr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1authentication(JNIEnv *env, jclass clazz, jint lDevice, jshort iMod, jshort iSec)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1write(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jcharArray pData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1write_1hex(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jcharArray szData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1read(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jcharArray pData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1read_1hex(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jcharArray szData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changeKey_1hex(JNIEnv *env, jclass clazz, jint lDevice, jshort secNr, jcharArray szKeyA, jcharArray szCtrlW, jcharArray szKeyB)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1initval(JNIEnv *env, jclass clazz, jint lDevice, jshort _Adr, jint lValue)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1increment(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jint lValue)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1decrement(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr, jint lValue)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1readval(JNIEnv *env, jclass clazz, jint lDevice, jshort _Adr, jintArray pValue)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1transfer(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1restore(JNIEnv *env, jclass clazz, jint lDevice, jshort iAdr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1halt(JNIEnv *env, jclass clazz, jint lDevice)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1reset(JNIEnv *env, jclass clazz, jint lDevice, jint mSec)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1anticoll2(JNIEnv *env, jclass clazz, jint lDevice, jbyte _Bcnt, jlongArray _Snr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1select2(JNIEnv *env, jclass clazz, jint lDevice, jlong _Snr)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1reset_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray rdata)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1apdu_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte slen, jbyteArray sdata, jbyteArray rlen, jbyteArray rdata)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1authen_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte keyNo, jbyteArray key, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1authen_1desfire_1aes(JNIEnv *env, jclass clazz, jint icdev, jbyte keyNo, jbyteArray key, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getver_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray version)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getAIDs_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray AIDS)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1selectApp_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray AID)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getKeySetting_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray setbuf)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getKeyver_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte keyNo, jbyteArray keyVer)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1createApp_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray AID, jbyte KeySetting, jbyte NumOfKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1delAID_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray AID)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changeKeySetting_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte newSet, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changeKey_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray sessionKey, jbyteArray curKey, jbyte keyNo, jbyteArray newkey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changeKey_1desfire_1aes(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray sessionKey, jbyteArray curKey, jbyte keyNo, jbyteArray newkey, jbyte keyVersion)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getFileIDs_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray fileIDs)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getFileProper(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyteArray rlen, jbyteArray fileProper)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changeFileSetting(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyte comSet, jbyteArray accessRight, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1createDataFile_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyte ComSet, jbyteArray AccessRight, jbyteArray FileSize)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1createBackupDataFile_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyte ComSet, jbyteArray AccessRight, jbyteArray FileSize)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1createValueFile_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyte ComSet, jbyteArray AccessRight, jbyteArray lowerLimit, jbyteArray upperLimit, jbyteArray value, jbyte creditEnabled)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1createCsyRecord_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jbyte comSet, jbyteArray AccessRight, jbyteArray RecordSize, jbyteArray MaxNum)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1delFile_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1write_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint offset, jint length, jbyteArray data, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1read_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint offset, jint length, jbyteArray revData, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1getvalue_1desfire(JNIEnv *env, jclass clazz, jint lDevice, jbyte fileNo, jintArray value, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1credit_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint value, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1debit_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint value, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1writeRecord_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint offset, jint length, jbyteArray data, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1readRecord_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo, jint offset, jint length, jbyteArray revData, jintArray SgRecordlen, jintArray rlen, jbyteArray sessionKey)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1clearRecord_1desfire(JNIEnv *env, jclass clazz, jint icdev, jbyte fileNo)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1commitTransfer_1desfire(JNIEnv *env, jclass clazz, jint lDevice)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1abortTransfer_1desfire(JNIEnv *env, jclass clazz, jint lDevice)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1formatPICC_1desfire(JNIEnv *env, jclass clazz, jint lDevice)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1pro_1reset(JNIEnv *env, jclass clazz, jint IDevice, jcharArray rlen, jcharArray rbuf)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1pro_1commandlink(JNIEnv *env, jclass clazz, jint IDevice, jshort slen, jcharArray sbuff, jcharArray rlen, jcharArray rbuf, jshort tt, jshort fg)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1rdCardStatus(JNIEnv *env, jclass clazz, jint ICDev, jintArray rSt)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1read_14442(JNIEnv *env, jclass clazz, jint ICDev, jshort Offset, jcharArray DataBuffer, jint len)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1write_14442(JNIEnv *env, jclass clazz, jint ICDev, jshort Offset, jcharArray DataBuffer, jint len)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1authentikey_14442(JNIEnv *env, jclass clazz, jint icdev, jshort _Adr, jint slen, jcharArray key)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changkey_14442(JNIEnv *env, jclass clazz, jint icdev, jshort _Adr, jint slen, jcharArray key)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1cntReadError_14442(JNIEnv *env, jclass clazz, jint icdev, jcharArray cntReadError)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1read_14428(JNIEnv *env, jclass clazz, jint ICDev, jshort Offset, jcharArray DataBuffer, jint len)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1write_14428(JNIEnv *env, jclass clazz, jint ICDev, jshort Offset, jcharArray DataBuffer, jint len)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1authentikey_14428(JNIEnv *env, jclass clazz, jint icdev, jcharArray key)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1changkey_14428(JNIEnv *env, jclass clazz, jint icdev, jcharArray key)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1cntReadError_14428(JNIEnv *env, jclass clazz, jint icdev, jcharArray cntReadError)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1cpureset(JNIEnv *env, jclass clazz, jint lDevice, jbyteArray rlen, jbyteArray revData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1setcpu(JNIEnv *env, jclass clazz, jint lDevice, jbyte iSeat)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1cpuapdu(JNIEnv *env, jclass clazz, jint lDevice, jbyte cmdLen, jbyteArray cmdBuf, jbyteArray rlen, jbyteArray revData)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_jcumf_umf_1javacall_fw_1config_1card(JNIEnv *env, jclass clazz, jint lDevice, jshort flags)
{
    return 0;
}
