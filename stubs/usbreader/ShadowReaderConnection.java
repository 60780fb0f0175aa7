package usbreader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the card reader's side of a UsbDeviceConnection: OUT transfers are recorded in
 * UsbReader.sent, IN transfers take the next packet of UsbReader.answers (-1 when none is queued).
 * Register it with @Config(shadows = ShadowReaderConnection.class).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			UsbReader.sent.add(Arrays.copyOf(buffer, length));
			if (UsbReader.onSent != null)
				UsbReader.onSent.accept(Arrays.copyOf(buffer, length));
			return length;
		}
		byte[] packet = UsbReader.answers.poll();
		if (packet == null)
			return -1;
		int n = Math.min(length, packet.length);
		System.arraycopy(packet, 0, buffer, 0, n);
		return n;
	}

	@Implementation
	protected void close() {
	}
}
