package Lib.FWReader.S8;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

/**
 * Card reader commands for 4442, 4428 and CPU cards. When mCurPortType is 0x01, each call goes to
 * the native umf_javacall library. Otherwise the method builds both a serial and a USB payload and
 * passes them to mProtocol.genSendBuf.
 */
public class function_S8  {
	private protocol_S8 			mProtocol = null;
	private char mCurPortType =0x01;

	//////////////////////////////////////////////////////////////////
	//for 4442
	public short fw_write_4442(int ICDev,char Offset,char[]DataBuffer,int len){
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB1;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		// Longer writes are split into chunks of this size. Header plus data (3 + 27 = 30) fits
		// the 128-char payload buffers.
		int maxLenOnce=27;//write
		int Address_Set = Offset;
		int Write_len = 0;

		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_write_4442(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}
		
		Write_len = len;
		int _userLen_serial=3+Write_len;
		int _userLen_usb=3+Write_len;
		
		// Serial layout is Offset, 0, len, data. USB layout is subcommand 0x72, Offset, len, data.
		if(len<=maxLenOnce){
			
			_userData_serial[0]=Offset;
			_userData_serial[1]=(char)0;
			_userData_serial[2]=(char) Write_len;
		
			_userData_usb[0]=(char) 0x72;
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
			// Example: len 60 gives times 3, with chunks of 27, 27 and 6 at Offset, Offset+27 and
			// Offset+54.
			char times=(char) (len/maxLenOnce);
			if(len%maxLenOnce!=0){
				times+=1;
			}
					
			for(int j=0;j<times;j++){
				if(j!=times-1){
					for(int k=0;k<maxLenOnce;k++){
						onceData[k]=DataBuffer[j*maxLenOnce+k];	
					}		
					// Each chunk is at most maxLenOnce, so the recursive call always takes the
					// single-frame branch.
					st=fw_write_4442(ICDev, (char)(Offset+j*maxLenOnce), onceData, maxLenOnce);
				}else{
					for(int k=0;k<len-j*maxLenOnce;k++){	
						onceData[k]=DataBuffer[j*maxLenOnce+k];
					}
					st=fw_write_4442(ICDev, (char)(Offset+j*maxLenOnce), onceData, len-j*maxLenOnce);
				}
						
				// Stops at the first failing chunk. Chunks already sent stay written on the card.
				if(st!=0){
					return st;
				}
			}
		}
		return st;
	}

	/**
	 * Only key[0..2] go into the frames, so key must hold at least three chars. _Adr and slen
	 * reach only the native call.
	 */
	public short fw_authentikey_4442(int icdev,char _Adr,int slen,char[] key){
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB2;//0xB2
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_authentikey_4442(icdev, (short)_Adr, slen, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=(char) 0x75;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x03);

		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
				
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}
	
	public short fw_changkey_4442(int icdev,char _Adr,int slen,char[] key){
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB4;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_changkey_4442(icdev, (short)_Adr, slen, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=(char) 0x76;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x03);
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
		
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}
	
