package Lib.FWReader.S8;

import jcumf.umf_javacall;

/**
 * Every public method either hands its arguments to umf_javacall when mCurPortType is 0x01, or
 * builds the frame here through mProtocol.genSendBuf and sends it with common_transfer. The status
 * that comes back is returned as is, and 0 means success.
 */
public class function_S8{
	private protocol_S8 mProtocol;
	private char mCurPortType = 0x01;//0x01: call the native library
	/**
	 * bRedo and GL_PCB are static, so every instance and every thread shares one block state. The
	 * fw_apdu_desfire calls built on that state must follow one another in order.
	 */
	public static int bRedo = 0;
	public static char GL_PCB = 0x12;//为逻辑块传递状态的全局变量

	public short fw_authentication(int lDevice, short iMod, short iSec){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x44;
		char _cmd_usb = 0x44;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_authentication(lDevice, iMod, iSec);
		} else {
			int _userLen_serial = 3;
			int _userLen_usb = 2;
			_userData_serial[0] = _userData_usb[0] = (char)iMod;
			_userData_serial[1] = _userData_usb[1] = (char)iSec;
			// For sectors above 0x0f, only the serial payload is re-encoded; the usb payload keeps
			// the raw iSec. For example, iSec 0x12 gives 0x02, 0x48 and iSec 0x21 gives 0x01,
			// 0x90. Up to 0x0f, the third serial byte stays 0.
			if (iSec > 0x0f) {
				_userData_serial[1] = (char)((iSec % 16));
				_userData_serial[2] = (char)(iSec*4);
				if (iSec >= 0x20) {
					_userData_serial[2] = (char)((iSec % 16) * 0x10 + 0x80);
				}
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * The payload is the block address followed by 16 data bytes, so pData must hold at least 16
	 * elements.
	 */
	public short fw_write(int lDevice, short iAdr, char[] pData){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x47;
		char _cmd_usb = 0x47;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_write(lDevice, iAdr, pData);
		} else {
			int _userLen_serial = 17;
			int _userLen_usb = 17;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			for (i = 0; i < 16; i++) {
				_userData_serial[0 + 1 + i] = _userData_usb[0 + 1 + i] = pData[i];
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_write_hex(int lDevice, short iAdr, char[] szData){
		int[] pSN = new int[2];
		char[] arrData = new char[32];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_write_hex(lDevice, iAdr, szData);
		} else {
			// This returns 141 when szData is too short, and 0x7D when a_hex reports a nonzero
			// result.
			if (szData.length < 16) {
				return 141;
			}
			short st = (short)a_hex(arrData, szData, 16);
			if (st != 0x00) {
				return 0x7D;
			}
			st = fw_write(lDevice, iAdr, arrData);
			return st;
		}
	}
	
	public short fw_read(int lDevice, short iAdr, char[] pData){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x46;
		char _cmd_usb = 0x46;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_read(lDevice, iAdr, pData);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			// pData is filled only on status 0, and only its first 16 elements are written; on
			// failure it is left untouched.
			if (st == 0x00) {
				for (i = 0; i < 16; i++) {
					pData[i] = _rBuf[0 + i];
				}
				return st;
			} else {
				return st;
			}
		}
	}
	
	public short fw_read_hex(int lDevice, short iAdr, char[] szData){
		char[] arrData = new char[32];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_read_hex(lDevice, iAdr, szData);
		} else {
			// The hex text needs 32 characters for one 16-byte block; hex_a runs only after a
			// successful read.
			if (szData.length < 32) {
				return 141;
			}
			short st = fw_read(lDevice, iAdr, arrData);
			if (st == 0x00) {
				hex_a(szData, arrData, 32);
			}
			return st;
		}
	}
	
	/**
	 * This has no port-type branch of its own; fw_write picks the path. The 16-byte block is keyA
	 * at 0..5, ctrlW at 6..9 and keyB at 10..15, written to the last block of the sector. For
	 * example, secNr 2 writes block 11.
	 */
	public short fw_changeKey(int lDevice, short secNr, char[] keyA, char[] ctrlW, char[] keyB){
		short st = 0;
		short i = 0;
		char[] _userData = new char[128];
		if (keyA.length >= 6 && ctrlW.length >= 4 && keyB.length >= 6) {
			for (i = 0; i < 6; i++) {
				_userData[0 + i] = keyA[i];
				_userData[6 + 4 + i] = keyB[i];
			}
			for (i = 0; i < 4; i++) {
				_userData[6 + i] = ctrlW[i];
			}
			st = fw_write(lDevice, (short)(secNr * 4 + 3), _userData);
			return st;
		} else {
			return 141;
		}
		
	}
	
	public short fw_changeKey_hex(int lDevice, short secNr, char[] szKeyA, char[] szCtrlW, char[] szKeyB){
		int[] pSN = new int[2];
		char[] arrKeyA = new char[32];
		char[] arrCtrlW = new char[32];
		char[] arrKeyB = new char[32];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_changeKey_hex(lDevice, secNr, szKeyA, szCtrlW, szKeyB);
		} else {
			// The sizes are twice the byte counts of fw_changeKey: 12, 8 and 12 characters for 6,
			// 4 and 6 bytes.
			if (szKeyA.length >= 12 && szCtrlW.length >= 8 && szKeyB.length >= 12) {
				a_hex(arrKeyA, szKeyA, 6);
				a_hex(arrCtrlW, szCtrlW, 4);
				a_hex(arrKeyB, szKeyB, 6);
				short st = fw_changeKey(lDevice, secNr, arrKeyA, arrCtrlW, arrKeyB);
				return st;
			} else {
				return 141;
			}
		}
	}
	
