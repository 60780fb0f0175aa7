/*
 * Drives a card reader over either a serial port or USB, with the link chosen once in
 * protocol_open and used by every later call. Callers build a request frame with genSendBuf, which
 * formats it for the open link. They then pass it to common_transfer, which runs the handshake or
 * packet exchange and copies the reply data out. The serial path trades single bytes through DLE
 * handshakes and polled reads. The USB path splits requests and replies into fixed-size packets
 * whose size comes from _setTransPara. Results are either the reader's status byte or one of the
 * ERR_ codes, and zero means the exchange completed with no error reported.
 */
package Lib.FWReader.S8;

import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//protocol for FM30 reader
public class protocol_S8
{
    int size=0;
    /**
     * Nonzero turns on the frame dumps in ShowLog; at zero ShowLog returns at once.
     */
    int save_log = 0;
	//common error code
	public static final int	ERR_TRANS 			= 0x50;	//transfer error
	public static final int	ERR_TIMEOUT			= 0x60;	//read timeout
	public static final int ERR_HANDLE  		= -1;	//error operator
	public static final int ERR_S8_EXECMD		= -6;	//can not execute command to S8
	public static final int	ERR_S8_LEN			= 0x8D;	//data length error
	public static final int	ERR_PARA			= 0x7D;	//parameter error
	public static final int ERR_FUNC			= 0x9D;	//function can not be implemented
	
	
	
	//port types
	public static final char	port_serial	= 0x00;
	public static final char	port_usb	= 0x01;
	
	
	/**
	 * Written into byte 0 of every request packet except the last, and checked in byte 0 of the
	 * first reply packet.
	 */
	public static final char	USBOVERFLOW	= 0x82;	//USB packet marker: more packets follow
	
	
	public static final byte	STX			= 0x02;
	public static final byte	ETX			= 0x03;
	public static final byte	DLE			= 0x10;
	public static final byte	NAK			= 0x15;
	public static final byte	FM30TAG		= 0x05;
	public static final byte	FM30MASK	= 0x10;
	

	//USB PC-->FWR

	public static final char	FW30W_USB_ADR_STX		= 0;
	/**
	 * USB request layout: two start bytes at 0 and 1 (STX, then FM30TAG), command at 2, data
	 * length at 3, data from 4, then one XOR check byte.
	 */
	public static final char	FW30W_USB_STXLEN		= 2;
	public static final char	FW30W_USB_ADR_STX1		= FW30W_USB_ADR_STX;
	public static final char	FW30W_USB_STX1LEN		= 1;
	public static final char	FW30W_USB_ADR_STX2		= FW30W_USB_ADR_STX1+1;
	public static final char	FW30W_USB_STX2LEN		= 1;
	public static final char	FW30W_USB_ADR_CMD		= FW30W_USB_ADR_STX+FW30W_USB_STXLEN;
	public static final char	FW30W_USB_CMDLEN		= 1;
	public static final char	FW30W_USB_ADR_LEN		= FW30W_USB_ADR_CMD+FW30W_USB_CMDLEN;
	public static final char	FW30W_USB_LENLEN		= 1;
	public static final char	FW30W_USB_ADR_DATA		= FW30W_USB_ADR_LEN+FW30W_USB_LENLEN;
	public static final char	FW30W_USB_CHKLEN		= 1;
	public static final char	FW30W_USB_VAL_STX		= 0x0205;
	
	// USB FWR-->PC
	public static final char	FW30W_USB_RP_ADR_STX		= 0;
	/**
	 * USB reply layout: two start bytes, status at 2, data length at 3, data from 4, then one
	 * check byte.
	 */
	public static final char	FW30W_USB_RP_LEN_STX		= 2;
	public static final char	FW30W_USB_RP_ADR_SW			= 2;
	public static final char	FW30W_USB_RP_LEN_SW			= 1;
	public static final char	FW30W_USB_RP_ADR_RLEN		= 3;
	public static final char	FW30W_USB_RP_LEN_RLEN		= 1;
	public static final char	FW30W_USB_RP_ADR_DATA		= 4;
	public static final char	FW30W_USB_RP_LEN_CHK		= 1;
	
