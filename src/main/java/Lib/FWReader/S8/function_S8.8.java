package Lib.FWReader.S8;

import jcumf.umf_javacall;

/**
 * Sends reader commands through mProtocol. Each method builds a serial payload and a USB payload,
 * each with its own command code, and has genSendBuf frame them. A status of 0 means success. Any
 * other status is returned unchanged, and the output arrays are left untouched.
 */
public class function_S8 {
	
	private protocol_S8 mProtocol;
	/**
	 * The value 1 sends fw_config_card to the native library and makes every other method return
	 * -1.
	 */
	private char mCurPortType = 1;				//current port type
	
/******************************************************************************************************************************************************/
public short fw_config_card (int lDevice, short flags)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x60;	 
	 char _cmd_usb = (char)0x87;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 // Port type 1 is the only case handed to the native library. Everywhere else in this
		 // class that port type returns -1.
		 if(mCurPortType == 1){
	     return umf_javacall.fw_config_card(lDevice,flags);
		 }else{
		     _userLen_serial=1;
			_userLen_usb=1;
	    		// Here the same flags value goes into both payloads. The other methods fill only
	    		// the USB payload and leave the serial one at length 1.
	    		_userData_serial[0] = (char)flags;
			_userData_usb[0] = (char)flags;
		}
			// genSendBuf writes the frame into _cmdBuf and its length into _genLen[0]. Only index
			// 0 of _genLen and _rLen is ever read.
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		return (short)st;
}

/**请开发人员注意  对于数组类型参数 通过返回参数的大小的 比如  rrlen[0] = (char)_rLen[0];**/
public short fw_inventory (int lDevice, short flags, short AFI, short masklen, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x91;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     // flags, AFI and masklen go to the USB payload in that order, 3 chars in all. rrlen
		     // needs at least one element, and rbuffer must hold rrlen[0] chars.
		     _userLen_serial=1;
		     _userLen_usb=3;

	    		_userData_usb[0] = (char)flags;
    		_userData_usb[1] = (char)AFI;
    		_userData_usb[2] = (char)masklen;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// A successful transfer is rejected only when the reply length and its first char
				// are both at most 1. If either one is above 1, the copy goes ahead.
				if((_rLen[0] <= 1) && (_rBuf[0] <= 1)) return -1 ;
				// The first reply char counts itself, and data starts at index 2. A first char of
				// 9 gives rrlen 8 and copies _rBuf[2] through _rBuf[9].
				rrlen[0]  = (char)(_rBuf[0]-1);/**char*等类型参数如果需要返回或者是数组 需要加入rrlen[*]= 类似的语句 **/
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[2+i];
		 	}
				return st;
		}else 	
   				return (short)st;
}

public short fw_stay_quiet (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x92;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    // UID must have at least 8 elements. Only the first 8 are sent, right after the flags
		    // char.
		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				// Only the status is returned. The reply content is not read.
   				return (short)st;
}

