/*
 * Wraps the command set of a card reader on Android. Nearly every public fw_ method either passes
 * its arguments to the native umf_javacall library when mCurPortType is PT_SERIAL, or builds a
 * serial payload and a USB payload, has protocol_S8.genSendBuf frame them, sends the frame with
 * common_transfer and returns that status. fw_init_ex must run first, because it fixes the branch
 * each later call on the instance takes. Compound calls are layered: fw_card chains request,
 * anticoll and select, and the desfire methods all go through fw_apdu_desfire, whose block state
 * lives in the static GL_PCB and bRedo fields. Authentication sets the static KeyType and
 * gKeySetting and hands a session key back to the caller, who passes it to the later encrypted
 * file and value calls.
 */
package Lib.FWReader.S8;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.content.Context;

import jcumf.umf_javacall;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Each instance owns one protocol_S8 and its own CPU-card fields (ApduFlag, gl_protocol_type and
 * the fTAi to fTDi flags). The desfire and PCB state is held in static fields, so every instance
 * in the process reads and writes the same GL_PCB, bRedo, KeyType, gKeySetting and bPICCKEY.
 */
public class function_S8
{
	/**
	 * Created once in the constructor with the host Context. fw_init_ex opens it and fw_exit
	 * closes it for non-serial ports, and every protocol-path command is framed by its genSendBuf
	 * and exchanged by its common_transfer.
	 */
	private protocol_S8 mProtocol;
	/**
	 * Only PT_SERIAL is ever compared by value, so any port type other than 1 that is passed to
	 * fw_init_ex, including this one, selects the protocol_S8 path.
	 */
	public static final char PT_USB = 2;
	public static final char PT_SERIAL = 1;
	/**
	 * Holds the type from the last fw_init_ex, so one instance drives one open device. Before any
	 * init every call takes the serial branch.
	 * PT_SERIAL hands the calls to the native library; the ISO 15693 and type B calls after
	 * fw_config_card, which the library lacks, return -1 for it.
	 */
	private char mCurPortType = PT_SERIAL;	//0x01: call the native library; current port type
	/**
	 * Values of KeyType. fw_authen_desfire and fw_selectApp_desfire store T_DES and
	 * fw_authen_desfire_aes stores T_AES. Under T_AES, several reply parsers drop 8 trailing
	 * bytes, and the change-key methods pick their CRC and cipher routines by this value.
	 */
	public static final char T_DES = 0x0A;
	public static final char T_AES = 0xAA;
	/**
	 * Static, so the flag is shared by every instance. fw_apdu_desfire sets it to 1 when the
	 * reply's PCB byte is FDEL and the first data byte is 1, and clears it on any other reply.
	 * While it is 1, the loop at the end of fw_apdu_desfire keeps sending follow-up frames.
	 */
	public static int bRedo = 0; // Has Redo
	/**
	 * Copied into the PCB position of every frame that fw_apdu_desfire and _mf30w_pro_apdu_base
	 * build. fw_reset_desfire and fw_pro_reset set it to 0x02. Each exchange toggles bit 0, bit
	 * 0x10 marks a chained outgoing piece, and FDEL is stored when the card's wait request must be
	 * answered.
	 */
	public static char GL_PCB = 0x12;//为逻辑块传递状态的全局变量
	/**
	 * Static session state. It tells the desfire reply parsers whether an 8-byte tail follows the
	 * data, and it tells the change-key methods which CRC and cipher to use. Authentication and
	 * application selection set it, and fw_changeKey_desfire_aes resets it to T_DES after changing
	 * the key in use.
	 */
	public static char KeyType = T_DES;
	/**
	 * Both authentication methods fill it from the first two bytes returned by
	 * fw_getKeySetting_desfire. The change-key methods compare the high nibble of byte 0 with 0x0E
	 * and with keyNo to decide between sending the new key with a CRC and sending it XORed with
	 * the current key.
	 */
	public static byte[] gKeySetting = new byte[2];
	/**
	 * Starts true. fw_selectApp_desfire sets it to true only when all three AID bytes it sent are
	 * 0, and to false otherwise. The change-key methods combine it with KeyType to choose between
	 * the 2-byte CRC and CRC32, between the two cipher paths, and the key-number byte.
	 */
	public static boolean bPICCKEY = true;
	/**
	 * Mode argument for pl_javacall.ComputeCrc. Every CRC computed in this class passes CRC_A.
	 * CRC_B is declared alongside but not passed anywhere in this class.
	 */
	public static final int CRC_A = 1;
	public static final int CRC_B = 2;
	/**
	 * PCB value that, together with a first data byte of 1, marks a wait request in a reply. Both
	 * APDU paths compare the reply's PCB byte with it and then store it in GL_PCB, so the next
	 * frame carries it back along with the single data byte 1.
	 */
	public static final char FDEL = 0xF2;
	/**
	 * Until fw_init_ex runs, mCurPortType keeps its initial PT_SERIAL, so every command made
	 * before that goes to the native library.
	 */
	public function_S8(Context hostCtx)
	{
		mProtocol = new protocol_S8(hostCtx);	
		test_tripledecry_cbc();
	}
	private void test_tripledecry_cbc()
	{		
		char[] pKey = new char[32];		
		char[] icv = new char[32];
		char[] rndb_hex = new char[]{'8','B','2','0','4','4','3','5','5','E','3','1','8','3','B','2'};
		
		char[] rndb = new char[138];
		char[] catRndABhex = new char[]{'2','9','2','3','b','e','8','4','e','1','6','c','d','6','a','e',
									'6','2','4','8','4','7','0','1','b','8','d','3','7','5','f','5'};		
		
		char[] cmdSendRndAB = new char[128];	
		// The length arguments count hex characters, not bytes: 16 characters stand for 8 bytes
		// and 32 for 16. fw_authen_desfire passes its hex-converted randoms to the same two
		// routines in the same way.
		int st = pl_javacall.tripledecry_CBC(pKey, icv, rndb_hex, 16, rndb);
		st = pl_javacall.tripledecry_CBC_sendMode(pKey,icv,catRndABhex,32,cmdSendRndAB);
	}
	/**
	 * Passes the transfer chunk size and the vendor and product IDs to protocol_S8 unchanged. The
	 * native serial path never receives these values.
	 */
	public void SetTransPara(int usbTransLenOnce,int vendorID,int productID)
	{		
		mProtocol._setTransPara(usbTransLenOnce,vendorID,productID);
	}
	/**
	 * Stores the port type before opening, so every later call on this instance branches the same
	 * way. mCurPortType keeps the new value even when the open fails. The returned status is
	 * whatever the chosen open returns.
	 */
	public int fw_init_ex(int portType,  char[] fpath, int baud)
	{				
		int st = 0;
		mCurPortType = (char)portType;
		if(mCurPortType == PT_SERIAL)
		{
			st = umf_javacall.fw_init_ex(portType,fpath,baud);
		}else
			st = mProtocol.protocol_open(portType, fpath, baud);
		return st;
	}
	/**
	 * Chooses the close routine by the stored port type, matching the open done by fw_init_ex.
	 * mCurPortType is not changed, so calls made after fw_exit still take the same branch.
	 */
	public void fw_exit(int hdev)
	{	
		if(mCurPortType == PT_SERIAL)
		{
			umf_javacall.fw_exit(hdev);
		}
		else
		{
			mProtocol.protocol_close(hdev);
		}
	}
	
	/**
	 * Converts hex text into bytes. Callers pass the byte count, which is half the number of
	 * characters: fw_write_hex passes 16 for 32 characters and fw_changeKey_hex passes 6 for 12. A
	 * nonzero result is treated by the callers as text that is not hex.
	 */
	public int a_hex(char[] strasc,char[] strhex,int lenASC)
	{
		Convert	obj_convert = new Convert();
		return obj_convert.asc2hex(strhex,strasc,lenASC);
	}
	