	//UART PC-->FWR

	public static final char	FW30W_UART_TX_ADR_STX	= 0;
	/**
	 * UART request layout: FM30TAG at 0, command at 1, length at 2, data from 3, then check byte,
	 * DLE and ETX. STX is not part of the frame and is sent separately as the opening handshake in
	 * s8_uart_common_transfer.
	 */
	public static final char	FW30W_UART_TX_STXLEN	= 1;
	public static final char	FW30W_UART_TX_ADR_CMD	= FW30W_UART_TX_ADR_STX+FW30W_UART_TX_STXLEN;
	public static final char	FW30W_UART_TX_CMDLEN	= 1;
	public static final char	FW30W_UART_TX_ADR_LEN	= FW30W_UART_TX_ADR_CMD+FW30W_UART_TX_CMDLEN;
	public static final char	FW30W_UART_TX_LENLEN	= 1;
	public static final char	FW30W_UART_TX_ADR_DATA	= FW30W_UART_TX_ADR_LEN+FW30W_UART_TX_LENLEN;
	public static final char	FW30W_UART_TX_CHKLEN	= 1;
	public static final char	FW30W_UART_TX_VAL_STX	= FM30TAG;

	
	
	/**
	 * Set by protocol_open; close, genSendBuf and common_transfer all branch on it, so open must
	 * come first.
	 */
	private char m_portType;
	
	private SerialPort m_serial;	
	
	private USB m_usb;
	
	private InputStream m_InputStream;
	private OutputStream	m_OutputStream;
	/**
	 * Packet size for each USB send and receive. It starts at zero and must be set through
	 * _setTransPara before a USB transfer. It must not exceed 128, the size of the packet buffers
	 * in s8_fw_usbInfo and SENDLAST.
	 */
	private int lenOnceTransUSB  =	0;

	/**
	 * Stores the USB packet size and hands the device IDs to the USB helper, which the constructor
	 * has already created.
	 */
	public void _setTransPara(int usbTransLenOnce, int vendorID, int productID)
	{
		lenOnceTransUSB = usbTransLenOnce;
		m_usb.setDevicePara(vendorID, productID);
	}

	public protocol_S8(Context hostCtx)
	{
		// The USB helper is created for either port type, so _setTransPara works before
		// protocol_open.
		m_usb = new USB(hostCtx);
	}
	
	/**
	 * fport 0 (port_serial) opens the device file named by fpath at the given baud and keeps its
	 * streams; any other value opens USB. Returns 0 on success, ERR_HANDLE if the serial open
	 * throws, or usbOpen's status.
	 */
	public int protocol_open(int fport, char[]fpath, int baud)
	{
		int st=0;
		m_portType=(char)fport;
		
		if(m_portType==port_serial)
		{
			try {
				m_serial = new SerialPort(new File(String.valueOf(fpath)),baud, 0);
				if(null == m_serial)
				{
					st=ERR_HANDLE;
				}else
				{
					m_InputStream = m_serial.getInputStream();
					m_OutputStream = m_serial.getOutputStream();
				}
				
			} catch (SecurityException e) {
				
				e.printStackTrace();
				st=ERR_HANDLE;
			} catch (IOException e) {
				e.printStackTrace();
				st=ERR_HANDLE;
			}
		}else
		{
			st = m_usb.usbOpen();
		}
		return st;
	}
	
	/**
	 * Closes whichever link protocol_open chose; fport is not consulted and the result is always
	 * 0.
	 */
	public int protocol_close(int fport)
	{
		
		if(m_portType==port_serial)
		{
			m_serial.ReleaseSerial();
		}else
		{
			m_usb.usbClose();
		}
		return 0;
	}