public short fw_select_uid (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x93;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_reset_to_ready (int lDevice, short flags, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x94;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;
	    		
		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_readblock (int lDevice, short flags, short startblock, short blocknum, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x95;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=11;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)startblock;
    			_userData_usb[2] = (char)blocknum;

		    // The payload order is flags, startblock, blocknum, then 8 UID chars, 11 in all.
		    // rbuffer needs room for 4 chars.
		    for(i=0;i<8;i++){
		    	_userData_usb[3+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// Only a reply of exactly 5 chars is accepted. Its first char is skipped and the
				// other 4 go to rbuffer, so rrlen is always 4 here.
				if(_rLen[0] != 5) return -1;
				rrlen[0]  = (char)(_rLen[0]-1);
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[1+i];
		 	}
				return st;
		}else 	
   				return (short)st;
}

public short fw_writeblock (int lDevice, short flags, short startblock, short blocknum, char [] UID, short wlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x96;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
     	     return -1;
		 }else if(blocknum != 1){
     	     return -1;
		 }else{
		     _userLen_serial=1;
     		     // 15 is 3 header chars, 4 data chars and 8 UID chars, so this length matches only
     		     // a wlen of 4.
     		     _userLen_usb=15;

     	    		_userData_usb[0] = (char)flags;
			_userData_usb[1] = (char)startblock;
			_userData_usb[2] = (char)blocknum;

		    for(i=0;i<wlen;i++){
		    	_userData_usb[3+i] = (char)rbuffer[i];
		     }
		    for(i=0;i<8;i++){
		    	// The UID follows the wlen data chars. With wlen 4 it fills indices 7 to 14.
		    	_userData_usb[3+wlen+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_lock_block (int lDevice, short flags, short block, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x97;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else if((block < 0) || (block >27)){
             	     return -1;
		 }else{
		     _userLen_serial=1;
		     // The layout is flags, block, then 8 UID chars, 10 in all. fw_write_afi, fw_lock_afi,
		     // fw_write_dsfid and fw_lock_dsfid use the same shape with their own second char.
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)block;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_write_afi (int lDevice, short flags, short AFI, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x98;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)AFI;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_lock_afi (int lDevice, short flags, short AFI, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x99;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)AFI;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_write_dsfid (int lDevice, short flags, short DSFID, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x9a;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)DSFID;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_lock_dsfid (int lDevice, short flags, short DSFID, char [] UID)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x9b;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=10;

	    		_userData_usb[0] = (char)flags;
    			_userData_usb[1] = (char)DSFID;

		    for(i=0;i<8;i++){
		    	_userData_usb[2+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
   				return (short)st;
}

public short fw_get_systeminfo (int lDevice, short flags, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x9c;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     _userLen_serial=1;
		     _userLen_usb=9;

	    		_userData_usb[0] = (char)flags;

		    for(i=0;i<8;i++){
		    	_userData_usb[1+i] = (char)UID[i];
		     }
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
		if(st == 0 ){
				// Unlike fw_inventory, the whole reply is copied from index 0. rrlen equals the
				// raw reply length, and rbuffer must hold that many chars.
				rrlen[0]  = (char)_rLen[0];
		    	for(i=0;i<rrlen[0];i++){
				rbuffer[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
		 	}
				return st;
		}else 	
   				return (short)st;
}

public short fw_get_securityinfo (int lDevice, short flags, short startblock, short blocknum, char [] UID, char [] rrlen,char [] rbuffer)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x20;
	 char _cmd_usb = (char)0x9d;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
     	     return -1;
		 }else{
		     _userLen_serial=1;
     		     // This uses the same payload layout as fw_readblock, but the reply is returned
     		     // whole with no length check.
     		     _userLen_usb=11;

     	    		_userData_usb[0] = (char)flags;
			_userData_usb[1] = (char)startblock;
			_userData_usb[2] = (char)blocknum;

		    for(i=0;i<8;i++){
		    	_userData_usb[3+i] = (char)UID[i];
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
   	     return (short)st;
}

public short fw_request_b (int lDevice, short _Mode, short AFI, short N, char [] ATQB)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x61;
	 char _cmd_usb = (char)0x88;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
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
		    	// ATQB receives every reply char, and no length is returned. The caller must size
		    	// it for the largest reply, which is bounded by the 1024-char _rBuf.
		    	for(i=0;i<_rLen[0];i++){
				ATQB[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
		 	}
		}
			return st;
}

public short fw_attrib_ID (int lDevice, char [] UIDinfo, char [] len)
{
	 short i=0;
	 short st = 0;
	 char _cmd_serial = 0x66;
	 char _cmd_usb = (char)0x8B;
	 char [] _userData_serial = new char [128];
	 char [] _userData_usb = new char [128];
	 char [] _cmdBuf =new char[1024];		 
	 char [] _rBuf =new char[1024];
	 int [] _genLen =new int[2];  
	 int _userLen_serial=0;
	 int _userLen_usb=0;
	 int [] _rLen =new int[2];

		 if(mCurPortType == 1){
	     return -1;
		 }else{
		     // This command sends no payload on either port, so both lengths are 0.
		     _userLen_serial=0;
		     _userLen_usb=0;
		}
			mProtocol.genSendBuf(_cmd_serial,_userData_serial,_userLen_serial,_cmd_usb,_userData_usb,_userLen_usb,_cmdBuf,_genLen);
			st = (short)mProtocol.common_transfer(_cmdBuf,_genLen[0],_rBuf,_rLen);	 
           
		if(st == 0 ){
				// len[0] takes the raw reply length, and UIDinfo must hold that many chars.
				len[0] = (char)_rLen[0];
           	     for(i=0;i<len[0];i++){
				UIDinfo[i] = _rBuf[i];//字符串型参数返回时记得起始位是从 0 开始的，也就是要多包含一位的长度信息
           	     }
					
				return st;
		}else 	
   	     return (short)st;
}
}
