/*
 * Builds command frames for a reader and runs one request/reply exchange over either a serial port
 * or USB. protocol_open records the port type in m_portType, and genSendBuf, common_transfer and
 * protocol_close all branch on it, so protocol_open must come first. A caller builds a frame with
 * genSendBuf and passes it to common_transfer. On the serial path, s3ht_uart_common_transfer runs
 * a byte-by-byte STX/DLE handshake. On the USB path, s3ht_fw_usbInfo splits the frame into packets
 * of lenOnceTransUSB bytes, and SENDLAST sends the final packet and reassembles the reply.
 */
package Lib.FWReader.S3;

import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class protocol_S3 {
	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	private char m_portType;
	/**
	 * ShowLog logs nothing while this is 0.
	 */
	int save_log=0;
	private USB m_usb;
	private SerialPort m_serial;

	// S3HT Error Code
	public final static int ERR_TRANS = 80;
	public final static int ERR_TIMEOUT = 96;
	public final static int ERR_S3HT_EXECMD = -152;
	public final static int ERR_S3HT_LEN = -143;
	public final static int ERR_HANDLE = -1;

	// uart protocol control bytes
	public final static byte STX = 0x02;
	public final static byte ETX = 0x03;
	public final static byte DLE = 0x10;
	public final static byte NAK = 0x15;

	// uart packet parameter
	public final static byte S3HT_SERIAL_STX = 0x05;
	public final static byte S3HT_USB_STX1 = 0x02;
	public final static byte S3HT_USB_STX2 = 0x02;

	// usb packet parameter
	public final static byte FM30MASK = 0x10;
	public final static char port_serial = 0;
	public final static char port_usb = 1;

	public final static char USBOVERFLOW = 0x82;
	public final static char S3HT_USB_RP_ADR_STX = 0;
	public final static char S3HT_USB_RP_STXLEN = 2;
	/**
	 * Reply packet layout derived from these constants: STX bytes at 0-1, status SW1 at 2 and SW2
	 * at 3, a big-endian reply length at 4-5, and data from offset 6.
	 */
	public final static char S3HT_USB_RP_ADR_SW = S3HT_USB_RP_ADR_STX
			+ S3HT_USB_RP_STXLEN;
	public final static char S3HT_USB_RP_LEN_SW = 2;
	public final static char S3HT_USB_RP_ADR_SW1 = S3HT_USB_RP_ADR_SW;
	public final static char S3HT_USB_RP_LEN_SW1 = 1;
	public final static char S3HT_USB_RP_ADR_SW2 = S3HT_USB_RP_ADR_SW1
			+ S3HT_USB_RP_LEN_SW1;
	public final static char S3HT_USB_RP_LEN_SW2 = 1;
	public final static char S3HT_USB_RP_ADR_RLEN = S3HT_USB_RP_ADR_SW
			+ S3HT_USB_RP_LEN_SW;
	public final static char S3HT_USB_RP_LEN_RLEN = 2;
	public final static char S3HT_USB_RP_ADR_DATA = S3HT_USB_RP_ADR_RLEN
			+ S3HT_USB_RP_LEN_RLEN;
	public final static char S3HT_USB_RP_LEN_CHK = 1;

	/**
	 * Evaluates to (0x02 << 8) + 0x02 = 0x0202.
	 */
	public final static char S3HT_USB_VAL_STX = (char) ((S3HT_USB_STX1 << 8) + S3HT_USB_STX2);
	public final static char S3HT_USB_STXLEN = 2;

	/**
	 * Packet size for every USB send and receive. It stays 0 until _setTransPara sets it.
	 */
	private int lenOnceTransUSB = 0;

	public protocol_S3(Context hostCtx) {
		m_usb = new USB(hostCtx);
	}
	
	public void _setTransPara(int usbTransLenOnce, int vendorID, int productID) {
		lenOnceTransUSB = usbTransLenOnce;
		m_usb.setDevicePara(vendorID, productID);
	}

	public int protocol_open(int fport, char[] fpath, int baud) {
		int st = 0;

		// Any value other than port_serial selects the USB path, here and in every later branch.
		m_portType = (char) fport;
		if (m_portType == port_serial) {
			try {
				m_serial = new SerialPort(new File(String.valueOf(fpath)),
						baud, 0);

				if (m_serial == null)
					st = -1;
				else {
					m_InputStream = m_serial.getInputStream();
					m_OutputStream = m_serial.getOutputStream();
				}
			}
	
			catch (SecurityException e) {
				e.printStackTrace();
				st = -1;
			}
	
			catch (IOException e) {
				e.printStackTrace();
				st = -1;
			}
		}
		else {
			st = m_usb.usbOpen();
			m_usb.setDevicePara(0x0471,0xA112);
		}
		return st;
	}

	// close com
	public int protocol_close(int fport) {
		// Branches on the port type stored by protocol_open; the fport argument is not consulted.
		if (m_portType == port_serial) {
			m_serial.ReleaseSerial();
		}
		else {
			m_usb.usbClose();
		}
		return 0;
	}

	// uart gen send data
	public void s3ht_uart_genSendBuf(char cmd, char[] userData, int userLen,
			char[] genBuf, int[] genLen) {
		char chk = 0x00;// BCC check

		// Starts at userLen + 5 and gets one more at the end, giving userLen + 6: STX, cmd, len,
		// data, BCC, DLE, ETX. For userLen 2 that is 8 bytes, so genBuf must hold at least userLen
		// + 6.
		genLen[0] = 2 + userLen + 1 + 2;

		genBuf[0] = S3HT_SERIAL_STX;
		genBuf[1] = cmd;
		genBuf[2] = (char) userLen;
		int i;
		for (i = 0; i < userLen; i++) {
			genBuf[3 + i] = userData[i];
		}
		// The XOR runs over STX, cmd, len and all data bytes, i.e. indices 0 through 2 + userLen.
		for (int j = 0; j < 2 + userLen + 1; j++)
			chk = (char) (chk ^ genBuf[j]);
		genBuf[3 + i] = chk;
		genBuf[4 + i] = DLE;
		genBuf[5 + i] = ETX;

		genLen[0] = genLen[0] + 1;

	}

	// usb gen send data,for fw
	public void s3ht_usb_genSendBuf(char cmd, char[] userData, int userLen,
			char[] genBuf, int[] genLen) {

		char chk = 0x00;

		// 2 STX + 2 length + 1 cmd + data + 1 checksum = userLen + 6. For userLen 1 that is 7
		// bytes.
		genLen[0] = S3HT_USB_STXLEN + 2 + 1 + userLen + S3HT_USB_RP_LEN_CHK;
		genBuf[0] = S3HT_USB_STX1;
		genBuf[1] = S3HT_USB_STX2;
		genBuf[2] = cmd;
		// The length is sent big-endian across two bytes, so lengths up to 65535 fit.
		genBuf[3] = (char) ((userLen >> 8) & 0xFF);
		genBuf[4] = (char) userLen;
		int i = 0;
		for (; i < userLen; i++) {
			genBuf[5 + i] = (char) (userData[i] & 0xFF);
		}
		// The checksum covers cmd, both length bytes and the data, starting at index 2, so the two
		// STX bytes are left out.
		for (int j = 0; j < 3 + userLen; j++) {
			chk = (char) (chk ^ genBuf[2 + j]);
		}
		genBuf[5 + i] = (char) (chk & 0xFF);

	}

	// cmd send data gen
	public void genSendBuf(char cmd_serial, char[] userData_serial,
			int userLen_serial, char cmd_usb, char[] userData_usb,
			int userLen_usb, char[] genBuf, int[] genLen) {
		// m_portType defaults to port_serial until protocol_open runs.
		if (m_portType == port_serial)
			s3ht_uart_genSendBuf(cmd_serial, userData_serial,
					userLen_serial, genBuf, genLen);
		else
			s3ht_usb_genSendBuf(cmd_usb, userData_usb, userLen_usb, genBuf,
					genLen);
	}

	 // write read log
	 void ShowLog(String title,byte[] pBuf, int bufLen,String sText, int showType)
	 {
	 int i=0;
	 if(save_log==0)
	 return;
	 // Type 0 dumps bufLen bytes of pBuf in hex, one per log line; any other type logs sText
	 // alone.
	 if(0 == showType)
	 {
	 Log.d(title,">>> "+bufLen+"<<<");
	 for(i=0; i<bufLen; i++)
	 { 
		String strtemp;
		strtemp = Integer.toHexString(pBuf[i]);
		if(1 == strtemp.length())
			strtemp="0"+strtemp;
		Log.d(title, strtemp); 
	 }
	 }
	 else
	 Log.d(title,sText);
	 }
	
		public int readStreamByte(InputStream inStream, byte[] pbyte)throws Exception {
			// 判断是否读取到字节 
			int result = 0;
			int count = 0;
			// Polls available() every 10 ms for up to 100 tries, about one second, before giving
			// up with ERR_TIMEOUT. Otherwise it reads exactly one byte into pbyte[0] and returns
			// 0.
			int max_try = 100;
			int lenInRbuf = inStream.available();
			while (lenInRbuf == 0) {
	ShowLog("uart_common_transfer", null, 0, "read:::::" + lenInRbuf, 1);
		if(count >= max_try){
			ShowLog("uart_common_transfer", null, 0, "read:: TIMEOUT!!!!!" + lenInRbuf, 1);
			return ERR_TIMEOUT;
		}
	SystemClock.sleep(10);	
	count++;
				lenInRbuf = inStream.available();
			}
	
			if(result == 0)
			{
				pbyte[0] = (byte) inStream.read();
			}
	
			return result;
		}
		
	// serial transfer data
	public int s3ht_uart_common_transfer(char[] pSBuf, int slen,
			char[] pRBuf, int[] rlen) {
		int st = 0;
		int rSt = 0;
		byte[] t_rbuf = new byte[512];
		byte[] t_sbuf = new byte[512];
		byte[] tempbuf = new byte[512];
		int t_slen = 1;
		int tempLen = 0;
		int i = 0;
		int t_rlen = 0;
		int count = 0;
		int max_try = 100;
		int bFlag = 0;
		int lenInRbuf = 0;
	
	ShowLog("uart_common_transfer", null, 0, " start========================================================>", 1);
	
		try {
			// The handshake opens with a lone STX, and the reader must answer DLE before the frame
			// is written.
			t_sbuf[0] = STX;
			t_slen = 1;
	
			m_OutputStream.write(t_sbuf, 0, t_slen);
			m_OutputStream.flush();
			try {
	rSt = readStreamByte(m_InputStream, t_rbuf);
			} catch (Exception e) {
		e.printStackTrace();		
			}
			if (rSt != 0)
		return rSt;
			
			ShowLog("uart_common_transfer, Read:", t_rbuf, 1, "", 0);
					
			if (DLE != t_rbuf[0])
				return ERR_TRANS;
					
					for (i = 0; i < slen; i++)
				tempbuf[i] = (byte) pSBuf[i];
			m_OutputStream.write(tempbuf, 0, slen);
			ShowLog("uart_common_transfer, Write:", tempbuf, slen, "", 0);				
			// read two reply bytes
			i = 0;
	// The two bytes after the frame are read and logged but not checked.
	while (i < 2) {
				try {
	rSt = readStreamByte(m_InputStream, t_rbuf);
				} catch (Exception e) {
		e.printStackTrace();					
		}
				if (rSt != 0)
		return rSt;
	
				ShowLog("uart_common_transfer, Read:", t_rbuf, 1, "", 0);
				i++;
	}
			// DLE tells the reader to send its reply, which must begin with STX.
			t_sbuf[0] = DLE;
			t_slen = 1;
		m_OutputStream.write(t_sbuf, 0, t_slen);
		ShowLog("uart_common_transfer, Write:", t_sbuf, t_slen, "", 0);
			try {
rSt = readStreamByte(m_InputStream, t_rbuf);
			} catch (Exception e) {
		e.printStackTrace();						
		}
			if (rSt != 0)
		return rSt;
			ShowLog("uart_common_transfer, Read:", t_rbuf, 1, "", 0);	
						
			if (STX != t_rbuf[0])
				return ERR_TRANS;
			//read status byte
			try {
rSt = readStreamByte(m_InputStream, t_rbuf);
			} catch (Exception e) {
		e.printStackTrace();						
			}
			if (rSt != 0)
		return rSt;
	
			// The status byte becomes the return value and is sign-extended: 0x90 returns -112.
			st = t_rbuf[0];
			ShowLog("uart_common_transfer, Read:", t_rbuf, 1, "", 0);
			// read len byte
			try {
rSt = readStreamByte(m_InputStream, t_rbuf);
			} catch (Exception e) {
		e.printStackTrace();						
			}
			if (rSt != 0)
		return rSt;
			ShowLog("uart_common_transfer, Read:", t_rbuf, 1, "", 0);			
			// The length byte is masked to 0-255 and must fit in pRBuf. rlen is set before the
			// data is read, so a timeout partway leaves it at the announced length.
			int rParaLen = t_rbuf[0] & 0xFF;
			if (rParaLen > pRBuf.length) {
				rlen[0] = 0;
				return ERR_S3HT_LEN;
			}
			i = 0;
			count = 0;
			rlen[0] = rParaLen;
			while (t_rlen < rParaLen) {
				tempLen = 1;
				bFlag = 0;
				// read one data from serial
				try {
	rSt = readStreamByte(m_InputStream, tempbuf);			
				} catch (Exception e) {
		e.printStackTrace();			
			}
				if (rSt != 0)
		return rSt;				
				ShowLog("uart_common_transfer, Read:", tempbuf, 1, "", 0);	
							
				if (bFlag == 0) {
				pRBuf[t_rlen] = (char) (tempbuf[0] & 0xFF);
	// A DLE in the data is stored, and the byte after it is read and dropped. With an announced
	// length of 3 and data DLE x y z, the stored values are DLE y z.
	if (DLE == tempbuf[0]) {
					bFlag = 1;
					//read one data
					try {
rSt = readStreamByte(m_InputStream, tempbuf);	
					} catch (Exception e) {
			e.printStackTrace();			
		}	
		if (rSt != 0)
			return rSt;
		ShowLog("uart_common_transfer, Read:", tempbuf, tempLen, "", 0);				
	}				
				}
				t_rlen += tempLen;
	 
			}
	 i = 0;
			// Three trailing bytes are read and not checked; the final DLE then acknowledges the
			// reply.
			while (i < 3) {
				try {
	rSt = readStreamByte(m_InputStream, t_rbuf);
				} catch (Exception e) {
		e.printStackTrace();			
			}
				if (rSt != 0)
		return rSt;
				ShowLog("uart_common_transfer, Read:", t_rbuf, t_rlen, "", 0);
				i++;
			}
	 
			t_sbuf[0] = DLE;
			t_slen = 1;
			m_OutputStream.write(t_sbuf, 0, t_slen);
		ShowLog("uart_common_transfer, Write:", t_sbuf, t_slen, "", 0);	
	} catch (IOException e) {		
		return ERR_TRANS;
	}
			return st;
	}
	
		/**
		 * slen is the full frame length from genSendBuf, and sdata holds the frame.
		 */
		int s3ht_fw_usbInfo(int icdev, int slen, char[] sdata, int[] rlen,char[] rdata) {
			char[] setbuf = new char[64]; 
			char[] getbuf = new char[64]; 
			char alen = 0;
			int lastlen = 0;
			int pDataAdr = 0;
	
			int i = 0;
			int times = 0;			
			int status;
			int lenOnceTime = lenOnceTransUSB;
			getbuf[0] = 0;
			getbuf[1] = 0;
	
			getbuf[3] = 0xff;
	
			// Frames under 33 bytes fit one packet. Unused bytes stay zero because setbuf is
			// freshly allocated.
			if(slen < 33) {
				for(i=0; i<slen; i++) {
					setbuf[i] = sdata[pDataAdr++];
				}
				return SENDLAST(icdev, slen, setbuf, rlen, rdata);
			} else {
				for(i=0; i<lenOnceTime; i++) {
					setbuf[i] = sdata[pDataAdr++];
				}
				// The frame's first byte is overwritten with USBOVERFLOW, which marks a packet
				// that has more to follow.
				setbuf[0] = USBOVERFLOW;
				status = m_usb.usb_onceSend(icdev, setbuf, lenOnceTime);
				if(status != 0) {
					return ERR_TRANS; // err
				}
	 
				alen += lenOnceTime;			
				// Each middle packet carries a marker plus 31 frame bytes. For lenOnceTime 32 and
				// slen 70: first packet bytes 0-31, times = 37/31 + 1 = 2, one middle packet with
				// bytes 32-62, and 7 bytes left for the last.
				times = (slen - lenOnceTime - 1)/31 + 1;// times
				while(1 != times)
				{
					setbuf[0] = USBOVERFLOW;
					for(i=0; i<31; i++) {
						setbuf[1+i] = sdata[pDataAdr++];
					}
	
					status = m_usb.usb_onceSend(icdev, setbuf, lenOnceTime);
					if(status != 0)
						return ERR_TRANS;
					
					alen += 31;				
					times--;
				}			
				
				lastlen = slen - alen;
	
				// A leading S3HT_USB_STX1 instead of the overflow marker tells the reader this is
				// the last packet.
				setbuf[0] = S3HT_USB_STX1;
	
				for(i=0; i<lastlen; i++) {
					setbuf[1+i] = sdata[pDataAdr++];
				}
				return SENDLAST(icdev, slen, setbuf, rlen, rdata);
			}
		}
	
		// send the last packet and receive the reply
		int SENDLAST(int icdev, int slen, char[] sdata, int[] rlen, char[] rdata) {
			char[] setbuf = new char[64]; //Emitter
			char[] getbuf = new char[64];//receiving side
			char flag; 
			int i = 0;
			int pRDataAdr = 0;
			int alen = 0;
			int times = 0;			
			int status;
			int lenOnceRev = lenOnceTransUSB;
			int rrlen = 0;
			// lenOnceRev bytes of sdata are sent whatever the real frame length, so sdata must be
			// at least that long.
			status = m_usb.usb_onceSend(icdev, sdata, lenOnceRev);
			if(status != 0)
				return ERR_TRANS; // err
			
			status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
			
			if(status != 0)
				return ERR_TRANS; 
			 
			// reply status byte
			flag=  getbuf[S3HT_USB_RP_ADR_SW1];
	
			// Any nonzero SW1 fails the command before the length is read.
			if(flag != 0) 
				return ERR_S3HT_EXECMD;
	
			// The reply length is big-endian across bytes 4 and 5.
			rlen[0] = (getbuf[S3HT_USB_RP_ADR_RLEN] << 8) + getbuf[S3HT_USB_RP_ADR_RLEN + 1];           
			rrlen=rlen[0];
			// With no overflow marker, the whole reply is in this packet, so its length is capped
			// by the packet size and by rdata.
			if(USBOVERFLOW != getbuf[0])
			{
				if(rrlen > lenOnceRev || rrlen > rdata.length)
				{
					rlen[0] = 0;
					return ERR_S3HT_LEN;
				}
	
				for(i = 0; i < rrlen; i++)
					rdata[pRDataAdr++] = getbuf[S3HT_USB_RP_ADR_DATA + i];
		return 0;
			}
			
			// The first packet of a multi-packet reply holds lenOnceRev - 6 data bytes, so the
			// announced length must be at least that.
			alen = lenOnceRev - S3HT_USB_RP_ADR_DATA;
			if(rrlen > rdata.length || rrlen < alen)
			{
				rlen[0] = 0;
				return ERR_S3HT_LEN;
			}
			for(i = 0; i < alen; i++)
					rdata[pRDataAdr++] = getbuf[S3HT_USB_RP_ADR_DATA + i];
			
			rrlen = rrlen-alen;
	
			// Follow-up packets carry lenOnceRev - 1 bytes after a one-byte header. For lenOnceRev
			// 32 and length 80: 26 bytes first, 54 remain, times = ceil(55/31) = 2, one loop
			// packet of 31, then 23 bytes in the last.
			times = (rrlen + 1)/(lenOnceRev - 1);
			if((rrlen + 1)%(lenOnceRev - 1) != 0)
				times++;
			
			while(1 != times) {
					// Resets the header byte before each receive, so stale data is not left in it.
					getbuf[0] = S3HT_USB_RP_ADR_STX;
					status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
					if(status != 0)
						return ERR_TRANS;
					for(i = 0; i < lenOnceRev-1; i++)
						rdata[pRDataAdr++] = getbuf[1+i];
					rrlen = rrlen-(lenOnceRev -1);
					times--;
			}
	
			// Zeroed so that short final packets leave no bytes from the previous packet behind.
			for(i = 0; i < lenOnceRev; i++) {// clear the receive buffer
				getbuf[i] = 0x00;
			}
			status = m_usb.usb_onceReceive(icdev, getbuf, lenOnceRev);
			if(status != 0)
				return ERR_TRANS;
			for(i = 0; i < rrlen; i++)
				rdata[pRDataAdr++] = getbuf[1+i];
					return 0;
	}
	
		// common transfer interface func
		public int common_transfer(char[] pSBuf, int slen, char[] pRBuf,
			int[] rlen) {
				// USB transfers always use device handle 0; pSBuf is the frame built by
				// genSendBuf.
				if (m_portType == port_serial)
			return s3ht_uart_common_transfer(pSBuf, slen, pRBuf, rlen);
				else
			return s3ht_fw_usbInfo(0, slen, pSBuf, rlen, pRBuf);
	}
}