	/**
	 * Converts bytes into hex text. lenHex counts output characters and is halved before
	 * Convert.hex2asc, so fw_read_hex passes 32 to turn 16 bytes into 32 characters, and
	 * fw_card_str passes 8 for a 4-byte serial number.
	 */
	public int hex_a(char[] strhex,char[] strasc,int lenHex)
	{
		Convert	obj_convert = new Convert();
		return obj_convert.hex2asc(strasc,strhex,lenHex/2);
	}
	/**
	 * On the protocol path it sends a command with an empty payload and copies every reply entry
	 * into version. A zero status with an empty reply is reported as ERR_S8_EXECMD. version must
	 * hold at least as many entries as the reply.
	 */
	public short fw_getver(int hdev, char[] version)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = 'O';
		char _cmd_usb = 0x80;
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];
		int _userLen_serial ;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_getver(hdev, version);
		}
		_userLen_serial = 0;
		_userLen_usb = 0;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		// Writes a terminator after the reply in the local buffer only. The copy into version
		// stops at _rLen[0], so version receives no terminator from this method.
		_rBuf[_rLen[0]] = 0;
		if (st == 0)
		{
			if (_rLen[0] != 0)
				for (i = 0; i < _rLen[0]; i++)
					version[i] = _rBuf[i];
			else
				st = protocol_S8.ERR_S8_EXECMD;
		}
		return st;
	}
	/**
	 * The payload is two bytes taken from Msec. Only the protocol path uses them; the native call
	 * receives Msec cast to short.
	 */
	public short fw_beep(int hdev, int Msec)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = '6';
		char _cmd_usb = 'W';
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];
		int _userLen_serial;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_beep(hdev, (short)Msec);
		}
		_userLen_serial = 2;
		_userLen_usb = 2;
		// Entry 0 holds Msec and entry 1 holds Msec shifted right by 8, so the low byte comes
		// first. For 500 (0x01F4), entry 1 is 0x01 and entry 0 has the low byte 0xF4.
		for(i=0;i<2;i++)
			_userData_serial[i] = _userData_usb[i] = (char)(Msec>>(8*i));
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);	
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;
	}
	/**
	 * Builds the two 16-byte key blocks that fw_load_key sends. Bytes 0-5 come from a per-sector
	 * table and are the same in both variants. Bytes 6-7 and 14-15 are fixed and differ per
	 * variant. Bytes 8-11 carry key bytes 0-3, plain for serial and passed through fwcom_tea for
	 * USB, and bytes 12-13 carry key bytes 4-5. A sector outside 0-15 leaves bytes 0-5 zero.
	 */
	public void fw_reset_loadkey_para(short _SecNr, char[] _NKey, char[]  pOutKey_serial, char[] pOutKey_usb)
	{
		
		char[] usb_buf = new char[64];
		char[] serial_buf = new char[64];
		char[] prehex = new char[64];
		int tempuint[] = new int[16];	
		int kWithUsb[]={0x00,0x00,0x00,0x00};
		
		switch (_SecNr)
		{
		case 0: usb_buf[0] = 0xBD; serial_buf[0] = 0xBD; usb_buf[1] = 0xDE; serial_buf[1] = 0xDE; usb_buf[2] = 0x6F; serial_buf[2] = 0x6F; usb_buf[3] = 0x37; serial_buf[3] = 0x37;	usb_buf[4] = 0x83; serial_buf[4] = 0x83;	 usb_buf[5] = 0x83; serial_buf[5] = 0x83; break;
		case 1: usb_buf[0] = 0x14; serial_buf[0] = 0x14; usb_buf[1] = 0x8A; serial_buf[1] = 0x8A; usb_buf[2] = 0xC5; serial_buf[2] = 0xC5; usb_buf[3] = 0xE2; serial_buf[3] = 0xE2;	usb_buf[4] = 0x28; serial_buf[4] = 0x28;	 usb_buf[5] = 0x28; serial_buf[5] = 0x28; break;
		case 2: usb_buf[0] = 0x7D; serial_buf[0] = 0x7D; usb_buf[1] = 0x3E; serial_buf[1] = 0x3E; usb_buf[2] = 0x9F; serial_buf[2] = 0x9F; usb_buf[3] = 0x4F; serial_buf[3] = 0x4F;	usb_buf[4] = 0x95; serial_buf[4] = 0x95;	 usb_buf[5] = 0x95; serial_buf[5] = 0x95; break;
		case 3: usb_buf[0] = 0xAD; serial_buf[0] = 0xAD; usb_buf[1] = 0xD6; serial_buf[1] = 0xD6; usb_buf[2] = 0x6B; serial_buf[2] = 0x6B; usb_buf[3] = 0x35; serial_buf[3] = 0x35;	usb_buf[4] = 0xC8; serial_buf[4] = 0xC8;	 usb_buf[5] = 0xC8; serial_buf[5] = 0xC8; break;
		case 4: usb_buf[0] = 0xDF; serial_buf[0] = 0xDF; usb_buf[1] = 0xEF; serial_buf[1] = 0xEF; usb_buf[2] = 0x77; serial_buf[2] = 0x77; usb_buf[3] = 0xBB; serial_buf[3] = 0xBB;	usb_buf[4] = 0xE4; serial_buf[4] = 0xE4;	 usb_buf[5] = 0xE4; serial_buf[5] = 0xE4; break;
		case 5: usb_buf[0] = 0x09; serial_buf[0] = 0x09; usb_buf[1] = 0x84; serial_buf[1] = 0x84; usb_buf[2] = 0x42; serial_buf[2] = 0x42; usb_buf[3] = 0x21; serial_buf[3] = 0x21;	usb_buf[4] = 0xBC; serial_buf[4] = 0xBC;	 usb_buf[5] = 0xBC; serial_buf[5] = 0xBC; break;
		case 6: usb_buf[0] = 0x5F; serial_buf[0] = 0x5F; usb_buf[1] = 0xAF; serial_buf[1] = 0xAF; usb_buf[2] = 0xD7; serial_buf[2] = 0xD7; usb_buf[3] = 0xEB; serial_buf[3] = 0xEB;	usb_buf[4] = 0xA5; serial_buf[4] = 0xA5;	 usb_buf[5] = 0xA5; serial_buf[5] = 0xA5; break;
		case 7: usb_buf[0] = 0x29; serial_buf[0] = 0x29; usb_buf[1] = 0x14; serial_buf[1] = 0x14; usb_buf[2] = 0x8A; serial_buf[2] = 0x8A; usb_buf[3] = 0xC5; serial_buf[3] = 0xC5;	usb_buf[4] = 0x9F; serial_buf[4] = 0x9F;	 usb_buf[5] = 0x9F; serial_buf[5] = 0x9F; break;
		case 8: usb_buf[0] = 0xFA; serial_buf[0] = 0xFA; usb_buf[1] = 0xFD; serial_buf[1] = 0xFD; usb_buf[2] = 0xFE; serial_buf[2] = 0xFE; usb_buf[3] = 0x7F; serial_buf[3] = 0x7F;	usb_buf[4] = 0xFF; serial_buf[4] = 0xFF;	 usb_buf[5] = 0xFF; serial_buf[5] = 0xFF; break;
		case 9: usb_buf[0] = 0x73; serial_buf[0] = 0x73; usb_buf[1] = 0x39; serial_buf[1] = 0x39; usb_buf[2] = 0x9C; serial_buf[2] = 0x9C; usb_buf[3] = 0xCE; serial_buf[3] = 0xCE;	usb_buf[4] = 0xBE; serial_buf[4] = 0xBE;	 usb_buf[5] = 0xBE; serial_buf[5] = 0xBE; break;
		case 10: usb_buf[0] = 0xFC; serial_buf[0] = 0xFC; usb_buf[1] = 0x7E; serial_buf[1] = 0x7E; usb_buf[2] = 0xBF; serial_buf[2] = 0xBF; usb_buf[3] = 0xDF; serial_buf[3] = 0xDF;	usb_buf[4] = 0xBF; serial_buf[4] = 0xBF;	 usb_buf[5] = 0xBF; serial_buf[5] = 0xBF; break;
		case 11: usb_buf[0] = 0xCF; serial_buf[0] = 0xCF; usb_buf[1] = 0xE7; serial_buf[1] = 0xE7; usb_buf[2] = 0x73; serial_buf[2] = 0x73; usb_buf[3] = 0x39; serial_buf[3] = 0x39;	usb_buf[4] = 0x51; serial_buf[4] = 0x51;	 usb_buf[5] = 0x51; serial_buf[5] = 0x51; break;
		case 12: usb_buf[0] = 0xF7; serial_buf[0] = 0xF7; usb_buf[1] = 0xFB; serial_buf[1] = 0xFB; usb_buf[2] = 0x7D; serial_buf[2] = 0x7D; usb_buf[3] = 0x3E; serial_buf[3] = 0x3E;	usb_buf[4] = 0x5A; serial_buf[4] = 0x5A;	 usb_buf[5] = 0x5A; serial_buf[5] = 0x5A; break;
		case 13: usb_buf[0] = 0xF2; serial_buf[0] = 0xF2; usb_buf[1] = 0x79; serial_buf[1] = 0x79; usb_buf[2] = 0x3C; serial_buf[2] = 0x3C; usb_buf[3] = 0x1E; serial_buf[3] = 0x1E;	usb_buf[4] = 0x8D; serial_buf[4] = 0x8D;	 usb_buf[5] = 0x8D; serial_buf[5] = 0x8D; break;
		case 14: usb_buf[0] = 0xCF; serial_buf[0] = 0xCF; usb_buf[1] = 0xE7; serial_buf[1] = 0xE7; usb_buf[2] = 0x73; serial_buf[2] = 0x73; usb_buf[3] = 0x39; serial_buf[3] = 0x39;	usb_buf[4] = 0x45; serial_buf[4] = 0x45;	 usb_buf[5] = 0x45; serial_buf[5] = 0x45; break;
		case 15: usb_buf[0] = 0xB7; serial_buf[0] = 0xB7; usb_buf[1] = 0xDB; serial_buf[1] = 0xDB; usb_buf[2] = 0x6D; serial_buf[2] = 0x6D; usb_buf[3] = 0xB6; serial_buf[3] = 0xB6;	usb_buf[4] = 0x7D; serial_buf[4] = 0x7D;	 usb_buf[5] = 0x7D; serial_buf[5] = 0x7D; break;
		default: break;
		}
		// The fixed bytes are written after the switch, so they are present whatever sector was
		// given.
		usb_buf[6] = 0x78;
		usb_buf[7] = 0xEF;
		serial_buf[6] = 0x8C;
		serial_buf[7] = 0xF0;

		prehex[0] = _NKey[0];
		prehex[1] = _NKey[1];
		prehex[2] = _NKey[2];
		prehex[3] = _NKey[3];

		// USB variant carries the first four key bytes TEA-encrypted
		tempuint[0] = prehex[0];
		// Packs key bytes 0 and 1 into tempuint[0] and bytes 2 and 3 into tempuint[1] as
		// big-endian 16-bit words, so key bytes 0x12, 0x34 give 0x1234. After fwcom_tea runs, the
		// two words are read back from tempuint.
		tempuint[0] = (tempuint[0] << 8) + prehex[1];
		tempuint[1] = prehex[2];
		tempuint[1] = (tempuint[1] << 8) + prehex[3];
		pl_javacall.fwcom_tea(kWithUsb, ' ', tempuint);
		// Splits each word back into its high byte and then its low byte, the same order used for
		// packing, so the USB block carries the transformed words in key order.
		usb_buf[8] = (char)(tempuint[0] >> 8);
		usb_buf[9] = (char)(tempuint[0] & 0xFF);
		usb_buf[10] = (char)(tempuint[1] >> 8);
		usb_buf[11] = (char)(tempuint[1] & 0xFF);
		
		for (int i = 0; i < 4; i++)
		{
			serial_buf[8 + i] = _NKey[i];
		}

		for (int i = 0; i < 2; i++)
		{
			usb_buf[12 + i] = _NKey[4 + i];
			serial_buf[12 + i] = _NKey[4 + i];
		}

		usb_buf[14] = 0x8E;
		usb_buf[15] = 0xC9;
		serial_buf[14] = 0x0C;
		serial_buf[15] = 0x00;

		// Exactly 16 entries go into each output, so both output arrays must hold at least 16.
		// Only the first six entries of _NKey are read.
		for (int i = 0; i < 16; i++)
		{
			pOutKey_serial[i] = serial_buf[i];
			pOutKey_usb[i] = usb_buf[i];
		}
	}
	/**
	 * The protocol payload is the mode byte, the sector byte and the 16-byte block from
	 * fw_reset_loadkey_para, 18 bytes in both variants. pKey must supply six key bytes, and iSecNr
	 * also selects the table row used for bytes 0-5.
	 */
	public short fw_load_key(int lDevice, short iMode, short iSecNr, char[] pKey)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = 'L';
		char _cmd_usb = ',';
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];			
		char[] _userData_serial_t = new char[128];
		char[] _userData_usb_t = new char[128];
		int _userLen_serial;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_load_key(lDevice, iMode,iSecNr,pKey);
		}
		_userLen_serial = 2+16;
		_userLen_usb = 2+16;
		_userData_usb[0] = _userData_serial[0] = (char)iMode;
		_userData_usb[1] = _userData_serial[1] = (char)iSecNr;
		fw_reset_loadkey_para(iSecNr, pKey, _userData_serial_t, _userData_usb_t);
		for(i=0;i<16;i++){
			_userData_usb[2+i] = _userData_usb_t[i];
			_userData_serial[2+i] = _userData_serial_t[i];
		}		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);	
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;
	}
	/**
	 * Sends cardMode as a single byte. The copy into tag runs whatever the status is, using the
	 * length that common_transfer reported, so tag must hold as many entries as any reply can
	 * have.
	 */
	public short fw_request(int hdev, short cardMode, int[] tag)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = 'A';
		char _cmd_usb = 'A';
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];
		int _userLen_serial;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_request(hdev, cardMode,tag);
		}
		_userLen_serial = 1;
		_userLen_usb = 1;
		_userData_serial[0] = _userData_usb[0] = (char)cardMode;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		for(i=0;i<_rLen[0];i++)
			tag[i] = (byte)_rBuf[i];
		return st;
	}
	/**
	 * Both payloads are five bytes. The serial one carries iBcnt, 'P' and zeros. The USB one
	 * carries iBcnt, a zero, 0xB4 and zeros; entries that are not assigned stay 0 from allocation.
	 */
	public short fw_anticoll(int hdev, short iBcnt, int[] pSnr)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = 'B';
		char _cmd_usb = 'B';
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];
		int _userLen_serial;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_anticoll(hdev, iBcnt,pSnr);
		}
		_userLen_serial = 5;
		_userLen_usb = 5;
		_userData_serial[0] = _userData_usb[0] = (char)iBcnt;
		_userData_serial[1] = 'P';
		_userData_usb[2] = 0xB4;
		_userData_usb[3] = 0x00;
		_userData_serial[3] = 0;
		_userData_usb[4] = 0;
		_userData_serial[4] = 0;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if (st == 0)
		{
			if (_rLen[0] != 0)
			{
				pSnr[0] = 0;
				// Builds the serial number from reply bytes 0-3 with byte k at bits 8k, so the
				// reply 0x11, 0x22, 0x33, 0x44 gives pSnr[0] = 0x44332211. A top byte of 0x80 or
				// more makes the int negative.
				for (i = 0; i < 4; i++)
					pSnr[0] += (_rBuf[3 - i]&0xFF) << (8 * (3 - i));
			}
			else
				st = protocol_S8.ERR_S8_EXECMD;
		}
		return st;
	}
	/**
	 * Sends lSnr as four bytes, low byte first, the reverse of the packing in fw_anticoll, so
	 * fw_card can pass the anticollision serial number through unchanged. On success pSize[0]
	 * takes the first reply entry.
	 */
	public short fw_select(int lDevice, int lSnr, short[] pSize)
	{
		int i = 0;
		short st = 0;
		char _cmd_serial = 'C';
		char _cmd_usb = 'C';
		char _userData_serial[] = new char[128];
		char _userData_usb[] = new char[128];
		int _userLen_serial;
		int _userLen_usb;		
		char _cmdBuf[] = new char[1024];		
		char _rBuf[] = new char[1024];	
		int _genLen[] = new int[2];
		int _rLen[] = new int[2];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_select(lDevice, lSnr,pSize);
		}
		_userLen_serial = 4;
		_userLen_usb = 4;
		for(i=0;i<4;i++)
			_userData_usb[i] = _userData_serial[i] = (char)((lSnr>>(8*i))&0xFF);
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if (st == 0)
			pSize[0] = (short)_rBuf[0];
		return st;
	}
	/**
	 * Runs request, anticollision with bit count 0, and select in that order, stopping at the
	 * first nonzero status. _Snr[0] holds the serial number from anticollision even when the
	 * select then fails. There is no port branch here, because each step makes its own check.
	 */
	public short fw_card(int icdev, short _Mode, int[] _Snr)
	{
		short st = 0;
		int[] Tagtype = new int[2];
		short[] Size = new short[2];

		st = fw_request(icdev, _Mode, Tagtype);
		if (st == 0)
		{
			st = fw_anticoll(icdev, (short)0, _Snr);
			if (st == 0)
			{
				st = fw_select(icdev, _Snr[0], Size);
			}
		}
		return st;

	}
	/**
	 * Turns the numeric serial number into 8 hex characters, least significant byte first. The
	 * serial 0x44332211 gives the text for the bytes 0x11, 0x22, 0x33, 0x44 in that order. pSnr
	 * must hold at least 8 entries.
	 */
	public short fw_card_str(int lDevice, short iMode, char[] pSnr)
	{
		int i;
		int[] pSN = new int[2];
		char[] arrSN = new char[8];
		if(mCurPortType == PT_SERIAL)
		{
			return umf_javacall.fw_card_str(lDevice, iMode,pSnr);
		}
		short st = fw_card(lDevice, iMode, pSN);
		if (st == 0)
		{
			for (i = 0; i < 4; i++)
			{
				arrSN[i] = (char)((pSN[0] >> (8 * i))&0xFF);
			}
			hex_a(arrSN, pSnr, 8);
		}
		return st;
	}

	/*
	 * Mifare commands. Each hands its arguments to umf_javacall when mCurPortType is PT_SERIAL, or
	 * builds the frame here through mProtocol.genSendBuf and sends it with common_transfer. The
	 * status that comes back is returned as is, and 0 means success.
	 */
	public short fw_authentication(int lDevice, short iMod, short iSec){
		// The serial payload has three bytes and the USB payload two. The USB payload always
		// carries mode and iSec unchanged, while the serial form reshapes iSec for sectors above
		// 0x0F, as shown below.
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_authentication(lDevice, iMod, iSec);
		} else {
			int _userLen_serial = 3;
			int _userLen_usb = 2;
			_userData_serial[0] = _userData_usb[0] = (char)iMod;
			_userData_serial[1] = _userData_usb[1] = (char)iSec;
			// Up to sector 0x0F the third serial byte stays 0. Above that, the serial sector byte
			// becomes iSec % 16 and the third byte becomes iSec*4, and from 0x20 the third byte
			// becomes (iSec % 16)*16 + 0x80. For example, 0x12 sends 0x02, 0x48 and 0x22 sends
			// 0x02, 0xA0.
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
	 * Sends the block address followed by exactly 16 data entries, 17 bytes in both variants, so
	 * pData must hold at least 16 entries. fw_write_ultralt and fw_initval build 17-entry buffers
	 * with zero padding so they can use this method.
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_write(lDevice, iAdr, pData);
		} else {
			int _userLen_serial = 17;
			int _userLen_usb = 17;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			for (i = 0; i < 16; i++) {
				_userData_serial[1 + i] = _userData_usb[1 + i] = pData[i];
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	public short fw_write_hex(int lDevice, short iAdr, char[] szData){
		int[] pSN = new int[2];
		char[] arrData = new char[32];
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_write_hex(lDevice, iAdr, szData);
		} else {
			// This returns ERR_S8_LEN when szData is too short, and ERR_PARA when a_hex reports a
			// nonzero result.
			if (szData.length < 32) {
				return protocol_S8.ERR_S8_LEN;
			}
			// The 16 here counts bytes: the first 32 characters of szData become 16 bytes in
			// arrData, which fw_write then sends whole as one block.
			short st = (short)a_hex(szData, arrData, 16);
			if (st != 0x00) {
				return protocol_S8.ERR_PARA;
			}
			st = fw_write(lDevice, iAdr, arrData);
			return st;
		}
	}
	
	/**
	 * Sends only the block address. On a zero status it copies the first 16 reply entries into
	 * pData, so pData must hold 16. On failure pData is left as it was.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_read(lDevice, iAdr, pData);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if (st == 0x00) {
				for (i = 0; i < 16; i++) {
					pData[i] = _rBuf[i];
				}
				return st;
			} else {
				return st;
			}
		}
	}
	
	/**
	 * Reads into a scratch block and writes 32 hex characters into szData, two per byte. On
	 * failure szData is left as it was.
	 */
	public short fw_read_hex(int lDevice, short iAdr, char[] szData){
		char[] arrData = new char[32];
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_read_hex(lDevice, iAdr, szData);
		} else {
			if (szData.length < 32) {
				return protocol_S8.ERR_S8_LEN;
			}
			short st = fw_read(lDevice, iAdr, arrData);
			if (st == 0x00) {
				hex_a(arrData, szData, 32);
			}
			return st;
		}
	}
	
	/**
	 * This method has no port branch. It lays out a 16-byte block of keyA (entries 0-5), ctrlW
	 * (6-9) and keyB (10-15) and writes it with fw_write, which makes the port choice. The target
	 * block is secNr*4+3, so sector 2 writes block 11.
	 */
	public short fw_changeKey(int lDevice, short secNr, char[] keyA, char[] ctrlW, char[] keyB){
		short st = 0;
		short i = 0;
		char[] _userData = new char[128];
		if (keyA.length >= 6 && ctrlW.length >= 4 && keyB.length >= 6) {
			for (i = 0; i < 6; i++) {
				_userData[i] = keyA[i];
				_userData[6 + 4 + i] = keyB[i];
			}
			for (i = 0; i < 4; i++) {
				_userData[6 + i] = ctrlW[i];
			}
			st = fw_write(lDevice, (short)(secNr * 4 + 3), _userData);
			return st;
		} else {
			return protocol_S8.ERR_S8_LEN;
		}
		
	}
	
	/**
	 * The lengths are checked in characters, twice the byte counts: 12 for each key and 8 for the
	 * access bytes. Each field is converted separately before fw_changeKey assembles the block.
	 */
	public short fw_changeKey_hex(int lDevice, short secNr, char[] szKeyA, char[] szCtrlW, char[] szKeyB){
		int[] pSN = new int[2];
		char[] arrKeyA = new char[32];
		char[] arrCtrlW = new char[32];
		char[] arrKeyB = new char[32];
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_changeKey_hex(lDevice, secNr, szKeyA, szCtrlW, szKeyB);
		} else {
			if (szKeyA.length >= 12 && szCtrlW.length >= 8 && szKeyB.length >= 12) {
				// Text that is not hex returns ERR_PARA, as in fw_write_hex, and nothing is written.
				if (a_hex(szKeyA, arrKeyA, 6) != 0 || a_hex(szCtrlW, arrCtrlW, 4) != 0
						|| a_hex(szKeyB, arrKeyB, 6) != 0) {
					return protocol_S8.ERR_PARA;
				}
				short st = fw_changeKey(lDevice, secNr, arrKeyA, arrCtrlW, arrKeyB);
				return st;
			} else {
				return protocol_S8.ERR_S8_LEN;
			}
		}
	}
	
	public short fw_initval(int lDevice, short _Adr, int lValue){
		char[] wData = new char[17];
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_initval(lDevice, _Adr, lValue);
		} else {
			// value block: value, inverted value, value, then address, inverted address, address, inverted address
			for (int i = 0; i < 4; i++) {
				// Entries 0-3 and 8-11 get the value and entries 4-7 its bitwise inverse, lowest
				// byte first. For lValue 100 the low bytes are 64 00 00 00, 9B FF FF FF, 64 00 00
				// 00.
				wData[8 + i] = wData[i] = (char)(lValue >> (8 * i));
				wData[4 + i] = (char)(~lValue >> (8 * i));
			}
			// The address and its inverse, masked to 8 bits, alternate: address 5 gives 05 FA 05
			// FA in entries 12-15. The whole 16-byte block is then written to that same address.
			wData[12] = wData[12+2] = (char)_Adr;
			wData[12+1] = wData[12+3] = (char)((~_Adr)&0xff);
			return fw_write(lDevice, _Adr, wData);
		}
	}
	
	/**
	 * Payload is the block address followed by lValue, low byte first, five bytes in both
	 * variants. fw_decrement builds the same layout under its own command code.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_increment(lDevice, iAdr, lValue);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			for (i = 0; i < 4; i++) {
				_userData_serial[1 + i] = _userData_usb[1 + i] = (char)(lValue >> (8 * i));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * Same five-byte layout as fw_increment: the address, then the four value bytes with the
	 * lowest first.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_decrement(lDevice, iAdr, lValue);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			_userData_serial[0] = _userData_usb[0] = (char)iAdr;
			for (i = 0; i < 4; i++) {
				_userData_serial[1 + i] = _userData_usb[1 + i] = (char)(lValue >> (8 * i));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * Reads the whole block with fw_read and rebuilds the value from entries 0-3, low byte first,
	 * the same layout fw_initval writes. Only those four entries are used. On failure the fw_read
	 * status is returned and pValue is left as it was.
	 */
	public short fw_readval(int lDevice, short _Adr, int[] pValue){
		short flag = 0;
		char[] rData = new char[17];
		int pVal = 0;
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_readval(lDevice, _Adr, pValue);
		} else {
			flag = fw_read(lDevice, _Adr, rData);
			if (flag == 0) {
				for (int i = 0; i < 4; i++) {
					pVal += ((rData[i] & 0xFF) << (8 * i));
				}
				pValue[0] = pVal;
			} else {
				return flag;
			}
			return 0;
		}
	}
	
	/**
	 * Sends only the block address, one byte in both variants, and returns the status.
	 */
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
		if (mCurPortType == PT_SERIAL) {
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
	
	/**
	 * Same one-byte payload as fw_transfer under its own command code.
	 */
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
		if (mCurPortType == PT_SERIAL) {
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
	
	/**
	 * Sends an empty payload; only the command code goes to the reader.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_halt(lDevice);
		} else {
			int _userLen_serial = 0;
			int _userLen_usb = 0;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * The existing high-byte-first rule is the reverse of fw_beep: entry 0 gets mSec shifted right
	 * by 8 and entry 1 gets mSec itself.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_reset(lDevice, mSec);
		} else {
			int _userLen_serial = 2;
			int _userLen_usb = 2;
			// high byte first
			for (i = 0; i < 2; i++) {
				_userData_serial[i] = _userData_usb[i] = (char)(mSec >> (8 * (2 - 1 - i)));
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * Reads a full block through fw_read, so the port choice is made there, and keeps only the
	 * first 4 entries for pData. On failure pData is left as it was.
	 */
	public short fw_read_ultralt(int lDevice, short ipage, char[] pData){
		char[] _rbuf = new char[128];
		short st = fw_read(lDevice, ipage, _rbuf);
		if (st != 0) {
			return st;
		}
		for (short i = 0; i < 4; i++) {
			pData[i] = _rbuf[i];
		}
		return 0;
	}
	
	/**
	 * Pads the 4 page bytes with 12 zero entries so that fw_write still sends its fixed 16-byte
	 * block.
	 */
	public short fw_write_ultralt(int lDevice, short ipage, char[] wpData){
		char[] _wbuf = new char[17];
		for (short i = 0; i < 4; i++) {
			_wbuf[i] = wpData[i];
		}
		short st = fw_write(lDevice, ipage, _wbuf);
		return st;
	}
	
	/**
	 * On the protocol path only the USB payload carries data: _Bcnt, 0x50 and three zeros. The
	 * serial command code is 0 and the serial payload stays zero.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_anticoll2(lDevice, _Bcnt, _Snr);
		} else {
			int _userLen_serial = 5;
			int _userLen_usb = 5;
			_userData_usb[0] = (char)_Bcnt;
			_userData_usb[1] = 0x50;
			_userData_usb[2] = 0x0;
			_userData_usb[3] = 0x0;
			_userData_usb[4] = 0x0;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if (st == 0x0) {
				// A zero status with an empty reply is reported as ERR_S8_EXECMD.
				if (_rLen[0] != 0) {
					_Snr[0] = 0;
					for (i = 0; i < 4; i++) {
						// Same byte placement as fw_anticoll, but into a long, so a top byte of
						// 0x80 or more stays positive. Reply 0x11, 0x22, 0x33, 0x84 gives
						// 0x84332211 as a positive long.
						_Snr[0] += ((long)(_rBuf[3 - i] & 0xff) << (8 * (3 - i)));
					}
					return st;
				}
				st = protocol_S8.ERR_S8_EXECMD;
				return st;
			} else {
				return st;
			}
		}
	}
	
	/**
	 * Sends the low 32 bits of _Snr, low byte first. The reply contents are not read; only the
	 * status is returned.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_select2(lDevice, _Snr);
		} else {
			int _userLen_serial = 4;
			int _userLen_usb = 4;
			for (i = 0; i < 4; i++) {
				_userData_serial[i] = _userData_usb[i] = (char)((_Snr >> 8 * i) & 0xFF);
			}
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}
	}
	
	/**
	 * On success it copies the reply length and bytes into rlen and rdata, then sets GL_PCB to
	 * 0x02, the PCB that the next fw_apdu_desfire frame will carry. rlen is a Java byte, so a
	 * reply over 127 entries reads back negative.
	 */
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
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_reset_desfire(lDevice, rlen, rdata);
		} else {
			int _userLen_serial = 1;
			int _userLen_usb = 1;
			_userData_usb[0] = 0x60;
			_userData_serial[0] = 0x50;
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if (st == 0x0) {
				rlen[0] = (byte)_rLen[0];
				for (i = 0; i < rlen[0]; i++) {
					rdata[i] = (byte)_rBuf[i];
				}
				GL_PCB = 0x02;
				return st;
			} else {
				return st;
			}
		}
	}
	
	/**
	 * Sends one card command on the protocol path. A command of up to 58 bytes goes in one frame.
	 * A longer command is split into pieces, each sent by a recursive call, with 0x10 set in
	 * GL_PCB on every piece except the last. Only the reply to the last frame remains in rlen and
	 * rdata. slen is a Java byte, so one call carries at most 127 command bytes.
	 */
	public short fw_apdu_desfire(int lDevice, byte slen, byte[] sdata, byte[] rlen, byte[] rdata){
		short st = 0;
		short i = 0;
		char _cmd_serial = 0x0;
		char _cmd_usb = 0xA6;
		char[] _userData_serial = new char[128];
		char[] _userData_usb = new char[4 + slen + 2];
		char[] _cmdBuf = new char[8 + slen + 2];
		char[] _rBuf = new char[1024];
		int[] _genLen = new int[2];
		int[] _rLen = new int[2];
		char tt = 0x07;
		char FG = 0x3C;
		char seclen = 0x18;
		// FG 0x3C minus 2 gives 58 command bytes per frame.
		char maxCmdLen = (char)(FG - 2);
		int rOffset = 3;
		byte[] fdele_2 = {1,};
		int j = 0;
		int times = 0;	//需要发送的帧的个数
		byte[] tmpBuf = new byte[128];
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_apdu_desfire(lDevice, slen, sdata, rlen, rdata);
		} else {
			if (slen <= maxCmdLen) {
				int _userLen_serial = slen + 3;
				int _userLen_usb = slen + 4;
				// The USB payload is tt, slen+2, a zero, the current GL_PCB and the command bytes,
				// slen+4 entries in all. The serial payload is left zero, but its length slen+3 is
				// still passed.
				_userData_usb[0] = tt;
				_userData_usb[1] = (char)(slen + 2);
				_userData_usb[2] = 0;
				_userData_usb[3] = GL_PCB;
				for (i = 0; i < slen; i++) {
					_userData_usb[4 + i] = (char)sdata[i];
				}
				mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
				st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
				if (st == 0x0) {	//判断返回指令是否正确
					if (_rLen[0] < rOffset) {	//判断返回数据是否有效
						return protocol_S8.ERR_S8_EXECMD;
					}
					// The first rOffset reply bytes are not passed to the caller. A reply shorter
					// than that returns ERR_S8_EXECMD and leaves rlen unchanged.
					rlen[0] = (byte)(_rLen[0] - rOffset);
					for (i = 0; i < rlen[0]; i++) {
						rdata[i] = (byte)_rBuf[rOffset + i];
					}
				} else {
					return st;
				}
				// toggle the block number bit
				if ((GL_PCB & 0x01) != 0) {
					GL_PCB &= ~0x01;
				} else {
					GL_PCB |= 0x01;
				}
				// The reply byte at rOffset-1 is the card's PCB. FDEL there with a first data byte
				// of 1 is a wait request: bRedo is set and FDEL becomes the next PCB. Any other
				// reply clears bits 0xE0, and if a wait request was just answered GL_PCB returns
				// to 0x02.
				if (FDEL == _rBuf[rOffset - 1] && 0x01 == _rBuf[rOffset]) {
					bRedo = 1;
					GL_PCB = FDEL;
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
						flag = fw_apdu_desfire(lDevice, (byte)maxCmdLen, tmpBuf, rlen, rdata);
					} else {
						// The last piece clears 0x10 to end the chain. Its length is slen minus
						// the full pieces already sent, and a nonzero status from any piece is
						// returned at once.
						GL_PCB &= ~0x10;
						for (i = 0; i < slen - maxCmdLen * (times - 1); i++) {
							tmpBuf[i] = sdata[maxCmdLen * j + i];
						}
						flag = fw_apdu_desfire(lDevice, (byte)(slen - maxCmdLen * (times - 1)), tmpBuf, rlen, rdata);
					}
					if (flag != 0) {
						return flag;
					}
				}
			}
		}
		// keep answering while the card requests a repeat
		while (1 == bRedo) {
			short flag;
			// While FDEL is pending, the reply to the wait request is the single byte 1; otherwise
			// an empty frame is sent. bRedo is static, so when an inner recursive call clears it,
			// this outer loop also ends. Each call overwrites rlen and rdata.
			if (FDEL == GL_PCB) {
				flag = fw_apdu_desfire(lDevice, (byte)1, fdele_2, rlen, rdata);
			} else {
				flag = fw_apdu_desfire(lDevice, (byte)0, null, rlen, rdata);
			}
			if (0 != flag) {
				return flag;
			}
		}
		return 0;
	}
	

