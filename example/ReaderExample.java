import Lib.FWReader.S8.function_S8;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbreader.UsbReader;

/**
 * The app's part of reading a Mifare block from an S8 on USB. Android is Robolectric here, and
 * the reader is the stand-in of stubs/usbreader, which is given the reader's answers up front.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void readBlock() {
		Application app = RuntimeEnvironment.getApplication();
		plugInReader(app);

		function_S8 reader = new function_S8(app);
		reader.SetTransPara(64, 0x0471, 0xA112);
		int hdev = reader.fw_init_ex(function_S8.PT_USB, null, 0);
		System.out.println("open: " + hdev);

		char[] version = new char[32];
		short st = reader.fw_getver(hdev, version);
		System.out.println("version: " + st + " " + new String(version).trim());

		char[] snr = new char[8];
		st = reader.fw_card_str(hdev, (short) 1, snr);
		System.out.println("card: " + st + " " + new String(snr));

		char[] key = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
		st = reader.fw_load_key(hdev, (short) 0, (short) 1, key);
		System.out.println("load key A, sector 1: " + st);
		st = reader.fw_authentication(hdev, (short) 0, (short) 1);
		System.out.println("authenticate sector 1: " + st);

		char[] block = new char[16];
		st = reader.fw_read(hdev, (short) 4, block);
		char[] hex = new char[32];
		reader.hex_a(block, hex, 32);
		System.out.println("block 4: " + st + " " + new String(hex));

		reader.fw_exit(hdev);
		System.out.println("closed");
	}

	/** The stand-in reader with its answers: STX, tag, status, length, data, check byte. */
	static void plugInReader(Application app) {
		UsbReader.attach(app);
		UsbReader.queue(0x02, 0x05, 0x00, 0x08, 'S', '8', ' ', 'V', '2', '.', '1', '0', 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x02, 0x04, 0x00, 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x04, 0xDE, 0xAD, 0xBE, 0xEF, 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x01, 0x08, 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x00, 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x00, 0x00);
		UsbReader.queue(0x02, 0x05, 0x00, 0x10, 0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x2C, 0x20, 0x63,
				0x61, 0x72, 0x64, 0x21, 0x00, 0x00, 0x00, 0x01, 0x00);
	}
}
