package com.ti.transport.target.impl;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ti.transport.target.ITargetCommTransport;
import com.ti.transport.target.ITargetMemoryAccess;
import com.ti.transport.target.TargetCommException;

import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A bare virtual line a test: ttyHostN is the transport's end, ttyFarN the end where the target would be.
public class UartMonitorErrorPathsTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own ttyHostN and ttyFarN names.
	 */
	private static int lines = 0;
	private final String host = "ttyHost" + ++lines;
	private final String far = "ttyFar" + lines;
	private Process line;
	private final ITargetCommTransport transport = JavaToGTIUartMonitor.NewInstance();

	@Before
	public void startLine() throws Exception {
		// The peer is a second pty linked at the far name, so a test can write as the target
		// would.
		line = VirtualLine.start("pty,raw,echo=0,link=" + VirtualLine.path(far), host, far);
		transport.setProperty(JavaToGTIUartMonitor.PROP_COM_PORT, VirtualLine.path(host));
		transport.setProperty(JavaToGTIUartMonitor.PROP_BAUD_RATE, "115200");
	}

	@After
	public void stopLine() throws Exception {
		// Ending the line first frees a read that never timed out.
		line.destroy();
		line.waitFor();
		// This also stops sessions that a test left started.
		transport.stopSession();
	}

	@Test
	public void missingPortFailsWithThePrerequisitesMessage() throws Exception {
		// No link of this name is ever created, so the open fails.
		transport.setProperty(JavaToGTIUartMonitor.PROP_COM_PORT, VirtualLine.path("ttyMissing"));
		TargetCommException e = assertThrows(TargetCommException.class, transport::startSession);
		assertTrue(e.getMessage().contains("Serial Communication failed"));
	}

	@Test(timeout = 20000)
	public void startFailingAfterTheOpenReleasesThePort() throws Exception {
		// The next startSession can succeed only if this failed start left the port closed.
		transport.setProperty(JavaToGTIUartMonitor.PROP_BAUD_RATE, "12345");
		assertThrows(TargetCommException.class, transport::startSession);
		transport.stopSession();
		transport.setProperty(JavaToGTIUartMonitor.PROP_BAUD_RATE, "115200");
		transport.startSession();
	}

	@Test(timeout = 20000)
	public void stopAfterTheLineIsGoneStillClosesThePort() throws Exception {
		transport.startSession();
		line.destroy();
		line.waitFor();
		transport.stopSession();
		// The line comes back, as a cable plugged in again; the port opens only if stopSession closed it.
		startLine();
		transport.startSession();
	}

	@Test(timeout = 20000)
	public void silentTargetTimesOutAndStopStillClosesThePort() throws Exception {
		transport.startSession();
		ITargetMemoryAccess memory = transport.createMemoryAccessInstance("cpu0");
		// Nothing answers at the far end, so the read must fail by timing out within the 20 s
		// limit.
		assertThrows(TargetCommException.class, () -> memory.readMemory(0, 0, 1, new byte[2]));
		transport.stopSession();
		// The port opens again only if stopSession closed it.
		transport.startSession();
	}

	@Test(timeout = 20000)
	public void replyThatDoesNotEchoTheCommandFails() throws Exception {
		transport.startSession();
		ITargetMemoryAccess memory = transport.createMemoryAccessInstance("cpu0");
		try (RandomAccessFile farEnd = new RandomAccessFile(VirtualLine.path(far), "rw")) {
			// A whole reply to a one-MAU read, but headed by the write command 0x81 instead of 0xC1.
			farEnd.write(new byte[] { (byte) 0x81, 1, 2 });
			// The buffer is one MAU of two bytes, so the reply is a command byte plus two data
			// bytes.
			assertThrows(TargetCommException.class, () -> memory.readMemory(0, 0, 1, new byte[2]));
		}
	}
}
