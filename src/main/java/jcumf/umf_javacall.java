/*
 * Declares the Java side of the reader's native calls; no method body runs in Java, and each call
 * crosses JNI into the library, which is loaded once when the class is first initialized. If that
 * library is missing, the failure surfaces as an UnsatisfiedLinkError at that first use. Results
 * come back through the short or int return value and through the arrays passed in, which native
 * code can fill because Java passes array references; the caller allocates every such array. The
 * JNI type of each parameter fixes its width: char is 16-bit unsigned, byte 8-bit signed, short
 * 16-bit signed, int 32-bit and long 64-bit.
 */
package jcumf;

/**
 * JNI binding of the S8 reader's native library. Every method is a static native bound to the
 * library loaded below through the exported symbol Java_jcumf_umf_1javacall_<method>, where each
 * underscore in a name is escaped as _1. function_S8 hands each call here when the port chosen in
 * fw_init_ex is serial (port type 1).
 */
public class umf_javacall {

    static{
        // Native implementation of all methods below
        System.loadLibrary("umf");
    }

    /**
     * Under the escaping rule above, this method binds to the exported symbol
     * Java_jcumf_umf_1javacall_fw_1init_1ex. It returns an int, the same type every other method
     * here takes as its first parameter.
     */
    public native static int fw_init_ex(int portType, char[] fpath, int baud);

    /**
     * No method name is overloaded, so each one binds by the short symbol, without an argument
     * signature. The parameter types are therefore never checked at link time: a changed parameter
     * type would still bind but would no longer match what the native side reads.
     */
    public native static short fw_exit(int hdev);

    public native static short fw_getver(int hdev, char[] version);

    public native static short fw_beep(int hdev, short Msec);

    /**
     * Each element of a char[] buffer crosses as a 16-bit jchar, so a key byte such as 0xFF
     * travels as the char 0x00FF.
     */
    public native static short fw_load_key(int lDevice, short iMode, short iSecNr, char[] pKey);

    public native static short fw_request(int hdev, short cardMode, int[] tag);

    public native static short fw_anticoll(int hdev, short iBcnt, int[] pSnr);

    /**
     * Java passes primitives by value, so any primitive result beyond the return value can only
     * come back through a one-slot array such as pSize.
     */
    public native static short fw_select(int lDevice, int lSnr, short[] pSize);

    public native static short fw_card_str(int lDevice, short iMode, char[] pSnr);

    public native static short fw_authentication(int lDevice, short iMod, short iSec);

    public native static short fw_write(int lDevice, short iAdr, char[] pData);

    public native static short fw_write_hex(int lDevice, short iAdr, char[] szData);

    public native static short fw_read(int lDevice, short iAdr, char[] pData);

    public native static short fw_read_hex(int lDevice, short iAdr, char[] szData);

    public native static short fw_changeKey_hex(int lDevice, short secNr, char[] szKeyA, char[] szCtrlW, char[] szKeyB);

    public native static short fw_initval(int lDevice, short _Adr, int lValue);

    public native static short fw_increment(int lDevice, short iAdr, int lValue);

    public native static short fw_decrement(int lDevice, short iAdr, int lValue);

    public native static short fw_readval(int lDevice, short _Adr, int[] pValue);

    public native static short fw_transfer(int lDevice, short iAdr);

    public native static short fw_restore(int lDevice, short iAdr);

    public native static short fw_halt(int lDevice);

    public native static short fw_reset(int lDevice, int mSec);

    /**
     * _Bcnt is a signed byte, so a count above 127 must be passed as its two's-complement value,
     * for example 200 as -56. Each element of _Snr is a 64-bit long, unlike the int[] pSnr of
     * fw_anticoll.
     */
    public native static short fw_anticoll2(int lDevice, byte _Bcnt, long[] _Snr);

    /**
     * The serial number is a 64-bit long here, against the 32-bit int of fw_select.
     */
    public native static short fw_select2(int lDevice, long _Snr);

    /**
     * From here to fw_formatPICC_desfire the buffers are byte[], one signed byte per element,
     * unlike the char[] buffers of the calls above. A byte read back as -112 is 0x90 once it is
     * masked with 0xFF.
     */
    public native static short fw_reset_desfire(int lDevice, byte[] rlen, byte[] rdata);

    /**
     * slen is a signed byte as well, so an APDU longer than 127 bytes carries a negative length
     * value, for example 130 as -126.
     */
    public native static short fw_apdu_desfire(int lDevice, byte slen, byte[] sdata, byte[] rlen, byte[] rdata);

    public native static short fw_authen_desfire(int lDevice, byte keyNo, byte[] key, byte[] sessionKey);

    public native static short fw_authen_desfire_aes(int icdev, byte keyNo, byte[] key, byte[] sessionKey);

    public native static short fw_getver_desfire(int lDevice, byte[] rlen, byte[] version);

    public native static short fw_getAIDs_desfire(int lDevice, byte[] rlen, byte[] AIDS);

