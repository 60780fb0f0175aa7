package Lib.FWReader.S8;

import java.io.UnsupportedEncodingException;

import jcumf.umf_javacall;

public class function_S8 {

	private protocol_S8 mProtocol;
	// Port type 1: calls are passed to the native library
	private char mCurPortType = (char) 0x01;
	public static int bRedo = 0; // Has Redo
	public static char GL_PCB = (char) 0x12;

	/**
	 * A non-zero card status byte is returned as-is. Being a signed byte, a status such as 0xAE
	 * comes back as -82.
	 */
	public short fw_commitTransfer_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xc7 };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[15];

		if (mCurPortType == 1) {
			return umf_javacall.fw_commitTransfer_desfire(lDevice);
		}

		short flag = (short) fw_apdu_desfire(lDevice, (byte) length, cmd,
				revlen, revdata);
		if (flag != 0)
			return flag;

		if (revdata[0] != 0)
			return revdata[0];
		else
			return 0;
	}

	public short fw_abortTransfer_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xa7 };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[15];

		if (mCurPortType == 1) {
			return umf_javacall.fw_abortTransfer_desfire(lDevice);
		}

		short flag = (short) fw_apdu_desfire(lDevice, (byte) length, cmd,
				revlen, revdata);
		if (flag != 0)
			return flag;

		if (revdata[0] != 0)
			return revdata[0];
		else
			return 0;
	}

	/**
	 * Only transfer errors are returned here; the card's status byte is not checked.
	 */
	public short fw_formatPICC_desfire(int lDevice) {
		int length = 1;
		byte[] cmd = { (byte) 0xfc };
		byte[] revlen = new byte[2];
		byte[] revdata = new byte[100];
		short flag;

		if (mCurPortType == 1) {
			return umf_javacall.fw_formatPICC_desfire(lDevice);
		}

		flag = (short) fw_apdu_desfire(lDevice, (byte) length, cmd, revlen,
				revdata);
		if (flag != 0) {
			return flag;
		}

		return 0;
	}

	public short fw_pro_reset(int IDevice, char[] rlen, char[] rbuf) {
		short st = 0, i = 0;
		char _cmd_serial = 0x0, _cmd_usb = 165;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 1, _userLen_usb = 1;

		// Port type 1 hands the call to the native library, and everything below runs only for
		// other port types.
		if (mCurPortType == 1) {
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
			// After a successful reset, the next APDU starts with PCB 0x02.
			GL_PCB = (char) 0x02;

		}

		return st;
	}

	/**
	 * Sends one protocol block (USB command 166) and strips the reply; fNeedRedo[0] reports
	 * whether the card has more chained data to fetch.
	 */
	short _mf30w_pro_apdu_base(int ICDev, int slen, char[] sbuff, int[] rrlen,
			char[] rbuff, short tt, short FG, boolean[] fNeedRedo) {
		short st = 0, i = 0;
		char _cmd_serial = 0x0, _cmd_usb = 166;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = slen + 3, _userLen_usb = slen + 4;
		// This local shadows the static bRedo field, so the static field is not written here.
		boolean bRedo = false;
		int rOffset = 3, rlen = 0;

		// USB payload layout: [tt, slen + 2, 0, PCB, data...], so _userLen_usb is slen + 4.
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

		rOffset = 3;
		// The reply's first three bytes are header with the card's PCB at index 2, and data
		// follows. If fewer than three bytes arrive, rrlen goes negative and nothing is copied.
		rrlen[0] = _rLen[0] - rOffset;
		for (i = 0; i < rrlen[0]; i++) {
			rbuff[i] = _rBuf[rOffset + i];
		}
		GL_PCB = _rBuf[rOffset - 1];
		// Bit 0 of the next PCB is the inverse of the card's, except for 0xF2. Example: card PCB
		// 0x02 gives 0x03, and 0x03 gives 0x02.
		if (0x00F2 != GL_PCB) {
			if ((GL_PCB & 0x01) != 0)
				GL_PCB &= 0xFFFE;
			else
				GL_PCB |= 0x0001;
		}
		// An 0xF2 reply whose first data byte is 1 returns no data, ends the chain and keeps 0xF2
		// as the next PCB.
		if (0x00F2 == _rBuf[rOffset - 1] && 0x01 == _rBuf[rOffset]) {
			rrlen[0] = 0;
			bRedo = false;
			GL_PCB = (char) 0x00F2;
		} else if ((_rBuf[rOffset - 1] & 0x10) != 0) {
			// Bit 0x10 in the reply means more data follows: keep the low nibble and set 0xA0.
			// Example: card PCB 0x12 toggles to 0x13, then becomes 0xA3.
			GL_PCB &= 0x000F;
			GL_PCB |= 0x00A0;
			bRedo = true;
		} else {
			// Clears bits 0x80 and 0x20 and keeps the rest, including the toggled bit 0.
			GL_PCB &= 0xFF5F;
			bRedo = false;
		}
		fNeedRedo[0] = bRedo;
		return 0;
	}

	/**
	 * Splits a command longer than FG - 2 bytes into frames and appends every frame's reply to
	 * rbuff. rbuff must hold the whole combined reply.
	 */
	short _mf30w_pro_commandlink(int ICDev, int slen, char[] sbuff,
			char[] rrlen, char[] rbuff, short tt, short FG) {
		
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
			if (slen % maxCmdLen != 0)
				times++;

			for (i = 0; i < times; i++) {
				if (i != times - 1) {
					// Every frame but the last carries chaining bit 0x10, and it is cleared before
					// the last one.
					GL_PCB |= 0x0010;
					for (j = 0; j < maxCmdLen; j++)
						tempbuf[j] = sbuff[maxCmdLen * i + j];

					flag = _mf30w_pro_apdu_base(ICDev, maxCmdLen, tempbuf,
							_rlen, _rbuf, tt, FG, bRedo);
				} else {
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
				for (j = 0; j < _rlen[0]; j++)
					rbuff[allRLen + j] = _rbuf[j];

				allRLen += _rlen[0];
			}
		} else {
			// A single frame writes its reply straight into rbuff at offset 0, and later chained
			// replies are appended after it.
			flag = _mf30w_pro_apdu_base(ICDev, slen, sbuff, _rlen, rbuff, tt,
					FG, bRedo);
			if (flag != 0)
				return flag;

			allRLen += _rlen[0];
		}

		// Keep fetching while the card signals chained data
		while (bRedo[0]) {
			// After an 0xF2 PCB a one-byte frame holding 1 is sent; otherwise an empty frame asks
			// for the next chained block.
			if (0x00F2 == GL_PCB)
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
		rrlen[0] = (char) allRLen;
		return 0;
	}

	public short fw_pro_commandlink(int IDevice, short slen, char[] sbuff,
			char[] rlen, char[] rbuf, short tt, short fg) {

		if (mCurPortType == 1) {
			return umf_javacall.fw_pro_commandlink(IDevice, slen, sbuff, rlen,
					rbuf, tt, fg);
		}

		return _mf30w_pro_commandlink(IDevice, slen, sbuff, rlen, rbuf, tt, fg);
	}

	short _mf30w_lcd_textClear(int icdev, int line, int offset, int len) {
		short st = 0;
		char _cmd_serial = 0x95, _cmd_usb = 85;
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

		// Clears 18 columns from offset 0 on both lines and stops at the first failure.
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
		char _cmd_serial = 0x93, _cmd_usb = 83;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		char c;
		char[] tmpChars = new char[128];
		String strTmp_unicode = "";
		byte[] temp_utf8, tmpChars_gbk;

		if (!(line == 1 || line == 2))
			return 125;

		txtLen = len;
		txtLen = txtLen > 18 ? 18 : txtLen;

		for (i = 0; i < txtLen; i++) {
			tmpChars[i] = str[i];
		}
		// The zero terminator, plus the zeroed rest of the 128-char buffer, makes the GBK bytes
		// end in zero so the scan below stops.
		tmpChars[i] = 0;
		strTmp_unicode = String.valueOf(tmpChars);
		// The display expects GBK-encoded text
		try {
			temp_utf8 = strTmp_unicode.getBytes("utf-8");
			strTmp_unicode = new String(temp_utf8, "utf-8");
			tmpChars_gbk = strTmp_unicode.getBytes("gbk");
			i = 0;
			while (tmpChars_gbk[i] != 0) {
				i++;
			}
			// txtLen is now a byte count, not a character count. Example: 2 two-byte GBK
			// characters give 4, so up to 36 bytes can follow the 3-byte header.
			txtLen = i;
		} catch (UnsupportedEncodingException e) {
			// Without a usable encoding, only the 3-byte header with length 0 is sent.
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
		// digit must be zero-terminated or at least 256 chars long; at most 256 chars are taken.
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
	 * Maps a key code to the characters '0' to '9', 'p', 'q', 'r' or carriage return. Any other
	 * input gives 0, which means "no key".
	 */
	void MapInputToPass(char input, char[] pass) {
		switch (input) {
		case 'T':
			pass[0] = 48;
			break;

		case 'O':
			pass[0] = 49;
			break;

		case 'N':
			pass[0] = 50;
			break;

		case 'M':
			pass[0] = 51;
			break;

		case 'W':
			pass[0] = 52;
			break;

		case 'V':
			pass[0] = 53;
			break;

		case 'U':
			pass[0] = 54;
			break;

		case '_':
			pass[0] = 55;
			break;

		case '^':
			pass[0] = 56;
			break;

		case ']':
			pass[0] = 57;
			break;

		case 'G':
			pass[0] = 112;
			break;

		case 'F':
			pass[0] = 113;
			break;

		case 'E':
			pass[0] = 114;
			break;

		case 'L':
			pass[0] = 13;
			break;

		default:
			pass[0] = 0;
			break;
		}
	}

	void ConvertInputToPass(char[] input, char len_in, char[] pass,
			char[] len_out) {
		char i = 0, count = 0;
		char[] tmpChar = new char[1];

		for (i = 0; i < len_in; i++) {
			MapInputToPass(input[i], tmpChar);
			// Zero results are skipped, so len_out can be smaller than len_in and never larger.
			if (tmpChar[0] != 0)
				pass[count++] = tmpChar[0];
		}

		len_out[0] = count;
	}

	public short fw_PassIn(int icdev, short ctime) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC2, _cmd_usb = 194;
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

	public short fw_PassGet(int icdev, char[] rrlen, char[] cpass) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC3, _cmd_usb = 195;
		char[] _userData_serial = new char[128], _userData_usb = new char[128];
		char[] _cmdBuf = new char[1024], _rBuf = new char[1024];
		int[] _genLen = new int[2], _rLen = new int[2];
		int _userLen_serial = 0, _userLen_usb = 0;

		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial,
				_cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st = (short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf,
				_rLen);
		if (st == 0) {
			// Unknown key codes are dropped, so rrlen can be less than the number of bytes
			// received.
			ConvertInputToPass(_rBuf, (char) _rLen[0], cpass, rrlen);
		}
		return st;
	}

	public short fw_PassCancel(int icdev) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC4, _cmd_usb = 196;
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

	public short fw_CheckKeyValue(int icdev, char[] rrlen, char[] retdata) {
		short st = 0, i = 0;
		char _cmd_serial = 0xC5, _cmd_usb = 197;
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

	public short fw_rdCardStatus(int ICDev, int[] rSt) {
		if (mCurPortType == 1) {
			return umf_javacall.fw_rdCardStatus(ICDev, rSt);
		}
		// Without the native port this call is not handled and returns 157.
		return 157;
	}

	public short fw_read_4442(int ICDev, char Offset, char[] DataBuffer, int len) {
		short st = 0;
		char _cmd_serial = 0xb0, _cmd_usb = 112;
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

		if (mCurPortType == 1) {
			return umf_javacall.fw_read_4442(ICDev, (short) Offset, DataBuffer,
					len);
		}

		// Serial and USB payloads differ: serial is [Offset, 0, len] and USB is ['q', Offset,
		// len].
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
			// Example: len 60 gives times 3, with reads at Offset, Offset + 27 and Offset + 54 of
			// 27, 27 and 6 bytes. The char cast wraps offsets above 65535.
			times = (char) (len / maxLenOnce);
			if (len % maxLenOnce != 0)
				times++;

			for (j = 0; j < times; j++) {
				if (j != times - 1) {
					// Each chunk is at most maxLenOnce, so the recursive call always takes the
					// single-read branch.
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
				if (st != 0)
					return st;
			}
			// DataBuffer is filled only after every chunk succeeds; on failure it is left
			// untouched.
			for (k = 0; k < len; k++) {
				DataBuffer[k] = allData[k];
			}
			return st;
		}
	}

}