	public short fw_initval(int lDevice, short _Adr, int lValue){
		char[] wData = new char[17];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_initval(lDevice, _Adr, lValue);
		} else {
			// value block: value, inverted value, value, then address, inverted address, address, inverted address
			for (int i = 0; i < 4; i++) {
				// The value is stored least significant byte first. For example, 0x01020304 gives
				// 04 03 02 01 at 0..3 and again at 8..11.
				wData[8 + i] = wData[0 + i] = (char)(lValue >> (8 * i));
				wData[4 + i] = (char)(~lValue >> (8 * i));
			}
			// The address pairs alternate plain and inverted. For example, _Adr 5 gives 05 FA 05
			// FA in bytes 12..15.
			wData[12] = wData[12+2] = (char)_Adr;
			wData[12+1] = wData[12+3] = (char)((~_Adr)&0xff);
			return fw_write(lDevice, _Adr, wData);
		}
	}
	
	public short fw_increment(int lDevice, short iAdr, int lValue){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x48;
		char _cmd_usb = 0x48;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_increment(lDevice, iAdr, lValue);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			// Address first, then the value least significant byte first; fw_decrement uses the
			// same layout.
			for (i = 0; i < 4; i++) {
				_userData_serial[0 + 1 + i] = _userData_usb[0 + 1 + i] = (char)(lValue >> (8 * i));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_decrement(int lDevice, short iAdr, int lValue){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x49;
		char _cmd_usb = 0x49;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_decrement(lDevice, iAdr, lValue);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			for (i = 0; i < 4; i++) {
				_userData_serial[0 + 1 + i] = _userData_usb[0 + 1 + i] = (char)(lValue >> (8 * i));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_readval(int lDevice, short _Adr, int[] pValue){
		short flag = 0;
		char[] rData = new char[17];
		int pVal = 0;
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_readval(lDevice, _Adr, pValue);
		} else {
			flag = fw_read(lDevice, _Adr, rData);
			if (flag == 0) {
				for (int i = 0; i < 4; i++) {
					// The value is rebuilt from bytes 0..3, least significant first, the same
					// order fw_initval writes. pValue is left unchanged on failure.
					pVal += ((rData[i] & 0xFF) << (8 * i));
				}
				pValue[0] = pVal;
			} else {
				return flag;
			}
			return 0;
		}
	}
	
	public short fw_transfer(int lDevice, short iAdr){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x4B;
		char _cmd_usb = 0x4B;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_transfer(lDevice, iAdr);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_restore(int lDevice, short iAdr){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x4a;
		char _cmd_usb = 0x4a;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_restore(lDevice, iAdr);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_halt(int lDevice){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x45;
		char _cmd_usb = 0x45;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_halt(lDevice);
		} else {
			int _userLen_serial = 0;
			int _userLen_usb = 0;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_reset(int lDevice, int mSec){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x4E;
		char _cmd_usb = 0x4E;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_reset(lDevice, mSec);
		} else {
			// Only the low 16 bits of mSec are sent. For example, 500 (0x01F4) is sent as 01 F4.
			int _userLen_serial = 2;
			int _userLen_usb = 2;
			// high byte first
			for (i = 0; i < 2; i++) {
				_userData_serial[0 + i] = _userData_usb[0 + i] = (char)(mSec >> (8 * (2 - 1 - i)));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_read_ultralt(int lDevice, short ipage, char[] pData){
		char[] _rbuf = new char[128];
		// A full 16-byte block is read into _rbuf, and only the first 4 bytes are returned; pData
		// needs at least 4 elements.
		short st = fw_read(lDevice, ipage, _rbuf);
		if (st != 0) {
			return st;
		}
		for (short i = 0; i < 4; i++) {
			pData[i] = _rbuf[i];
		}
		return 0;
	}
	
	public short fw_write_ultralt(int lDevice, short ipage, char[] wpData){
		char[] _wbuf = new char[17];
		// The last 12 of the 16 bytes sent are zero.
		for (short i = 0; i < 4; i++) {
			_wbuf[i] = wpData[i];
		}
		short st = fw_write(lDevice, ipage, _wbuf);
		return st;
	}
	
	public short fw_anticoll2(int lDevice, byte _Bcnt, long[] _Snr){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x0;
		char _cmd_usb = 0xB2;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_anticoll2(lDevice, _Bcnt, _Snr);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			// Only the usb payload is filled here; the serial command is 0x0.
			_userData_usb[0] = (char)_Bcnt;
			_userData_usb[0 + 1] = 0x50;
			_userData_usb[0 + 1 + 1] = 0x0;
			_userData_usb[0 + 1 + 1 + 1] = 0x0;
			_userData_usb[0 + 1 + 1 + 1 + 1] = 0x0;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if ((st == 0x0)) {
				// A zero status with an empty reply is reported as -6.
				if (_rLen[0] != 0) {
					_Snr[0] = 0;
					for (i = 0; i < 4; i++) {
						// The serial number is read least significant byte first. For example,
						// reply bytes 11 22 33 44 give 0x44332211.
						_Snr[0] += (long)((_rBuf[3 - i] & 0xff) << (8 * (3 - i)));
					}
					return st;
				}
				st = -6;
				return st;
			} else {
				return st;
			}
		}
	}
	
	public short fw_select2(int lDevice, long _Snr){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x0;
		char _cmd_usb = 0xB3;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_select2(lDevice, _Snr);
		} else {
			int _userLen_serial = 4;
			int _userLen_usb = 4;
			for (i = 0; i < 4; i++) {
				// This sends the low 4 bytes of _Snr least significant first, the same order
				// fw_anticoll2 uses to build it.
				_userData_serial[0 + i] = _userData_usb[0 + i] = (char)((_Snr >> 8 * i) & 0xFF);
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_reset_desfire(int lDevice, byte[] rlen, byte[] rdata){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x0;
		char _cmd_usb = 0xA5;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		if (mCurPortType == 0x01) {
			return umf_javacall.fw_reset_desfire(lDevice, rlen, rdata);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_usb[0] = (char)(0x60);
			_userData_serial[0] = (char)(0x50);
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if (st == 0x0) {
				rlen[0] = (byte)_rLen[0];
				// rdata must hold _rLen bytes; the length is stored as a byte.
				for (i = 0; i < rlen[0]; i++) {
					rdata[i] = (byte)_rBuf[0 + i];
				}
				// A successful reset sets the block state back to 0x02 for the next
				// fw_apdu_desfire.
				GL_PCB = 0x02;
				return st;
			} else {
				return st;
			}
		}
	}
	
	/**
	 * Commands up to maxCmdLen (0x3A, 58 bytes) go out as one frame; longer ones are split and
	 * sent through recursive calls. The block state in GL_PCB and bRedo carries from one call to
	 * the next.
	 */
	public short fw_apdu_desfire(int lDevice, byte slen, byte[] sdata, byte[] rlen, byte[] rdata){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x0;
		char _cmd_usb = 0xA6;
		char[] _userData_serial = new char[128];
		// The usb payload is tt, length, 0, GL_PCB and then the command, which is 4 header bytes
		// plus slen.
		char[] _userData_usb = new char[4 + slen + 2];
		char[] _cmdBuf = new char[8 + slen + 2];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		char tt = 0x07;
		char FG = 0x3C;
		char seclen = 0x18;
		char maxCmdLen = (char)(FG - 2);
		int rOffset = 3;
		byte[] fdele_2 = {1,};
		int j = 0;
		int times = 0;	//需要发送的帧的个数
		byte[] tmpBuf = new byte[128];
		if ((mCurPortType == 0x01)) {
			return umf_javacall.fw_apdu_desfire(lDevice, slen, sdata, rlen, rdata);
		} else {
			if (slen <= maxCmdLen) {
				int _userLen_serial = slen + 3;
				int _userLen_usb = slen + 4;
				_userData_usb[0] = (char)(tt);
				_userData_usb[0 + 1] = (char)(slen + 2);
				_userData_usb[0 + 1 + 1] = (char)0;
				_userData_usb[0 + 1 + 1 + 1] = (char)GL_PCB;
				for (i = 0; i < slen; i++) {
					_userData_usb[0 + 1 + 1 + 1 + 1 + i] = (char)sdata[i];
				}
				mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
				st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
				if ((st == 0x0)) {	//判断返回指令是否正确
					if (_rLen[0] < rOffset) {	//判断返回数据是否有效
						return -6;
					}
					// The first rOffset reply bytes are not passed to the caller. A reply shorter
					// than that returns -6 and leaves rlen unchanged.
					rlen[0] = (byte)(_rLen[0] - rOffset);
					for (i = 0; i < rlen[0]; i++) {
						rdata[i] = (byte)_rBuf[rOffset + i];
					}
				}
				// toggle the block number bit
				if ((GL_PCB & 0x01) != 0) {
					GL_PCB &= ~0x01;
				} else {
					GL_PCB |= 0x01;
				}
				// This inspects the reply bytes at index 2 and 3. A match arms bRedo and sets
				// GL_PCB to 0xF2; otherwise the top three bits are cleared. The first normal reply
				// after a repeat sets GL_PCB back to 0x02.
				if (0xF2 == _rBuf[rOffset - 1] && 0x01 == _rBuf[rOffset]) {
					bRedo = 1;
					GL_PCB = 0xF2;
				} else {
					GL_PCB &= ~0xE0;
					if (1 == bRedo) {
						GL_PCB = 0x02;
					}
					bRedo = 0;
				}
			} else {
				// split into frames of at most maxCmdLen bytes, chained via PCB bit 0x10
				times = slen / maxCmdLen;
				if ((slen % maxCmdLen) != 0) {
					times++;
				}
				for (j = 0; j < times; j++) {
					short flag;
					if (j != times - 1) {
						GL_PCB |= 0x10;
						for (i = 0; i < maxCmdLen; i++) {
							tmpBuf[i] = sdata[maxCmdLen * j + i];
						}
						// Each slice fits in one frame, so the recursive call takes the
						// single-frame branch and runs its own repeat loop before returning.
						flag = fw_apdu_desfire(lDevice, (byte)maxCmdLen, tmpBuf, rlen, rdata);
					} else {
						GL_PCB &= ~0x10;
						for (i = 0; i < slen - maxCmdLen * (times - 1); i++) {
							tmpBuf[i] = sdata[maxCmdLen * j + i];
						}
						flag = fw_apdu_desfire(lDevice, (byte)(slen - maxCmdLen * (times - 1)), tmpBuf, rlen, rdata);
					}
					// The first failing frame ends the chain; frames already sent are not
					// repeated.
					if (flag != 0) {
						return flag;
					}
				}
			}
		}
		// keep answering while the card requests a repeat
		while (1 == bRedo) {
			short flag;
			// In state 0xF2, the reply is the one byte in fdele_2. Otherwise an empty frame is
			// sent; with slen 0, the null sdata is never read.
			if (0xF2 == GL_PCB) {
				flag = fw_apdu_desfire(lDevice, (byte)(1), fdele_2, rlen, rdata);
			} else {
				flag = fw_apdu_desfire(lDevice, (byte)(0), null, rlen, rdata);
			}
			// The loop ends only when a recursive call clears bRedo or a transfer fails.
			if (0 != flag) {
				return flag;
			}
		}
		return 0;
	}
	
}
