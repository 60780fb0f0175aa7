/*
 * Drives a smart-card reader through one API. Each card operation checks the port type chosen in
 * IC_InitPort_Ex: serial ports forward to the native s3ht_javacall functions, and any other port
 * builds a request for protocol_S3. On that second path a method fills a USB payload, usually a
 * four-byte prefix of zeros or of offset and length followed by data. It passes the payload to
 * genSendBuf to frame a command into _cmdBuf, then calls common_transfer, which returns a status
 * and fills _rBuf with _rLen[0] reply chars. IC_CpuReset stores the card protocol byte that
 * IC_CpuApdu later reads, so a reset must come before APDUs.
 */
package Lib.FWReader.S3;

import Lib.General.Convert;

import android.content.Context;

import js3ht.s3ht_javacall;

public class function_S3 {
	/**
	 * Port type codes compared with mCurPortType; only PT_SERIAL is tested, so any other value,
	 * not just PT_USB, takes the protocol_S3 path.
	 */
	public static final char PT_SERIAL = 0x01;
	public static final char PT_USB = 0x02;
	
	/**
	 * Created once in the constructor and used for opening, closing, framing and transferring on
	 * every non-serial call.
	 */
	private protocol_S3 mProtocol;
	/**
	 * Starts as PT_SERIAL, so operations called before IC_InitPort_Ex go to the native library.
	 */
	private char mCurPortType = PT_SERIAL;
	/**
	 * Holds the first reply byte of the last successful non-serial IC_CpuReset; it is zero until
	 * then, and IC_CpuApdu chooses its framing from it.
	 */
	private char cpuCard_proType;
	
	public function_S3(Context hostCtx) {
		
		// The host context goes only to protocol_S3; the serial path does not use it.
		this.mProtocol = new protocol_S3(hostCtx);
	}
	
	public void SetTransPara(int usbTransLenOnce, int vendorID, int productID){
		// Forwards the USB chunk size and device IDs to protocol_S3; the serial path ignores them.
		this.mProtocol._setTransPara(usbTransLenOnce, vendorID, productID);
	}
	
	public long configLogFile(char[] szFileName){
		// Forwards the log file name to the native library, whatever the port type.
		return s3ht_javacall.configLogFile(szFileName);
	}

	
	public int IC_InitPort_Ex(int portType, char[] fpath, int baud) {
		int st = 0x00;
		// The port type is recorded before opening, and the cast keeps only the low 16 bits.
		// IC_ExitComm and every later card operation branch on this stored value.
		mCurPortType = (char) portType;
		if(mCurPortType == PT_SERIAL){
			// The native call gets the literal 1, which equals PT_SERIAL.
			st = s3ht_javacall.IC_InitPort_Ex(1, fpath, baud);
		}else {
			st = mProtocol.protocol_open(portType, fpath, baud);
		}
		
		return st;
	}	
	
	
	/**
	 * Closes through the path recorded by the last IC_InitPort_Ex, so the port type must not
	 * change between open and close.
	 */
	public void IC_ExitComm(int hdev) {
		if(mCurPortType == PT_SERIAL){
			s3ht_javacall.IC_ExitComm(hdev);
		}else{
			mProtocol.protocol_close(hdev);
		}
		
	}	
	
	public int IC_ReadVer(int hdev, char[] version) {
		int st = 0;
		int i = 0;
		
		// Each method passes genSendBuf a serial command with its payload and a USB command with
		// its payload. Unless noted, the serial payload length is 0 and only the USB payload
		// carries data.
		final char _cmd_serial = 0xB0;
		final char _cmd_usb = 0xB0;
		char []_userData_serial = new char[10];
		char []_userData_usb = new char[10];
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		// One-element out-parameters: genSendBuf writes the framed length to _genLen[0], and
		// common_transfer writes the reply length to _rLen[0].
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ReadVer(hdev, version);
		}


		int _userLen_serial = 0;
		int _userLen_usb = 4;
		