/*
 * DESFire card commands. Each method returns 0 on success, a nonzero code from fw_apdu_desfire, or
 * the card's nonzero status byte; the authentication methods also return ERR_S8_EXECMD when the
 * card's reply does not check out. The static fields are shared by every instance.
 */
/**
 * key must hold at least 16 bytes, and sessionKey 16 bytes.
 */
public short fw_authen_desfire(
		int lDevice,
		byte keyNo,
        byte [] key,
        byte [] sessionKey)
{
	short st=0;
	
	
	short i=0,j=0,count=0,flag=0;
	char _cmd_serial=0;
	char _cmd_usb=0xa5;
	char [] _userData_serial=new char[128];
	char [] _userData_usb=new char[128];
	char [] _cmdBuf=new char[64];
        char [] _rBuf=new char[64];
	int [] _genLen=new int[2];
	int [] _rLen=new int[2];
	byte [] keySetLen=new byte[2];
	byte [] setBuf=new byte[20];

	 char [] pKey = new char[17];
	byte [] cmdGetRndb={0x0A,0x00,0x00};
	byte [] cmdSendRndAB=new byte[20];
	byte [] rndA=new byte[17];
	char [] rndB=new char[17];
	 byte [] rndBre=new byte[17];
	 char [] rndAre=new char[64];
	 byte [] revlen=new byte[2];
	 byte [] revdata=new byte[100];
	 char [] icv=new char[9];
	 byte [] catRndAB=new byte[20];
	 byte [] catRndABhex=new byte[40];
	 char [] rndBhex={0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
	 char [] rndAhex={0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
	 boolean isSingleDes=true;



	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_authen_desfire(lDevice, keyNo, key, sessionKey);

	// Reads the key settings first so that gKeySetting is current for any change-key call made
	// under this session. A nonzero status here ends the authentication before any random value is
	// exchanged.
	flag=fw_getKeySetting_desfire(lDevice, keySetLen, setBuf);
	if(flag!=0)
		return flag;
	gKeySetting[0]=setBuf[0];
	gKeySetting[1]=setBuf[1];

	for(j=0;j<16;j++)
			pKey[j]=(char)key[j];
	cmdGetRndb[0]=0x0a;
	cmdGetRndb[1]=keyNo;
	// Sends a two-byte command: the command byte and the key number. Reply byte 0 is the status
	// and bytes 1-8 are the card's enciphered random value.
	flag=fw_apdu_desfire(lDevice, (byte)2, cmdGetRndb, revlen, revdata);
        if (flag != 0)
            return flag;
	for(i=0;i<8;i++)
		_cmdBuf[i]=(char)revdata[i+1];
	// The triple-DES routines take hex text, so the 8 bytes become 16 characters before
	// tripledecry_CBC writes the deciphered random into rndB.
	pl_javacall._hex_a(_rBuf, _cmdBuf,16);
	pl_javacall.tripledecry_CBC(pKey,icv,_rBuf,16,rndB);
	// Eight random bytes for rndA. nextInt(255) yields 0 to 254, so no byte of rndA is ever 0xFF.
	SecureRandom random=new SecureRandom();
	for(i=0;i<8;i++)
		rndA[i]=(byte) random.nextInt(255);
	// rotate RndB left by one byte
	char tmpbuf=rndB[0];
	for(i=0;i<7;i++)
		rndBre[i]=(byte)rndB[i+1];
	rndBre[i]=(byte)tmpbuf;

	// rndA and the rotated rndB make 16 bytes, which become 32 hex characters for
	// tripledecry_CBC_sendMode. The first 16 output entries follow the command byte in
	// cmdSendRndAB, 17 bytes in all.
	for(i=0;i<8;i++)
	{
		catRndAB[i]=rndA[i];
		catRndAB[8+i]=rndBre[i];
	}
	for(i=0;i<16;i++)
		_cmdBuf[i]=(char)catRndAB[i];
	pl_javacall._hex_a(_rBuf, _cmdBuf,32);
	pl_javacall.tripledecry_CBC_sendMode(pKey, icv, _rBuf, 32, _cmdBuf);
	for(i=0;i<16;i++)
		cmdSendRndAB[i+1]=(byte)_cmdBuf[i];
	cmdSendRndAB[0]=(byte)0xaf;
	flag=fw_apdu_desfire(lDevice, (byte)17, cmdSendRndAB, revlen, revdata);
	if(flag!=0)
		return flag;
	// A one-byte reply holds only a status and no card answer to check, so it cannot complete the
	// exchange.
	if(revlen[0]==1)//UNENOUGH PARA
		return protocol_S8.ERR_S8_EXECMD;
	// The card's 8-byte answer is converted to hex, deciphered into rndAre and rotated right by
	// one byte. It must then equal rndA byte for byte, or ERR_S8_EXECMD is returned.
	for(i=0;i<8;i++)
		_cmdBuf[i]=(char)revdata[i+1];
	pl_javacall._hex_a(_rBuf, _cmdBuf,16);
	for(i=0;i<16;i++)
		rndAhex[i]=_rBuf[i];
	pl_javacall.tripledecry_CBC(pKey, icv, rndAhex, 16, rndAre);
	tmpbuf=rndAre[7];
	for(i=7;i>0;i--)
	{
		rndAre[i]=rndAre[i-1];
	}
	rndAre[0]=tmpbuf;
	for(i=0;i<8;i++)
	{
		if(rndA[i]!=(byte)rndAre[i])
			return protocol_S8.ERR_S8_EXECMD;
	}
	// Single DES is detected when key bytes 0-7 equal bytes 8-15. Any difference selects the
	// two-key layout below.
	for(i=0;i<8;i++)
	{
		if(pKey[i]!=pKey[8+i])
		{
			isSingleDes=false;
			break;
		}
	}
	// Single DES: RndA[0..3] then RndB[0..3] in both halves, 16 bytes in all.
	if(isSingleDes==true)
	{
		for(j=0;j<2;j++)
		{
			for(i=0;i<4;i++)
				sessionKey[8*j+i]=rndA[i];
			for(i=0;i<4;i++)
				sessionKey[8*j+4+i]=(byte)rndB[i];
		}
	}
	else
	{
		// Otherwise the session key is rndA[0..3], rndB[0..3], rndA[4..7], rndB[4..7], 16 bytes
		// written through count.
		for(j=0;j<2;j++)
		{
			for(i=0;i<4;i++)
				sessionKey[count++]=rndA[i+4*j];
			for(i=0;i<4;i++)
				sessionKey[count++]=(byte)rndB[i+4*j];
		}
	}
	// T_DES tells later reply parsers that no 8-byte tail follows the data, and tells the
	// change-key methods which cipher path to take.
	KeyType=T_DES;
	return 0;
}

/**
 * Same exchange as fw_authen_desfire, with 16-byte random values and the Cipher_CBC and
 * InvCipher_CBC routines working on raw bytes instead of hex text. The IV is chained by hand:
 * after rndB is deciphered it takes the card's ciphertext, and before the card's answer is checked
 * it takes the last 16 bytes sent. key and sessionKey must each hold 16 bytes.
 */
public short fw_authen_desfire_aes(int icdev, byte keyNo, byte[] key, byte[] sessionKey)
{

    	 char [] tmpChars=new char[128];
    	 byte [] cmdGetRndb={(byte) 0xAA,0x00,0x00};
    	 char [] cmdSendRndAB=new char[40];
    	 byte [] rndA=new byte[17];
    	 char [] rndB=new char[17];
    	 byte [] rndBre=new byte[9];
    	 char [] rndAre=new char[17];
    	 byte [] revlen=new byte[2];
    	 byte [] revdata=new byte[100];
    	 char [] pkey=new char[17];
    	 char [] icv=new char[20];
    	 byte [] keySetLen=new byte[2];
    	 byte [] setBuf=new byte[128];

    	 int revOffset=0;

         int i = 0, j;
    	 short  flag;
    	    if(mCurPortType==PT_SERIAL)
    	    	return umf_javacall.fw_authen_desfire_aes(icdev, keyNo, key, sessionKey);


    	flag=fw_getKeySetting_desfire(icdev, keySetLen, setBuf);
    	if(flag!=0)
    		return flag;
    	gKeySetting[0]=setBuf[0];
    	gKeySetting[1]=setBuf[1];

    	for(j=0;j<16;j++)
			pkey[j]=(char)key[j] ;
    	cmdGetRndb[1]=keyNo;
    	flag=fw_apdu_desfire(icdev, (byte)2, cmdGetRndb, revlen, revdata);
    	 if (flag != 0)
    	            return flag;
    	// Reply bytes 1-16 are the card's ciphertext; byte 0 is the status.
    	for(i=0;i<16;i++)
    			rndB[i]=(char)revdata[i+1] ;

    	// InvCipher_CBC deciphers rndB in place. icv is then loaded with the same received
    	// ciphertext, so the next Cipher_CBC call continues the CBC chain from that block.
    	pl_javacall.InvCipher_CBC(icv, pkey, rndB, 16);
    	for(i=0;i<16;i++)
    		icv[i]=(char)revdata[i+1] ;

    	SecureRandom random=new SecureRandom();
    	for(i=0;i<16;i++)
    		rndA[i]=(byte) random.nextInt(255);
    	 for (i=0;i<16;i++)
          	 cmdSendRndAB[i+1]=(char)rndA[i];

    	 // RndB rotated left by one byte follows RndA
    	 for(i=0;i<15;i++)
    		 cmdSendRndAB[i+17]=rndB[i+1];
    	 cmdSendRndAB[32]=rndB[0];

    	 // The 32 bytes after the command slot are rndA followed by the rotated rndB; Cipher_CBC
    	 // enciphers them in place in tmpChars.
    	 for(i=0;i<32;i++)
    		 tmpChars[i]=cmdSendRndAB[i+1];

    	 pl_javacall.Cipher_CBC(icv, pkey, tmpChars, 32);
    	 for(i=0;i<32;i++)
    		 cmdSendRndAB[i+1]=tmpChars[i];

    	 // The command byte goes in front of the 32 enciphered bytes, and setBuf carries all 33
    	 // bytes to fw_apdu_desfire.
    	 cmdSendRndAB[0]=0xAF;

    	 for(i=0;i<33;i++)
    		 setBuf[i]=(byte)cmdSendRndAB[i] ;

         flag = fw_apdu_desfire(icdev, (byte)33, setBuf, revlen, revdata);
         if (flag != 0)
             return flag;
         if (revlen[0] == 1)     //UNENOUGH PARA
             return protocol_S8.ERR_S8_EXECMD;

        for(i=0;i<16;i++)
        	rndAre[i]=(char)revdata[1+i];
        // The IV becomes the second sent block, entries 17-32 of cmdSendRndAB, because the card's
        // answer continues the CBC chain from there.
        for(i=0;i<16;i++)
           	icv[i]=cmdSendRndAB[17+i];
        pl_javacall.InvCipher_CBC(icv, pkey, rndAre, 16);

        // Rotates the deciphered answer right by one byte over 16 bytes. The result must equal
        // rndA, or ERR_S8_EXECMD is returned.
        char tmpbuf=rndAre[15];
        for(i=15;i>0;i--)
        {
        	rndAre[i]=rndAre[i-1];
        }
        rndAre[0]=tmpbuf;
        for(i=0;i<16;i++)
        {
            if(rndA[i]!=(byte)rndAre[i])
                return protocol_S8.ERR_S8_EXECMD;
        }

     // The session key is rndA[0..3], rndB[0..3], rndA[12..15], rndB[12..15]; for j = 1 the index
     // i+12*j starts at 12.
     for(j=0;j<2;j++)
     {
	    	 for(i=0;i<4;i++)
	    	 {
	    		 sessionKey[revOffset++] = rndA[i+12*j];
	    	 }
	    	 for(i=0;i<4;i++)
	    	 {
	    		 sessionKey[revOffset++] = (byte)rndB[i+12*j];
	    	 }
     }
     KeyType=T_AES;
     return 0;

}

public short fw_getver_desfire(
		int lDevice,
		byte []rlen,
        byte [] version)
{
	 short _flag=0;		//return value
	 byte [] cmd={0x60};
	 byte [] framest={(byte)0xAF};
	 byte [] revdata=new byte[300];
	 byte [] revlen=new byte[2];
	 int count=0;
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_getver_desfire(lDevice, rlen, version);
	// Each reply frame starts with a status byte, and 0xAF means another frame follows. rlen
	// starts at the first frame's data length, its length minus the status byte.
	_flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revdata);
	 char cmpst=(char)revdata[0];
	 rlen[0]=(byte)(revlen[0]-1);
	 // 0xAF status: more frames follow
	 while(((char)framest[0]==cmpst)&&(_flag==0))
	 {
		 // Appends the current frame's data and then asks for the next frame. rlen accumulates
		 // each frame's length minus 1, so frames of 8, 8 and 15 give 7+7+14 = 28.
		 for(int j=0;j<(revlen[0]-1);j++)
    	 	version[count++]=revdata[j+1];
		 _flag=fw_apdu_desfire(lDevice, (byte)1, framest, revlen, revdata);
		 cmpst=(char)revdata[0];
		 rlen[0]+=(revlen[0]-1);
	 }

	    if(_flag!=0)
	    	return _flag;


	 // The final frame's data follows the earlier ones; under AES it ends with 8 more bytes.
	 if (KeyType == T_AES)
	 {
		 revlen[0]-=8;
		 rlen[0]-=8;
	 }
	 // The last frame's data is appended after the loop, already shortened by 8 under AES, so
	 // version must hold the sum of all frames' data.
	 for(int i=0;i<(revlen[0]-1);i++)
	 	 version[count++]=revdata[i+1];
	return 0;
}

public short fw_getAIDs_desfire(
		int lDevice,
		byte [] rlen,
        byte [] AIDS)
{
	short _flag=0;//return value
	byte [] cmd={0x6A};
	byte [] revlen=new byte[2];
	byte [] revdata=new byte[560];
	int i=1,count=0;
	if(mCurPortType==PT_SERIAL)
	return umf_javacall.fw_getAIDs_desfire(lDevice, rlen, AIDS);
	// A single frame: the status, then three bytes per application. A nonzero card status is
	// returned as the result.
	_flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revdata);
	    if(_flag!=0)
	    	return _flag;
	    if(revdata[0]!=0)
	    	return revdata[0];

	    // Drops the status byte, and under AES the 8 bytes behind the AIDs. The AIDs are copied
	    // from revdata[1] on.
	    revlen[0]-=(KeyType == T_AES) ? 9 : 1;
	    // Under DES a 10-byte reply reports 9 bytes, three AIDs; under AES the same 9 needs an
	    // 18-byte reply.
	    rlen[0]=revlen[0];
	    while(revlen[0]!=0){
	    	 AIDS[count++]=revdata[i++];
	    	 revlen[0]--;
	    }
	return 0;

}

public short fw_selectApp_desfire(int lDevice, byte[] AID)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[10];
	byte [] revlen=new byte[2];
	byte [] revbuf=new byte[10];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_selectApp_desfire(lDevice, AID);

	    // Four bytes: the command byte and the three AID bytes taken from AID in order.
	    cmdbuf[0]=0x5A;
	    for (int i = 1; i < 4; i++)
	        cmdbuf[i]=AID[i-1];
	    _flag=fw_apdu_desfire(lDevice, (byte)0x4, cmdbuf, revlen, revbuf);
	    if (_flag != 0)
	        return _flag;
	    if (revbuf[0] != 0)
	        return revbuf[0];
	    // bPICCKEY and KeyType are updated only after a successful selection, so a failed
	    // selection leaves both as they were.
	    if(cmdbuf[1]==0&&cmdbuf[2]==0&&cmdbuf[3]==0)
	    	bPICCKEY=true;
	    else
	    	bPICCKEY=false;
	    KeyType=T_DES;
	return 0;
}


public short fw_getKeySetting_desfire(int lDevice, byte []rlen,byte [] setbuf)
{
	short _flag=0;     //return value
	byte [] cmd={0x45};
	byte [] revlen=new byte[2];
	byte [] revbuf=new byte[20];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_getKeySetting_desfire(lDevice, rlen, setbuf);
	    // A nonzero card status is returned as the result, and setbuf and rlen are left as they
	    // were.
	    _flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revbuf);
	    if (_flag != 0)
	        return _flag;
	    if (revbuf[0] != 0)
	        return revbuf[0];

	    // The reported length excludes the status byte, and under AES the 8 bytes behind the data.
	    rlen[0]=(byte)(revlen[0]-1-((KeyType == T_AES) ? 8 : 0));
	    for (int i = 0; i < rlen[0]; i++)
	    	setbuf[i]=revbuf[1+i];

	return 0;
}


public short fw_getKeyver_desfire(int lDevice, byte keyNo, byte []keyVer)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[4];
	byte [] revlen=new byte[2];
	byte [] revbuf=new byte[20];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_getKeyver_desfire(lDevice, keyNo, keyVer);
	    // Two-byte command. On success the single byte after the status is the key version.
	    cmdbuf[0]=0x64;
	    cmdbuf[1]=keyNo;
	    _flag=fw_apdu_desfire(lDevice, (byte)2, cmdbuf, revlen, revbuf);
	    if (_flag != 0)
	        return _flag;
	    if (revbuf[0] != 0)
	        return revbuf[0];
	    keyVer[0]=revbuf[1];
	return 0;
}
public short fw_createApp_desfire(
		int lDevice,
		byte []AID,
        byte KeySetting,
        byte NumOfKey)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[20];
	byte [] revlen=new byte[2];
	byte [] revdata=new byte[30];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_createApp_desfire(lDevice, AID, KeySetting, NumOfKey);
	    // Six bytes: the command byte, the three AID bytes, KeySetting and NumOfKey.
	    cmdbuf[0]=(byte)0xCA;
	    for (int i = 1; i < 4; i++)
	        cmdbuf[i]=AID[i-1];
	    cmdbuf[4]=KeySetting;
	    cmdbuf[5]=NumOfKey;
	    _flag=fw_apdu_desfire(lDevice, (byte)6, cmdbuf, revlen, revdata);
	    if (_flag != 0)
	        return _flag;
	    // The status is a signed byte, so a card status of 0x9D comes back as the short -99. The
	    // other desfire methods return status bytes the same way.
	    if (revdata[0] != 0)
	        return revdata[0];
	return 0;
}