	/**
	 * On success, the first char of the reply is stored in cntReadError[0]. On failure the array
	 * is left as it was.
	 */
	public short fw_cntReadError_4442(int icdev,char[] cntReadError){
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB3;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];

		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_cntReadError_4442(icdev, cntReadError);
			return st;
		}
		
		// The serial frame carries no payload. The USB frame is subcommand 0x77 with two zero
		// bytes.
		int _userLen_serial=0;
		int _userLen_usb=3;

		_userData_usb[0]=(char) 0x77;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x00);
				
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
		short st=(short) 0;
		short i = 0;
		
		char _cmd_serial=(char) 0xB0;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		int maxLenOnce=27;//read
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_read_4428(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=3;
		
		if(len<=maxLenOnce){
			_userData_serial[0]=Offset;
			_userData_serial[1]=(char)0;
			_userData_serial[2]=(char) len;
		
			_userData_usb[0]=(char) 0x71;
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
			
			// Chunks are gathered here and copied to DataBuffer only after every chunk succeeds,
			// so a failed read leaves DataBuffer unchanged. Example: len 30 reads 27 chars, then
			// 3.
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
	 * Same framing and chunking as fw_write_4442.
	 */
	public short fw_write_4428(int ICDev, char Offset, char[] DataBuffer,int len) {
		
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB1;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		int maxLenOnce=27;//write
		int Address_Set = Offset;
		int Write_len = 0;
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_write_4428(ICDev, (short)Offset, DataBuffer, len);
			return st;
		}

		Write_len = len;
		int _userLen_serial=3+Write_len;
		int _userLen_usb=3+Write_len;
		
		if(len<=maxLenOnce){
			
			_userData_serial[0]=Offset;
			_userData_serial[1]=(char)0;
			_userData_serial[2]=(char) Write_len;
		
			_userData_usb[0]=(char) 0x72;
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
	 * Same frame layout as fw_authentikey_4442. key must hold at least three chars.
	 */
	public short fw_authentikey_4428(int icdev, char[] key) {
		
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB2;//0xB2
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		

		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_authentikey_4428(icdev, key);
			return st;
		}
		
		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=(char) 0x75;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x03);

		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}
		
	
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	}

	public short fw_changkey_4428(int icdev, char[] key) {
	
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB4;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_changkey_4428(icdev, key);
			return st;
		}

		int _userLen_serial=3;
		int _userLen_usb=6;

		_userData_usb[0]=(char) 0x76;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x03);
		
		
		for(i=0;i<3;i++){
			_userData_usb[3+i]=key[i];
			_userData_serial[i]=key[i];
		}

	
		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		return st;		
	
	}

	public short fw_cntReadError_4428(int icdev, char[] cntReadError) {
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB3;
		char _cmd_usb=(char) 0x70;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];

		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_cntReadError_4428(icdev, cntReadError);
			return st;
		}
		
		int _userLen_serial=0;
		int _userLen_usb=3;

		_userData_usb[0]=(char) 0x77;
		_userData_usb[1]=(char) (0x00);
		_userData_usb[2]=(char) (0x00);
				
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
	 * Masks for the high nibble of T0 or TDi, which flags whether TAi, TBi, TCi and TDi follow.
	 */
	final char CPU_FADR_ATR_TB_IN_T0	=0x20;
	final char CPU_FADR_ATR_TC_IN_T0	=0x40;
	final char CPU_FADR_ATR_TD_IN_T0	=(char) 0x80;

	
	public int ApduFlag=0;
	public int gl_protocol_type=0;

	public char fTAi=0;
	public char fTBi=0;
	public char fTCi=0;	 
	public char fTDi=0;	
	
	
	/**
	 * Sets each flag to exactly 0 or 1, so their sum counts the interface bytes that follow.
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
	 * Walks the ATR: pATR[1] is T0, and the interface bytes start at index 2. Returns the low
	 * nibble of the last TDi reached. Returns 0 when there is no TD byte or len < 2.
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
		// newStartAddr becomes the index just past this group, so the TD byte, being last in its
		// group, sits at newStartAddr-1.
		short  moreRead =(short) (fTAi + fTBi + fTCi +fTDi);
		newStartAddr += moreRead;
		
		while(i<moreRead)
		{
			
		   	// Only the last byte of a group can be TDi. Example: T0 0x90 means TA1 and TD1 are
		   	// present, moreRead is 2, and TD1 is at index 3.
		   	if(i == (moreRead -1))
		   	{
		   		if(fTDi !=0)
		   		{
		   			// Stops when the next TD byte would lie past the received ATR.
		   			if(newStartAddr > len || newStartAddr > pATR.length)
		   			{
		   				break;
		   			}
		   			// TDi present: its low nibble is the protocol type, its high nibble flags the next interface bytes
		   			Fill_FlagTXi(pATR[ (newStartAddr-1)]);
		   			moreRead =(short) (fTAi + fTBi + fTCi + fTDi);
					rel=(char) (pATR[ (newStartAddr-1)]&0x0f);
					newStartAddr += moreRead;
			   		// Restarts the count for the next group. The loop ends when a group has no TD
			   		// byte.
			   		i=0;
			   		continue;
			   	}
		   	}
			i++;
		}
		return rel;
	}
	
	public short fw_cpureset(int lDevice,byte[] rlen,byte[] revData) {
		
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB3;
		char _cmd_usb=(char) 0x7E;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_cpureset(lDevice, rlen, revData);
			return st;
		}

		int _userLen_serial=0;
		int _userLen_usb=0;


		mProtocol.genSendBuf(_cmd_serial, _userData_serial, _userLen_serial, _cmd_usb, _userData_usb, _userLen_usb, _cmdBuf, _genLen);
		st=(short) mProtocol.common_transfer(_cmdBuf, _genLen[0], _rBuf, _rLen);
		if (st==0)
		{
			// The first reply char is not part of the ATR, so the ATR is _rBuf[1..] and is one
			// char shorter than _rLen[0].
			rlen[0]=(byte) (_rLen[0]-1);
			for(i=0;i<rlen[0];i++){
				revData[i]=(byte) _rBuf[1+i];
				// A char copy of the ATR, so it can be parsed by Get_ProtocolType_FromATR.
				_userData_usb[i]=_rBuf[1+i];
		   }

			gl_protocol_type=Get_ProtocolType_FromATR(_userData_usb,rlen[0]);
			// Set to 0x40 so that the first block-mode APDU toggles it to 0.
			ApduFlag=0x40;

			return st;
		}else{
			return st;
		}
	}

	public short fw_setcpu(int lDevice,byte iSeat) {

		
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB3;
		char _cmd_usb=(char) 0x83;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_setcpu(lDevice, iSeat);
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
	 * gl_protocol_type, as set by fw_cpureset, picks the framing. 0 sends the count byte plus the
	 * APDU. Any other value wraps the APDU in a block frame.
	 */
	public short fw_cpuapdu(int lDevice,byte cmdLen,byte[] cmdBuf,byte[] rlen,byte[] revData) {
	
		short st=(short) 0;
		short i=0;
		char _cmd_serial=(char) 0xB3;
		char _cmd_usb=(char) 0x7D;//cmd
		char[] _userData_serial=new char[128];
		char[] _userData_usb=new char[128];
		char[] _cmdBuf=new char[1024];
		char[] xorBuf=new char[1024];
		char[] _rBuf=new char[1024];
		int[] _genLen=new int[2];
		int[] _rLen=new int[2];
		
		if(mCurPortType==0x01)
		{
			st=(short) umf_javacall.fw_cpuapdu(lDevice, cmdLen, cmdBuf, rlen, revData);
			return st;
		}

		int _userLen_serial=0;
		int _userLen_usb=0;

		if(gl_protocol_type==0x00){
			_userLen_usb=1+cmdLen;
		}else{
			// The 4 extra chars are NAD, PCB, LEN and the check byte. Example: cmdLen 5 gives 10
			// chars. In this mode cmdLen can be at most 123 to fit the 128-char buffer.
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
			_userData_usb[0]=(char)(cmdLen+4);
			_userData_usb[1]=(char)0x00;
			_userData_usb[2]=(char)ApduFlag;
			_userData_usb[3]=(char)cmdLen;
			for(i=0;i<cmdLen;i++){
				_userData_usb[4+i]=(char) cmdBuf[i];
			}
			// The check covers NAD, PCB, LEN and the data (cmdLen+3 chars) but not the leading
			// count byte.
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
				for(i=0;i<rlen[0];i++){
					revData[i]=(byte) _rBuf[1+i];
			   }
			}else{
				// Skips the leading char and the NAD, PCB and LEN chars, and drops the trailing
				// check byte: 1 + 3 + 1 = 5.
				rlen[0]=(byte) (_rLen[0]-5);
				for(i=0;i<rlen[0];i++){
					revData[i]=(byte) _rBuf[4+i];
			   }
			}
			return st;
		}else{
			return st;
		}	
	}

	

}
