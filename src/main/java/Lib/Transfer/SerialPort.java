package Lib.Transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial line opened through its device file: set raw, without echo, at the given baud rate.
 */
public class SerialPort {

	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	/**
	 * Throws SecurityException when the device can't be read and written, IOException when the
	 * line can't be set up or opened. flags is kept for the callers' sake.
	 */
	public SerialPort(File device, int baud, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("no read/write access to " + device);
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baud), "raw", "-echo")
				.redirectErrorStream(true).start();
		try {
			if (stty.waitFor() != 0)
				throw new IOException("stty failed on " + device);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void ReleaseSerial() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