public short fw_delAID_desfire(int lDevice,byte []AID)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[20];
	byte [] revlen=new byte[2];
	byte [] revdata=new byte[30];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_delAID_desfire(lDevice, AID);
	    // Four bytes: the command byte and the three AID bytes.
	    cmdbuf[0]=(byte)0xDA;
	    for (int i = 1; i < 4; i++)
	        cmdbuf[i]=AID[i-1];
	    _flag=fw_apdu_desfire(lDevice, (byte)4, cmdbuf, revlen, revdata);
	    if (_flag != 0)
	        return _flag;
	    if (revdata[0] != 0)
	        return revdata[0];
	return 0;
}

public short fw_changeKeySetting_desfire(
		int lDevice,
		byte newSet,
        byte []sessionKey)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[20];
	byte [] revlen=new byte[2];
	byte [] revdata=new byte[30];

	 char [] tmpbuf=new char[17];
	 char [] icv=new char[9];
	 char [] srvHex=new char[20];
	 char [] chFirst=new char[2];
	 char [] chSec=new char[2];
	 char [] chSessionKey=new char[128];

	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_changeKeySetting_desfire(lDevice, newSet, sessionKey);
	    // The new setting is sent enciphered: the setting byte and its two CRC bytes, zero-padded
	    // to 8 bytes, then converted to 16 hex characters and passed through
	    // tripledecry_CBC_sendMode with the session key.
	    cmdbuf[0]=0x54;
	    cmdbuf[1]=newSet;
	    tmpbuf[0]=(char)cmdbuf[1];
	    pl_javacall.ComputeCrc(CRC_A, tmpbuf, 1, chFirst, chSec);
	    cmdbuf[2]=(byte)chFirst[0];
	    cmdbuf[3]=(byte)chSec[0];
	    int i;
	    for(i=0;i<5;i++)
	    	cmdbuf[4+i]=0;
		// Copies cmdbuf[1..16] into tmpbuf; entries past the 8-byte block are zero, and _hex_a
		// converts only the first 8 bytes into 16 characters.
		for(i=0;i<16;i++)
		{
			  tmpbuf[i]=(char)cmdbuf[1+i];
		}
		pl_javacall._hex_a(srvHex, tmpbuf, 16);
		 for(i=0;i<16;i++)
		 {
		   	  chSessionKey[i]=(char)sessionKey[i];
		 }
		// The 8 output bytes replace cmdbuf[1..8], and 9 bytes are sent including the command
		// byte. sessionKey must hold 16 bytes.
		pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, 16, tmpbuf);
		for(i=0;i<8;i++)
		{
		   	cmdbuf[1+i]=(byte)tmpbuf[i];
		}
	    _flag=fw_apdu_desfire(lDevice, (byte)0x9, cmdbuf, revlen, revdata);
	    if (_flag != 0)
	        return _flag;
	    if (revdata[0] != 0)
	        return revdata[0];
	return 0;
}