	/**
	 * Example with userLen 2: tag, cmd, 2, d0, d1, check, DLE, ETX makes 8 bytes, which is the
	 * userLen+5 set first plus the 1 added at the end. genBuf must hold at least userLen+6
	 * entries.
	 */
	public void s8_uart_genSendBuf(char cmd, char[] userData,int userLen, char[] genBuf, int[] genLen)
	{
		int i=0,j=0;
		char chk=0;
	
		genLen[0]=FW30W_UART_TX_STXLEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_LENLEN+userLen+2;
		
		genBuf[0]=FW30W_UART_TX_VAL_STX;
		genBuf[FW30W_UART_TX_ADR_CMD]=cmd;
		genBuf[FW30W_UART_TX_ADR_LEN]=(char)userLen;
		for(i=0; i<userLen; i++)
		{
			genBuf[FW30W_UART_TX_ADR_DATA+i]=userData[i];

		}
		// checksum over header and data
		for(j=0; j<FW30W_UART_TX_STXLEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_LENLEN+userLen; j++)
		{
			
			chk=(char) (chk^genBuf[j]);
		
		}
		// i equals userLen here, so the check byte lands right after the data, followed by the DLE
		// and ETX trailer.
		genBuf[FW30W_UART_TX_ADR_DATA+i]=chk;
		genBuf[FW30W_UART_TX_ADR_DATA+i+FW30W_UART_TX_CHKLEN]=DLE;
		genBuf[FW30W_UART_TX_ADR_DATA+i+FW30W_UART_TX_CHKLEN+1]=ETX;
		genLen[0]+=1;
	}

	/**
	 * genLen[0] is userLen+5 and genBuf must hold that many entries. The check XORs everything
	 * except the leading STX; for userLen 0 it is 0x05 ^ cmd.
	 */
	public void s8_usb_genSendBuf(char cmd, char[] userData,int userLen, char[] genBuf, int[] genLen)
	{
		int i=0,j=0;
		char chk=0;
	
		genLen[0]=FW30W_USB_STXLEN+FW30W_USB_CMDLEN+FW30W_USB_LENLEN+userLen+1;
	
		
		genBuf[0]=STX;
		genBuf[1]=FM30TAG;
		genBuf[FW30W_USB_ADR_CMD]=cmd;
		genBuf[FW30W_USB_ADR_LEN]=(char)userLen;
		for(i=0; i<userLen; i++)
		{
			genBuf[FW30W_USB_ADR_DATA+i]=userData[i];
		}
		// checksum from the tag byte through the data
		for(j=0; j<FW30W_USB_STX2LEN+FW30W_USB_CMDLEN+FW30W_USB_LENLEN+userLen; j++)
		{
			chk=(char) (chk^genBuf[FW30W_USB_ADR_STX2+j]);
		}
		genBuf[FW30W_USB_ADR_DATA+i]=chk;
	}



	/**
	 * Both the serial and the USB forms are passed in because the open port type alone decides
	 * which one is used; the other pair is ignored.
	 */
	public void genSendBuf( char cmd_serial, char[] userData_serial,int userLen_serial
			, char cmd_usb, char[] userData_usb,int userLen_usb
			, char[] genBuf, int[] genLen)
	{
		if(m_portType==port_serial)
		{
			s8_uart_genSendBuf( cmd_serial, userData_serial,userLen_serial, genBuf,genLen);
		}else
		{
			s8_usb_genSendBuf( cmd_usb, userData_usb,userLen_usb, genBuf,genLen);
		}
	}

	// show log for test
	 /**
     * 桢日志格式化显示
     */
    void ShowLog(String title, byte[] pBuf,int bufLen, String sText,int showType)
    {
    	int i = 0;
		String strtemp =null;
		
		
		// showType 0 prints bufLen, then each byte in hex with at least two digits, one line per
		// byte. Any other showType prints only sText.
		if(save_log==0)
        {
        	return;
        }
        if(showType == 0)
		{
			Log.d(title,">>> " +bufLen + "<<<");
			for (i=0;i<bufLen;i++)
			{
				strtemp = Integer.toHexString(pBuf[i]);
				if(1 == strtemp.length())
				{
					strtemp = "0"+strtemp;
				}
				
				
				Log.d(title,strtemp);
			}
		}else
		{
			Log.d(title,sText);
		}
		return;
    }

