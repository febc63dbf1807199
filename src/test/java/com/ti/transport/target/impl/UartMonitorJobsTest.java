/*
 * Drives the transport against the stub target behind one virtual serial line that all tests
 * share. Class setup starts the line once and waits until the target is ready, each test starts
 * its own transport, and teardown ends the line. The tests cover a bare start and stop, and a
 * write that is read back in full and at an offset.
 */
package com.ti.transport.target.impl;

import static org.junit.Assert.assertArrayEquals;

import com.ti.transport.target.ITargetCommTransport;
import com.ti.transport.target.ITargetMemoryAccess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The transport's jobs, driven as a host drives it, against stubs/SerialMonitorTarget.java.
public class UartMonitorJobsTest {

	private static Process target;

	@BeforeClass
	public static void startTarget() throws Exception {
		// The trailing 2 sets the stub's MAU size to two bytes.
		target = VirtualLine.start("EXEC:java stubs/SerialMonitorTarget.java 2", "ttyTarget");
		BufferedReader log = new BufferedReader(new InputStreamReader(target.getInputStream()));
		// Blocks until the stub's "serving" line shows in the merged output, so no test opens the
		// port before the target listens.
		while (!log.readLine().contains("serving"))
			;
	}

	@AfterClass
	public static void stopTarget() throws Exception {
		target.destroy();
		target.waitFor();
	}

	private static ITargetCommTransport startedTransport() throws Exception {
		ITargetCommTransport transport = JavaToGTIUartMonitor.NewInstance();
		transport.setProperty(JavaToGTIUartMonitor.PROP_COM_PORT, VirtualLine.path("ttyTarget"));
		transport.setProperty(JavaToGTIUartMonitor.PROP_BAUD_RATE, "115200");
		transport.startSession();
		return transport;
	}

	@Test
	public void sessionStartsAndStops() throws Exception {
		startedTransport().stopSession();
	}

	@Test
	public void memoryWrittenInChunksReadsBackWholeAndAtAnOffset() throws Exception {
		ITargetCommTransport transport = startedTransport();
		ITargetMemoryAccess memory = transport.createMemoryAccessInstance("cpu0");
		byte[] written = new byte[200];
		for (int i = 0; i < written.length; i++)
			written[i] = (byte) (7 * i + 1);
		// 100 MAUs of 2 bytes make 200 bytes, but the stub's 6-bit length field allows at most 63
		// MAUs per command, so this takes more than one command.
		memory.writeMemory(0x100, 0, 100, written);

		byte[] whole = new byte[200];
		memory.readMemory(0x100, 0, 100, whole);
		assertArrayEquals(written, whole);

		byte[] part = new byte[10];
		// 0x146 is 70 MAUs past 0x100, which is byte 140, so 5 MAUs cover bytes 140 to 149.
		memory.readMemory(0x146, 0, 5, part);
		assertArrayEquals(Arrays.copyOfRange(written, 140, 150), part);
		transport.stopSession();
	}
}