    public native static short fw_selectApp_desfire(int lDevice, byte[] AID);

    public native static short fw_getKeySetting_desfire(int lDevice, byte[] rlen, byte[] setbuf);

    public native static short fw_getKeyver_desfire(int lDevice, byte keyNo, byte[] keyVer);

    public native static short fw_createApp_desfire(int lDevice, byte[] AID, byte KeySetting, byte NumOfKey);

    public native static short fw_delAID_desfire(int lDevice, byte[] AID);

    public native static short fw_changeKeySetting_desfire(int lDevice, byte newSet, byte[] sessionKey);

    public native static short fw_changeKey_desfire(int lDevice, byte[] sessionKey, byte[] curKey, byte keyNo, byte[] newkey);

    public native static short fw_changeKey_desfire_aes(int lDevice, byte[] sessionKey, byte[] curKey, byte keyNo, byte[] newkey, byte keyVersion);

    public native static short fw_getFileIDs_desfire(int lDevice, byte[] rlen, byte[] fileIDs);

    public native static short fw_getFileProper(int lDevice, byte fileNo, byte[] rlen, byte[] fileProper);

    public native static short fw_changeFileSetting(int lDevice, byte fileNo, byte comSet, byte[] accessRight, byte[] sessionKey);

    public native static short fw_createDataFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] FileSize);

    public native static short fw_createBackupDataFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] FileSize);

    public native static short fw_createValueFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] lowerLimit, byte[] upperLimit, byte[] value, byte creditEnabled);

    public native static short fw_createCsyRecord_desfire(int lDevice, byte fileNo, byte comSet, byte[] AccessRight, byte[] RecordSize, byte[] MaxNum);

    public native static short fw_delFile_desfire(int lDevice, byte fileNo);

    public native static short fw_write_desfire(int icdev, byte fileNo, int offset, int length, byte[] data, byte[] sessionKey);

    public native static short fw_read_desfire(int icdev, byte fileNo, int offset, int length, byte[] revData, byte[] sessionKey);

    /**
     * The value comes back as a signed 32-bit int, so a stored pattern above 0x7FFFFFFF reads as
     * negative in Java.
     */
    public native static short fw_getvalue_desfire(int lDevice, byte fileNo, int[] value, byte[] sessionKey);

    public native static short fw_credit_desfire(int icdev, byte fileNo, int value, byte[] sessionKey);

    public native static short fw_debit_desfire(int icdev, byte fileNo, int value, byte[] sessionKey);

    public native static short fw_writeRecord_desfire(int icdev, byte fileNo, int offset, int length, byte[] data, byte[] sessionKey);

    public native static short fw_readRecord_desfire(int icdev, byte fileNo, int offset, int length, byte[] revData, int[] SgRecordlen, int[] rlen, byte[] sessionKey);

    public native static short fw_clearRecord_desfire(int icdev, byte fileNo);

    public native static short fw_commitTransfer_desfire(int lDevice);

    public native static short fw_abortTransfer_desfire(int lDevice);

    public native static short fw_formatPICC_desfire(int lDevice);

    /**
     * These CPU-card calls use char[] buffers, while fw_cpureset and fw_cpuapdu further down take
     * byte[] for the same kind of data.
     */
    public native static short fw_pro_reset(int IDevice, char[] rlen, char[] rbuf);

    public native static short fw_pro_commandlink(int IDevice, short slen, char[] sbuff, char[] rlen, char[] rbuf, short tt, short fg);

    public native static short fw_rdCardStatus(int ICDev, int[] rSt);

    /**
     * Offset is a signed 16-bit short, so offsets above 32767 cannot be expressed, while len is a
     * full int.
     */
    public native static short fw_read_4442(int ICDev, short Offset, char[] DataBuffer, int len);

    public native static short fw_write_4442(int ICDev, short Offset, char[] DataBuffer, int len);

    public native static short fw_authentikey_4442(int icdev, short _Adr, int slen, char[] key);

    public native static short fw_changkey_4442(int icdev, short _Adr, int slen, char[] key);

    public native static short fw_cntReadError_4442(int icdev, char[] cntReadError);

    public native static short fw_read_4428(int ICDev, short Offset, char[] DataBuffer, int len);

    public native static short fw_write_4428(int ICDev, short Offset, char[] DataBuffer, int len);

    public native static short fw_authentikey_4428(int icdev, char[] key);

    public native static short fw_changkey_4428(int icdev, char[] key);

    public native static short fw_cntReadError_4428(int icdev, char[] cntReadError);

    public native static short fw_cpureset(int lDevice, byte[] rlen, byte[] revData);

    public native static short fw_setcpu(int lDevice, byte iSeat);

    /**
     * cmdLen has the same signed-byte limit as slen in fw_apdu_desfire.
     */
    public native static short fw_cpuapdu(int lDevice, byte cmdLen, byte[] cmdBuf, byte[] rlen, byte[] revData);

    public native static short fw_config_card(int lDevice, short flags);
}