public short fw_changeKey_desfire(
		int lDevice,
		byte []sessionKey,
        byte []curKey,
        byte keyNo,
        byte []newkey)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[34];
	byte [] revlen=new byte[2];
	byte [] revdata=new byte[30];

	char [] beforeDes=new char[40];
	char [] session=new char[17];
	char [] xor=new char[20];
	char [] icv=new char[20];
	char [] beforeDeshex=new char[50];
	char [] chFirst=new char[2];
	char [] chSec=new char[2];
	char [] chTmp=new char[128];
	char [] chTmp2=new char[128];

	int type=0;
	char [] pnewkey=new char[128];
	char [] ppnewkey=new char[128];
	if(mCurPortType==PT_SERIAL)
		return umf_javacall.fw_changeKey_desfire(lDevice, sessionKey, curKey, keyNo, newkey);
	    // Builds the change-key cryptogram. Type 1 sends the new key with a CRC; the other case
	    // sends it XORed with curKey, followed by CRCs of the XOR and of the new key. The block is
	    // zero-padded and enciphered, 32 bytes with Cipher_CBC under AES with bPICCKEY, otherwise
	    // 24 bytes by triple DES. curKey, newkey and sessionKey must each hold 16 bytes.
	    cmdbuf[0]=(byte)0xC4;
	    cmdbuf[1]=keyNo;
	    int i;
	    for(i=0;i<16;i++)
	    {
	    	pnewkey[i]=(char)newkey[i];
	    	beforeDes[i]=pnewkey[i];
	    	session[i]=(char)sessionKey[i];
	    }
	    // changing the key used for authentication, or every key when the change key is 0xE
	    if( 0xe==((gKeySetting[0]>>4)&0x0f)|| keyNo==((gKeySetting[0]>>4)&0x0f))
	    	type=1;
	    if(1==type)
	    {
		    // In the type 1 case the plain key is first placed in cmdbuf[2..17], so the CRC32
		    // below can cover the command byte, the key number and the key, 18 bytes.
		    for(i=0;i<16;i++)
		    {
		    	cmdbuf[2+i]=(byte)beforeDes[i];
		    }
		    // With bPICCKEY and AES the CRC is a 4-byte ComputeCrc32 over those 18 bytes, stored
		    // at entries 16-19. Otherwise it is the 2-byte CRC_A of the new key, stored at 16-17.
		    if(bPICCKEY&&(KeyType==T_AES))
		    {
		    	for(i=0;i<18;i++)
		    		chTmp[i]=(char)cmdbuf[i];
		    	pl_javacall.ComputeCrc32(chTmp, 18, chTmp2);
		    	for(i=0;i<4;i++)
		    	{
		    		beforeDes[16+i]=chTmp2[i];
		    	}
		   }
		    else
		    {
		    	for(i=0;i<16;i++)
		    		chTmp[i]=(char)newkey[i];
		    	pl_javacall.ComputeCrc(CRC_A, chTmp ,16, chFirst, chSec);
		    	beforeDes[16]=chFirst[0];
		    	beforeDes[17]=chSec[0];
		    }
	    }
	    else
	    {
	    	// Layout of the XOR case: 16 XOR bytes, the CRC of the XOR at 16-17, the CRC of the
	    	// new key at 18-19 and zeros at 20-23, 24 bytes in all.
	    	for(i=0;i<16;i++)
	    		beforeDes[i]=xor[i]=(char)(curKey[i]^pnewkey[i]);
	    	pl_javacall.ComputeCrc(CRC_A, xor, 16, chFirst, chSec);
	    	beforeDes[16]=chFirst[0];
	    	beforeDes[17]=chSec[0];
	    	for(i=0;i<16;i++)
	    		chTmp[i]=(char)newkey[i];
	    	pl_javacall.ComputeCrc(CRC_A, chTmp ,16, chFirst, chSec);
	    	beforeDes[18]=chFirst[0];
	    	beforeDes[19]=chSec[0];
	    }
	    if(1==type)
	    {
	    	// Zero padding: the AES form ends its CRC32 at entry 19 and zeroes 20-31. The 2-byte
	    	// CRC form ends at 17 and zeroes 18-29.
	    	for(i=0;i<12;i++)
	    	{
	    		if(bPICCKEY&&KeyType==T_AES)
	    			beforeDes[20+i]=0;
	    		else
					beforeDes[18+i]=0;
	    	}
		 }
		else
		{
	    	for(i=0;i<4;i++)
	    		beforeDes[20+i]=0;

		}

	    int sendLen=0;
	    // AES with bPICCKEY enciphers 32 bytes in place with Cipher_CBC and sends 34. Every other
	    // case goes through hex text and sends 26.
	    if(bPICCKEY&&KeyType==T_AES)
	    {
	    	pl_javacall.Cipher_CBC(icv, session, beforeDes, 32);
	    	for( i=0;i<32;i++)
	    	 	 cmdbuf[2+i]=(byte)beforeDes[i];
	    	 sendLen=34;
	    }
	    else
	    {
		    // 48 hex characters are 24 bytes, three 8-byte blocks, and the first 24 output entries
		    // follow the command and key-number bytes.
		    pl_javacall._hex_a(beforeDeshex ,beforeDes,48);
		    pl_javacall.tripledecry_CBC_sendMode(session,icv,beforeDeshex,48,chTmp);
		  	 for( i=0;i<24;i++)
		  	 	 cmdbuf[2+i]=(byte) chTmp[i];
		  	 sendLen=26;
		}
	    _flag=fw_apdu_desfire(lDevice, (byte)sendLen, cmdbuf, revlen, revdata);
	    if (_flag != 0)
	        return _flag;
	    if (revdata[0] != 0)
	        return revdata[0];
	return 0;
}



    public short fw_changeKey_desfire_aes(int lDevice, byte[] sessionKey, byte[] curKey, byte keyNo, byte[] newkey, byte keyVersion)
    {
        short flag;
        byte[] cmdbuf = new byte[50];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[30];
        char[] beforeAes = new char[50];
        char[] session = new char[17];
        char[] AIDs = new char[200];
        int type=0;
        char[] pnewkey = new char[128];
        char[] ppnewkey = new char[128];
        char[] xor = new char[20];
        char[] icv = new char[20];
        char[] chFirst = new char[2];
        char[] chSec = new char[2];
        char[] chTmp = new char[128];
        char[] chTmp2 = new char[128];
        char[] beforeAeshex = new char[60];
        if(mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_changeKey_desfire_aes(lDevice, sessionKey, curKey, keyNo, newkey, keyVersion);
            return flag;
        }

        // With bPICCKEY the key-number byte is 0x80 instead of keyNo. The type test below still
        // compares keyNo itself with the gKeySetting nibble.
        cmdbuf[0] = (byte)0xc4;
        if (bPICCKEY == true)
        {
           cmdbuf[1] = (byte)0x80;
        }
        else
        {
            cmdbuf[1] = keyNo;
        }
        int i;
        for (i = 0; i < 16; i++)
        {
            beforeAes[i] = pnewkey[i] =(char)( newkey[i]);
            session[ i] = (char)sessionKey[i];
        }
        // The new key is followed by its version byte, 17 plain bytes in entries 0-16.
        beforeAes[16] =(char) keyVersion ;
        // whether the keyno is already exist

        if ((0x0e == ((gKeySetting[0] >> 4) & 0x0f)) || (keyNo== ((gKeySetting[0] >> 4) & 0x0f)))
        {
            type = 1;
        }
        if (1 == type)
        {
            // The 17 plain bytes go into cmdbuf[2..18] before the CRC, so the CRC32 can cover the
            // command byte, the key-number byte and the data, 19 bytes.
            for (i = 0; i < 17; i++)
            {
                cmdbuf[2 + i] =(byte) beforeAes[ i];
            }
            // The choice is the reverse of fw_changeKey_desfire: the 2-byte CRC over the 17 bytes
            // is used only for bPICCKEY in a DES session, and CRC32 otherwise, stored at entries
            // 17-20.
            if ((true == bPICCKEY) && (T_DES == KeyType))
            {
                pl_javacall.ComputeCrc(CRC_A, beforeAes, 17, chFirst, chSec);
                beforeAes[17] = chFirst[0];
                beforeAes[18] = chSec[0];
            }
            else
            {
                for (i = 0; i < 19; i++)
                {
                	chTmp[i] = (char)cmdbuf[i];
                }
                pl_javacall.ComputeCrc32(chTmp, 19, chTmp2);
                for (i = 0; i < 4; i++)
                {
                    beforeAes[17 + i] = chTmp2[i];
                }
            }

        }
        else
        {
            // XOR case: the XOR at entries 0-15, the version at 16, the CRC32 of the 19-byte
            // command at 17-20 and the CRC32 of the new key at 21-24, before padding to 32.
            for (i = 0; i < 16; i++)
            {
                beforeAes[i] = xor[i]=(char)(curKey[i] ^ pnewkey[i]);
            }
            for (i = 0; i < 17; i++)
            {
                cmdbuf[2 + i] =(byte) beforeAes[ i];
            }
            for (i = 0; i < 19; i++)
            {
            	chTmp[i] = (char)cmdbuf[i];
            }
            pl_javacall.ComputeCrc32(chTmp, 19, chTmp2);
            
            for (i = 0; i < 4; i++)
            {
                beforeAes[17 + i] = chTmp2[i];
            }
            pl_javacall.ComputeCrc32(pnewkey, 16, chTmp);
            for (i = 0; i < 4; i++)
            {
                beforeAes[21 + i] = chTmp[i];
            }

        }

            ///////////////////////////////////////////////////
            ///the following content is the process of aes changekey
            //padding
        if (1 == type)
        {
            // Type 1 pads entries 19-29 in the 2-byte CRC form and 21-31 otherwise; the XOR case
            // pads 25-31. Entries not covered were already zero.
            i=0;
            for ( ; i < 11; i++)
            {
                if ((true == bPICCKEY) && (T_DES == KeyType))
                    beforeAes[19 + i] = 0;
                else
                    beforeAes[21 + i] = 0;
            }
        }
        else
        {
            for (i = 0; i < 7; i++)
            {
                beforeAes[25 + i] = 0;
            }

        }
        // A DES session enciphers 24 bytes through hex and tripledecry_CBC_sendMode and sends 26.
        // Any other session enciphers 32 bytes with Cipher_CBC and sends 34.
        if ((true == bPICCKEY) && (T_DES == KeyType))
        {
        	pl_javacall._hex_a(beforeAeshex, beforeAes, 48);
            pl_javacall.tripledecry_CBC_sendMode(session, icv, beforeAeshex, 48, chTmp);
            for (i = 0; i < 24; i++)
            {
                cmdbuf[2 + i] = (byte)(chTmp[i]);
            }
            flag = fw_apdu_desfire(lDevice, (byte)(24 + 2), cmdbuf, revlen, revdata);
        }
        else
        {
        	pl_javacall.Cipher_CBC(icv, session, beforeAes, 32);
            for (i = 0; i < 32; i++)
            {
                cmdbuf[2 + i] = (byte)(beforeAes[i]);
            }
            flag = fw_apdu_desfire(lDevice, (byte)34, cmdbuf, revlen, revdata);
        }
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)(revdata[0]);
        }
        // Only a change of the key in use ends the AES session.
        if (1 == type)
            KeyType = T_DES;
        return 0;
    }

    public short fw_getFileIDs_desfire(int lDevice, byte[] rlen, byte[] fileIDs)
    {
        short flag;
        byte[] cmd = new byte[1];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[256];
        if(mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_getFileIDs_desfire(lDevice, rlen, fileIDs);
            return flag;
        }

        // Single command byte; the reply is the status followed by one byte per file number.
        cmd[0] =(byte) 0x6f;

        flag = fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != (revdata[0]))
        {
            return (short)(revdata[0]);
        }
        //move the output into pointer, length and succes, failure tag

        if (KeyType == T_AES)//AES: the response carries 8 more bytes
        {
            // Under AES the 8-byte tail and the status are dropped, so a 12-byte reply gives 3
            // file IDs, while under DES the same reply gives 11.
            if (revlen[0] < 9)
            {
                return protocol_S8.ERR_S8_EXECMD;
            }
            rlen[0] = (byte)(revlen[0] - 1 - 8);
        }
        else
        {
            if (revlen[0] < 1)
            {
                return protocol_S8.ERR_S8_EXECMD;
            }
            rlen[0] = (byte)(revlen[0] - 1);
        }
        if (0 == rlen[0])
            return 0;
        // A list longer than fileIDs returns ERR_S8_EXECMD instead of copying part of it.
        if (rlen[0] > fileIDs.length)
        {
            return protocol_S8.ERR_S8_EXECMD;
        }
        int i;
        for ( i = 0; i < rlen[0]; i++)
        {
            fileIDs[i] = (revdata[i + 1]);
        }
        return 0;
    }
    
    public short fw_getFileProper(int lDevice, byte fileNo, byte[] rlen, byte[] fileProper)
    {
        short flag;
        byte[] cmdbuf = new byte[3];
        byte[] revlen = new byte[2];
        byte[] revdata =new byte[256];
        if(mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_getFileProper(lDevice, fileNo, rlen, fileProper);
            return flag;
        }

        // Two bytes: the command and the file number. Other methods here call this one before
        // reading, writing or changing a file.
        cmdbuf[0] =(byte) 0xf5;
        cmdbuf[1] = fileNo;
        flag = fw_apdu_desfire(lDevice, (byte)2, cmdbuf, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }
        //             1:Comset
        //             2-3:AccessRight
        if (KeyType == T_AES)//AES
        {
            if (revlen[0] < 9)
            {
                return protocol_S8.ERR_S8_EXECMD;
            }
            rlen[0] = (byte)(revlen[0] - 1 - 8);
        }
        else
        {
            if (revlen[0] < 1)
            {
                return protocol_S8.ERR_S8_EXECMD;
            }
            rlen[0] = (byte)(revlen[0] - 1);
        }
        if (0 == rlen[0])
            return 0;
        // fw_changeFileSetting, the read and write methods, and the value methods take
        // fileProper[1] as the communication setting and [2] and [3] as the access bytes.
        // fw_readRecord_desfire also takes [4..6] as the record size.
        if (rlen[0] > fileProper.length)
        {
            return protocol_S8.ERR_S8_EXECMD;
        }
        //move the output into pointer, length and succes, failure tag
        int i;
        for (i = 0; i < rlen[0]; i++)
        {
            fileProper[i] = (revdata[i + 1]);
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////
	//(short)fw_changeFileSetting ( fileNo,  comset,  access right, seeionkey)
	//change desfire card file ind setting
	//input
	//       fileno:file option number
	//       comset:communication setting
	//     accessright:the struct is similar to access flag
	//returnval
	//        0 success ,other failure
	///////////////////////////////////////////////////////////
    public short fw_changeFileSetting(int lDevice, byte fileNo, byte comSet, byte[] accessRight,  byte[] sessionKey)
    {
        // Builds the command byte, fileNo, comSet and two access bytes, then reads the current
        // properties. When the low nibble of the current access byte is 0x0E, these five bytes are
        // sent plain. Otherwise comSet and the access bytes get a CRC, are zero-padded to 8 bytes,
        // and are enciphered with the session key before sending.
        short flag;
        byte[] cmdbuf = new byte[20];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[20];
        byte[] plen = new byte[2];
        byte[] proper = new byte[60];
        char[] tmpbuf = new char[9];
        char[] icv = new char[9];
        char[] srvHex = new char[17];
        char[] chFirst = new char[2];
        char[] chSec = new char[2];
        char[] chTmp = new char[128];
        char[] chTmp2 = new char[128];
        if(mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_changeFileSetting(lDevice, fileNo, comSet, accessRight, sessionKey);
            return flag;
        }

        int i;
        cmdbuf[0] = (byte)0x5f;
        cmdbuf[1] = fileNo;

        cmdbuf[2] = comSet;

        i=0;
        for ( ; i < 2; i++)
        {
            cmdbuf[3 + i] = (accessRight[ i]);
        }
        ///change file access right
        flag = fw_getFileProper(lDevice, fileNo, plen, proper);
        if (flag != 0)
        {
            return flag;
        }
        // Only the low nibble of proper[2] is compared. The new settings already sit in
        // cmdbuf[2..4], so both branches send them.
        byte changeAccessRight = (byte)(proper[2] & 0x0f);
        // change access right 0x0e: the new settings are sent in plain
        if (0x0e == changeAccessRight)
        {
            flag = fw_apdu_desfire(lDevice, (byte)(3 + 2), cmdbuf, revlen, revdata);
            if (flag != 0)
            {
                return flag;
            }
            if (0 != (revdata[0] ))
            {
                return (short)(revdata[0]);
            }
            return 0;
        }

        for (  i = 0; i < 3; i++)
        {
            chTmp[i] = (char)(cmdbuf[2 + i]);
        }
        // The CRC covers the three setting bytes and goes in cmdbuf[5..6], and zeros in 7-9 fill
        // the 8-byte block.
        pl_javacall.ComputeCrc(CRC_A, chTmp, 3, chFirst, chSec);
        cmdbuf[5] = (byte)chFirst[0];
        cmdbuf[6] = (byte)chSec[0];
       
        i=0;
        for ( ; i < 3; i++)
        {
            cmdbuf[7 + i] = 0x00;
        }
        i=0;
        for ( ; i < 8; i++)
        {
        	chTmp[i] = (char)cmdbuf[2 + i];
        }
        pl_javacall._hex_a(srvHex, chTmp, 16);

        i=0;
        for ( ; i < 16; i++)
        {
            chTmp[i] =(char) sessionKey[ i];
        }
        // The 8 enciphered bytes replace cmdbuf[2..9] and 10 bytes are sent with the command byte
        // and the file number. sessionKey must hold 16 bytes.
        pl_javacall.tripledecry_CBC_sendMode(chTmp, icv, srvHex, 16, tmpbuf);
        
        i=0;
        for ( ; i < 8; i++)
        {
            cmdbuf[2 + i] =(byte) tmpbuf[i];
        }
        flag = fw_apdu_desfire(lDevice, (byte)(8 + 2), cmdbuf, revlen, revdata);

        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)(revdata[0]);
        }
        return 0;
    }

    ///////////////////////////////////////////////////////////
	//(short)CreateDataFile (byte fileNo, ComSet, accessRight, FileSize)
	//create an data file 
	//input
	//       fileno:file option structure
	//       comset:communication setting
	//     accessright:the struct is similar to access flag
	//       filesize:the size of the file accord to communication setting modle
	//returnval
	//        0 success ,other failure
	//////////////////////////////////////////////////////////
    public short fw_createDataFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] FileSize)
    {
        short flag;
        byte[] cmdbuf = new byte[50];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[40];
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_createDataFile_desfire(lDevice, fileNo, ComSet, AccessRight, FileSize);
            return flag;
        }

        // Eight bytes: the command byte, fileNo, ComSet, two access bytes and three size bytes.
        // FileSize is copied in the caller's order.
        cmdbuf[0] = (byte)0xcd;
        cmdbuf[1] = fileNo;
        cmdbuf[2] = ComSet;
        int i;
        for (i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = AccessRight[i];
        }
        for (i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] = FileSize[i];
        }

        flag = fw_apdu_desfire(lDevice, (byte)8, cmdbuf, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }

        return 0;
    }

    ///////////////////////////////////////////////////////////////
    //create a backup data file in desfire
    //input
    //byte fileNo filenumber
    //byte ComSet the communicaton model
    //AccessRight 2bytes of access right
    //FileSize 3 bytes of file size
    ////////////////////////////////////////////////////////////////////////////
    public short fw_createBackupDataFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] FileSize)
    {
        short flag;
        byte[] cmdbuf = new byte[50];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[40];
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_createBackupDataFile_desfire(lDevice, fileNo, ComSet, AccessRight, FileSize);
            return flag;
        }
        
        // Same eight-byte layout as fw_createDataFile_desfire under its own command byte.
        cmdbuf[0] = (byte)0xcb;
        cmdbuf[1] = fileNo;
        cmdbuf[2] = ComSet;
        int i;
        for ( i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = AccessRight[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] = FileSize[i];
        }
        flag = fw_apdu_desfire(lDevice, (byte)8, cmdbuf, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }

        return 0;
    }

    ///////////////////////////////////////////////////////////
	    //(short)fw_createValueFile (byte fileNo, ComSet, accessRight, lowerLimit, upperLimit, value, creditEnabled)
	    //create an Value file 
	    //input
	    //       fileno:file option structure
	    //       comset:communication setting
	    //     accessright:the struct is similar to access flag
	    //       lowerLimit: the lower limit of value of file
	    //       upperLimit: the Upper limit of value
	    //       value:      the initial value of this file
	    //       creditEnabled:the Limited Credit Value file selector
	    //returnval
	    //        0 success ,other failure
	    //////////////////////////////////////////////////////////
    public short fw_createValueFile_desfire(int lDevice, byte fileNo, byte ComSet, byte[] AccessRight, byte[] lowerLimit, byte[] upperLimit, byte[] value, byte creditEnabled)
    {
        short flag;
        byte[] cmdbuf = new byte[50];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[20];
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_createValueFile_desfire(lDevice, fileNo, ComSet, AccessRight, lowerLimit, upperLimit, value, creditEnabled);
            return flag;
        }

        // 18 bytes: the header, two access bytes, then lower limit, upper limit and initial value
        // at 4 bytes each, copied as given, and creditEnabled at 17.
        cmdbuf[0] = (byte)0xcc;
        cmdbuf[1] = fileNo;
        cmdbuf[2] = ComSet;
        int i;
        for (i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = AccessRight[i];
        }
        for ( i = 0; i < 4; i++)
        {
            cmdbuf[5 + i] = lowerLimit[i];
        }
        for (i = 0; i < 4; i++)
        {
            cmdbuf[9 + i] = upperLimit[i];
        }
        for (i = 0; i < 4; i++)
        {
            cmdbuf[13 + i] = value[i];
        }
        cmdbuf[17] = creditEnabled;
        flag = fw_apdu_desfire(lDevice, (byte)18, cmdbuf, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }

        return 0;
    }

    ///////////////////////////////////////////////////////////
    //(short)fw_createCsyRecord (byte fileNo, ComSet, accessRight, RecordSize,MaxNum)
    //create an record file 
    //input
    //       fileno:file option structure
    //       comset:communication setting
    //     accessright:the struct is similar to access flag
    //       RecordSize: Each size of record
    //       MaxNum: The max number of record
    //returnval
    //        0 success ,other failure
    //////////////////////////////////////////////////////////
    public short fw_createCsyRecord_desfire(int lDevice, byte fileNo, byte comSet, byte[] AccessRight, byte[] RecordSize, byte[] MaxNum)
    {
        short flag;
        byte[] cmdbuf = new byte[50];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[20];
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_createCsyRecord_desfire(lDevice, fileNo, comSet, AccessRight, RecordSize, MaxNum);
            return flag;
        }

        // 11 bytes: the header, two access bytes, a 3-byte record size and a 3-byte maximum record
        // count, each copied as given.
        cmdbuf[0] = (byte)0xc0;
        cmdbuf[1] = fileNo;
        cmdbuf[2] = comSet;
         int i;
        for ( i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = AccessRight[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] = RecordSize[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[8 + i] = MaxNum[i];
        }
        flag = fw_apdu_desfire(lDevice, (byte)11, cmdbuf, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }

        return 0;
    }

    ///////////////////////////////////////////////////////////
    //(short)fw_delFile (byte fileNo)
    //Delete a file
    //input
    //       fileno:file number To be deleted
    //returnval
    //        0 success ,other failure
    //////////////////////////////////////////////////////////
    public short fw_delFile_desfire(int lDevice, byte fileNo)
    {
        short flag;
        byte[] cmd = new byte[3];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[50];
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_delFile_desfire(lDevice, fileNo);
            return flag;
        }

        // Two bytes: the command and the file number.
        cmd[0] =(byte) 0xdf;
        cmd[1] = fileNo;

        flag = fw_apdu_desfire(lDevice, (byte)2, cmd, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)revdata[0];
        }

        return 0;

    }

    ////////////////////////////////////////////////////////////////////////////
    //(short)fw_write_desfire(fileNo,offset,length,data,sessionKey)
    //write data in desfire card sessionkey is create by mutual authticate
    //input
    //byte fileNo filenumber
    //int offset
    //int length
    //byte data[]
    /////////////////////////////////////////////////////////////////////////////
    public short fw_write_desfire(int icdev, byte fileNo, int offset, int length, byte[] data, byte[] sessionKey)
    {
        // Writes a data file: the command byte, fileNo, a 3-byte offset and a 3-byte length, then
        // the data as the file's communication setting requires. The data goes in one frame of
        // 8+length bytes, or in a first 60-byte frame with 52 data bytes followed by 0xAF frames
        // carrying up to 59 each.
        short flag;
        // room for the header, the data and the 4-byte MAC, or the CRC and up to 7 padding bytes
        byte[] cmdbuf = new byte[8 + length + 2 + 7];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[64];
        char[] tmpData = new char[8 + length + 2];
        char[] tempbuf = new char[16];
        byte[] conBuffer = new byte[4];
        byte[] plen = new byte[2];
        byte[] proper = new byte[60];
        char[] mac = new char[5];
        char[] chFirst = new char[2];
        char[] chSec = new char[2];
        char[] srvHex = new char[2 * (8 + length + 2) + 1];
        char[] icv = new char[9];
        char[] destbuf = new char[8 + length + 2 + 7];
        char[] chSessionKey = new char[64];
        int pDataAddr = 0;
        if (mCurPortType == PT_SERIAL)
        {
            flag = umf_javacall.fw_write_desfire(icdev, fileNo, offset, length, data, sessionKey);
            return flag;
        }

        int i,k;
        for (k = 0; k < length; k++)
        {
            tmpData[k] = (char)data[k];
        }
        for (i = 0; i < 16; i++)
        {
            chSessionKey[i] = (char)sessionKey[i];
        }

         cmdbuf[0] = (byte)0x3d;
         cmdbuf[1] = fileNo;
         // The three bytes from ULToMultiByte are stored reversed into cmdbuf[2..4]; the length
         // below goes the same way into cmdbuf[5..7].
         pl_javacall.ULToMultiByte(offset, tempbuf, 3, 1);              
         for (k = 0; k < 3; k++)
         {
             cmdbuf[4 - k] = (byte)tempbuf[k];
         }
         pl_javacall.ULToMultiByte(length, tempbuf, 3, 1);               
         for (k = 0; k < 3; k++)
         {
            cmdbuf[7 - k] = (byte)tempbuf[k];
         }
         // The file properties decide the secure-messaging form. A failure here returns before any
         // data is sent.
         flag =fw_getFileProper(icdev, fileNo, plen, proper);
         if (flag != 0)
         {
             return flag;
         }
         byte comSet = proper[1];
         //计算MAC
         if ((1 == comSet) && ((0xEE != (proper[2] & 0xff)) || (0xEE != (proper[3] & 0xff))))
         {
             // Setting 1 appends a 4-byte getMAC result computed over the plain data with the
             // session key, unless both access bytes are 0xEE.
             for (i = 0; i < 16; i++)
             {
                 tempbuf[i] = (char)sessionKey[i];
             }
             pl_javacall.getMAC(tmpData, length, mac, tempbuf);
             for (i = 0; i < 4; i++)
             {
                 tmpData[length + i] = mac[i];
             }
             length = length + 4;

         }
         // Setting 3 appends a CRC, pads to a multiple of 8 and enciphers the data, unless both
         // access bytes are 0xEE.
         if ((3 == comSet) && ((0xEE != (proper[2] & 0xff)) || (0xEE != (proper[3] & 0xff))))
         {
             int padlen = 0;
             pl_javacall.ComputeCrc(CRC_A, tmpData, length, chFirst, chSec);
             tmpData[length] = chFirst[0];
             tmpData[length+1] = chSec[0];
             length = length + 2;
             // For example, 21 data bytes plus 2 CRC bytes make 23, padded with 1 zero to 24; 16
             // bytes plus 2 make 18, padded with 6 to 24.
             if ((length % 8) != 0)
             {
                 padlen = 8 - (length % 8);
             }
             else
             {
                 padlen = 0;
             }
             for (i = 0; i < padlen; i++)
             {
                 tmpData[length + i] = 0;
             }
                
            length = length + padlen;
            // The length argument counts hex characters, twice the byte count. The enciphered
            // bytes replace the data in tmpData.
            pl_javacall._hex_a(srvHex, tmpData, length*2);
            pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, length*2, destbuf);
            for (i = 0; i < length; i++)
            {
                tmpData[i] = destbuf[i];
            }
         }

        //发送
        if (length > 52)//the first frame carries at most 52 data bytes
        {
 
            // Worked split for length 150: the first frame carries 52 bytes, leaving 98. One full
            // 0xAF frame carries 59, leaving 39, and a final frame of 40 bytes carries those 39.
            for (k = 0; k < 52; k++)
            {
                cmdbuf[8 + k] = (byte)tmpData[k + pDataAddr];
            }
            pDataAddr = pDataAddr + 52;
            flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
            if (flag != 0)
            {
                return flag;
            }
            // Between frames both status 0xAF (more expected) and 0 count as success. Any other
            // status byte is returned at once.
            if (0xaf != (revdata[0] & 0xff) && (0x00 != (revdata[0] & 0xff)))
            {
                return (short)(revdata[0]);
            }
            length = length - 52;



            // Continuation frames reuse cmdbuf, with 0xAF in byte 0 and data from byte 1 on; the
            // header bytes are overwritten.
            cmdbuf[0] = (byte)0xaf;
            //发送

            while (length > 59)//continuation frames carry at most 59 data bytes
            {
                
                for (k = 0; k < 59; k++)
                {
                    cmdbuf[k + 1] = (byte)tmpData[k + pDataAddr];
                }
                pDataAddr = pDataAddr + 59;
                flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
                if (flag != 0)
                {
                    return flag;
                }
                if (0xaf != (revdata[0] & 0xff) && (0x00 != (revdata[0] & 0xff)))
                {
                    return (short)(revdata[0]);
                }

                length = length - 59;
            }
            //剩下的部分
            if (length > 0)
            {
                
                for (k = 0; k < length; k++)
                {
                    cmdbuf[k + 1] = (byte)tmpData[k + pDataAddr];
                }
                pDataAddr = pDataAddr + length;
                flag = fw_apdu_desfire(icdev, (byte)(length + 1), cmdbuf, revlen, revdata);
                if (flag != 0)
                {
                    return flag;
                }
                if (0xaf != (revdata[0] & 0xff) && (0x00 != (revdata[0] & 0xff)))
                {
                    return (short)(revdata[0]);
                }
            }            
            return 0;
        }
        else//if less than one command buffer
        {
 
            // Short writes send the header and data in one frame of 8+length bytes. No commit
            // follows, unlike the record and value writes.
            for (k = 0; k < length; k++)
            {
                cmdbuf[k + 8] = (byte)tmpData[k + pDataAddr];
            }
            pDataAddr = pDataAddr + length;           
            flag = fw_apdu_desfire(icdev, (byte)(8 + length), cmdbuf, revlen, revdata);
            if (flag != 0)
            {
                return flag;
            }
            if (0xaf != (revdata[0] & 0xff) && (0x00 != (revdata[0] & 0xff)))
            {
                return (short)(revdata[0]);
            }
            
        }
        return 0;

    }




	public short fw_read_desfire(int icdev, byte fileNo, int offset, int length, byte[] revData, byte[] sessionKey)
	{
		byte cmdbuf[] = new byte [64];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [128];
		byte framest[] = new byte [2];
		byte plen[] = new byte [2];
		byte proper[] = new byte [60];
		char tempbuf[] = new char [8+length+2];
		byte conBuffer[] = new byte [4];
		byte tmpData[] = new byte [8+length+2];
		int itmpData = 0;
		// A reply status of 0xAF means more frames follow, and a one-byte 0xAF command fetches
		// each of them.
		framest[0] = (byte) 0xaf;
		byte frame[] = {(byte) 0xaf};
		char icv[] = new char [9];
		char srvHex[] = new char [2*(8+length+2)];
		char destbuf[] = new char [1*(8+length+2)];
		char chSessionKey[] = new char [64];

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_read_desfire(icdev, fileNo, offset, length, revData, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++ )
			chSessionKey[i] = (char)sessionKey[i];
		// The properties are read first: the communication setting decides whether the gathered
		// data is deciphered.
		flag = fw_getFileProper(icdev, fileNo, plen, proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];
		cmdbuf[0] = (byte)0xbd;
		cmdbuf[1] = fileNo;

		// Offset and length go reversed into cmdbuf[2..7], the same as in fw_write_desfire, and
		// the command is 8 bytes.
		pl_javacall.ULToMultiByte(offset, tempbuf, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[4-k] = (byte)tempbuf[k];

		pl_javacall.ULToMultiByte(length, tempbuf, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[7-k] = (byte)tempbuf[k];
		flag = fw_apdu_desfire(icdev, (byte)8, cmdbuf, revlen, revdata);

		if (flag != 0 )	
			return flag;
		// A status other than 0xAF or 0 is returned as the result. The 0xFF mask is needed because
		// the byte is signed.
		if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00){
			return (revdata[0]);
		}
		else {
			// status 0xaf: more frames follow, fetch them one by one
			while (framest[0] == revdata[0]) {
				if (flag != 0) {
					return flag;
				}

				// Each 0xAF frame appends its data after the status byte. The itmpData bound stops
				// at 8+length+2 entries, so further bytes from the card are dropped.
				for (int j = 0; j < revlen[0] - 1 && itmpData < tmpData.length; j++) {
					tmpData[itmpData] = revdata[j + 1];
					itmpData++;
				}

				flag = fw_apdu_desfire(icdev, (byte)1, frame, revlen, revdata);
			}
		}

		if (flag != 0 )	
			return flag;
		if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00){
			return (revdata[0]);
		}

		// The final frame's data is appended after the loop. No 8-byte tail is removed here,
		// unlike fw_readRecord_desfire.
		for(i = 0; i < revlen[0]-1 && itmpData < tmpData.length; i++)
		{
			tmpData[itmpData] = revdata[i+1];
			itmpData++;
		}

		// Setting 3 deciphers all gathered bytes through hex and tripledecry_CBC with the session
		// key, unless both access bytes are 0xEE.
		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			for(i = 0; i < itmpData; i++)
				tempbuf[i] = (char)tmpData[i];
			pl_javacall._hex_a(srvHex, tempbuf, (2*itmpData));
			pl_javacall.tripledecry_CBC(chSessionKey, icv, srvHex, (2*itmpData), destbuf);
			for (int j=0;j < itmpData;j++)	
				tmpData[j] = (byte)destbuf[j];
		}

		// Only the first length bytes reach revData, so CRC and padding bytes after the data are
		// left out by count. revData must hold length entries.
		for(i = 0; i < length; i++)
			revData[i] = tmpData[i];

		return 0;
	}

	/**
	 * Reads a value file. It sends the command byte and fileNo, reads the file properties to
	 * decide whether the first 8 reply data bytes need deciphering, and rebuilds the value from
	 * the four bytes after the status byte.
	 */
	public short fw_getvalue_desfire(int lDevice, byte fileNo, int[] value, byte[] sessionKey)
	//////////////////////////////////////////////////////////////////////
	//命    令: fw_getvalue_desfire
	//输入参数: lDevice:通讯设备标识符
	//输出参数: value
	//返    回: 
	// 成    功  0
	// 失    败  非0返错误码 
	/////////////////////////////////////////////////////////////////////
	{
		byte cmdbuf[] = new byte [128];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [200];
		byte plen[] = new byte [2];
		byte proper[] = new byte [50];
		char icv[] = new char [9];
		char srvHex[] = new char [17];
		char destbuf[] = new char [9];
		char val[] = new char [5];
		char sbuf[] = new char [1*16];
		char chTmp[] = new char [128];
		char chSessionKey[] = new char [64];

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_getvalue_desfire(lDevice, fileNo, value, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		cmdbuf[0] = (byte)0x6c;
		cmdbuf[1] = fileNo;
		flag = fw_apdu_desfire(lDevice, (byte)2, cmdbuf, revlen, revdata);
		if (flag != 0)	
			return flag;
		if (revdata[0] != 0x00)	
			return (revdata[0]);

		// The properties are read after the value reply, into separate arrays, so revdata still
		// holds the value reply.
		flag = fw_getFileProper(lDevice, fileNo, plen, proper);
		if(flag != 0)	
			return flag;

		char comSet = (char)proper[1];
		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			// Setting 3 with access bytes not both 0xEE runs reply bytes 1-8 through hex and
			// tripledecry_CBC_sendMode and writes the result back over them.
			for(i = 0; i < 8; i++)
				chTmp[i] = (char)revdata[1 + i];
			pl_javacall._hex_a(srvHex, chTmp, (2*8));
			pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*8), destbuf);
			for (int j=0;j < 8;j++)	
				revdata[1 + j] = (byte)destbuf[j];
		}

		// Reply bytes 1-4 are stored reversed in val before MultiByteToUL turns them into
		// value[0].
		for(i = 0; i < 4; i++)
			val[3 - i] = (char)revdata[1 + i];

		pl_javacall.MultiByteToUL(val, 4, 1, value);

		return 0;
	}

	/**
	 * Credits a value file: the command byte, fileNo and a 4-byte value, handled by communication
	 * setting. Setting 0 or 2 sends the 6 bytes plain. Setting 1 appends 4 enciphered bytes,
	 * setting 3 enciphers the value with its CRC, and both send 10 bytes unless the access bytes
	 * are both 0xEE. fw_commitTransfer_desfire runs at the end.
	 */
	public short fw_credit_desfire(int icdev, byte fileNo, int value, byte[] sessionKey)
	///////////////////////////////////////////////////////////////////////////////
	//命    令: fw_credit_desfire
	//输入参数: icdev:通讯设备标识符
	//返    回: 
	// 成    功  0
	// 失    败  非0返错误码    
	///////////////////////////////////////////////////////////////////////////////
	{
		byte cmdbuf[] = new byte [128];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [200];
		char framest[] = {0xaf};
		char tempbuf[] = new char [9];
		char conBuffer[] = new char [5];
		char icv[] = new char [9];
		char destbuf[] = new char [9];
		char srvHex[] = new char [17];
		char chSessionKey[] = new char [64];
		char chFirst[] = new char[2];
		char chSec[] = new char[2]; 

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_credit_desfire(icdev, fileNo, value, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		cmdbuf[0] = (byte)0x0c;
		cmdbuf[1] = fileNo;

		// With last argument 0, the 4 bytes from ULToMultiByte go into cmdbuf[2..5] in the order
		// produced, unlike the reversed 3-byte fields of the read and write commands.
		pl_javacall.ULToMultiByte(value, conBuffer, 4, 0);
		for(i = 0; i < 4; i++)
			cmdbuf[2+i] = (byte)conBuffer[i];

		// The properties are read into revlen and revdata, so revdata[1..3] hold the setting and
		// access bytes until a command reply overwrites them.
		flag = fw_getFileProper(icdev, fileNo, revlen, revdata);
		if(flag != 0)	
			return flag;

		char comSet = (char)revdata[1];

		if((0 == comSet) ||
				(0x02 == comSet))
		{
			flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if(1 == comSet)
		{
			for(i = 0; i < 8; i++)
				tempbuf[i] = (char)cmdbuf[2+i];

			// Runs the 4 value bytes and 4 zero bytes (cmdbuf[6..9] are still 0) through
			// tripleencry_CBC_sendMode and appends the first 4 output bytes as cmdbuf[6..9].
			pl_javacall.tripleencry_CBC_sendMode(chSessionKey, icv, tempbuf, 8, destbuf);
			for(i = 0; i < 4; i++)
				cmdbuf[6+i] = (byte)destbuf[i];

			if((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3]))
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			else
				flag = fw_apdu_desfire(icdev, (byte)10, cmdbuf, revlen, revdata);

			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if(3 == comSet){
			if ((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3])){
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			}
			else{
				// The CRC covers the 4 value bytes and goes in cmdbuf[6..7]. The next 8 bytes,
				// value, CRC and two zeros, are enciphered in place.
				for (i = 0; i < 4; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据部分

				pl_javacall.ComputeCrc(CRC_A, tempbuf, 4, chFirst, chSec);
				cmdbuf[6] = (byte)chFirst[0];
				cmdbuf[7] = (byte)chSec[0];

				for(i = 0; i < 8; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据+CRC部分

				pl_javacall._hex_a(srvHex, tempbuf, (2*8));
				pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*8), destbuf);
				for (int j=0;j < 8;j++)	
					cmdbuf[2+j] = (byte)destbuf[j];
				flag = fw_apdu_desfire(icdev, (byte)10, cmdbuf, revlen, revdata);
			}
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		// Commits inside the call, so a successful credit is applied before the method returns.
		flag = fw_commitTransfer_desfire(icdev);
		if(flag != 0)	
			return flag;

		return 0;
	}

	/**
	 * Same steps as fw_credit_desfire under its own command byte: the same branches by
	 * communication setting, the same frame lengths and the same commit at the end.
	 */
	public short fw_debit_desfire(int icdev, byte fileNo, int value, byte[] sessionKey)
	/////////////////////////////////////////////////////////////////////////////////
	//命    令: fw_debit_desfire
	//输入参数: icdev:通讯设备标识符
	//返    回: 
	// 成    功  0
	// 失    败  非0返错误码    
	/////////////////////////////////////////////////////////////////////////////////
	{
		byte cmdbuf[] = new byte [128];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [200];
		char tempbuf[] = new char [9];
		char conBuffer[] = new char [5];
		char icv[] = new char [9];
		char destbuf[] = new char [9]; 
		char srvHex[] = new char [17];
		char chSessionKey[] = new char [64];
		char chFirst[] = new char[2];
		char chSec[] = new char[2];

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_debit_desfire(icdev, fileNo, value, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		cmdbuf[0] = (byte)0xdc;
		cmdbuf[1] = fileNo;

		pl_javacall.ULToMultiByte(value, conBuffer, 4, 0);
		for(i = 0; i < 4; i++)
			cmdbuf[2+i] = (byte)conBuffer[i];

		flag = fw_getFileProper(icdev, fileNo, revlen, revdata);
		if(flag != 0)	
			return flag;

		char comSet = (char)revdata[1];

		if((0 == comSet) ||
				(0x02 == comSet))
		{
			flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if(1 == comSet)
		{
			for(i = 0; i < 8; i++)
				tempbuf[i] = (char)cmdbuf[2+i];

			pl_javacall.tripleencry_CBC_sendMode(chSessionKey, icv, tempbuf, 8, destbuf);
			for(i = 0; i < 4; i++)
				cmdbuf[6+i] = (byte)destbuf[i];

			if((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3]))
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			else
				flag = fw_apdu_desfire(icdev, (byte)10, cmdbuf, revlen, revdata);

			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if(3 == comSet){
			if ((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3])){
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			}
			else{
				for (i = 0; i < 4; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据部分

				pl_javacall.ComputeCrc(CRC_A, tempbuf, 4, chFirst, chSec);
				cmdbuf[6] = (byte)chFirst[0];
				cmdbuf[7] = (byte)chSec[0];

				for(i = 0; i < 8; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据+CRC部分

				pl_javacall._hex_a(srvHex, tempbuf, (2*8));
				pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*8), destbuf);
				for (int j=0;j < 8;j++)	
					cmdbuf[2+j] = (byte)destbuf[j];
				flag = fw_apdu_desfire(icdev, (byte)10, cmdbuf, revlen, revdata);
			}
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		flag = fw_commitTransfer_desfire(icdev);
		if(flag != 0)	
			return flag;

		return 0;
	}

	/**
	 * Same framing and secure messaging as fw_write_desfire for a record file under its own
	 * command byte. fw_commitTransfer_desfire then runs, so a successful write is committed within
	 * this call.
	 */
	public short fw_writeRecord_desfire(int icdev, byte fileNo, int offset, int length, byte[] data, byte[] sessionKey)
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//函数名称: fw_writeRecord_desfire
	//函数功能: Writes data to a record file.
	//参    数: 
	//fileNo,[in] File number (00h..1Fh).
	//offset    [in] Offset within the record.
	//length    [in] Number of bytes to write.
	//data      [in] Data to write.
	//sessionKey[in] Session key data. This parameter must point to a pre-allocated  buffer of at least sixteen bytes (but need not be zero-terminated).
	//返 回 值: 0 -- 操作成功，其他 -- 失败
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	{
		// room for the header, the data and the 4-byte MAC, or the CRC and up to 7 padding bytes
		byte cmdbuf[] = new byte[8+length+2+7], revlen[] = new byte [2];
		byte revdata[] = new byte [64];
		char tmpData[] = new char[8+length+2];
		char tempbuf[] = new char[1*7];
		char conBuffer[] = new char[4];
		byte plen[] = new byte [2];
		byte proper[] = new byte [60];
		char mac[] = new char [5];
		char srvHex[] = new char [2*(8+length+2)+2];
		char icv[] = new char [9];
		char destbuf[] = new char [1*(8+length+2)];
		char chSessionKey[] = new char [64];
		char chFirst[] = new char[2];
		char chSec[] = new char[2];  
		int dataAddr = 0;

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_writeRecord_desfire(icdev, fileNo, offset, length, data, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		// The data is copied into tmpData first, so the MAC, CRC and padding can be added after it
		// in the same buffer.
		for(int k=0; k<length; k++){
			tmpData[k] = (char)data[k];
		}

		cmdbuf[0] = (byte)0x3b;
		cmdbuf[1] = fileNo;

		pl_javacall.ULToMultiByte(offset, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[4-k] = (byte)conBuffer[k];

		pl_javacall.ULToMultiByte(length, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[7-k] = (byte)conBuffer[k];

		flag = fw_getFileProper(icdev, fileNo, plen, proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];

		if((1 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			// The MAC covers the plain data and uses the first 16 bytes of the session key, copied
			// into chSessionKey.
			pl_javacall.getMAC(tmpData, length, mac, chSessionKey);
			for(i = 0; i < 4; i++)
				tmpData[length+i] = mac[i];
			length += 4;
		}

		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			pl_javacall.ComputeCrc(CRC_A, tmpData, length, chFirst, chSec); 
			tmpData[length] = chFirst[0];
			tmpData[length+1] = chSec[0];
			length += 2;

			// pad to a multiple of the 8-byte block size
			int padlen;
			if((length % 8) != 0) 
				padlen = 8 - length % 8;
			else	
				padlen = 0;

			for(i = 0; i < padlen; i++)
				tmpData[length + i] = 0;

			length += padlen;

			// Length counts bytes after padding, so 2*length hex characters are enciphered.
			pl_javacall._hex_a(srvHex, tmpData, (2*length));
			pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*length), destbuf);
			for (i=0;i < length;i++)	
				tmpData[i] = destbuf[i];
		}

		// Frames as in fw_write_desfire: 52 data bytes after the 8-byte header, then up to 59 per
		// 0xAF frame. dataAddr advances through tmpData.
		if(length > 52)
		{
			for(int k=0; k<52; k++)
				cmdbuf[8+k] = (byte)tmpData[dataAddr++];
			flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
				return (revdata[0]);	
			length -= 52;

			// From here on cmdbuf[0] is 0xAF, and each continuation frame carries data from byte
			// 1.
			cmdbuf[0] = (byte)0xaf;
			while(length > 59){
				for(int k = 0; k < 59; k++)
					cmdbuf[1+k] = (byte)tmpData[dataAddr++];//数据部分
				flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
				if (flag != 0)	
					return flag;
				if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
					return (revdata[0]);	

				length -= 59;
			}

			if(length > 0)
			{
				for(int k = 0; k < length; k++)
					cmdbuf[1+k] = (byte)tmpData[dataAddr++];
				flag = fw_apdu_desfire(icdev, (byte)(1+length), cmdbuf, revlen, revdata);
				if (flag != 0)	
					return flag;
				if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
					return (revdata[0]);	
			}
		}
		else
		{
			for(int k = 0; k < length; k++)
				cmdbuf[8+k] = (byte)tmpData[dataAddr++];
			flag = fw_apdu_desfire(icdev, (byte)(8+length), cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
				return (revdata[0]);	
		}

		flag = fw_commitTransfer_desfire(icdev);
		if(flag != 0)	
			return flag;
		return 0;
	}


	/**
	 * Reads length records. The record size comes from properties bytes 4-6, and the buffers hold
	 * every record plus 10 entries. After gathering the frames, setting 1 drops the last 4 bytes
	 * and setting 3 deciphers and trims the CRC and padding down to whole records. revData must
	 * hold length times the record size.
	 */
	public short fw_readRecord_desfire(int icdev, byte fileNo, int offset, int length, 
			byte[] revData, int[] SgRecordlen, int[] rlen, byte[] sessionKey)
	///////////////////////////////////////////////////////////////////////////////////////////////
	//函数名称: fw_readRecord_desfire
	//函数功能: Reads data from a record file.
	//参    数: 
	//fileNo,   [in] File number (00h..1Fh).
	//offset    [in] Offset within the record.
	//length    [in] Number of records to read.
	//revData   [out] Read data
	//SgRecordlen[out] Single Record Length
	//rlen      [out] Read Record Length
	//sessionKey[in] Session key data. This parameter must point to a pre-allocated  buffer of at least sixteen bytes (but need not be zero-terminated).
	//返 回 值: 0 -- 操作成功，其他 -- 失败
	///////////////////////////////////////////////////////////////////////////////////////////////
	{
		byte cmdbuf[] = new byte [128];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [1024];
		byte framest[] = new byte [2];
		byte plen[] = new byte [2];
		byte proper[] = new byte [60];

		char maxlen[] = new char [4];
		char maxlenHex[] = new char [8];

		char tempbuf[] = new char [1*7];
		char conBuffer[] = new char [4];
		char tmpData[];

		int itmpData = 0;
		framest[0] = (byte) 0xaf;
		byte frame[] = {(byte) 0xaf};
		char icv[] = new char [9];
		char srvHex[];
		char destbuf[];
		char chSessionKey[] = new char [64];
		char chFirst[] = new char[2];
		char chSec[] = new char[2];
		int dataAddr = 0;

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_readRecord_desfire(icdev, fileNo, offset, length, revData, SgRecordlen, rlen, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		flag = fw_getFileProper(icdev, fileNo, plen, proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];

		// Properties bytes 4-6 are reversed into maxlen before MultiByteToUL, the same reversal
		// the 3-byte command fields use.
		for(int k = 0; k < 3; k++)
			maxlen[2-k] = (char)proper[4+k];
		pl_javacall.MultiByteToUL(maxlen, 3, 1, SgRecordlen);
		// length counts records: room for all of them, and for a MAC or the CRC and padding
		int size = 8 + length * SgRecordlen[0] + 2;
		// 8 + length*size + 2 entries; with length 3 and records of 10 that is 40. srvHex has room
		// for the hex form of every entry.
		tmpData = new char [size];
		srvHex = new char [2*size+2];
		destbuf = new char [size];

		// The command byte, fileNo, offset and record count reversed into cmdbuf[2..7], 8 bytes in
		// all.
		cmdbuf[0] = (byte)0xbb;
		cmdbuf[1] = fileNo;
		pl_javacall.ULToMultiByte(offset, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)	
			cmdbuf[4-k] = (byte)conBuffer[k];//小端模式

		pl_javacall.ULToMultiByte(length, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)	
			cmdbuf[7-k] = (byte)conBuffer[k];

		flag = fw_apdu_desfire(icdev, (byte)8, cmdbuf, revlen, revdata);
		if (flag != 0 )	
			return flag;
		if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
			return (revdata[0]);

		// status 0xaf: more frames follow, fetch them one by one
		while (framest[0] == revdata[0]) {
			if (flag != 0) {
				return flag;
			}

			// Each 0xAF frame appends its data without the status byte. Entries past the tmpData
			// length are dropped.
			for (int j = 0; j < revlen[0] - 1 && itmpData < tmpData.length; j++) {
				tmpData[itmpData] = (char)revdata[j + 1];
				itmpData++;
			}

			flag = fw_apdu_desfire(icdev, (byte)1, frame, revlen, revdata);
		}

		if (flag != 0 )	
			return flag;

		// Under AES only the last frame loses its 8-byte tail; earlier 0xAF frames are appended
		// whole.
		if(KeyType == T_AES)
			revlen[0]-=8;

		for(i = 0; i < revlen[0]-1 && itmpData < tmpData.length; i++)
		{
			tmpData[itmpData] = (char)revdata[i+1];
			itmpData++;
		}
		int datalen = itmpData;

		// Setting 1 with access bytes not both 0xEE keeps all but the last 4 gathered bytes.
		if((1 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			datalen = itmpData - 4;
		}

		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			pl_javacall._hex_a(srvHex, tmpData, (2*itmpData));
			pl_javacall.tripledecry_CBC(chSessionKey, icv, srvHex, (2*itmpData), destbuf);
			for (int j=0;j < itmpData;j++)	
				tmpData[j] = destbuf[j];
			// Example with records of 10, 3 records: 32 bytes after padding, 32-2 = 30 and 30 % 10
			// = 0, so datalen is 30. With records of 12, 2 records: 32-2 = 30 and 30 % 12 = 6, so
			// datalen is 24.
			datalen = itmpData - 2 - ((itmpData - 2)%SgRecordlen[0]);
		}

		for(i = 0; i < datalen; i++)
			revData[i] = (byte)tmpData[i];

		// rlen[0] counts bytes, not records; SgRecordlen[0] gives the size to divide by.
		rlen[0] = datalen;

		return 0;
	}

	public short fw_clearRecord_desfire(int icdev, byte fileNo)
	//////////////////////////////////////////////////////////////////////
	//函数名称: fw_clearRecord_desfire
	//参    数: 
	//fileNo,   [in] File number (00h..1Fh).
	//返 回 值: 0操作成功，其他 -- 失败
	/////////////////////////////////////////////////////////////////////////
	{
		byte cmdbuf[] = new byte [4];
		byte revlen[] = new byte [2];
		byte revdata[] = new byte [20];

		if(mCurPortType == PT_SERIAL)
			return umf_javacall.fw_clearRecord_desfire(icdev, fileNo);

		// Two bytes: the command and fileNo. Then the commit runs inside this call, as in the
		// other record and value writes.
		cmdbuf[0] = (byte)0xeb;
		cmdbuf[1] = fileNo;

		short flag = fw_apdu_desfire(icdev, (byte)2, cmdbuf, revlen, revdata);
		if (flag != 0)	
			return flag;
		if (revdata[0] != 0x00)	
			return (revdata[0]);

		flag = fw_commitTransfer_desfire(icdev);
		if(flag != 0)	
			return flag;

		return 0;
	}


	/**
	 * Single command byte, called at the end of credit, debit, writeRecord and clearRecord. A
	 * nonzero card status byte is returned as the result.
	 */
	public short fw_commitTransfer_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xc7 };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[15];

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_commitTransfer_desfire(lDevice);
		}

		short flag = fw_apdu_desfire(lDevice, (byte) length, cmd,
				revlen, revdata);
		if (flag != 0)
			return flag;

		if (revdata[0] != 0)
			return revdata[0];
		else
			return 0;
	}

	/**
	 * Single command byte; the status is returned in the same way as in fw_commitTransfer_desfire.
	 */
	public short fw_abortTransfer_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xa7 };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[15];

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_abortTransfer_desfire(lDevice);
		}

		short flag = fw_apdu_desfire(lDevice, (byte) length, cmd,
				revlen, revdata);
		if (flag != 0)
			return flag;

		if (revdata[0] != 0)
			return revdata[0];
		else
			return 0;
	}

	/**
	 * Single command byte. Only the status of the exchange with the reader is checked here.
	 */
	public short fw_formatPICC_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xfc };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[100];
		short flag;

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_formatPICC_desfire(lDevice);
		}

		flag = fw_apdu_desfire(lDevice, (byte) length, cmd, revlen,
				revdata);
		if (flag != 0) {
			return flag;
		}

		return 0;
	}

	/**
	 * Sends the single byte 'P'. On success the whole reply is copied into rbuf, its length into
	 * rlen[0], and GL_PCB is set to 0x02 for the next fw_pro_commandlink frame.
	 */
	public short fw_pro_reset(int IDevice, char[] rlen, char[] rbuf) {
		short st = 0, i = 0;
		char _cmd_serial = 0x0, _cmd_usb = 0xA5;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 1, _userLen_usb = 1;

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_pro_reset(IDevice, rlen, rbuf);
		}

		_userData_usb[0] = 'P';
		_userData_serial[0] = 'P';
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);

		if (st == 0) {
			rlen[0] = (char) _rLen[0];
			for (i = 0; i < rlen[0]; i++) {
				rbuf[i] = _rBuf[i];
			}
			GL_PCB = 0x02;

		}

		return st;
	}

	/**
	 * Sends one protocol block (USB command 0xA6) and strips the reply; fNeedRedo[0] reports
	 * whether the card has more chained data to fetch.
	 */
	short _mf30w_pro_apdu_base(int ICDev, int slen, char[] sbuff, int[] rrlen,
			char[] rbuff, short tt, short FG, boolean[] fNeedRedo) {
		short st = 0, i = 0;
		char _cmd_serial = 0x0, _cmd_usb = 0xA6;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		// Builds the same frame as fw_apdu_desfire: tt, slen+2, a zero, GL_PCB and the data. The
		// serial payload is left zero, but its length slen+3 is passed.
		int _userLen_serial = slen + 3, _userLen_usb = slen + 4;
		boolean bRedo = false;
		int rOffset = 3, rlen = 0;

		_userData_usb[0] = (char) tt;
		_userData_usb[1] = (char) (slen + 2);
		_userData_usb[2] = 0;
		_userData_usb[3] = GL_PCB;

		for (i = 0; i < slen; i++)
			_userData_usb[4 + i] = sbuff[i];

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);

		if (st != 0)
			return st;

		// The three header bytes are dropped. rrlen[0] and rbuff get the rest before the PCB logic
		// can zero the count.
		rOffset = 3;
		rrlen[0] = _rLen[0] - rOffset;
		for (i = 0; i < rrlen[0]; i++) {
			rbuff[i] = _rBuf[rOffset + i];
		}
		// The card's PCB becomes the next PCB with bit 0 toggled, unless it is FDEL, which is kept
		// as it is. For example, 0x02 becomes 0x03 and 0x03 becomes 0x02.
		GL_PCB = _rBuf[rOffset - 1];
		if (FDEL != GL_PCB) {
			if ((GL_PCB & 0x01) != 0)
				GL_PCB &= 0xFFFE;
			else
				GL_PCB |= 0x0001;
		}
		// An 0xF2 reply whose first data byte is 1 (the card asks for more time) returns no data,
		// keeps the exchange going and keeps 0xF2 as the next PCB, so the request is answered.
		if (FDEL == _rBuf[rOffset - 1] && 0x01 == _rBuf[rOffset]) {
			rrlen[0] = 0;
			bRedo = true;
			GL_PCB = FDEL;
		} else if ((_rBuf[rOffset - 1] & 0x10) != 0) {
			// A reply PCB with 0x10 set means the card is chaining data. The next PCB keeps the
			// low nibble and gains 0xA0: a reply of 0x12 toggles to 0x13 and is sent next as 0xA3.
			GL_PCB &= 0x000F;
			GL_PCB |= 0x00A0;
			bRedo = true;
		} else {
			// The mask 0xFF5F clears bits 0x20 and 0x80, and the exchange ends here.
			GL_PCB &= 0xFF5F;
			bRedo = false;
		}
		fNeedRedo[0] = bRedo;
		return 0;
	}

	/**
	 * Splits the command like fw_apdu_desfire, but gathers every reply's data into rbuff in order
	 * and reports the total in rrlen[0]. bRedo is a local one-entry array, so this path does not
	 * touch the static bRedo field.
	 */
	short _mf30w_pro_commandlink(int ICDev, int slen, char[] sbuff,
			char[] rrlen, char[] rbuff, short tt, short FG) {
		
		// fg minus 2 command bytes go in each frame, and tempbuf holds one such piece.
		char maxCmdLen = (char) (FG - 2);
		boolean[] bRedo = new boolean[1];

		char[] fdele_2 = new char[2];
		fdele_2[0] = 1;

		int[] _rlen = new int[2];
		char[] _rbuf = new char[1024];
		int allRLen = 0;
		short i = 0, j = 0;
		short flag;
		char tempbuf[] = new char[maxCmdLen + 2];
		int times = 0;

		if (slen > maxCmdLen) {
			// Send the command in frames of at most maxCmdLen bytes
			times = slen / maxCmdLen;
			// For example, slen 130 with fg 0x3C gives 130/58 = 2 pieces plus one for the
			// remainder 14, so three frames of 58, 58 and 14 bytes.
			if (slen % maxCmdLen != 0)
				times++;

			for (i = 0; i < times; i++) {
				if (i != times - 1) {
					GL_PCB |= 0x0010;
					for (j = 0; j < maxCmdLen; j++)
						tempbuf[j] = sbuff[maxCmdLen * i + j];

					flag = _mf30w_pro_apdu_base(ICDev, maxCmdLen, tempbuf,
							_rlen, _rbuf, tt, FG, bRedo);
				} else {
					// Clearing 0x10 marks the last piece. Its length is slen minus the full pieces
					// already sent.
					GL_PCB &= 0xFFEF;

					for (j = 0; j < (slen - maxCmdLen * (times - 1)); j++) {
						tempbuf[j] = sbuff[maxCmdLen * i + j];
					}

					flag = _mf30w_pro_apdu_base(ICDev, (char) (slen - maxCmdLen
							* (times - 1)), tempbuf, _rlen, _rbuf, tt, FG,
							bRedo);
				}
				if (flag != 0)
					return flag;
				// Each piece's reply data is appended after the data gathered so far, so rbuff
				// must hold the whole answer.
				for (j = 0; j < _rlen[0]; j++)
					rbuff[allRLen + j] = _rbuf[j];

				allRLen += _rlen[0];
			}
		} else {
			// A single frame writes its reply straight into rbuff at offset 0.
			flag = _mf30w_pro_apdu_base(ICDev, slen, sbuff, _rlen, rbuff, tt,
					FG, bRedo);
			if (flag != 0)
				return flag;

			allRLen += _rlen[0];
		}

		// Keep fetching while the card signals chained data or asks for more time
		while (bRedo[0]) {
			// A pending FDEL is answered with the single byte 1; chained data is fetched with
			// empty frames. Every reply is appended to rbuff.
			if (FDEL == GL_PCB)
				flag = _mf30w_pro_apdu_base(ICDev, 1, fdele_2, _rlen, _rbuf,
						tt, FG, bRedo);
			else
				flag = _mf30w_pro_apdu_base(ICDev, 0, null, _rlen, _rbuf, tt,
						FG, bRedo);

			if (flag != 0)
				return flag;
			for (j = 0; j < _rlen[0]; j++)
				rbuff[allRLen + j] = _rbuf[j];

			allRLen += _rlen[0];
		}
		// The char cast keeps the low 16 bits of the total.
		rrlen[0] = (char) allRLen;
		return 0;
	}

	public short fw_pro_commandlink(int IDevice, short slen, char[] sbuff,
			char[] rlen, char[] rbuf, short tt, short fg) {

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_pro_commandlink(IDevice, slen, sbuff, rlen,
					rbuf, tt, fg);
		}

		return _mf30w_pro_commandlink(IDevice, slen, sbuff, rlen, rbuf, tt, fg);
	}

	/**
	 * Clears len characters from offset on one display line. There is no port branch, so the call
	 * always goes through protocol_S8.
	 */
	short _mf30w_lcd_textClear(int icdev, int line, int offset, int len) {
		short st = 0;
		char _cmd_serial = 0x95, _cmd_usb = 0x55;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 3, _userLen_usb = 3;

		_userData_serial[0] = _userData_usb[0] = (char) line;
		_userData_serial[1] = _userData_usb[1] = (char) offset;
		_userData_serial[2] = _userData_usb[2] = (char) len;

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);
		return st;
	}

	public short fw_lcd_dispclear(int icdev) {
		short flag;

		flag = _mf30w_lcd_textClear(icdev, 1, 0, 18);
		if (flag != 0)
			return flag;
		flag = _mf30w_lcd_textClear(icdev, 2, 0, 18);
		if (flag != 0)
			return flag;

		return 0;
	}

	int _mf30w_lcd_dispLine(int icdev, char[] str, int line, int offset, int len) {
		int rlen = 0;
		int txtLen = 0;
		short st = 0, i = 0;
		char _cmd_serial = 0x93, _cmd_usb = 0x53;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		char c;
		char[] tmpChars = new char[128];
		String strTmp_unicode = "";
		byte[] temp_utf8, tmpChars_gbk;

		if (!(line == 1 || line == 2))
			return protocol_S8.ERR_PARA;

		txtLen = len;
		// For example, len 25 copies only the first 18 characters of str.
		txtLen = txtLen > 18 ? 18 : txtLen;

		for (i = 0; i < txtLen; i++) {
			tmpChars[i] = str[i];
		}
		// tmpChars[txtLen] is 0, and String.valueOf keeps all 128 entries, so zeros follow the
		// text in the String.
		tmpChars[i] = 0;
		strTmp_unicode = String.valueOf(tmpChars);
		// The display expects GBK-encoded text
		try {
			// The UTF-8 round trip gives an equal String for well-formed text. GBK encodes U+0000
			// as a single zero byte, so the scan below always stops after the text.
			temp_utf8 = strTmp_unicode.getBytes("utf-8");
			strTmp_unicode = new String(temp_utf8, "utf-8");
			tmpChars_gbk = strTmp_unicode.getBytes("gbk");
			i = 0;
			// Counting GBK bytes up to the first zero: two characters that each take two bytes
			// give a count of 4.
			while (tmpChars_gbk[i] != 0) {
				i++;
			}
			txtLen = i;
		} catch (UnsupportedEncodingException e) {
			// If an encoding is missing, the line, offset and a count of 0 are still sent, with no
			// text bytes.
			txtLen = 0;
			tmpChars_gbk = new byte[128];
		}

		_userLen_serial = _userLen_usb = 3 + txtLen;
		_userData_serial[0] = _userData_usb[0] = (char) line;
		_userData_serial[1] = _userData_usb[1] = (char) offset;
		_userData_serial[2] = _userData_usb[2] = (char) txtLen;
		for (i = 0; i < txtLen; i++) {
			c = (char) tmpChars_gbk[i];
			_userData_usb[3 + i] = c;
			_userData_serial[3 + i] = c;
		}

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);
		return st;
	}

	public final int LCD_LINE_BUFFER_SIZE = 18; // Line Length = 18bytes

	public short fw_lcd_dispstr(int icdev, char[] digit) {
		char[] pNewStr = new char[256], pLineTwoStr = new char[256];
		short st = 0;
		int newTxtLen = 0, i = 0, totalLen;

		totalLen = 0;
		newTxtLen = 0;
		// digit must contain a 0 within its length, or be at least 256 entries long.
		while (newTxtLen < 256 && digit[newTxtLen] != 0)
			pNewStr[newTxtLen++] = digit[totalLen++];

		if (newTxtLen <= LCD_LINE_BUFFER_SIZE) // Display Line 1
		{
			return (short) _mf30w_lcd_dispLine(icdev, pNewStr, 1, 0, newTxtLen);
		} else // Display Lines 1 and 2
		{
			st = (short) _mf30w_lcd_dispLine(icdev, pNewStr, 1, 0,
					LCD_LINE_BUFFER_SIZE);
			if (st != 0)
				return st;

			for (i = 0; i < newTxtLen - LCD_LINE_BUFFER_SIZE; i++)
				pLineTwoStr[i] = pNewStr[LCD_LINE_BUFFER_SIZE + i];

			st = (short) _mf30w_lcd_dispLine(icdev, pLineTwoStr, 2, 0,
					newTxtLen - LCD_LINE_BUFFER_SIZE);
			if (st != 0)
				return st;
		}
		return st;
	}

	/**
	 * Maps one reply code to a character: ten codes to '0'-'9', three to 'p', 'q' and 'r', and 'L'
	 * to a carriage return. Any other code gives 0.
	 */
	void MapInputToPass(char input, char[] pass) {
		switch (input) {
		case 'T':
			pass[0] = '0';
			break;

		case 'O':
			pass[0] = '1';
			break;

		case 'N':
			pass[0] = '2';
			break;

		case 'M':
			pass[0] = '3';
			break;

		case 'W':
			pass[0] = '4';
			break;

		case 'V':
			pass[0] = '5';
			break;

		case 'U':
			pass[0] = '6';
			break;

		case '_':
			pass[0] = '7';
			break;

		case '^':
			pass[0] = '8';
			break;

		case ']':
			pass[0] = '9';
			break;

		case 'G':
			pass[0] = 'p';
			break;

		case 'F':
			pass[0] = 'q';
			break;

		case 'E':
			pass[0] = 'r';
			break;

		case 'L':
			pass[0] = '\r';
			break;

		default:
			pass[0] = 0;
			break;
		}
	}

	/**
	 * Keeps only the mapped codes, in order: codes 'T', 'X', 'O' give "01" with len_out[0] = 2,
	 * because 'X' maps to 0 and is dropped.
	 */
	void ConvertInputToPass(char[] input, char len_in, char[] pass,
			char[] len_out) {
		char i = 0, count = 0;
		char[] tmpChar = new char[1];

		for (i = 0; i < len_in; i++) {
			MapInputToPass(input[i], tmpChar);
			if (tmpChar[0] != 0)
				pass[count++] = tmpChar[0];
		}

		len_out[0] = count;
	}

	/**
	 * Sends ctime as one byte. This method and the password and key methods after it have no
	 * PT_SERIAL branch and always go through protocol_S8.
	 */
	public short fw_PassIn(int icdev, short ctime) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC2, _cmd_usb = 0xC2;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 1, _userLen_usb = 1;

		_userData_serial[i] = _userData_usb[i] = (char) ctime;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);

		return st;
	}

	/**
	 * Sends an empty request. On success the reply codes go through ConvertInputToPass, so
	 * rrlen[0] counts only the codes that map to a character.
	 */
	public short fw_PassGet(int icdev, char[] rrlen, char[] cpass) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC3, _cmd_usb = 0xC3;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);
		if (st == 0) {
			ConvertInputToPass(_rBuf, (char) _rLen[0], cpass, rrlen);
		}
		return st;
	}

	/**
	 * Sends an empty request under its own command code and returns the status.
	 */
	public short fw_PassCancel(int icdev) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC4, _cmd_usb = 0xC4;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);
		return st;
	}

	/**
	 * Same reply handling as fw_PassGet under its own command code; unmapped codes are dropped
	 * from retdata.
	 */
	public short fw_CheckKeyValue(int icdev, char[] rrlen, char[] retdata) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC5, _cmd_usb = 0xC5;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);

		if (st == 0) {
			ConvertInputToPass(_rBuf, (char) _rLen[0], retdata, rrlen);
		}

		return st;
	}

	/**
	 * Only the native library handles this call. rSt is left as it was on the protocol path.
	 */
	public short fw_rdCardStatus(int ICDev, int[] rSt) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_rdCardStatus(ICDev, rSt);
		}
		// Without the native port this call is not handled and returns ERR_FUNC.
		return protocol_S8.ERR_FUNC;
	}

	/**
	 * Reads up to 27 bytes per command. Longer reads call this method again for each chunk, at
	 * offsets stepping by 27, and stage the chunks in allData.
	 */
	public short fw_read_4442(int ICDev, char Offset, char[] DataBuffer, int len) {
		short st = 0;
		char _cmd_serial = 0xb0, _cmd_usb = 0x70;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 3, _userLen_usb = 3;
		int maxLenOnce = 27;

		short i = 0;
		int j, k;
		char[] occData;
		char[] allData;
		char times;

		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_read_4442(ICDev, (short) Offset, DataBuffer,
					len);
		}

		// Serial payload: Offset, 0 and len. USB payload: 'q', Offset and len. Each is three
		// bytes.
		if (len <= maxLenOnce) {
			_userData_serial[0] = Offset;
			_userData_serial[1] = 0;
			_userData_serial[2] = (char) len;

			_userData_usb[0] = 'q';
			_userData_usb[1] = Offset;
			_userData_usb[2] = (char) len;

			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
					_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
					_rLen);
			if (st == 0) {
				for (i = 0; i < len; i++) {
					DataBuffer[i] = _rBuf[i];
				}
			}
			return st;
		} else {
			// Read in chunks of at most maxLenOnce bytes
			allData = new char[len + 1];
			occData = new char[maxLenOnce + 1];
			// For example, len 60 gives 60/27 = 2 plus one for the remainder 6, so chunks of 27,
			// 27 and 6 at Offset, Offset+27 and Offset+54.
			times = (char) (len / maxLenOnce);
			if (len % maxLenOnce != 0)
				times++;

			for (j = 0; j < times; j++) {
				if (j != times - 1) {
					st = fw_read_4442(ICDev,
							(char) (Offset + j * maxLenOnce), occData,
							maxLenOnce);
					if (st == 0) {
						for (k = 0; k < maxLenOnce; k++) {
							allData[j * maxLenOnce + k] = occData[k];
						}
					}
				} else {
					st = fw_read_4442(ICDev,
							(char) (Offset + j * maxLenOnce), occData, len - j
									* maxLenOnce);
					if (st == 0) {
						for (k = 0; k < len - j * maxLenOnce; k++) {
							allData[j * maxLenOnce + k] = occData[k];
						}
					}
				}
				// A failed chunk returns at once. DataBuffer is written only after every chunk
				// succeeds, so a failure leaves it as it was.
				if (st != 0)
					return st;
			}
			for (k = 0; k < len; k++) {
				DataBuffer[k] = allData[k];
			}
			return st;
		}
	}


