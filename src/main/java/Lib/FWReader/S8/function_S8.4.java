package Lib.FWReader.S8;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

public class function_S8 {
    private char mCurPortType = '\u0001';
    public static char KeyType = '\n';
    public static byte[] gKeySetting = new byte[2];
    public static boolean bPICCKEY = true;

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
        if(mCurPortType == 1)
        {
            flag = umf_javacall.fw_changeKey_desfire_aes(lDevice, sessionKey, curKey, keyNo, newkey, keyVersion);
            return flag;
        }

        cmdbuf[0] = (byte)0xc4;
        if (bPICCKEY == true)
        {
           cmdbuf[1] = (byte)(short)0x80;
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
        beforeAes[16] =(char) keyVersion ;
        // whether the keyno is already exist

        if ((0x0e == (gKeySetting[0] >> 4)) || (keyNo== (gKeySetting[0] >> 4)))
        {
            type = 1;
        }
        if (1 == type)
        {
            for (i = 0; i < 17; i++)
            {
                cmdbuf[2 + i] =(byte) beforeAes[ i];
            }
            if ((true == bPICCKEY) && (10 == KeyType))
            {
                pl_javacall.ComputeCrc(1, beforeAes, 17, chFirst, chSec);
                beforeAes[17] = (char)chFirst[0];
                beforeAes[18] = (char)chSec[0];
            }
            else
            {
                for (i = 0; i < 19; i++)
                {
                	chTmp[i] = (char)cmdbuf[i];
                }
                pl_javacall.ComputeCrc32(chTmp, 19, chTmp2);
                beforeAes[17] = (char)chTmp2[0];
                beforeAes[18] = (char)chTmp2[0];
            }

        }
        else
        {
            for (i = 0; i < 16; i++)
            {
                beforeAes[i] = xor[i]=(char)(curKey[i] ^ ppnewkey[i]);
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
                beforeAes[21 + i] = chTmp2[i];
            }

        }

            ///////////////////////////////////////////////////
            ///the following content is the process of aes changekey
            //padding
        if (1 == type)
        {
            i=0;
            for ( ; i < 11; i++)
            {
                if ((true == bPICCKEY) && (10 == KeyType))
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
        if ((true == bPICCKEY) && (10 == KeyType))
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
            flag = fw_apdu_desfire(lDevice, (byte)(34), cmdbuf, revlen, revdata);
        }
        if (flag != 0)
        {
            return flag;
        }
        if (0 != revdata[0])
        {
            return (short)(revdata[0]);
        }
        KeyType = (char)10;
        return 0;
    }

    public short fw_getFileIDs_desfire(int lDevice, byte[] rlen, byte[] fileIDs)
    {
        short flag;
        byte[] cmd = new byte[1];
        byte[] revlen = new byte[2];
        byte[] revdata = new byte[256];
        if(mCurPortType == 1)
        {
            flag = umf_javacall.fw_getFileIDs_desfire(lDevice, rlen, fileIDs);
            return flag;
        }

        cmd[0] =(byte) 0x6f;

        flag = fw_apdu_desfire(lDevice, (byte)(1), cmd, revlen, revdata);
        if (flag != 0)
        {
            return flag;
        }
        if (0 != (revdata[0]))
        {
            return (short)(revdata[0]);
        }
        //move the output into pointer, length and succes, failure tag

        if (KeyType == '\u00AA')//AES: the response carries 8 more bytes
        {
            if (revlen[0] < 9)
            {
                return -6;
            }
            rlen[0] = (byte)(revlen[0] - 1 - 8);
        }
        else
        {
            if (revlen[0] < 1)
            {
                return -6;
            }
            rlen[0] = (byte)(revlen[0] - 1);
        }
        if (0 == rlen[0])
            return 0;
        if (rlen[0] > fileIDs.length)
        {
            return -6;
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
        if(mCurPortType == 1)
        {
            flag = umf_javacall.fw_getFileProper(lDevice, fileNo, rlen, fileProper);
            return flag;
        }

        cmdbuf[0] =(byte) 0xf5;
        cmdbuf[1] =(byte) fileNo;
        flag = fw_apdu_desfire(lDevice, (byte)(2), cmdbuf, revlen, revdata);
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
        if (KeyType == '\u00AA')//AES
        {
            if (revlen[0] < 9)
            {
                return -6;
            }
            rlen[0] = (byte)(revlen[0] - 1 - 8);
        }
        else
        {
            if (revlen[0] < 1)
            {
                return -6;
            }
            rlen[0] = (byte)(revlen[0] - 1);
        }
        if (0 == rlen[0])
            return 0;
        if (rlen[0] > fileProper.length)
        {
            return -6;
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
        if(mCurPortType == 1)
        {
            flag = umf_javacall.fw_changeFileSetting(lDevice, fileNo, comSet, accessRight, sessionKey);
            return flag;
        }

        int i;
        cmdbuf[0] = (byte)0x5f;
        cmdbuf[1] = (byte)fileNo;

        cmdbuf[2] = (byte)comSet;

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
        pl_javacall.ComputeCrc(1, chTmp, 3, chFirst, chSec);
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
        if (mCurPortType == 1)
        {
            flag = umf_javacall.fw_createDataFile_desfire(lDevice, fileNo, ComSet, AccessRight, FileSize);
            return flag;
        }

        cmdbuf[0] = (byte)0xcd;
        cmdbuf[1] = (byte)fileNo;
        cmdbuf[2] = (byte)ComSet;
        int i;
        for (i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = (byte)AccessRight[i];
        }
        for (i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] =(byte) FileSize[i];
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
        if (mCurPortType == 1)
        {
            flag = umf_javacall.fw_createBackupDataFile_desfire(lDevice, fileNo, ComSet, AccessRight, FileSize);
            return flag;
        }
        
        cmdbuf[0] = (byte)0xcb;
        cmdbuf[1] = (byte)fileNo;
        cmdbuf[2] = (byte)ComSet;
        int i;
        for ( i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = (byte)AccessRight[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] =(byte) FileSize[i];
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
        if (mCurPortType == 1)
        {
            flag = umf_javacall.fw_createValueFile_desfire(lDevice, fileNo, ComSet, AccessRight, lowerLimit, upperLimit, value, creditEnabled);
            return flag;
        }

        cmdbuf[0] = (byte)0xcc;
        cmdbuf[1] = (byte)fileNo;
        cmdbuf[2] = (byte)ComSet;
        int i;
        for (i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] =(byte) AccessRight[i];
        }
        for ( i = 0; i < 4; i++)
        {
            cmdbuf[5 + i] =(byte) lowerLimit[i];
        }
        for (i = 0; i < 4; i++)
        {
            cmdbuf[9 + i] =(byte) upperLimit[i];
        }
        for (i = 0; i < 4; i++)
        {
            cmdbuf[13 + i] =(byte) value[i];
        }
        cmdbuf[17] = (byte)creditEnabled;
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
        if (mCurPortType == 1)
        {
            flag = umf_javacall.fw_createCsyRecord_desfire(lDevice, fileNo, comSet, AccessRight, RecordSize, MaxNum);
            return flag;
        }

        cmdbuf[0] = (byte)0xc0;
        cmdbuf[1] = (byte)fileNo;
        cmdbuf[2] = (byte)comSet;
         int i;
        for ( i = 0; i < 2; i++)
        {
            cmdbuf[3 + i] = (byte)AccessRight[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[5 + i] = (byte)RecordSize[i];
        }
        for ( i = 0; i < 3; i++)
        {
            cmdbuf[8 + i] =(byte) MaxNum[i];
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
        if (mCurPortType == 1)
        {
            flag = umf_javacall.fw_delFile_desfire(lDevice, fileNo);
            return flag;
        }

        cmd[0] =(byte) 0xdf;
        cmd[1] =(byte) fileNo;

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
        short flag;
        byte[] cmdbuf = new byte[8 + length + 2];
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
        char[] destbuf = new char[length + 2];
        char[] chSessionKey = new char[64];
        int pDataAddr = 0;
        if (mCurPortType == 1)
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
         cmdbuf[1] = (byte)fileNo;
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
         flag =fw_getFileProper(icdev, fileNo, plen, proper);
         if (flag != 0)
         {
             return flag;
         }
         byte comSet = proper[1];
         //计算MAC
         if ((1 == comSet) && ((0xEE != (proper[2] & 0xff)) || (0xEE != (proper[3] & 0xff))))
         {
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
             for (i = 0; i < length; i++)
             {
                 data[i] = (byte)tmpData[i];
             }

         }
         if ((3 == comSet) && ((0xEE != (proper[2] & 0xff)) || (0xEE != (proper[3] & 0xff))))
         {
             int padlen = 0;
             pl_javacall.ComputeCrc(1, tmpData, length, chFirst, chSec);
             tmpData[length] = (char)chFirst[0];
             tmpData[length+1] = (char)chSec[0];
             length = length + 2;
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
            pl_javacall._hex_a(srvHex, tmpData, length*2);
            pl_javacall.tripledecry_CBC_sendMode(chSessionKey, icv, srvHex, length*2, destbuf);
            for (i = 0; i < length; i++)
            {
                data[i] = (byte)destbuf[i];
            }
         }

        //发送
        if (length > 52)//the first frame carries at most 52 data bytes
        {
 
            for (k = 0; k < 52; k++)
            {
                cmdbuf[8 + k] = (byte)data[k + pDataAddr];
            }
            pDataAddr = pDataAddr + 52;
            flag = fw_apdu_desfire(icdev, (byte)60, cmdbuf, revlen, revdata);
            if (flag != 0)
            {
                return flag;
            }
            if (0xaf != (revdata[0] & 0xff) && (0x00 != (revdata[0] & 0xff)))
            {
                return (short)(revdata[0]);
            }
            length = length - 52;



            cmdbuf[0] = (byte)0xaf;
            //发送

            while (length > 59)//continuation frames carry at most 59 data bytes
            {
                
                for (k = 0; k < 59; k++)
                {
                    cmdbuf[k + 1] = (byte)data[k + pDataAddr];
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
                    cmdbuf[k + 1] = (byte)data[k + pDataAddr];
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
 
            for (k = 0; k < length; k++)
            {
                cmdbuf[k + 8] = (byte)data[k + pDataAddr];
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

}