	/**
	 * Polls available() every 10 ms, and after 100 empty polls (about one second) returns
	 * ERR_TIMEOUT without reading. On success the byte goes into pbyte[0] and the result is 0.
	 */
	public int readStreamByte(InputStream inStream, byte[] pbyte) throws Exception
	{
		int result=0;
		int lenInRbuf=0;
		int count=0;
		int max_try=100;
		
		
		lenInRbuf=inStream.available();
		// poll every 10 ms until a byte is available or the tries run out
		while(lenInRbuf == 0)
		{
			ShowLog("uart_common_transfer",null,0,"read:::::"+lenInRbuf,1);
			if(count >= max_try)
			{
				ShowLog("uart_common_transfer",null,0,"read:: TIMEOUT!!!!!"+lenInRbuf,1);
				result= ERR_TIMEOUT;
				break;
			}
			SystemClock.sleep(10);
			count++;
			lenInRbuf=inStream.available();
		}

		if(result == 0)
		{
			pbyte[0]=(byte)inStream.read();
		}
		return result;
	}	
	
	/**
	 * Sequence: send STX and expect DLE; send the frame; read two bytes without checking them;
	 * send DLE; expect FM30TAG; read the status and length bytes; read the data, collapsing each
	 * doubled DLE; read three trailing bytes; send a closing DLE. Returns the status byte,
	 * ERR_TIMEOUT from a read, ERR_TRANS on a wrong handshake byte or an I/O failure, or
	 * ERR_S8_LEN when the length exceeds pRBuf.
	 */
	public int s8_uart_common_transfer(char[] pSBuf, int slen, char[] pRBuf, int[] rlen)
	{
		int st=0, rSt=0,i;
		
		byte[] t_rbuf=new byte[512];
		byte[] t_sbuf=new byte[512];
		byte[] tempbuf=new byte[512];
		int t_rlen=0,t_slen=1,rParaLen,tempLen=0;
		int count=0;
		int max_try = 100;
		int bFlag=0;
		int lenInRbuf=0;
		
		ShowLog("uart_common_transfer",null,0," start========================================================>",1);
	
		try {
			
			t_sbuf[0]=STX;
			t_slen=1;
			m_OutputStream.write(t_sbuf, 0, t_slen);
			m_OutputStream.flush();
			try
			{
				rSt=readStreamByte(m_InputStream,t_rbuf);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(rSt!=0)
			{
				return rSt;
			}
		
			ShowLog("uart_common_transfer, Read:",t_rbuf,1,"",0);
			if(DLE != t_rbuf[0])
			{
				return ERR_TRANS;
			}
			
			// pSBuf chars are narrowed to bytes here, so slen must fit in tempbuf's 512 entries.
			for(i=0;i<slen;i++)
			{
				tempbuf[i]=(byte)pSBuf[i];
			}
			m_OutputStream.write(tempbuf,0,slen);
			ShowLog("uart_common_transfer, Write:",tempbuf,slen,"",0);

			
			for(i=0;i<2;i++)
			{
				try
				{
					rSt=readStreamByte(m_InputStream,t_rbuf);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(rSt!=0)
				{
					return rSt;
				}
				ShowLog("uart_common_transfer, Read:",t_rbuf,1,"",0);
			}
			
			
			
			
			t_sbuf[0]=DLE;
			t_slen=1;
			m_OutputStream.write(t_sbuf,0,t_slen);
			ShowLog("uart_common_transfer, Write:",t_sbuf,t_slen,"",0);
		

			try
			{
				rSt=readStreamByte(m_InputStream,t_rbuf);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(rSt!=0)
			{
				return rSt;
			}
			
			ShowLog("uart_common_transfer, Read:",t_rbuf,1,"",0);
			if(FM30TAG != t_rbuf[0])
			{
				return ERR_TRANS;
			}
			
			try
			{
				rSt=readStreamByte(m_InputStream,t_rbuf);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(rSt!=0)
			{
				return rSt;
			}
			// The status byte is kept and is returned only if every later step succeeds.
			st = t_rbuf[0];
			ShowLog("uart_common_transfer, Read:",t_rbuf,1,"",0);
			
			
			try
			{
				rSt=readStreamByte(m_InputStream,t_rbuf);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(rSt!=0)
			{
				return rSt;
			}
			
			ShowLog("uart_common_transfer, Read:",t_rbuf,1,"",0);
			// Masking keeps the length in 0..255. A length larger than the caller's buffer is
			// rejected before any data is read.
			rParaLen=t_rbuf[0]&0xFF;
			count=0;
			if(rParaLen > pRBuf.length)
			{
				rlen[0] = 0;
				return ERR_S8_LEN;
			}
			rlen[0]=rParaLen;
			
			while (t_rlen < rParaLen)
			{
				tempLen=1;
				bFlag=0;
				
				try
				{
					rSt=readStreamByte(m_InputStream,tempbuf);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(rSt!=0)
				{
					return rSt;
				}
				ShowLog("uart_common_transfer, Read:",tempbuf,1,"",0);
				if(bFlag == 0)		
				{
					pRBuf[t_rlen]=(char)(tempbuf[0]&0xFF);

					// a DLE in the data is doubled; skip the second one
					if(DLE == tempbuf[0])
					{
						bFlag=1;
						
						try
						{
							rSt=readStreamByte(m_InputStream,tempbuf);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(rSt!=0)
						{
							return rSt;
						}
						ShowLog("uart_common_transfer, Read:",tempbuf,1,"",0);
						
					}
				}
				// tempLen stays 1, so a doubled DLE that consumed two stream bytes still counts as
				// one stored byte toward rParaLen.
				t_rlen+=tempLen;
			}

			
			// These three bytes are read and logged, but their values are not checked.
			for(i=0;i<3;i++)
			{
				try
				{
					rSt=readStreamByte(m_InputStream,t_rbuf);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(rSt!=0)
				{
					return rSt;
				}
				ShowLog("uart_common_transfer, Read:",t_rbuf,t_rlen,"",0);
			}
			
			
			t_sbuf[0]=DLE;
			t_slen=1;
			m_OutputStream.write(t_sbuf,0,t_slen);
			ShowLog("uart_common_transfer, Write:",t_sbuf,t_slen,"",0);
		
			
			return st;
		} catch (IOException e) {
			return ERR_TRANS;
		
		}
		
		
	}

	/**
	 * A request of up to lenOnceTransUSB bytes goes straight to SENDLAST. A longer one is split:
	 * the first packet carries lenOnceTime bytes with byte 0 replaced by USBOVERFLOW, and each
	 * middle packet carries the marker plus lenOnceTime-1 bytes. The last packet starts with STX
	 * and is sent by SENDLAST, which also collects the reply.
	 */
	int s8_fw_usbInfo(int icdev, int slen, char[] sdata, int[] rlen, char[] rdata)
	{
		char setbuf[] = new char[128];
		char getbuf[] = new char[128];
		char alen = 0;
		int status = 0,lastlen = 0,times = 0;
		int lenOnceTime = lenOnceTransUSB;
		int pDataAdr=0;
		
		getbuf[0]=0;
		getbuf[1]=0;
		getbuf[3]=0xff;
		
		if(slen < (lenOnceTime + 1))
		{
			for(int i=0;i< slen;i++)
			{
				setbuf[i] = sdata[pDataAdr++];
			}
			
			return SENDLAST(icdev, slen, setbuf, rlen, rdata);
		}
		else
		{
			// data does not fit in one packet: send it in chunks marked with USBOVERFLOW
			for(int i=0;i< lenOnceTime;i++)
			{
				setbuf[i] = sdata[pDataAdr++];
				
			}
			setbuf[0] = USBOVERFLOW;
			status = m_usb.usb_onceSend(icdev,setbuf,lenOnceTime);
			
			if(status != 0){return ERR_TRANS;}

			alen += lenOnceTime;

			// Example with packet size 64 and slen 150: times = 85/63 + 1 = 2. One middle packet
			// runs, taking alen from 64 to 127, and the last packet carries the remaining 23
			// bytes.
			times = (slen-lenOnceTime-1)/(lenOnceTime-1)+ 1;

			while(1 != times)
			{
				setbuf[0] = USBOVERFLOW;
				for(int i=0;i< lenOnceTime-1;i++)
				{
					setbuf[1+i] = sdata[pDataAdr++];
					
				}
				status = m_usb.usb_onceSend(icdev,setbuf,lenOnceTime);
				
				if(status != 0){return ERR_TRANS;}

				alen += (lenOnceTime-1);
				times--;
			}
			lastlen = slen - alen;
			setbuf[0] = STX;
			for(int i=0;i< lastlen;i++)
			{
				setbuf[1+i] = sdata[pDataAdr++];
				
			}
			return SENDLAST(icdev, slen, setbuf, rlen, rdata);
		}
	}

	/**
	 * Always sends lenOnceTransUSB entries from sdata; slen does not set the length. A nonzero
	 * status at offset 2 is returned as is. Otherwise the length at offset 3 is checked against
	 * rdata before any copy. If byte 0 is not USBOVERFLOW, the reply is a single packet with data
	 * from offset 4.
	 */
	int SENDLAST(int icdev, int slen, char[] sdata, int[] rlen, char[] rdata)
	{
		char setbuf[] = new char[128];
		char getbuf[] = new char[128];
		char flag;
		int status,lenOnceRev,rrlen,alen,times,pRDataAdr=0;
		
		lenOnceRev = lenOnceTransUSB;

		status = m_usb.usb_onceSend(icdev,sdata,lenOnceRev);
		
		if(status != 0){return ERR_TRANS;}
		
		status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
		if(status != 0){return ERR_TRANS;}

		flag = getbuf[FW30W_USB_RP_ADR_SW];

		if(flag != 0)
		{
			return flag;	
		}

		rlen[0] = getbuf[FW30W_USB_RP_ADR_RLEN];
		
		rrlen = rlen[0];

		if(rrlen > rdata.length)
		{
			rlen[0] = 0;
			return ERR_S8_LEN;
		}

		if(USBOVERFLOW != getbuf[0])
		{
			if(rrlen > lenOnceRev)
			{
				rlen[0] = 0;
				return ERR_S8_LEN;
			}
			for(int i=0;i< rrlen;i++)
			{
				rdata[pRDataAdr++] = getbuf[FW30W_USB_RP_ADR_DATA+i];
				
			}
			return 0;
		}
		else
		{
			// reply spans several packets: the first carries the header, the rest one marker byte each
			alen = lenOnceRev-FW30W_USB_RP_ADR_DATA;
			for(int i=0;i< alen;i++)
			{
				rdata[pRDataAdr++] = getbuf[FW30W_USB_RP_ADR_DATA+i];
				
			}
			rrlen -= alen;

			times = (rrlen + 1 )/(lenOnceRev -1);
			if(((rrlen + 1 )%(lenOnceRev -1)) != 0)
			{
				times += 1;
			}
			while(1 != times)
			{
				getbuf[0] = 0;

				status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
				if(status != 0){return ERR_TRANS;}

				for(int i=0;i< lenOnceRev-1;i++)
				{
					rdata[pRDataAdr++] = getbuf[1+i];
					
				}
				rrlen -= (lenOnceRev-1);
				times--;
			}
			getbuf[0] = 0;
			status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
			if(status != 0){return ERR_TRANS;}

			for(int i=0;i< rrlen;i++)
			{
				rdata[pRDataAdr++] = getbuf[1+i];
				
			}
		}
		return 0;
	}





	/**
	 * Sends a frame built by genSendBuf over the open link and fills pRBuf and rlen[0] with the
	 * reply data; USB always uses device index 0.
	 */
	public int common_transfer(char[] pSBuf, int slen, char[] pRBuf, int[] rlen)
	{
		if(m_portType==port_serial)
		{
			return s8_uart_common_transfer(pSBuf,slen,pRBuf,rlen);
		}else
		{
			return s8_fw_usbInfo(0,slen,pSBuf,rlen,pRBuf);
		}
	}
	

}
