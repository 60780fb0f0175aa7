package usbreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the card reader on USB, which can't be had here: the device (vendor 0x0471,
 * product 0xA112, interface 0 with endpoint 0 bulk IN at 0x81 and endpoint 1 bulk OUT at 0x02, as
 * Lib.Transfer.USB expects) is put into Robolectric's UsbManager with permission. Every OUT packet
 * is recorded (and handed to onSent, where set); each IN transfer is answered with the next packet
 * queued by the caller, or -1 (as a timeout) when none is queued. ShadowReaderConnection does the
 * transfers; state is static.
 */
public class UsbReader {

	static final ArrayDeque<byte[]> answers = new ArrayDeque<>();
	static final List<byte[]> sent = new ArrayList<>();
	/** Called with each OUT packet after it is recorded, so a test can queue the answer to it. */
	public static Consumer<byte[]> onSent;

	/** Clears the queued answers and the recorded packets and plugs the reader in. */
	public static void attach(Context context) {
		answers.clear();
		sent.clear();
		onSent = null;
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0xA112, 0, 0, 0,
				"maker", "reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	/** Queues one IN packet; each int is one byte. */
	public static void queue(int... bytes) {
		byte[] packet = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			packet[i] = (byte) bytes[i];
		answers.add(packet);
	}

	/** The OUT packets sent so far, oldest first. */
	public static List<byte[]> sent() {
		return sent;
	}
}