		// The version request carries only the four-byte zero prefix after command 0xB0.
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
								_cmd_usb	 , _userData_usb 	, _userLen_usb, 
								_cmdBuf, _genLen);
		
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		if(st == 0){
			// The terminator goes into _rBuf only. version receives exactly _rLen[0] chars with no
			// terminator, so it must be at least as long as the reply.
			_rBuf[_rLen[0]] = 0;
			
			for( i = 0; i < _rLen[0]; i++){
				version[i] = _rBuf[i];
			}
		}else{
			return st;
		}

		
		return st;
	}	
	
	public int IC_DevBeep(int hdev, int time) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0xB2;
		final char _cmd_usb = 0xB2;
		
		char []_userData_serial = new char[10];
		char []_userData_usb = new char[10];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];		
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_DevBeep(hdev, time);
		}


		// The serial payload is time high byte then low byte, while the USB payload puts the same
		// two bytes after two zero bytes.
		int _userLen_serial = 2;
		// Example: time 100 (0x0064) gives serial payload {0x00, 0x64} and USB payload {0, 0,
		// 0x00, 0x64}.
		_userData_serial[0] = (char)(time >> 8);
		_userData_serial[1] = (char)(time);
		
		int _userLen_usb = 4;
		_userData_usb[0] = 0;
		_userData_usb[1] = 0;
		_userData_usb[2] = (char)(time >> 8);
		_userData_usb[3] = (char)(time);
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
								_cmd_usb	 , _userData_usb 	, _userLen_usb, 
								_cmdBuf, _genLen);
		
		// Only the transfer status is returned; the reply is not inspected.
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);

		
		return st;
	}

	public int IC_Status(int ICDev) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0xB3;
		final char _cmd_usb = 0xB3;		
		char []_userData_serial = new char[10];
		char []_userData_usb = new char[10];
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Status(ICDev);
		}


		int _userLen_serial = 0;
		
		int _userLen_usb = 4;
		// Status request: command 0xB3 with a four-byte zero prefix.
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
							_cmd_usb	 , _userData_usb 	, _userLen_usb, 
							_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		// A failed transfer returns its status; otherwise the first reply byte is the card status.
		if (st != 0)
			return st;
		return _rBuf[0];
	}	
	
	public int IC_SetCardSeat(int hdev, int seatType) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x40;
		final char _cmd_usb = 0x40;
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		char cardType = 0xCA;
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_SetCardSeat(hdev, seatType);
		}
		
		// Maps seat 0 to 5 onto codes 0xCA to 0xCF, so seat 3 sends 0xCD. A value outside 0 to 5
		// keeps the initial 0xCA, the same as seat 0.
		switch(seatType){
			case 0: cardType = 0xCA;
				break;
			case 1: cardType = 0xCB;
				break;
			case 2: cardType = 0xCC;
				break;
			case 3: cardType = 0xCD;
				break;
			case 4: cardType = 0xCE;
				break;
			case 5: cardType = 0xCF;
				break;
			default:
				break;
		}
		

		int _userLen_serial = 0;
		
		
		int _userLen_usb = 5;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		// The seat code follows the zero prefix as the fifth USB byte, in the same layout
		// IC_Choose_4442 and IC_Choose_4428 use.
		_userData_usb[4] = cardType;
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
							_cmd_usb	 , _userData_usb 	, _userLen_usb, 
							_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		return st;
	}	
	
	public int IC_CpuReset(int hdev, char[] rlen, char[] rdata) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x70;
		final char _cmd_usb = 0x70;	
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_CpuReset(hdev, rlen, rdata);
		}
		

		int _userLen_serial = 0;
		
		int _userLen_usb = 4;
		// The reset request (0x70) is the zero prefix alone.
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
								_cmd_usb	 , _userData_usb 	, _userLen_usb, 
								_cmdBuf, _genLen);
		
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		if(st == 0){
			// An empty successful reply returns 0xFF and leaves cpuCard_proType and rlen
			// unchanged.
			if(_rLen[0] < 1){ 
				return 0xFF;
			}
			
			// first byte of the reply is the card protocol type, the rest is the ATR
			this.cpuCard_proType = _rBuf[0];
			// Example: a 14-char reply sets the protocol byte from _rBuf[0], rlen[0] to 13 and
			// rdata[0..12] to _rBuf[1..13].
			rlen[0] = (char)(_rLen[0] - 1);
			
			for( i = 0; i < rlen[0]; i++){
				rdata[i] = _rBuf[1 + i];
			}
		}else{
			return st;
		}

		
		return st;
	}	
	
	public int IC_CpuApdu(int hdev, int slen, char[] sCmd, int[] rlen,  char[] rdata) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x75;
		final char _cmd_usb = 0x75;
		
		char []_userData_serial = new char[1024];
		char []_userData_usb = new char[1024];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];		
		
		char chk = 0;
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_CpuApdu(hdev, slen, sCmd, rlen, rdata);
		}


		// The serial payload is the raw command with each char masked to 8 bits.
		int _userLen_serial = slen;
		int _userLen_usb;
		for(i =0; i < slen; i++){
			_userData_serial[i] = (char)(sCmd[i] & 0xFF);
		}
		
		// A protocol byte of 0 sends the zero prefix and then the command. Any other value wraps
		// the command in a block: two more zero bytes, a length byte, the command and a checksum.
		if(this.cpuCard_proType == 0){
			
			
			_userLen_usb = 4 + slen;
			_userData_usb[0] = 0x00;
			_userData_usb[1] = 0x00;
			_userData_usb[2] = 0x00;
			_userData_usb[3] = 0x00;
		
		
			for(i =0; i < slen; i++){
				_userData_usb[4 + i] = (char)(sCmd[i] & 0xFF);
			}
		}else{
			// Example with slen 5: the header takes indexes 0 to 6, with 5 at index 6. The command
			// fills 7 to 11 and the checksum goes at 12, for a USB length of 7 + 5 + 1 = 13.
			_userLen_usb = 7 + slen + 1;			
			
			_userData_usb[0] = 0x00;
			_userData_usb[1] = 0x00;
			_userData_usb[2] = 0x00;
			_userData_usb[3] = 0x00;
			_userData_usb[4] = 0x00;
			_userData_usb[5] = 0x00;
			_userData_usb[6] = (char)slen;
		
		
			for(i =0; i < slen; i++){
				_userData_usb[7 + i] = (char)(sCmd[i] & 0xFF);
			}
			
			// XOR checksum over the block header and the command
			for(i = 0; i < (3+ slen); ++i){
				// Starting at index 4 skips the zero prefix. The 3 + slen bytes XORed are indexes
				// 4 to 6 and then the command.
				chk ^= _userData_usb[4 + i];
			}
			
			_userData_usb[7+slen] = chk;
		}
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
							_cmd_usb	 , _userData_usb 	, _userLen_usb, 
							_cmdBuf, _genLen);
		
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		if(st == 0){
			if(_rLen[0] == 0) {
				// A successful but empty reply returns 0xFE and leaves rlen and rdata unchanged.
				return 0xFE;
			}	
	
			// The whole reply is copied as received, masked to 8 bits. For the block framing no
			// header or checksum is removed.
			for(i = 0; i < _rLen[0]; ++i){
				rdata[i] = (char)(_rBuf[i] & 0xff);
			}
	
			// rlen is set only on success, after rdata has been filled.
			rlen[0] = _rLen[0];
		}else{
			return st;
		}

		
		return st;
	}	

	public int hex2asc(char[] strasc, char[] strhex, int lenASC) {
		// A new Convert is made on each call; the arguments are passed through in the same order.
		Convert obj_convert = new Convert();
		
		return obj_convert.hex2asc(strasc, strhex, lenASC);
	}

	
	public int asc2hex(char[] strhex, char[] strasc, int lenASC) {
		Convert obj_convert = new Convert();

		// Same pattern as hex2asc: a fresh Convert, with the arguments passed through unchanged.
		return obj_convert.asc2hex(strhex, strasc, lenASC);
	}
	

	public int IC_Erase(int ICDev, int offset, int len) {
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Erase(ICDev, offset, len);
		}			
		
		return   1;
	}		
	
	public int IC_Read(int ICDev, int Offset, int len, char[] rdata) {
		int st = 0;
		int i = 0;
		int j = 0;
		int times = 0;
		
		// A single request reads at most 24 bytes; longer reads are split into requests of this
		// size.
		final int maxLenOnce = 24;
		
		final char _cmd_serial = 0x41;
		final char _cmd_usb = 0x41;
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		char[] _rData = new char[64];
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Read(ICDev, Offset, len, rdata);
		}
		
		if(len <= maxLenOnce){
			int _userLen_serial = 0;
			
			
			int _userLen_usb = 4;
			// Shift binds tighter than &, so this is (Offset >> 8) & 0xFF. Offset 0x0130 gives
			// bytes 0x01, 0x30, and the length is encoded the same way.
			_userData_usb[0] = (char)(Offset >> 8 & 0xFF);
			_userData_usb[1] = (char)(Offset & 0xFF);
			_userData_usb[2] = (char)(len >> 8 & 0xFF);
			_userData_usb[3] = (char)(len & 0xFF);
			
			mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
					_cmd_usb	 , _userData_usb 	, _userLen_usb, 
					_cmdBuf, _genLen);

			st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
			
			if(st != 0){
				return st;
			}

			// The copy uses the reply length _rLen[0], not the requested len.
			for(i = 0; i < _rLen[0]; i++){
				rdata[i] = _rBuf[i];
			}		
		}
		else{
			// split into chunks of at most maxLenOnce bytes
			times = len / maxLenOnce;
			// Example: len 50 gives 50 / 24 = 2 with remainder 2, so times = 3. The chunks are 24
			// bytes at Offset, 24 at Offset + 24 and 2 at Offset + 48.
			if(len % maxLenOnce > 0) times += 1;
			
			for(i = 0; i < times; i++){
				if(i != times - 1){
					// Each recursive call has len of 24 or less, so it takes the single-request
					// branch and fills the 64-char _rData.
					st = this.IC_Read(ICDev, Offset + (i * maxLenOnce), maxLenOnce, _rData);
					
					for(j = 0; j < maxLenOnce; j++){
						rdata[i * maxLenOnce + j] = _rData[j];
					}		 
				}
				else{
					st = this.IC_Read(ICDev, Offset + (i * maxLenOnce), len - (i * maxLenOnce), _rData);
					
					for(j = 0; j < (len - (i * maxLenOnce)); j++){
						rdata[i * maxLenOnce + j] = _rData[j];
					}		
				}
				
				if(st != 0) return st;
			}
			
		}

		return st;
	}	
	
	public int IC_Write(int ICDev, int Offset, int len, char[] DataBuffer) {
		int st = 0;
		int i = 0;
		int j = 0;
		int k = 0;
		int times = 0;
		
		// A single write request carries at most 22 data bytes.
		final int maxLenOnce = 22;

		final char _cmd_serial = 0x42;
		final char _cmd_usb = 0x42;	
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];
		
		char[] _wBuf = new char[64];
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Write(ICDev, Offset, len, DataBuffer);
		}
		
		
		if(len <= maxLenOnce){
			int _userLen_serial = 0;
			
			// The USB payload is a two-byte big-endian offset, two zero bytes and then the data,
			// so its length is 4 + len.
			int _userLen_usb = 4 + len;
			_userData_usb[0] = (char)(Offset >> 8 & 0xFF);
			_userData_usb[1] = (char)(Offset & 0xFF);
			_userData_usb[2] = 0x00;
			_userData_usb[3] = 0x00;			
			
			for(i = 0; i < len; i++){
				_userData_usb[4+i] = DataBuffer[i];
			}
			
			
			mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
					_cmd_usb	 , _userData_usb 	, _userLen_usb, 
					_cmdBuf, _genLen);

			st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);			
			
			return st;
		}else{
			// split into chunks of at most maxLenOnce bytes
			times = len / maxLenOnce;
			// Example: len 50 gives times = 3, with chunks of 22, 22 and 6 bytes at Offset, Offset
			// + 22 and Offset + 44.
			if(len % maxLenOnce > 0) times += 1;
			
			for(k = 0; k < times; k++){
				if(k != times - 1){
					for(j = 0; j < maxLenOnce; j++){
						_wBuf[j] = DataBuffer[k * maxLenOnce + j];
					}
					
					// Each chunk goes through _wBuf and recurses with len of 22 or less, so it is
					// sent as a single request. The loop stops at the first nonzero status.
					st = IC_Write(ICDev, Offset + (k * maxLenOnce), maxLenOnce, _wBuf);
				}
				else{
					for(j = 0; j < (len - (k * maxLenOnce)); j++){
						_wBuf[j] = DataBuffer[k * maxLenOnce + j];
					}
						
					st = IC_Write(ICDev, Offset + (k * maxLenOnce), len - (k * maxLenOnce), _wBuf);
				}
				
				if(st != 0) return st;
			}
			
		}
		
		return st;
	}	
	
	public int IC_Check_24Cxx(int ICDev, char[] pCardType) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Check_24Cxx(ICDev, pCardType);
		}		
		//TBD!!
		
		return 1;
	} 
	
	public int IC_Choose_24Cxx(int ICDev) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Choose_24Cxx(ICDev);
		}				
		
		//TBD!!	
		
		return 1;
	} 
	
	public int IC_Choose_24C64(int ICDev) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Choose_24C64(ICDev);
		}			
		//TBD!!

		return 1;
	} 
	
	public int IC_Check_102(int ICDev) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Check_102(ICDev);
		}			
		//TBD!!

		return 1;
	} 
	
	public int IC_Choose_102(int ICDev) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Choose_102(ICDev);
		}		
		
		//TBD!!

		return 1;
	} 
	
	public int IC_ReadErrorCnt_102(int ICDev, char[] cntError) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ReadErrorCnt_102(ICDev, cntError);
		}		
		//TBD!!

		return 1;
	} 
	
	public int IC_CheckUserCode_102(int ICDev, char[] pPwd) {
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_CheckUserCode_102(ICDev, pPwd);
		}		
		//TBD!!

		return 1;
	} 
	
	public int IC_ChangeUserCode_102(int ICDev, char[] pNewPwd) {
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ChangeUserCode_102(ICDev, pNewPwd);
		}			
		//TBD!!

		return 1;
	} 
	
	public int IC_Check_4442(int ICDev) {
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Check_4442(ICDev);
		}		
		//TBD!!

		return 1;
	} 
	
	public int IC_Choose_4442(int ICDev){
		int st = 0;
		
		final char _cmd_serial = 0x40;
		final char _cmd_usb = 0x40;
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];		
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Choose_4442(ICDev);
		}		
		

		int _userLen_serial = 0;
		
		int _userLen_usb = 5;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;		
		// Uses the same 0x40 command as IC_SetCardSeat, with 0xC2 in the fifth byte where a seat
		// code would go.
		_userData_usb[4] = 0xC2;
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);		
		
		return st;
	}
	
	public int IC_ReadCount_SLE4442(int ICDev){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x6A;
		final char _cmd_usb = 0x6A;
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];	
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ReadCount_SLE4442(ICDev);
		}
		
		

		int _userLen_serial = 0;		
		
		// Counter request: command 0x6A with the four-byte zero prefix.
		int _userLen_usb = 4;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;			
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		// A failed transfer returns its status; otherwise the first reply byte is the counter.
		if (st != 0)
			return st;
		return _rBuf[0];
	}
	
	
	//Password includes 3 bytes
	public int IC_CheckPass_SLE4442(int ICDev, char[] Password) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x61;
		final char _cmd_usb = 0x61;	
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		
	
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];			
		
		// The length check comes before the port dispatch, so both paths reject a password shorter
		// than 3 with ERR_S3HT_LEN. Only the first 3 chars are sent.
		if(Password.length < 3) return protocol_S3.ERR_S3HT_LEN;
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_CheckPass_SLE4442(ICDev, Password);
		}		
		

		
		int _userLen_serial = 0;
		int _userLen_usb = 7;
		// The USB payload is the prefix 0x01, 0, 0, 0 followed by the three password chars, for 7
		// bytes in total.
		_userData_usb[0] = 0x01;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;				
		
		for(i = 0; i < 3; i++){
			_userData_usb[4+i] = Password[i];
		}
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		return st;
	}
	
	//Password includes 3 bytes
	public int IC_ChangePass_SLE4442(int ICDev, char[] Password){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x62;
		final char _cmd_usb = 0x62;	

		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		

		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];			
		
		
		
		// Same length check and ordering as IC_CheckPass_SLE4442, rejecting a short password on
		// both paths.
		if(Password.length < 3) return protocol_S3.ERR_S3HT_LEN;
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ChangePass_SLE4442(ICDev, Password);
		}		
		

		int _userLen_serial = 0;
		int _userLen_usb = 7;
		// Same 7-byte layout as the check command, but sent with command 0x62.
		_userData_usb[0] = 0x01;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;				
		
		for(i = 0; i < 3; i++){
			_userData_usb[4+i] = Password[i];
		}
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		return st;
	}
	
	
	
	public int IC_Check_4428(int ICDev) {

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Check_4428(ICDev);
		}	
		
		
		//TBD!!

		return 1;
	} 
	
	public int IC_Choose_4428(int ICDev){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x40;
		final char _cmd_usb = 0x40;	

		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		

		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];			
		

		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_Choose_4428(ICDev);
		}		
		

		int _userLen_serial = 0;
		
		int _userLen_usb = 5;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;			
		// Same 0x40 command and layout as IC_Choose_4442, with 0xC3 as the fifth byte.
		_userData_usb[4] = 0xC3;
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);		
	
		return st;
	}
	
	public int IC_ReadCount_SLE4428(int ICDev){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x6A;
		final char _cmd_usb = 0x6A;
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];	
		
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ReadCount_SLE4428(ICDev);
		}
		
		

		int _userLen_serial = 0;		
		
		// The request bytes are the same as in IC_ReadCount_SLE4442: command 0x6A with a zero
		// prefix.
		int _userLen_usb = 4;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;			
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		// A failed transfer returns its status; otherwise the first reply byte is the counter.
		if (st != 0)
			return st;
		return _rBuf[0];
	}

	//Password includes 2 bytes
	public int IC_CheckPass_SLE4428(int ICDev, char[] Password){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x61;
		final char _cmd_usb = 0x61;	

		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];			
		final int keyLen = 2; 

		
		// Checked before dispatch on both paths. Only the first keyLen chars of Password are sent.
		if(Password.length < keyLen) return protocol_S3.ERR_S3HT_LEN;
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_CheckPass_SLE4428(ICDev, Password);
		}		
		

		int _userLen_serial = 0;
		int _userLen_usb = 4 + keyLen;
		// The SLE4428 prefix is 0x03, 0xFE, 0, 0, followed by the two key chars, giving 4 + keyLen
		// = 6 bytes.
		_userData_usb[0] = 0x03;
		_userData_usb[1] = 0xFE;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;				
		
		for(i = 0; i < keyLen; i++){
			_userData_usb[4 + i] = Password[i];
		}
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);		
		
		return st;
	}
	
	//Password includes 2 bytes
	public int IC_ChangePass_SLE4428(int ICDev, char[] Password){
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0x62;
		final char _cmd_usb = 0x62;	

		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];			
		final int keyLen = 2; 
		

		// Checked before dispatch on both paths. Only the first keyLen chars of Password are sent.
		if(Password.length < keyLen) return protocol_S3.ERR_S3HT_LEN;
		if(mCurPortType == PT_SERIAL){
			return s3ht_javacall.IC_ChangePass_SLE4428(ICDev, Password);
		}		
		

		int _userLen_serial = 0;
		int _userLen_usb = 4 + keyLen;
		// Same prefix and layout as IC_CheckPass_SLE4428, but with command 0x62.
		_userData_usb[0] = 0x03;
		_userData_usb[1] = 0xFE;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;				
		
		for(i = 0; i < keyLen; i++){
			_userData_usb[4 + i] = Password[i];
		}
		
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);
		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);		
		
		
		return st;
	}	
	
	public int IC_ReadDevice(int ICDev, int Offset, int len, char[] rdata) {
		int st = 0;
		int i = 0;
		
		
		final char _cmd_serial = 0xB7;
		// Unlike most methods here, the serial and USB command codes differ: 0xB7 for serial and
		// 0xB6 for USB.
		final char _cmd_usb = 0xB6;	
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];	
		
		// Bounds are checked before dispatch. Offset 0xF0 with len 6 ends at 0xF6 and passes,
		// while len 7 returns -1.
		if((Offset > 0xF5) || (len > 0xF6) || ((Offset + len) > 0xF6)){
			
			return -1;
		}
		
		if(mCurPortType == PT_SERIAL){
			
			// The serial path has no native counterpart here and returns -1.
			return -1;
		}		
		

		int _userLen_serial = 0;
		int _userLen_usb = 4;
		_userData_usb[0] = (char)(Offset >> 8 & 0xFF);
		_userData_usb[1] = (char)(Offset & 0xFF);
		_userData_usb[2] = (char)(len >> 8 & 0xFF);
		_userData_usb[3] = (char)(len & 0xFF);
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		if(st != 0) return st;

		// As in IC_Read, the copy length comes from the reply, not from len.
		for(i = 0; i < _rLen[0]; i++){
			rdata[i] = _rBuf[i];
		}		
	
		return st;
	}
	
	public int IC_WriteDevice(int ICDev, int Offset, int len, char[] DataBuffer) {
		int st = 0;
		int i = 0;
		
		
		final char _cmd_serial = 0xB6;
		// The serial code is 0xB6 and the USB code is 0xB5; both differ from IC_ReadDevice's
		// codes.
		final char _cmd_usb = 0xB5;	
		
		char []_userData_serial = new char[512];
		char []_userData_usb = new char[512];		
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];	
		
		// Same bounds as IC_ReadDevice. The data is at most 0xF6 bytes, so 4 + len stays within
		// the 512-char payload.
		if((Offset > 0xF5) || (len > 0xF6) || ((Offset + len) > 0xF6)){
			
			return -1;
		}
		
		if(mCurPortType == PT_SERIAL){
			
			return -1;
		}		
		

		int _userLen_serial = 0;
		// The layout matches IC_Write's single request (offset, two zero bytes, data), but the
		// data is sent in one request without chunking.
		int _userLen_usb = 4 + len;
		_userData_usb[0] = (char)(Offset >> 8 & 0xFF);
		_userData_usb[1] = (char)(Offset & 0xFF);
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		
		for(i = 0; i < len; i++){
			_userData_usb[4 + i] = DataBuffer[i];
		}
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		
		return st;

	}	

	public int IC_PwrRst(int hdev) {
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0xBC;
		final char _cmd_usb = 0xBC;
		
		char []_userData_serial = new char[10];
		char []_userData_usb = new char[10];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];		
		
		if(mCurPortType == PT_SERIAL){
			// Power reset is only on the protocol_S3 path; the serial port returns -1.
			return -1;
		}		

		// The serial payload length is 2, and its chars are the zeros Java gives a new char array.
		int _userLen_serial = 2;
		
		int _userLen_usb = 4;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		return st;
	}

	public int IC_PwrDown(int hdev) {
		
		int st = 0;
		int i = 0;
		
		final char _cmd_serial = 0xBD;
		final char _cmd_usb = 0xBD;
		
		char []_userData_serial = new char[10];
		char []_userData_usb = new char[10];
		
		char []_cmdBuf = new char[1024];
		char []_rBuf = new char[1024];
		
		// Like IC_PwrRst, this is non-serial only and uses the same layout with command 0xBD.
		if(mCurPortType == PT_SERIAL){
			return -1;
		}	
		
		int []_genLen = new int[2];
		int []_rLen = new int[2];		
		
		int _userLen_serial = 2;
		
		int _userLen_usb = 4;
		_userData_usb[0] = 0x00;
		_userData_usb[1] = 0x00;
		_userData_usb[2] = 0x00;
		_userData_usb[3] = 0x00;
		mProtocol.genSendBuf(_cmd_serial, _userData_serial  , _userLen_serial, 
				_cmd_usb	 , _userData_usb 	, _userLen_usb, 
				_cmdBuf, _genLen);

		st = mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		
		return st;
	}	
}