/*
 * Card reader commands for 4442, 4428 and CPU cards. When mCurPortType is PT_SERIAL, each call goes
 * to the native umf_javacall library. Otherwise the method builds both a serial and a USB payload
 * and passes them to mProtocol.genSendBuf.
 */

	//////////////////////////////////////////////////////////////////
	//for 4442
	public short fw_write_4442(int ICDev,char Offset,char[]DataBuffer,int len){
		// Writes offset, length and data, up to 27 bytes per command. Longer writes recurse in
		// chunks like fw_read_4442 without staging, so chunks already written stay written when a
		// later one fails.
		short st=0;
		short i=0;
		char _cmd_serial=0xB1;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		int maxLenOnce=27;//write
		int Address_Set = Offset;
		int Write_len = 0;

		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_write_4442(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}
		
		Write_len = len;
		int _userLen_serial=3+Write_len;
		int _userLen_usb=3+Write_len;
		
		if(len<=maxLenOnce){
			
			_userData_serial[0]=Offset;
			_userData_serial[1]=0;
			_userData_serial[2]=(char) Write_len;
		
			// USB payload: 0x72, Offset and the length, then the data. Serial payload: Offset, 0
			// and the length, then the same data.
			_userData_usb[0]=0x72;
			_userData_usb[1]=Offset;
			_userData_usb[2]=(char) Write_len;
		
			for(i=0;i<Write_len;i++){
				_userData_usb[3+i]=DataBuffer[i];
				_userData_serial[3+i]=DataBuffer[i];
			}
			
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}else{
			char[] onceData=new char[maxLenOnce+1];
			char times=(char) (len/maxLenOnce);
			if(len%maxLenOnce!=0){
				times+=1;
			}
					
			// Each chunk is copied into onceData and sent at Offset+j*27. The last chunk carries
			// len minus the full chunks already sent.
			for(int j=0;j<times;j++){
				if(j!=times-1){
					for(int k=0;k<maxLenOnce;k++){
						onceData[k]=DataBuffer[j*maxLenOnce+k];	
					}		
					st=fw_write_4442(ICDev, (char)(Offset+j*maxLenOnce), onceData, maxLenOnce);
				}else{
					for(int k=0;k<len-j*maxLenOnce;k++){	
						onceData[k]=DataBuffer[j*maxLenOnce+k];
					}
					st=fw_write_4442(ICDev, (char)(Offset+j*maxLenOnce), onceData, len-j*maxLenOnce);
				}
						
				if(st!=0){
					return st;
				}
			}
		}
		return st;
	}

	/**
	 * Sends the first three entries of key: alone in the serial payload, and after 0x75, 0 and 3
	 * in the USB payload. _Adr and slen reach only the native call.
	 */
	public short fw_authentikey_4442(int icdev,char _Adr,int slen,char[] key){
		short st=0;
		short i=0;
		char _cmd_serial=0xB2;//0xB2
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_authentikey_4442(icdev, (short)_Adr, slen, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=0x75;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x03;

		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
				
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}
	
	/**
	 * Same layout as fw_authentikey_4442 with 0x76 as the first USB byte.
	 */
	public short fw_changkey_4442(int icdev,char _Adr,int slen,char[] key){
		short st=0;
		short i=0;
		char _cmd_serial=0xB4;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_changkey_4442(icdev, (short)_Adr, slen, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=0x76;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x03;
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}
	
	/**
	 * The serial payload is empty and the USB payload is 0x77, 0, 0. On success cntReadError[0]
	 * takes the first reply entry.
	 */
	public short fw_cntReadError_4442(int icdev,char[] cntReadError){
		short st=0;
		short i=0;
		char _cmd_serial=0xB3;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];

		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_cntReadError_4442(icdev, cntReadError);
			return st;
		}
		
		int _userLen_serial=0;
		int _userLen_usb=3;

		_userData_usb[0]=0x77;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x00;
				
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if(st==0)
		{
			cntReadError[0]=_rBuf[0];
		}
		return st;		
	}
	//////////////////////////////////////////////////////////////////
	
	//for 4428
	public short fw_read_4428(int ICDev, char Offset, char[] DataBuffer,
			int len) {
		// Same chunked read as fw_read_4442. The USB payload starts with 0x71, the same byte that
		// fw_read_4442 writes as 'q'.
		short st=0;
		short i = 0;
		
		char _cmd_serial=0xB0;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		int maxLenOnce=27;//read
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_read_4428(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=3;
		
		if(len<=maxLenOnce){
			_userData_serial[0]=Offset;
			_userData_serial[1]=0;
			_userData_serial[2]=(char) len;
		
			_userData_usb[0]=0x71;
			_userData_usb[1]=Offset;
			_userData_usb[2]=(char) len;
			
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			if(st==0){
				for(i=0;i<len;i++){
					DataBuffer[i]=_rBuf[i];
				}
				return st;
			}else{
				return st;
			}
		}else{
			
			// The chunks are staged in allData and copied to DataBuffer only after every chunk
			// succeeds.
			char[] allData=new char[len+1];
			char[] onceData=new char[maxLenOnce+1];
			char times=(char) (len/maxLenOnce);
			if(len%maxLenOnce!=0){
				times+=1;
			}
			
			for(int j=0;j<times;j++){
				if(j!=times-1){
					st=fw_read_4428(ICDev, (char)(Offset+j*maxLenOnce), onceData, maxLenOnce);
					if(st==0){
						for(int k=0;k<maxLenOnce;k++){
							allData[j*maxLenOnce+k]=onceData[k];
						}
					}
				}else{
					st=fw_read_4428(ICDev, (char)(Offset+j*maxLenOnce), onceData, len-j*maxLenOnce);
					if(st==0){
						for(int k=0;k<len-j*maxLenOnce;k++){
							allData[j*maxLenOnce+k]=onceData[k];
						}
					}	
				}
				if(st!=0){
					return st;
				}
			}
			for(int k=0;k<len;k++){
				DataBuffer[k]=allData[k];
			}		
		}
		return st;
	}

	/**
	 * Same framing and chunking as fw_write_4442, with 0x72 as the first USB byte. Chunks written
	 * before a failure stay written.
	 */
	public short fw_write_4428(int ICDev, char Offset, char[] DataBuffer,int len) {
		
		short st=0;
		short i=0;
		char _cmd_serial=0xB1;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		int maxLenOnce=27;//write
		int Address_Set = Offset;
		int Write_len = 0;
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_write_4428(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}

		Write_len = len;
		int _userLen_serial=3+Write_len;
		int _userLen_usb=3+Write_len;
		
		if(len<=maxLenOnce){
			
			_userData_serial[0]=Offset;
			_userData_serial[1]=0;
			_userData_serial[2]=(char) Write_len;
		
			_userData_usb[0]=0x72;
			_userData_usb[1]=Offset;
			_userData_usb[2]=(char) Write_len;
	
			for(i=0;i<Write_len;i++){
				_userData_usb[3+i]=DataBuffer[i];
				_userData_serial[3+i]=DataBuffer[i];
			}
	
			
			mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
			st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			return st;
		}else{
			char[] onceData=new char[maxLenOnce+1];
			char times=(char) (len/maxLenOnce);
			if(len%maxLenOnce!=0){
				times+=1;
			}
			
			for(int j=0;j<times;j++){
				if(j!=times-1){
					for(int k=0;k<maxLenOnce;k++){
						onceData[k]=DataBuffer[j*maxLenOnce+k];	
					}		
					st=fw_write_4428(ICDev, (char)(Offset+j*maxLenOnce), onceData, maxLenOnce);
				}else{
					for(int k=0;k<len-j*maxLenOnce;k++){	
						onceData[k]=DataBuffer[j*maxLenOnce+k];
					}
					st=fw_write_4428(ICDev, (char)(Offset+j*maxLenOnce), onceData, len-j*maxLenOnce);
				}
				
				if(st!=0){
					return st;
				}
			}
		}
		return st;
	}

	/**
	 * Same payload as fw_authentikey_4442, without the address and length arguments.
	 */
	public short fw_authentikey_4428(int icdev, char[] key) {
		
		short st=0;
		short i=0;
		char _cmd_serial=0xB2;//0xB2
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		

		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_authentikey_4428(icdev, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=0x75;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x03;

		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
		
	
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}

	/**
	 * Same payload as fw_changkey_4442, without the address and length arguments.
	 */
	public short fw_changkey_4428(int icdev, char[] key) {
	
		short st=0;
		short i=0;
		char _cmd_serial=0xB4;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_changkey_4428(icdev, key);
			return st;
		}

		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=0x76;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x03;
		
		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}

	
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	
	}

	/**
	 * Same request and reply handling as fw_cntReadError_4442.
	 */
	public short fw_cntReadError_4428(int icdev, char[] cntReadError) {
		short st=0;
		short i=0;
		char _cmd_serial=0xB3;
		char _cmd_usb=0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];

		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_cntReadError_4428(icdev, cntReadError);
			return st;
		}
		
		int _userLen_serial=0;
		int _userLen_usb=3;

		_userData_usb[0]=0x77;
		_userData_usb[1]=0x00;
		_userData_usb[2]=0x00;
				
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if(st==0)
		{
			cntReadError[0]=_rBuf[0];
		}
		return st;	
	
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//for  CPU card
		
	final char CPU_FADR_ATR_TA_IN_T0	=0x10;
	/**
	 * These masks test the high nibble of T0 or of a TDi byte. Each set bit means one more
	 * interface byte follows, and Fill_FlagTXi turns them into 0 or 1 flags.
	 */
	final char CPU_FADR_ATR_TB_IN_T0	=0x20;
	final char CPU_FADR_ATR_TC_IN_T0	=0x40;
	final char CPU_FADR_ATR_TD_IN_T0	=0x80;

	
	/**
	 * fw_cpureset sets it to 0x40, and each block-frame fw_cpuapdu flips it between 0 and 0x40
	 * before sending. The first command after a reset therefore carries 0, the next 0x40, and so
	 * on.
	 */
	public int ApduFlag=0;
	/**
	 * Set from the ATR by fw_cpureset. 0 selects the plain length-prefixed frame in fw_cpuapdu;
	 * any other value selects the block frame with a check byte.
	 */
	public int gl_protocol_type=0;

	/**
	 * Each is 0 or 1. Their sum tells Get_ProtocolType_FromATR how many interface bytes follow the
	 * byte just tested.
	 */
	public char fTAi=0;
	public char fTBi=0;
	public char fTCi=0;	 
	public char fTDi=0;	
	
	
	/**
	 * For example, 0x90 sets fTAi and fTDi and clears fTBi and fTCi, so two interface bytes
	 * follow.
	 */
	public void Fill_FlagTXi(char _tdi) {
		if((_tdi & CPU_FADR_ATR_TA_IN_T0)!=0)
		{
			fTAi	=0x01;
		}
		else
		{			
			fTAi	=0x00;
		}	
		if((_tdi & CPU_FADR_ATR_TB_IN_T0)!=0)
		{
			fTBi	=0x01;
		}
		else
		{			
			fTBi	=0x00;
		}	
		if((_tdi & CPU_FADR_ATR_TC_IN_T0)!=0)
		{
			fTCi	=0x01;
		}
		else
		{			
			fTCi	=0x00;
		}	
		if((_tdi & CPU_FADR_ATR_TD_IN_T0)!=0)
		{
			fTDi	=0x01;
		}
		else
		{				
			fTDi	=0x00;
		}	
	}

	/**
	 * Walks the ATR from T0 at index 1, with newStartAddr moved past each group of interface
	 * bytes. When a group has a TDi, its last byte, the low nibble of that byte becomes the result
	 * and its high nibble starts the next group. It returns 0 for ATRs shorter than 2 or without a
	 * TDi.
	 */
	public char Get_ProtocolType_FromATR(char pATR[],int len)
	{
		char rel=0;
		short i=0;
		if(len < 2)
		{
			return rel;		
		}
		
		char T0=pATR[1];
		
		short  newStartAddr=2;
		Fill_FlagTXi(T0);              
		// For example, ATR 3B 80 01: T0 0x80 gives one byte, so newStartAddr is 3 and TD1 is
		// pATR[2] = 0x01. The result is 1, with no further groups.
		short  moreRead =(short) (fTAi + fTBi + fTCi +fTDi);
		newStartAddr += moreRead;
		
		while(i<moreRead)
		{
			
		   	if(i == (moreRead -1))
		   	{
		   		if(fTDi !=0)
		   		{
		   			// Stops when the next TDi would lie past len or past the array, keeping the
		   			// last protocol value found.
		   			if(newStartAddr > len || newStartAddr > pATR.length)
		   			{
		   				break;
		   			}
		   			// TDi present: its low nibble is the protocol type, its high nibble flags the next interface bytes
		   			Fill_FlagTXi(pATR[ (newStartAddr-1)]);
		   			moreRead =(short) (fTAi + fTBi + fTCi + fTDi);
					rel=(char) (pATR[ (newStartAddr-1)]&0x0f);
					newStartAddr += moreRead;
			   		// Resetting i restarts the count for the new group, so the loop reaches that
			   		// group's TDi after moreRead steps.
			   		i=0;
			   		continue;
			   	}
		   	}
			i++;
		}
		return rel;
	}
	
	/**
	 * Reply entry 0 is skipped and the rest is the ATR, copied into revData and into a scratch
	 * array for protocol detection. gl_protocol_type and ApduFlag are set only on success.
	 */
	public short fw_cpureset(int lDevice,byte[] rlen,byte[] revData) {
		
		short st=0;
		short i=0;
		char _cmd_serial=0xB3;
		char _cmd_usb=0x7E;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_cpureset(lDevice, rlen, revData);
			return st;
		}

		int _userLen_serial=0;
		int _userLen_usb=0;


		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if (st==0)
		{
			rlen[0]=(byte) (_rLen[0]-1);
			for(i=0;i<rlen[0];i++){
				revData[i]=(byte) _rBuf[1+i];
				_userData_usb[i]=_rBuf[1+i];
		   }

			// The scratch array is indexed from 0 at the first ATR byte, so T0 lies at index 1 as
			// Get_ProtocolType_FromATR expects.
			gl_protocol_type=Get_ProtocolType_FromATR(_userData_usb,rlen[0]);
			ApduFlag=0x40;

			return st;
		}else{
			return st;
		}
	}

	/**
	 * Only the USB payload carries data, the single iSeat byte; the serial payload stays empty.
	 */
	public short fw_setcpu(int lDevice,byte iSeat) {

		
		short st=0;
		short i=0;
		char _cmd_serial=0xB3;
		char _cmd_usb=0x83;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_setcpu(lDevice, iSeat);
			return st;
		}

		int _userLen_serial=0;
		int _userLen_usb=1;

		_userData_usb[0]=(char)iSeat;


		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;
	}

	/**
	 * Protocol 0 sends the command length and then the command. Any other protocol sends a block
	 * frame of cmdLen+4 bytes. On success the reply loses 1 leading entry for protocol 0, or 4
	 * leading and 1 trailing for the block frame.
	 */
	public short fw_cpuapdu(int lDevice,byte cmdLen,byte[] cmdBuf,byte[] rlen,byte[] revData) {
	
		short st=0;
		short i=0;
		char _cmd_serial=0xB3;
		char _cmd_usb=0x7D;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] xorBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==PT_SERIAL)
		{
			st=umf_javacall.fw_cpuapdu(lDevice, cmdLen, cmdBuf, rlen, revData);
			return st;
		}

		int _userLen_serial=0;
		int _userLen_usb=0;

		if(gl_protocol_type==0x00){
			_userLen_usb=1+cmdLen;
		}else{
			_userLen_usb=1+cmdLen+4;
		}

		if(gl_protocol_type==0x00){
			_userData_usb[0]=(char)cmdLen;
			for(i=0;i<cmdLen;i++){
				_userData_usb[1+i]=(char) cmdBuf[i];
			}
		}else {
			// block frame: NAD, PCB (toggled sequence bit), LEN, INF, then XOR check byte
			if(ApduFlag !=0){
				ApduFlag=0;
			}else{
				ApduFlag=0x40;
			}
			// The first entry is the frame length cmdLen+4, followed by NAD 0, the toggled PCB,
			// the LEN byte and the command bytes.
			_userData_usb[0]=(char)(cmdLen+4);
			_userData_usb[1]=0x00;
			_userData_usb[2]=(char)ApduFlag;
			_userData_usb[3]=(char)cmdLen;
			for(i=0;i<cmdLen;i++){
				_userData_usb[4+i]=(char) cmdBuf[i];
			}
			// genXor runs over NAD, PCB, LEN and the command, cmdLen+3 entries, and its result
			// goes after the command as the last frame byte.
			for(i=0;i<cmdLen+3;i++){
				xorBuf[i]=_userData_usb[1+i];
			}
			_userData_usb[4+cmdLen]=(char)pl_javacall.genXor(xorBuf, cmdLen+3);
		}

		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if(st==0){
			if(gl_protocol_type==0x00){
				rlen[0]=(byte)(_rLen[0]-1);
				for(i=0;i<(rlen[0]&0xFF);i++){
					revData[i]=(byte) _rBuf[1+i];
			   }
			}else{
				// For example, a 9-entry block reply gives rlen 4, copied from entry 4 on, so the
				// three header entries and the final check byte are dropped.
				rlen[0]=(byte) (_rLen[0]-5);
				for(i=0;i<(rlen[0]&0xFF);i++){
					revData[i]=(byte) _rBuf[4+i];
			   }
			}
			return st;
		}else{
			return st;
		}	
	}

	


