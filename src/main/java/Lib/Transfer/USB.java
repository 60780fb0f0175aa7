package Lib.Transfer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class USB {
	private Context  hostCtx;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private int m_vendorID = 0x0471;	// set VID
	private int m_productID = 0xA112;	// set PID

	private  UsbDevice usbDevice;
	private  UsbInterface usbInterface;
	private  UsbDeviceConnection connection;
	private  UsbEndpoint inEndpoint = null;
	private  UsbEndpoint outEndpoint = null;
	
	private OutputStream m_OutputStream;
	private InputStream m_InputStream;
	private SerialPort m_serial;
	private char m_portType;
	int size;
	int save_log=0;
	private UsbManager usbManager;
	
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// Receive the device from the USB permission result
					usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					}
				}
			}
		}
	};
	
	public USB(Context ctx) {
		hostCtx=ctx;
	}
	
	/**
	 * Takes effect only if called before usbOpen.
	 */
	public void setDevicePara(int vendorID, int productID) {
		m_vendorID = vendorID;
		m_productID = productID;

	}

	/* Open USB to get device interface and access permission */
	public int usbOpen() {
		usbManager = (UsbManager) hostCtx.getSystemService(Context.USB_SERVICE);
		PendingIntent permissionIntent = PendingIntent.getBroadcast(hostCtx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

		hostCtx.registerReceiver(mUsbReceiver, filter);

		try {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			for (UsbDevice device : deviceList.values()) {		
				if (m_vendorID == device.getVendorId()
						&& m_productID == device.getProductId()) {
					// get USB device
					usbDevice = device;
					// get USB device interface
					usbInterface = usbDevice.getInterface(0);
					// open USB device
					connection = usbManager.openDevice(usbDevice);
					
					// Interface 0 is expected to have its OUT endpoint at index 1 and its IN
					// endpoint at index 0.
					outEndpoint = usbInterface.getEndpoint(1);
					inEndpoint = usbInterface.getEndpoint(0);					
					
					break;
				}
			}
			if (!usbManager.hasPermission(usbDevice))
				usbManager.requestPermission(usbDevice, permissionIntent);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Returns -1 when no device matched both IDs or openDevice gave no connection.
		if (connection == null)		
			return -1;
		
		return 1;
	}
	
	public int usb_onceSend(int hdev, char[] bufData, int slen){		
		int actual_Length=0;

		if(connection != null){			
			// Passing true forces the claim, detaching any kernel driver bound to the interface.
			if(connection.claimInterface(usbInterface, true)){
				byte packet[] = new byte[slen+1]; 
				for(int i=0;i<slen;i++){
					// The cast keeps only the low 8 bits of each char; char 0x1A5 is sent as 0xA5.
					packet[i]=(byte) bufData[i];
				}
				actual_Length = connection.bulkTransfer(outEndpoint, packet, slen, 10000);
				if (actual_Length < 0)
					return -1;
				else
					actual_Length = 0; // do not count sending data length. initial actual_Length to 0. 
			}
		}
		return actual_Length;
	}		

	public int usb_onceReceive(int hdev, char[] bufData, int lenToRead){
		int received_len = 0;
		byte[] bt = new byte[lenToRead+1];		
		
		if(connection != null)
		{
			if (!connection.claimInterface(usbInterface, true)) {
				return -1;
			}
			received_len = connection.bulkTransfer(inEndpoint, bt,  lenToRead,  10000);
			if (received_len < 0)
				return -1;
			for (int i = 0; i < received_len; i++) {
				// Masking turns the signed byte into 0..255, so byte 0xFF becomes char 255
				// rather than 0xFFFF.
				bufData[i] = (char) (bt[i] & 0xFF);
			}
				
			// Returns 0 after a transfer that succeeded, so the byte count is not passed back; the
			// data is only in bufData, and -1 is returned when the claim or the transfer fails.
			received_len = 0; // do not count receiving data length. initial received_len to 0.
		}
		
		return received_len;
	}
	
	public void usbClose(){		
		if(connection != null){
			hostCtx.unregisterReceiver(mUsbReceiver);
			connection.close();
			connection=null;
		}
	}		
} // end of USB
