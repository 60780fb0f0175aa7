package Lib.FWReader.S8;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

public class function_S8  

{
	public static char KeyType = '\n';
	
	private char mCurPortType = '\u0001';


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
		framest[0] = (byte) 0xaf;
		byte frame[] = {(byte) 0xaf};
		char icv[] = new char [9];
		char srvHex[] = new char [12];
		char destbuf[] = new char [1*(8+length+2)];
		char chSessionKey[] = new char [64];

		if(mCurPortType == '\u0001')
			return umf_javacall.fw_read_desfire(icdev, fileNo, offset, length, revData, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++ )
			chSessionKey[i] = (char)sessionKey[i];
		flag = fw_getFileProper(icdev, fileNo, (byte[])plen, (byte[])proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];
		cmdbuf[0] = (byte)0xbd;
		cmdbuf[1] = fileNo;

		pl_javacall.ULToMultiByte(offset, tempbuf, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[4-k] = (byte)tempbuf[k];

		pl_javacall.ULToMultiByte(length, tempbuf, 3, 1);
		for(int k = 0; k < 3; k++)
			cmdbuf[7-k] = (byte)tempbuf[k];
		flag = fw_apdu_desfire(icdev, (byte)8, cmdbuf, revlen, revdata);

		if (flag != 0 )	
			return flag;
		if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00){
			return (revdata[0]);
		}
		else {
			// status 0xaf: more frames follow, fetch them one by one
			while (framest[0] == revdata[0]) {
				if (flag != 0) {
					return flag;
				}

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

		for(i = 0; i < revlen[0]-1 && itmpData < tmpData.length; i++)
		{
			tmpData[itmpData] = revdata[i+1];
			itmpData++;
		}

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

		for(i = 0; i < length; i++)
			revData[i] = tmpData[i];

		return 0;
	}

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

		if(mCurPortType == '\u0001')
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

		flag = fw_getFileProper(lDevice, fileNo, (byte[])plen, (byte[])proper);
		if(flag != 0)	
			return flag;

		char comSet = (char)proper[1];
		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			for(i = 0; i < 8; i++)
				chTmp[i] = (char)revdata[1 + i];
			pl_javacall._hex_a(srvHex, chTmp, (2*8));
			pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*8), destbuf);
			for (int j=0;j < 8;j++)	
				revdata[1 + j] = (byte)destbuf[j];
		}

		for(i = 0; i < 4; i++)
			val[3 - i] = (char)revdata[1 + i];

		pl_javacall.MultiByteToUL(val, 4, 1, value);

		return 0;
	}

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

		if(mCurPortType == '\u0001')
			return umf_javacall.fw_credit_desfire(icdev, fileNo, value, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		cmdbuf[0] = (byte)0x0c;
		cmdbuf[1] = fileNo;

		pl_javacall.ULToMultiByte(value, conBuffer, 4, 0);
		for(i = 0; i < 4; i++)
			cmdbuf[2+i] = (byte)conBuffer[i];

		flag = fw_getFileProper(icdev, fileNo, revlen, revdata);
		if(flag != 0)	
			return flag;

		char comSet = (char)revdata[1];

		if(('\0' == comSet) ||
				((char)0x02 == comSet))
		{
			flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if('\001' == comSet)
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

		if('\003' == comSet){
			if ((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3])){
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			}
			else{
				for (i = 0; i < 4; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据部分

				pl_javacall.ComputeCrc(1, tempbuf, 4, chFirst, chSec);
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

		if(mCurPortType == '\u0001')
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

		if(('\0' == comSet) ||
				((char)0x02 == comSet))
		{
			flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (revdata[0] != 0x00)
				return (revdata[0]);			
		}

		if('\001' == comSet)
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

		if('\003' == comSet){
			if ((((byte)0xee) == revdata[2]) && 
					(((byte)0xee) == revdata[3])){
				flag = fw_apdu_desfire(icdev, (byte)6, cmdbuf, revlen, revdata);
			}
			else{
				for (i = 0; i < 4; i++)
					tempbuf[i] = (char)cmdbuf[2+i];//数据部分

				pl_javacall.ComputeCrc(1, tempbuf, 4, chFirst, chSec);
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
		byte cmdbuf[] = new byte[8+length+2], revlen[] = new byte [2];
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

		if(mCurPortType == '\u0001')
			return umf_javacall.fw_writeRecord_desfire(icdev, fileNo, offset, length, data, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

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

		flag = fw_getFileProper(icdev, fileNo, (byte[])plen, (byte[])proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];

		if((1 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			pl_javacall.getMAC(tmpData, length, mac, chSessionKey);
			for(i = 0; i < 4; i++)
				tmpData[length+i] = mac[i];
			length += 4;

			for(i = 0; i < length; i++){
				data[i] = (byte)tmpData[i];
			}
		}

		if((3 == comSet) &&
				(((byte)0xee != proper[2]) || ((byte)0xee != proper[3])))
		{
			pl_javacall.ComputeCrc(1, tmpData, length, chFirst, chSec); 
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

			pl_javacall._hex_a(srvHex, tmpData, (2*length));
			pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, (2*length), destbuf);
			for (i=0;i < length;i++)	
				data[i] = (byte)destbuf[i];
		}

		if(length > 52)
		{
			for(int k=0; k<52; k++)
				cmdbuf[8+k] = data[dataAddr++];
			flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
			if (flag != 0)	
				return flag;
			if (0xaf!=(revdata[0]&0xff) && revdata[0] != 0x00)
				return (revdata[0]);	
			length -= 52;

			cmdbuf[0] = (byte)0xaf;
			while(length > 59){
				for(int k = 0; k < 59; k++)
					cmdbuf[1+k] = data[dataAddr++];//数据部分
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
					cmdbuf[1+k] = data[dataAddr++];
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
				cmdbuf[8+k] = data[dataAddr++];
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


	public short fw_readRecord_desfire(int icdev, byte fileNo, int offset, int length, 
			byte[] revData, int[] SgRecordlen, int[] rlen, byte[] sessionKey)
	///////////////////////////////////////////////////////////////////////////////////////////////
	//函数名称: fw_readRecord_desfire
	//函数功能: Reads data from a record file.
	//参    数: 
	//fileNo,   [in] File number (00h..1Fh).
	//offset    [in] Offset within the record.
	//length    [in] Number of bytes to read.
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
		char tmpData[] = new char [8+length+2];

		int itmpData = 0;
		framest[0] = (byte) 0xaf;
		byte frame[] = {(byte) 0xaf};
		char icv[] = new char [9];
		char srvHex[] = new char [2*(8+length+2)+2];
		char destbuf[] = new char [1*(8+length+2)];
		char chSessionKey[] = new char [64];
		char chFirst[] = new char[2];
		char chSec[] = new char[2];
		int dataAddr = 0;

		if(mCurPortType == '\u0001')
			return umf_javacall.fw_readRecord_desfire(icdev, fileNo, offset, length, revData, SgRecordlen, rlen, sessionKey);

		int i;
		short flag;
		for(i = 0; i < 16; i++)
			chSessionKey[i] = (char)sessionKey[i];

		flag = fw_getFileProper(icdev, fileNo, plen, proper);
		if(flag != 0)	
			return flag;

		byte comSet = proper[1];

		for(int k = 0; k < 3; k++)
			maxlen[2-k] = (char)proper[4+k];
		pl_javacall.MultiByteToUL(maxlen, 3, 1, SgRecordlen);

		cmdbuf[0] = (byte)0xbb;
		cmdbuf[1] = (byte)fileNo;
		pl_javacall.ULToMultiByte(offset, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)	
			cmdbuf[4-k] = (byte)conBuffer[k];//小端模式

		pl_javacall.ULToMultiByte(length, conBuffer, 3, 1);
		for(int k = 0; k < 3; k++)	
			cmdbuf[7-k] = (byte)conBuffer[k];

		flag = fw_apdu_desfire(icdev, (byte)8, cmdbuf, revlen, revdata);
		if (flag != 0 )	
			return flag;
		if((revlen[0] == 0) && (revdata[0] != (char)0xaf))
			return (revdata[0]);

		// status 0xaf: more frames follow, fetch them one by one
		while (framest[0] == revdata[0]) {
			if (flag != 0) {
				return flag;
			}

			for (int j = 0; j < revlen[0] - 1 && itmpData < tmpData.length; j++) {
				tmpData[itmpData] = (char)revdata[j + 1];
				itmpData++;
			}

			flag = fw_apdu_desfire(icdev, (byte)1, frame, revlen, revdata);
		}

		if (flag != 0 )	
			return flag;

		if(KeyType == '\u00aa')
			revlen[0]-=8;

		for(i = 0; i < revlen[0]-1 && itmpData < tmpData.length; i++)
		{
			tmpData[itmpData] = (char)revdata[i+1];
			itmpData++;
		}
		int datalen = itmpData;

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
				tmpData[j] = (char)destbuf[j];
			datalen = itmpData - 2 - ((itmpData - 2)%SgRecordlen[0]);
		}

		for(i = 0; i < datalen; i++)
			revData[i] = (byte)tmpData[i];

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

		if(mCurPortType == '\u0001')
			return umf_javacall.fw_clearRecord_desfire(icdev, fileNo);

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
}