/*
 * Reader configuration, ISO 15693 and type B commands, sent through mProtocol. Each method builds a
 * serial payload and a USB payload, each with its own command code, and has genSendBuf frame them.
 * A status of 0 means success. Any other status is returned unchanged, and the output arrays are
 * left untouched.
 */
	
/******************************************************************************************************************************************************/
public short fw_config_card (int lDevice, short flags)
{
	 // Both payloads are the single flags byte; the reply contents are not read.
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x60;	 
	 char _cmd_usb = 0x87;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 // Of the calls below, this is the only one that PT_SERIAL hands to the native library;
		 // the others return -1 for it.
		 if(mCurPortType == PT_SERIAL){
	     return umf_javacall.fw_config_card(lDevice,flags);
		 }else{
		     _userLen_serial=1;
			_userLen_usb=1;
	    		_userData_serial[0] = (char)flags;
			_userData_usb[0] = (char)flags;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		return st;
}

/**请开发人员注意  对于数组类型参数 通过返回参数的大小的 比如  rrlen[0] = (char)_rLen[0];**/
public short fw_inventory (int lDevice, short flags, short AFI, short masklen, char [] rrlen,char [] rbuffer)
{
	 // Only the USB payload is filled: flags, AFI and masklen. The serial payload is left as a
	 // single zero entry. In the reply, entry 0 is a count: rrlen[0] is that count minus 1, and
	 // data is copied from entry 2.
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x91;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=3;

	    		_userData_usb[0] = (char)flags;
    		_userData_usb[1] = (char)AFI;
    		_userData_usb[2] = (char)masklen;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// A reply of at most one entry whose first value is at most 1 returns -1. For
				// example, entry 0 of 9 copies 8 entries starting at entry 2.
				if((_rLen[0] <= 1) && (_rBuf[0] <= 1)) return -1 ;
				rrlen[0]  = (char)(_rBuf[0]-1);/**char*等类型参数如果需要返回或者是数组 需要加入rrlen[*]= 类似的语句 **/
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[2+i];
		 	}
				return st;
		}else 	
   				return st;
}

