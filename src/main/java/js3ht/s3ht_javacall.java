/*
 * Declares static Java bindings for a native library that is loaded once, when the class
 * initializes. Every method is native and has no Java body, so argument checks and results come
 * entirely from that library. Methods that take `icdev` act on a handle returned by the
 * port-initialization calls, and the results come back as short, int or long codes. Data moves
 * through caller-owned arrays that the native code reads or fills in place.
 */
package js3ht;

public class s3ht_javacall {

    static{
        // Native implementation of all methods below
        System.loadLibrary("FwS3Dll");
    }

    /**
     * Returns int, the same type as every `icdev` parameter below. Java `long` is 64-bit
     * regardless of platform.
     */
    public  native static int IC_InitPort(int port, long baud);

    /**
     * Same as `IC_InitPort`, but takes the port name as a char array.
     */
    public  native static int IC_InitPort_Ex(int port, char[] portName, long baud);

    public  native static short IC_ExitComm(int icdev);

    public native static short IC_Erase(int icdev, int offset, int length);

    /**
     * Java `char` is 16-bit, so each element of `data` is one UTF-16 unit. The length is passed
     * separately, and the array size is not checked on the Java side.
     */
    public native static short IC_Write(int icdev, int offset, int length, char[] data);

    /**
     * Arrays are passed by reference, so the native side can write the read bytes into the
     * caller's `data` array.
     */
    public native static short IC_Read(int icdev, int offset, int length, char[] data);

    public native static short IC_WriteProtection(int icdev, int offset, int length, char[] data);

    public native static short IC_ReadProtection(int icdev, int offset, int length, char[] data);

    /**
     * Takes no device handle, so this is a pure conversion from one array into the other.
     */
    public native static short asc2hex(char[] asc, char[] hex, int length);

    public native static short hex2asc(char[] hex, char[] asc, int length);

    public native static short IC_ReadVer(int icdev, char[] version);

    public native static short IC_Status(int icdev);

    public native static short IC_DevBeep(int icdev, int time);

    public native static short IC_Check_24Cxx(int icdev, char[] cardType);

    public native static short IC_Choose_24Cxx(int icdev);

    public native static short IC_Choose_24C64(int icdev);

    public native static short IC_Check_102(int icdev);

    public native static short IC_Choose_102(int icdev);

    public native static short IC_ReadErrorCnt_102(int icdev, char[] count);

    public native static short IC_CheckUserCode_102(int icdev, char[] code);

    public native static short IC_ChangeUserCode_102(int icdev, char[] code);

    public native static short IC_Check_4442(int icdev);

    public native static short IC_Choose_4442(int icdev);

    public native static short IC_ReadCount_SLE4442(int icdev);

    public native static short IC_CheckPass_SLE4442(int icdev, char[] password);

    public native static short IC_ChangePass_SLE4442(int icdev, char[] password);

    public native static short IC_Check_4428(int icdev);

    public native static short IC_Choose_4428(int icdev);

    public native static short IC_ReadCount_SLE4428(int icdev);

    public native static short IC_CheckPass_SLE4428(int icdev, char[] password);

    public native static short IC_ChangePass_SLE4428(int icdev, char[] password);

    public native static short IC_Choose_Cpu(int icdev);

    public native static short IC_SetCardSeat(int icdev, int seat);

    public native static short IC_CpuReset(int icdev, char[] responseLength, char[] response);

    /**
     * The single-element `int[]` acts as an out-parameter, letting the native code report the
     * response length. `IC_CpuReset` uses a `char[]` for the same purpose.
     */
    public native static short IC_CpuApdu(int icdev, int commandLength, char[] command, int[] responseLength, char[] response);

    /**
     * The FWCos methods return long, while the IC methods return short, so their result codes must
     * be compared at the wider type.
     */
    public native static long FWCosCreateMF(int icdev, char[] data, int length);

    public native static long FWCosCreateDF(int icdev, char[] fileId, char[] data, int length);

    public native static long FWCosCreateEndMF(int icdev);

    public native static long FWCosCreateEndDF(int icdev, char[] fileId);

    public native static long FWCosDeleteMF(int icdev);

    public native static long FWCosCreateEF(int icdev, char[] fileId, char[] fileType, char[] access, int size, int recordLength);

    public native static long FWCosSelectFile(int icdev, char[] fileId, char[] response);

    public native static long FWCosAppendRecord(int icdev, char[] fileId, char[] flags, int recordNumber, int length, char[] data);

    public native static long FWCosReadRecord(int icdev, char[] fileId, char[] recordNumber, char[] length, char[] data);

    public native static long FWCosUpdateRecord(int icdev, char[] fileId, char[] recordNumber, char[] mode, int offset, int length, char[] data);

    public native static long FWCosWriteKEY(int icdev, char[] keyType, char[] keyId, int usage, int length, char[] key);

    public native static long FWCosUpdateKEY(int icdev, char[] keyType, char[] keyId, int usage, int length, char[] key);

    /**
     * `length` is passed by value as one char, and `challengeLength` is a `long[]` out-parameter
     * for the size returned.
     */
    public native static long FWCosGetChallenge(int icdev, char length, char[] challenge, long[] challengeLength);

    public native static long FWCosExternalAuthentication(int icdev, char[] data, int length);

    public native static long FWCosVerify(int icdev, char[] pin, int length);

    public native static long FWCosGetData(int icdev, char[] tag, char[] data);

    public native static long FWCosUpdateBinary(int icdev, char[] fileId, char[] mode, char[] offset, int start, int length, char[] data);

    public native static long FWCosUpdateBinaryEx(int icdev, char[] fileId, char[] offset, int start, int length, char[] data);

    public native static long FWCosReadBinary(int icdev, char[] fileId, char[] offset, char[] length, char[] data);

    public native static long FWCosReadBinaryEx(int icdev, char[] offset, char[] length, char[] data);

    /**
     * Takes no device handle, so the setting applies to the whole library rather than to one port.
     */
    public native static long configLogFile(char[] path);
}
