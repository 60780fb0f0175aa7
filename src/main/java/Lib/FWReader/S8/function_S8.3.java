package Lib.FWReader.S8;

import java.security.SecureRandom;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

/**
 * DESFire card commands. Each method returns 0 on success, a nonzero code from fw_apdu_desfire, or
 * the card's nonzero status byte; the authentication methods also return -6 when the card's reply
 * does not check out. The static fields are shared by every instance.
 */
public class function_S8{
	// port type 1 hands every command to the native library
	private char mCurPortType=1;
	/**
	 * Holds the authentication command of the last success: 0x0a for DES, 0xAA for AES.
	 * fw_changeKey_desfire reads it to choose AES framing over DES framing.
	 */
	public static char KeyType=0x0a;
	/**
	 * The two key setting bytes, read again before each authentication. fw_changeKey_desfire
	 * compares the high nibble of byte 0 with the key number.
	 */
	public static byte[] gKeySetting=new byte[2];
	
/**
 * True when the selected AID is 00 00 00.
 */
public static boolean bPICCKEY=true;
/**
 * key must hold at least 16 bytes. sessionKey receives 8 bytes for single DES and 16 otherwise.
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



	if(mCurPortType==1)
		return umf_javacall.fw_authen_desfire(lDevice, keyNo, key, sessionKey);

	// The settings are stored before authenticating, so a later key change sees the ones for this
	// application.
	flag=fw_getKeySetting_desfire(lDevice, keySetLen, setBuf);
	if(flag!=0)
		return flag;
	gKeySetting[0]=setBuf[0];
	gKeySetting[1]=setBuf[1];

	for(j=0;j<16;j++)
			pKey[j]=(char)key[j];
	cmdGetRndb[0]=0x0a;
	cmdGetRndb[1]=keyNo;
	flag=fw_apdu_desfire(lDevice, (byte)2, cmdGetRndb, revlen, revdata);
        if (flag != 0)
            return flag;
	// revdata[0] is the status byte; bytes 1..8 are the encrypted RndB.
	for(i=0;i<8;i++)
		_cmdBuf[i]=(char)revdata[i+1];
	// The hex form is two chars per byte, so 8 bytes give 16 chars.
	pl_javacall._hex_a(_rBuf, _cmdBuf,16);
	pl_javacall.tripledecry_CBC(pKey,icv,_rBuf,16,rndB);
	SecureRandom random=new SecureRandom();
	for(i=0;i<8;i++)
		rndA[i]=(byte) random.nextInt(255);
	// rotate RndB left by one byte
	char tmpbuf=rndB[0];
	for(i=0;i<7;i++)
		rndBre[i]=(byte)rndB[i+1];
	rndBre[i]=(byte)tmpbuf;

	for(i=0;i<8;i++)
	{
		catRndAB[i]=rndA[i];
		catRndAB[8+i]=rndBre[i];
	}
	for(i=0;i<16;i++)
		_cmdBuf[i]=(char)catRndAB[i];
	pl_javacall._hex_a(_rBuf, _cmdBuf,32);
	pl_javacall.tripledecry_CBC_sendMode(pKey, icv, _rBuf, 32, _cmdBuf);
	// Frame is 0xAF plus 16 ciphertext bytes, so length 17.
	for(i=0;i<16;i++)
		cmdSendRndAB[i+1]=(byte)_cmdBuf[i];
	cmdSendRndAB[0]=(byte)0xaf;
	flag=fw_apdu_desfire(lDevice, (byte)17, cmdSendRndAB, revlen, revdata);
	if(flag!=0)
		return flag;
	// A one-byte reply is the status alone, with no encrypted RndA to check.
	if(revlen[0]==1)//UNENOUGH PARA
		return -6;
	for(i=0;i<8;i++)
		_cmdBuf[i]=(char)revdata[i+1];
	pl_javacall._hex_a(_rBuf, _cmdBuf,16);
	for(i=0;i<16;i++)
		rndAhex[i]=_rBuf[i];
	pl_javacall.tripledecry_CBC(pKey, icv, rndAhex, 16, rndAre);
	// Rotate right by one byte to undo the card's left rotation before comparing with RndA.
	tmpbuf=rndAre[7];
	for(i=7;i>0;i--)
	{
		rndAre[i]=rndAre[i-1];
	}
	rndAre[0]=tmpbuf;
	for(i=0;i<8;i++)
	{
		if(rndA[i]!=(byte)rndAre[i])
			return -6;
	}
	// Equal 8-byte halves mean the 16-byte key acts as single DES.
	for(i=0;i<8;i++)
	{
		if(pKey[i]!=pKey[8+i])
		{
			isSingleDes=false;
			break;
		}
	}
	// Single DES: RndA[0..3] then RndB[0..3], 8 bytes in all.
	if(isSingleDes==true)
	{
		for(j=0;j<2;j++)
		{
			for(i=0;i<4;i++)
				sessionKey[i]=rndA[i];
			for(i=0;i<4;i++)
				sessionKey[4+i]=(byte)rndB[i];
		}
	}
	else
	{
		// Otherwise RndA[0..3], RndB[0..3], RndA[4..7], RndB[4..7], 16 bytes in all.
		for(j=0;j<2;j++)
		{
			for(i=0;i<4;i++)
				sessionKey[count++]=rndA[i+4*j];
			for(i=0;i<4;i++)
				sessionKey[count++]=(byte)rndB[i+4*j];
		}
	}
	KeyType=0x0a;
	return 0;
}

/**
 * AES variant. key must hold 16 bytes and sessionKey 16 bytes.
 */
public short fw_authen_desfire_aes(int icdev, byte keyNo, byte[] key, byte[] sessionKey)
{

    	 char [] tmpChars=new char[128];
    	 byte [] cmdGetRndb={(byte) 0xAA,0x00,0x00};
    	 char [] cmdSendRndAB=new char[40];
    	 byte [] rndA=new byte[9];
    	 char [] rndB=new char[9];
    	 byte [] rndBre=new byte[9];
    	 char [] rndAre=new char[9];
    	 byte [] revlen=new byte[2];
    	 byte [] revdata=new byte[100];
    	 char [] pkey=new char[17];
    	 char [] icv=new char[20];
    	 byte [] keySetLen=new byte[2];
    	 byte [] setBuf=new byte[128];

    	 int revOffset=0;

         int i = 0, j;
    	 short  flag;
    	    if(mCurPortType==1)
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
    	for(i=0;i<16;i++)
    			rndB[i]=(char)revdata[i+1] ;

    	pl_javacall.InvCipher_CBC(icv, pkey, rndB, 16);
    	// The received ciphertext becomes the IV, so the next encryption continues the CBC chain.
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

    	 for(i=0;i<32;i++)
    		 tmpChars[i]=cmdSendRndAB[i+1];

    	 // Encrypts RndA followed by rotated RndB, 32 bytes.
    	 pl_javacall.Cipher_CBC(icv, pkey, tmpChars, 32);

    	 cmdSendRndAB[0]=(char)0xAF;

    	 // Frame is 0xAF plus 32 ciphertext bytes, so length 33.
    	 for(i=0;i<33;i++)
    		 setBuf[i]=(byte)cmdSendRndAB[i] ;

         flag = fw_apdu_desfire(icdev, (byte)33, setBuf, revlen, revdata);
         if (flag != 0)
             return flag;
         if (revlen[0] == 1)     //UNENOUGH PARA
             return -6;

        for(i=0;i<16;i++)
        	rndAre[i]=(char)revdata[1+i];
        // The last 16 ciphertext bytes sent are the IV for decrypting the card's reply.
        for(i=0;i<16;i++)
           	icv[i]=cmdSendRndAB[17+i];
        pl_javacall.InvCipher_CBC(icv, pkey, rndAre, 16);

        // Rotate right by one byte to recover RndA for the comparison.
        char tmpbuf=rndAre[15];
        for(i=15;i>0;i--)
        {
        	rndAre[i]=rndAre[i-1];
        }
        rndAre[0]=tmpbuf;
        for(i=0;i<16;i++)
        {
            if(rndA[i]!=rndAre[i])
                return -6;
        }

     // Key is RndA[0..3], RndB[0..3], RndA[12..15], RndB[12..15]; for j=1 the offset 12*j selects
     // bytes 12..15.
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
     KeyType=(char) 0xAA;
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
	if(mCurPortType==1)
		return umf_javacall.fw_getver_desfire(lDevice, rlen, version);
	_flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revdata);
	 char cmpst=(char)revdata[0];
	 // Excludes the status byte from the count.
	 rlen[0]=(byte)(revlen[0]-1);
	 // 0xAF status: more frames follow
	 while(((char)framest[0]==cmpst)&&(_flag==0))
	 {
		 for(int j=0;j<(revlen[0]-1);j++)
    	 	version[count++]=revdata[j+1];
		 _flag=fw_apdu_desfire(lDevice, (byte)1, framest, revlen, revdata);
		 cmpst=(char)revdata[0];
		 rlen[0]+=(revlen[0]-1);
	 }

