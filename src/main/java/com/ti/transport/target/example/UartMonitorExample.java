/*
 * Command-line host that sets the serial port and baud rate, starts a session and gets memory
 * access for cpu0, then writes hex-given bytes or reads memory and prints it as hex. Once the
 * session has started, it is stopped in a finally block, and a TargetCommException prints its
 * message and exits with status 1.
 */
package com.ti.transport.target.example;

import com.ti.transport.target.ITargetCommTransport;
import com.ti.transport.target.ITargetMemoryAccess;
import com.ti.transport.target.TargetCommException;
import com.ti.transport.target.impl.JavaToGTIUartMonitor;

// Does the host program's part: loads the transport through NewInstance() and reads or writes memory.
// Usage: PORT BAUD MAU_BYTES write ADDRESS HEXBYTES | PORT BAUD MAU_BYTES read ADDRESS MAU_COUNT
public class UartMonitorExample {

	public static void main(String[] args) {
		ITargetCommTransport transport = JavaToGTIUartMonitor.NewInstance();
		int MAUSizeInBytes = Integer.parseInt(args[2]);
		// Long.decode accepts a 0x prefix, so "0x100" gives 256.
		long address = Long.decode(args[4]);
		try {
			transport.setProperty(JavaToGTIUartMonitor.PROP_COM_PORT, args[0]);
			transport.setProperty(JavaToGTIUartMonitor.PROP_BAUD_RATE, args[1]);
			transport.startSession();
			try {
				ITargetMemoryAccess memory = transport.createMemoryAccessInstance("cpu0");
				if (args[3].equals("write")) {
					byte[] data = new byte[args[5].length() / 2];
					for (int i = 0; i < data.length; i++)
						data[i] = (byte) Integer.parseInt(args[5].substring(2 * i, 2 * i + 2), 16);
					// The MAU count is the byte count over MAU size, so 6 bytes with 2-byte MAUs
					// write 3 MAUs.
					memory.writeMemory(address, 0, data.length / MAUSizeInBytes, data);
				} else {
					long MAUcount = Long.parseLong(args[5]);
					// The buffer holds MAUcount times MAUSizeInBytes bytes, so reading 5 two-byte
					// MAUs needs 10 bytes.
					byte[] data = new byte[(int) (MAUcount * MAUSizeInBytes)];
					memory.readMemory(address, 0, MAUcount, data);
					StringBuilder hex = new StringBuilder();
					for (byte b : data)
						hex.append(String.format("%02x", b));
					System.out.println(hex);
				}
			} finally {
				transport.stopSession();
			}
		} catch (TargetCommException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
