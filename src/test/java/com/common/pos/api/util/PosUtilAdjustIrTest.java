package com.common.pos.api.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The port is a FIFO: what the test writes into it is the IR module's answer, and what the port
 * writes comes back to its own reader.
 */
@RunWith(RobolectricTestRunner.class)
public class PosUtilAdjustIrTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PosUtil posUtil = new PosUtil();
	private String port;
	private OutputStream module;

	@Before
	public void makePort() throws Exception {
		port = new File(folder.getRoot(), "ttyS0").getPath();
		assertEquals(0, new ProcessBuilder("mkfifo", port).start().waitFor());
	}

	@After
	public void stop() throws Exception {
		posUtil.stopAdjustIR();
		if (module != null) module.close();
	}

	private static class Heard implements PosUtil.AdjustIrCallback {
		final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

		public void adjusting() { reports.add("adjusting"); }
		public void adjustSuccess() { reports.add("success"); }
		public void adjustFail() { reports.add("fail"); }

		String next() throws InterruptedException {
			return reports.poll(5, SECONDS);
		}
	}

	private void start(Heard heard, int time) throws Exception {
		posUtil.startAdjustIR(port, heard, time);
		if (module == null) module = new FileOutputStream(port);
	}

	/** The module answers with these bytes, then gives the reader time to take them alone. */
	private void answer(String hex) throws Exception {
		module.write(Utils.toBytes(hex));
		Thread.sleep(300);
	}

	@Test
	public void calibrationSendsItsCommandAndReportsTheAnswers() throws Exception {
		Heard heard = new Heard();
		long begin = System.nanoTime();
		start(heard, 1000);
		assertTrue(System.nanoTime() - begin < 1_000_000_000L);
		answer("53FF36FF36FF41");
		assertEquals("adjusting", heard.next());
		Thread.sleep(1000);
		// The command 53 35 35 41 has come back: it opens a 14-digit window that takes "53AABB"
		// with it, where without it "53AABB" would have taken the frame.
		answer("53AABB53FF4FFF4BFF41");
		answer("53FF4EFF4FFF41");
		assertEquals("success", heard.next());
		assertEquals("fail", heard.next());
	}

	@Test
	public void framesAreFoundAcrossReadsAndChunksWithZeroAreDropped() throws Exception {
		Heard heard = new Heard();
		start(heard, -1);
		answer("53FF36FF");
		answer("36FF41");
		assertEquals("adjusting", heard.next());
		answer("0102A153FF4FFF4BFF41");
		assertEquals("success", heard.next());
		answer("53FF4EFF4FFF4100");
		answer("53FF36FF36FF41");
		assertEquals("adjusting", heard.next());
	}

	@Test
	public void stopEndsTheReportsAndALaterStartHearsEveryFrame() throws Exception {
		Heard first = new Heard();
		start(first, -1);
		answer("53FF36FF36FF41");
		assertEquals("adjusting", first.next());
		posUtil.stopAdjustIR();
		answer("53FF4EFF4FFF41");

		Heard second = new Heard();
		start(second, -1);
		answer("53FF4FFF4BFF41");
		answer("53FF36FF36FF41");
		assertEquals("success", second.next());
		assertEquals("adjusting", second.next());
		assertEquals(0, first.reports.size());
	}
}