	    if(_flag!=0)
	    	return _flag;


	 // The final frame's data follows the earlier ones.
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
	if(mCurPortType==1)
	return umf_javacall.fw_getAIDs_desfire(lDevice, rlen, AIDS);
	_flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revdata);
	    if(_flag!=0)
	    	return _flag;
	    if(revdata[0]!=0)
	    	return revdata[0];

	    // Drops the status byte. The AIDs are copied from revdata[1] on.
	    revlen[0]-=1;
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
	if(mCurPortType==1)
		return umf_javacall.fw_selectApp_desfire(lDevice, AID);

	    cmdbuf[0]=0x5A;
	    // The AID is 3 bytes.
	    for (int i = 1; i < 4; i++)
	        cmdbuf[i]=AID[i-1];
	    _flag=fw_apdu_desfire(lDevice, (byte)0x4, cmdbuf, revlen, revbuf);
	    if (_flag != 0)
	        return _flag;
	    if (revbuf[0] != 0)
	        return revbuf[0];
	    if(cmdbuf[1]==0&&cmdbuf[2]==0&&cmdbuf[3]==0)
	    	bPICCKEY=true;
	    else
	    	bPICCKEY=false;
	    // Selecting resets the mode to DES, so a key change uses DES framing until an AES
	    // authentication succeeds again.
	    KeyType=(byte) 0x0a;
	return 0;
}