/**
 * USB payload: flags, then the 8 UID bytes, 9 in all. The reply contents are not read; only the
 * status is returned.
 */
public short fw_stay_quiet (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x92;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Same 9-byte payload as fw_stay_quiet under its own command code.
 */
public short fw_select_uid (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x93;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Same 9-byte payload as fw_stay_quiet under its own command code.
 */
public short fw_reset_to_ready (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x94;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;
	    		
		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * USB payload: flags, the start block, the block count, then the 8 UID bytes, 11 in all.
 */
public short fw_readblock (int lDevice, short flags, short startblock, short blocknum, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x95;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=11;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)startblock;
    			_userData_usb[2] = (char)blocknum;

		    for(i=0;i<8;i++){
		    	_userData_usb[3+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// Success needs a reply of exactly 5 entries. The first is skipped and 4 are
				// copied, so rrlen[0] is always 4 when 0 is returned.
				if(_rLen[0] != 5) return -1;
				rrlen[0]  = (char)(_rLen[0]-1);
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[1+i];
		 	}
				return st;
		}else 	
   				return st;
}

/**
 * Only blocknum 1 is accepted; any other count returns -1. The payload is flags, the start block,
 * 1, the wlen data bytes and then the UID.
 */
public short fw_writeblock (int lDevice, short flags, short startblock, short blocknum, char [] UID, short wlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x96;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
     	     return -1;
		 }else if(blocknum != 1){
     	     return -1;
		 }else{
		     _userLen_serial=1;
     		     _userLen_usb=15;

     	    		_userData_usb[0] = (char)flags;
			_userData_usb[1] = (char)startblock;
			_userData_usb[2] = (char)blocknum;

		    for(i=0;i<wlen;i++){
		    	_userData_usb[3+i] = rbuffer[i];
		     }
		    // The UID follows the data, so the fixed length of 15 matches wlen 4: 3 + 4 + 8.
		    for(i=0;i<8;i++){
		    	_userData_usb[3+wlen+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Only blocks 0 to 27 are accepted; others return -1. The payload is flags, the block and the UID,
 * 10 bytes.
 */
public short fw_lock_block (int lDevice, short flags, short block, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x97;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else if((block < 0) || (block >27)){
             	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)block;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Payload: flags, the AFI byte and the 8 UID bytes, 10 in all. The reply contents are not read.
 */
public short fw_write_afi (int lDevice, short flags, short AFI, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x98;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)AFI;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Same 10-byte layout as fw_write_afi under its own command code.
 */
public short fw_lock_afi (int lDevice, short flags, short AFI, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x99;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)AFI;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Payload: flags, the DSFID byte and the UID, 10 bytes, as in fw_write_afi.
 */
public short fw_write_dsfid (int lDevice, short flags, short DSFID, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x9a;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)DSFID;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * Same 10-byte layout as fw_write_dsfid under its own command code.
 */
public short fw_lock_dsfid (int lDevice, short flags, short DSFID, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x9b;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)DSFID;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return st;
}

/**
 * USB payload: flags and the UID, 9 bytes.
 */
public short fw_get_systeminfo (int lDevice, short flags, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x9c;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// The whole reply is copied, entry 0 included, so rrlen[0] equals the reply
				// length.
				rrlen[0]  = (char)_rLen[0];
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
		 	}
				return st;
		}else 	
   				return st;
}

/**
 * Same request layout as fw_readblock, but any reply length is accepted and copied whole, with
 * rrlen[0] set to that length.
 */
public short fw_get_securityinfo (int lDevice, short flags, short startblock, short blocknum, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = 0x9d;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
     	     return -1;
		 }else{
		     _userLen_serial=1;
     		     _userLen_usb=11;

     	    		_userData_usb[0] = (char)flags;
			_userData_usb[1] = (char)startblock;
			_userData_usb[2] = (char)blocknum;

		    for(i=0;i<8;i++){
		    	_userData_usb[3+i] = UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				rrlen[0]  = (char)_rLen[0];
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
		 	}
				return st;
		}else 	
   	     return st;
}

/**
 * USB payload: mode, AFI and N. On success every reply entry goes into ATQB, and the length is not
 * reported to the caller.
 */
public short fw_request_b (int lDevice, short _Mode, short AFI, short N, char [] ATQB)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x61;
	 char _cmd_usb = 0x88;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=3;

	    		_userData_usb[0] = (char)_Mode;
    		_userData_usb[1] = (char)AFI;
    		_userData_usb[2] = (char)N;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0){
		    	for(i=0;i<_rLen[0];i++){
				ATQB[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
		 	}
		}
			return st;
}

/**
 * Both payloads are empty. On success the whole reply goes into UIDinfo and its length into
 * len[0].
 */
public short fw_attrib_ID (int lDevice, char [] UIDinfo, char [] len)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x66;
	 char _cmd_usb = 0x8B;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == PT_SERIAL){
	     return -1;
		 }else{
		     _userLen_serial=0;
		     _userLen_usb=0;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
           
		if(st == 0 ){
				len[0] = (char)_rLen[0];
           	     for(i=0;i<len[0];i++){
				UIDinfo[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
           	     }
					
				return st;
		}else 	
   	     return st;
}
}
