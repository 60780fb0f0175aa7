/*
 * Opens both reader libraries on the serial port type and expects the native side to answer with
 * handle 1 and status 0 for the log file, the 102 card check and the card-status read. The S8 test
 * then reopens on PT_USB, where the same card-status call must come back with 157 instead.
 */
package Lib;

import static org.junit.Assert.assertEquals;

import Lib.FWReader.S3.function_S3;
import Lib.FWReader.S8.function_S8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native route (port type 1), with the stand-in libraries of stubs/native behind it. */
@RunWith(RobolectricTestRunner.class)
public class NativeRouteTest {

	@Test
	public void s3LogFileAnd102CardGoNative() {
		function_S3 s3 = new function_S3(RuntimeEnvironment.getApplication());
		assertEquals(0, s3.configLogFile("/tmp/s3.log".toCharArray()));
		int hdev = s3.IC_InitPort_Ex(function_S3.PT_SERIAL, "/dev/ttyS0".toCharArray(), 115200);
		assertEquals(1, hdev);
		assertEquals(0, s3.IC_Check_102(hdev));
		s3.IC_ExitComm(hdev);
	}

	@Test
	public void s8OpensNativelyAndReadsCardStatusOnlyThere() {
		function_S8 s8 = new function_S8(RuntimeEnvironment.getApplication());
		int hdev = s8.fw_init_ex(function_S8.PT_SERIAL, "/dev/ttyS0".toCharArray(), 115200);
		assertEquals(1, hdev);
		// Preset to 7 so the assertion below shows the value comes back as 7 after a successful
		// call.
		int[] status = {7};
		assertEquals(0, s8.fw_rdCardStatus(hdev, status));
		assertEquals(7, status[0]);
		s8.fw_exit(hdev);

		// Opened on USB with no port name or baud; the old handle is reused.
		s8.fw_init_ex(function_S8.PT_USB, null, 0);
		assertEquals(157, s8.fw_rdCardStatus(hdev, status));
	}
}
