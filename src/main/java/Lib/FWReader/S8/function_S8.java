package Lib.FWReader.S8;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.content.Context;

import jcumf.umf_javacall;

/**
 * Each reader call goes to umf_javacall when the port chosen in fw_init_ex is serial; any other
 * port type goes through protocol_S8, which frames the command and transfers it.
 */
public class function_S8
{
	private protocol_S8 mProtocol;
	public static final char PT_USB = 2;
	public static final char PT_SERIAL = 1;
	/**
	 * Holds the type from the last fw_init_ex, so one instance drives one open device. Before any
	 * init every call takes the serial branch.
	 */
	private char mCurPortType = PT_SERIAL;	
	public static final char T_DES = 0x0A;
	public static final char T_AES = 0xAA;
	public static int bRedo = 0;	
	public static char GL_PCB = 0x12;
	public static char KeyType = 0x0A;
	public static byte[] gKeySetting = new byte[2];
	public static boolean bPICCKEY = true;
	public static final int CRC_A = 1;
	public static final int CRC_B = 2;
	public static final char FDEL = 0xF2;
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
		int st = pl_javacall.tripledecry_CBC(pKey, icv, rndb_hex, 16, rndb);
		st = pl_javacall.tripledecry_CBC_sendMode(pKey,icv,catRndABhex,32,cmdSendRndAB);
	}
	public void SetTransPara(int usbTransLenOnce,int vendorID,int productID)
	{		
		mProtocol._setTransPara(usbTransLenOnce,vendorID,productID);
	}
	public int fw_init_ex(int portType,  char[] fpath, int baud)
	{				
		int st = 0;
		// Any value other than PT_SERIAL is handed to protocol_open.
		mCurPortType = (char)portType;
		if(mCurPortType == PT_SERIAL)
		{
			st = umf_javacall.fw_init_ex(portType,fpath,baud);
		}else
			st = mProtocol.protocol_open(portType, fpath, baud);
		return st;
	}
	/**
	 * Closes with whichever path fw_init_ex opened, based on the stored port type.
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
	 * The wrapper takes (source, target), while Convert takes (target, source).
	 */
	public int a_hex(char[] strasc,char[] strhex,int lenASC)
	{
		Convert	obj_convert = new Convert();
		return obj_convert.asc2hex(strhex,strasc,lenASC);
	}
	
	/**
	 * lenHex is halved before it reaches Convert.
	 */
	public int hex_a(char[] strhex,char[] strasc,int lenHex)
	{
		Convert	obj_convert = new Convert();
		return obj_convert.hex2asc(strasc,strhex,lenHex/2);
	}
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
		// Both the serial and the USB command and payload are passed; protocol_S8 builds the frame
		// from them.
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		// Terminates the reply so version reads as a string; version must hold at least _rLen[0]
		// chars.
		_rBuf[_rLen[0]] = 0;
		if (st == 0)
		{
			if (_rLen[0] != 0)
				for (i = 0; i < _rLen[0]; i++)
					version[i] = _rBuf[i];
			else
				st = (short)-6;
		}
		return st;
	}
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
			return umf_javacall.fw_beep(hdev, (short)1);
		}
		_userLen_serial = 2;
		_userLen_usb = 2;
		for(i=0;i<2;i++)
			_userData_serial[i] = _userData_usb[i] = (char)(Msec>>(8*i));
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);	
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;
	}
	/**
	 * Builds the 16-byte key frame for both link variants: bytes 0-5 come from the per-sector
	 * table, 6-7 and 14-15 are fixed per variant, 8-11 carry key bytes 0-3 and 12-13 key bytes
	 * 4-5. _NKey must hold at least 6 entries and both outputs at least 16.
	 */
	public void fw_reset_loadkey_para(short _SecNr, char[] _NKey, char[]  pOutKey_serial, char[] pOutKey_usb)
	{
		
		char[] usb_buf = new char[64];
		char[] serial_buf = new char[64];
		char[] prehex = new char[64];
		int tempuint[] = new int[16];	
		int kWithUsb[]={0x00,0x00,0x00,0x00};
		new pl_javacall();		
		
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
		// For a sector outside 0-15, bytes 0-5 keep the zero the new arrays start with.
		default: break;
		}
		usb_buf[6] = 0x78;
		usb_buf[7] = 0xEF;
		serial_buf[6] = 0x8C;
		serial_buf[7] = 0xF0;

		prehex[0] = (char) _NKey[0];
		prehex[1] = (char) _NKey[1];
		prehex[2] = (char) _NKey[2];
		prehex[3] = (char) _NKey[3];

		// USB variant carries the first four key bytes TEA-encrypted
		tempuint[0] = prehex[0];
		// Two key bytes form one 16-bit word, high byte first: 0x12 then 0x34 gives 0x1234.
		tempuint[0] = (tempuint[0] << 8) + prehex[1];
		tempuint[1] = prehex[2];
		tempuint[1] = (tempuint[1] << 8) + prehex[3];
		pl_javacall.fwcom_tea(kWithUsb, ' ', tempuint);
		// The words are split back high byte first, the same order they were packed in.
		usb_buf[8] = (char)(tempuint[0] >> 8);
		usb_buf[9] = (char)(tempuint[0] & 0xFF);
		usb_buf[10] = (char)(tempuint[1] >> 8);
		usb_buf[11] = (char)(tempuint[1] & 0xFF);
		
		for (int i = 0; i < 4; i++)
		{
			// The serial variant carries the first four key bytes unchanged.
			serial_buf[8 + i] = (char)_NKey[i];
		}

		for (int i = 0; i < 2; i++)
		{
			usb_buf[12 + i] = _NKey[4 + i];
			serial_buf[12 + i] = (char)_NKey[4 + i];
		}

		usb_buf[14] = (char)0x8E;
		usb_buf[15] = (char)0xC9;
		serial_buf[14] = (char)0x0C;
		serial_buf[15] = (char)0x00;

		for (int i = 0; i < 16; i++)
		{
			pOutKey_serial[i] = serial_buf[i];
			pOutKey_usb[i] = usb_buf[i];
		}
	}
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
		// Payload is mode, sector, then the 16-byte frame from fw_reset_loadkey_para: 18 bytes in
		// all.
		_userLen_serial = 2+16;
		_userLen_usb = 2+16;
		_userData_usb[0] = _userData_serial[0] = (char)iMode;
		_userData_usb[1] = _userData_serial[1] = (char)iSecNr;
		fw_reset_loadkey_para((short)iSecNr, pKey, _userData_serial_t, _userData_usb_t);
		for(i=0;i<16;i++){
			_userData_usb[2+i] = _userData_usb_t[i];
			_userData_serial[2+i] = _userData_serial_t[i];
		}		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);	
		st = (short)mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;
	}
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
		// The five payload bytes not set below stay zero from allocation.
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
				for (i = 0; i < 4; i++)
					pSnr[0] += (_rBuf[3 - i]&0xFF) << (8 * (3 - i));
			}
			else
				st = (short)-6;
		}
		return st;
	}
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
	 * Runs request, anticollision and select in that order; each step runs only when the one
	 * before returned 0, and the first non-zero status is returned.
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
	 * The serial path returns the native string directly; the other path runs fw_card and renders
	 * the 4-byte serial number as text.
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
				// Low byte first, undoing the packing done in fw_anticoll.
				arrSN[i] = (char)((pSN[0] >> (8 * i))&0xFF);
			}
			// hex_a halves its length argument, so 8 here converts exactly the 4 bytes in arrSN.
			hex_a(arrSN, pSnr, 8);
		}
		return st;
	}
}
