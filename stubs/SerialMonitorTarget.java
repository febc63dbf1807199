// A stand-in for the target device's serial monitor: it serves the transport's protocol on standard
// input and output, so that socat can put it behind a virtual serial line. Not the device's code.
// Usage: java stubs/SerialMonitorTarget.java MAU_BYTES
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class SerialMonitorTarget {

	public static void main(String[] args) throws IOException {
		int MAUSizeInBytes = Integer.parseInt(args[0]);
		byte[] memory = new byte[0x10000 * MAUSizeInBytes];
		DataInputStream in = new DataInputStream(System.in);
		OutputStream out = System.out;
		System.err.println("SerialMonitorTarget: serving, MAU size " + MAUSizeInBytes);
		try {
			while (true) {
				byte cmd = in.readByte();
				int offset = in.readInt() * MAUSizeInBytes;
				int length = (cmd & 0x3F) * MAUSizeInBytes;
				if ((cmd & 0x40) == 0) {
					in.readFully(memory, offset, length);
					out.write(cmd);
				} else {
					out.write(cmd);
					out.write(memory, offset, length);
				}
				out.flush();
			}
		} catch (EOFException e) {
			System.err.println("SerialMonitorTarget: input closed");
		}
	}
}
