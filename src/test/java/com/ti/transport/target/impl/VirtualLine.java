package com.ti.transport.target.impl;

import java.io.File;
import java.nio.file.Files;

// Starts socat with a virtual serial line whose link lives under target/, and names that link in
// gnu.io.rxtx.SerialPorts so that the serial library finds it.
final class VirtualLine {

	static String path(String link) {
		return new File("target", link).getAbsolutePath();
	}

	// Waits until every link exists; the first is the transport's end of the line.
	static Process start(String peer, String... links) throws Exception {
		for (String link : links)
			Files.deleteIfExists(new File(path(link)).toPath());
		System.setProperty("gnu.io.rxtx.SerialPorts", path(links[0]));
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path(links[0]), peer)
				.redirectErrorStream(true).start();
		// socat makes links asynchronously; the transport can open the port only after its link
		// exists.
		for (String link : links)
			while (!new File(path(link)).exists())
				Thread.sleep(50);
		return socat;
	}
}