public short fw_getKeySetting_desfire(int lDevice, byte []rlen,byte [] setbuf)
{
	short _flag=0;     //return value
	byte [] cmd={0x45};
	byte [] revlen=new byte[2];
	byte [] revbuf=new byte[10];
	if(mCurPortType==1)
		return umf_javacall.fw_getKeySetting_desfire(lDevice, rlen, setbuf);
	    _flag=fw_apdu_desfire(lDevice, (byte)1, cmd, revlen, revbuf);
	    if (_flag != 0)
	        return _flag;
	    if (revbuf[0] != 0)
	        return revbuf[0];

	    // The reported length excludes the status byte.
	    rlen[0]=(byte)(revlen[0]-1);
	    for (int i = 0; i < revlen[0]-1; i++)
	    	setbuf[i]=revbuf[1+i];

	return 0;
}


public short fw_getKeyver_desfire(int lDevice, byte keyNo, byte []keyVer)
{
	short _flag=0;     //return value
	byte [] cmdbuf=new byte[4];
	byte [] revlen=new byte[2];
	byte [] revbuf=new byte[4];
	if(mCurPortType==1)
		return umf_javacall.fw_getKeyver_desfire(lDevice, keyNo, keyVer);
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
	if(mCurPortType==1)
		return umf_javacall.fw_createApp_desfire(lDevice, AID, KeySetting, NumOfKey);
	    cmdbuf[0]=(byte)0xCA;
	    for (int i = 1; i < 4; i++)
	        cmdbuf[i]=AID[i-1];
	    cmdbuf[4]=KeySetting;
	    cmdbuf[5]=NumOfKey;
	    _flag=fw_apdu_desfire(lDevice, (byte)6, cmdbuf, revlen, revdata);
	    if (_flag != 0)
	        return _flag;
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
	if(mCurPortType==1)
		return umf_javacall.fw_delAID_desfire(lDevice, AID);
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

	if(mCurPortType==1)
		return umf_javacall.fw_changeKeySetting_desfire(lDevice, newSet, sessionKey);
	    cmdbuf[0]=0x54;
	    cmdbuf[1]=newSet;
	    tmpbuf[0]=(char)cmdbuf[1];
	    // The CRC covers only the single setting byte.
	    pl_javacall.ComputeCrc(1, tmpbuf, 1, chFirst, chSec);
	    cmdbuf[2]=(byte)chFirst[0];
	    cmdbuf[3]=(byte)chSec[0];
	    int i;
	    // One setting byte, two CRC bytes and five zeros fill one 8-byte block.
	    for(i=0;i<5;i++)
	    	cmdbuf[4+i]=0;
		for(i=0;i<16;i++)
		{
			  tmpbuf[i]=(char)cmdbuf[1+i];
		}
		// The 16 hex chars encode that 8-byte block.
		pl_javacall._hex_a(srvHex, tmpbuf, 16);
		 for(i=0;i<16;i++)
		 {
		   	  chSessionKey[i]=(char)sessionKey[i];
		 }
		pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, 16, tmpbuf);
		for(i=0;i<8;i++)
		{
		   	cmdbuf[1+i]=(byte)tmpbuf[i];
		}
	    // Length is 9: the command byte plus 8 ciphertext bytes.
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
	if(mCurPortType==1)
		return umf_javacall.fw_changeKey_desfire(lDevice, sessionKey, curKey, keyNo, newkey);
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
	    if( 0xe==(gKeySetting[0]>>4)|| keyNo==(gKeySetting[0]>>4))
	    	type=1;
	    if(1==type)
	    {
		    for(i=0;i<16;i++)
		    {
		    	cmdbuf[2+i]=(byte)beforeDes[i];
		    }
		    // For an AES session on the PICC level the check value is CRC32, not the two-byte CRC.
		    if(bPICCKEY&&(KeyType==(char)0xAA))
		    {
		    	for(i=0;i<18;i++)
		    		chTmp[i]=(char)cmdbuf[i];
		    	pl_javacall.ComputeCrc32(chTmp2, 18, chTmp2);
		    	for(i=0;i<2;i++)
		    	{
		    		beforeDes[16+i]=chTmp[i];
		    	}
		   }
		    else
		    {
		    	for(i=0;i<16;i++)
		    		chTmp[i]=(char)newkey[i];
		    	pl_javacall.ComputeCrc(1, chTmp ,16, chFirst, chSec);
		    	beforeDes[16]=chFirst[0];
		    	beforeDes[17]=chSec[0];
		    }
	    }
	    else
	    {
	    	for(i=0;i<16;i++)
	    		beforeDes[i]=xor[i]=(char)(curKey[i]^ppnewkey[i]);
	    	pl_javacall.ComputeCrc(1, xor, 16, chFirst, chSec);
	    	for(i=0;i<16;i++)
	    		chTmp[i]=(char)newkey[i];
	    	pl_javacall.ComputeCrc(1, chTmp ,16, chFirst, chSec);
	    }
	    if(1==type)
	    {
	    	// The pad starts after the check bytes: at 20 for AES and at 18 for DES.
	    	for(i=0;i<12;i++)
	    	{
	    		if(bPICCKEY&&KeyType==(char)0xAA)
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
	    // AES encrypts 32 bytes, giving a frame of 2+32=34. DES encrypts 24 bytes (48 hex chars),
	    // giving 2+24=26.
	    if(bPICCKEY&&KeyType==(char)0xAA)
	    {
	    	pl_javacall.Cipher_CBC(icv, session, beforeDes, 32);
	    	for( i=0;i<32;i++)
	    	 	 cmdbuf[2+i]=(byte)beforeDes[i];
	    	 sendLen=34;
	    }
	    else
	    {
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

}
