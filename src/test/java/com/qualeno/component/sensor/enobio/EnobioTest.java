/*
 * Drives Enobio through its actions as a caller would, with this class as the IEnobio listener
 * that collects values, info and error reports in lists. The Device class under stubs lists a
 * device only while the enobio.samples property names a samples file, so samples() must run before
 * an Enobio connects. It then answers ID, version and channel requests and streams 0xd1 packets of
 * five samples every 20 ms. Tests read results through value() and count(), poll with waitFor(),
 * and check microvolts, status bits, filters, calibration, offsets, lost packets, reader
 * behaviour, stored settings and the example program.
 */
package com.qualeno.component.sensor.enobio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ftdichip.ftd2xx.Device;

/**
 * Drives Enobio as a caller does, against the device stand-in in stubs/.
 */
class EnobioTest implements IEnobio {

	/** the values received: four channels and the status word */
	private final List<int[]> values = new ArrayList<>();
	private final List<String> infos = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private Enobio enobio;

	/**
	 * Synchronized together with value() and count(), because the reader thread adds samples while
	 * the test thread reads them.
	 */
	public synchronized void newValues(int ch1, int ch2, int ch3, int ch4, int status) {
		values.add(new int[] {ch1, ch2, ch3, ch4, status});
	}

	public synchronized void reportInfo(String strInfo) { infos.add(strInfo); }

	public synchronized void reportError(String strInfo) { errors.add(strInfo); }

	private synchronized int[] value(int i) { return values.get(i); }

	private synchronized int count() { return values.size(); }

	/** the microvolts of a raw value, as Parser.getVolts computes them */
	private static int volts(int v) { return (int) (2.7E06 * v / (70.0 * 65536)); }

	/**
	 * Polls every 10 ms, at most 500 times (about 5 s), then asserts, so a condition that never
	 * holds fails the test instead of hanging it.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Points the device stand-in at a file of these sample lines. */
	private static void samples(String... lines) throws Exception {
		Path samples = Files.createTempFile("samples", ".txt");
		Files.write(samples, List.of(lines));
		// Device.listDevices reads this property on each call, so only Enobio instances that
		// connect after this line see the file.
		System.setProperty("enobio.samples", samples.toString());
	}

	/** Creates the Enobio with a device that streams these sample lines, and connects. */
	private Enobio connect(String... lines) throws Exception {
		samples(lines);
		enobio = new Enobio(this);
		enobio.onAction();
		return enobio;
	}

	@AfterEach
	void stop() {
		// Cleared so that a later test that does not call samples() finds no device.
		System.clearProperty("enobio.samples");
		if (enobio != null)
			enobio.stopAction();
	}

	@Test
	void connectsOrReportsTheMissingDevice() throws Exception {
		connect("35000 35000 35000 35000");
		assertTrue(infos.contains("ret onAction:0"));
		assertEquals(2, enobio.getEngine().getState());
		// 0x21 is the ID that the Device sends back for the 0xcf request.
		assertEquals(0x21, enobio.getEngine().getEnobioID());

		// With the property gone, listDevices returns an empty array, so open() reports an error
		// and returns 1.
		System.clearProperty("enobio.samples");
		Enobio none = new Enobio(this);
		none.onAction();
		assertTrue(infos.contains("ret onAction:1"));
		assertFalse(errors.isEmpty());
	}

	@Test
	void recordsMicrovoltsWithStatusAndTriggerThenStops() throws Exception {
		String[] lines = {"35000 36000 37000 38000", "35100 36100 37100 38100", "35200 36200 37200 38200",
				"35300 36300 37300 38300", "35400 36400 37400 38400", "40000 41000 42000 43000 1"};
		connect(lines);
		enobio.startAction();
		// Ten values are two packets of five, so the sixth line arrives as the first sample of the
		// second packet.
		waitFor(() -> count() >= 10);
		for (int s = 0; s < 6; s++)
			for (int c = 0; c < 4; c++)
				assertEquals(volts(Integer.parseInt(lines[s].split(" ")[c])), value(s)[c]);
		assertEquals(0, value(0)[4]);
		// The sixth line's trigger column of 1 shows up as bit 16 of the status word.
		assertEquals(1 << 16, value(5)[4]);

		enobio.stopAction();
		assertEquals(2, enobio.getEngine().getState());
		// The first pause lets packets that are already queued drain. After it, no new sample may
		// arrive for 300 ms, although the stream would add five every 20 ms.
		Thread.sleep(200);
		int n = count();
		Thread.sleep(300);
		assertEquals(n, count());
	}

	@Test
	void lowPassFilterChangesTheValues() throws Exception {
		connect("35000 35000 35000 35000");
		enobio.setFilter(true);
		enobio.startAction();
		waitFor(() -> count() >= 1);
		assertNotEquals(volts(35000), value(0)[0]);
	}

	@Test
	void highPassFilterChangesOnlyItsChannel() throws Exception {
		connect("35000 35000 35000 35000");
		enobio.setHpfc1(true);
		enobio.startAction();
		// 200 values take 40 packets, enough for the high-pass on the first channel to move its
		// output away from the constant input.
		waitFor(() -> count() >= 200);
		assertNotEquals(volts(35000), value(199)[0]);
		assertEquals(volts(35000), value(199)[1]);
	}

	@Test
	void calibratesOnlyTheChannelsItIsOnFor() throws Exception {
		connect("45000 45000 35000 35000");
		enobio.setChk1(true);
		enobio.startAction();
		// The low two status bits hold the first channel's calibration status and bits 2 and 3
		// hold the second's. The first wait sees calibration begin and the second sees it end.
		waitFor(() -> count() > 0 && (value(count() - 1)[4] & 3) == Enobio.Status.CALIBRATING.ordinal());
		waitFor(() -> (value(count() - 1)[4] & 3) == Enobio.Status.CALIBRATED.ordinal());
		int[] last = value(count() - 1);
		assertTrue(last[0] <= volts(40000));
		assertEquals(volts(45000), last[1]);
		assertEquals(Enobio.Status.NON_CALIBRATED.ordinal(), (last[4] >> 2) & 3);
	}

	@Test
	void offsetReachesTheHeadsetButSavedOffsetDoesNot() throws Exception {
		connect("35000 35000 35000 35000");
		enobio.startAction();
		enobio.setOffset(0, 2000);
		enobio.saveOffset(1, 2000);
		// The Device subtracts the offset sent with 0xe1, so 35000 - 2000 = 33000. The value saved
		// for channel 1 sends no command, so that channel stays at 35000.
		waitFor(() -> count() > 0 && value(count() - 1)[0] == volts(33000));
		assertEquals(volts(35000), value(count() - 1)[1]);
	}

	@Test
	void lostPacketsAreFilledAheadOfTheNewData() {
		enobio = new Enobio(this);
		Engine engine = enobio.getEngine();
		// The ID and the recording state are set directly, so the parser accepts packets without a
		// device or a reader.
		engine.setID(0x21);
		engine.setState(1);
		for (byte b : packet(1, 35000))
			engine.getParser().parseSIPP(b);
		for (byte b : packet(4, 36000))
			engine.getParser().parseSIPP(b);
		// Counters 1 and 4 leave 2 and 3 missing. That gives 5 real samples, then 10 substitutes
		// at indices 5..14 repeating 35000 with 2 in bits 8 and up, then the 5 new ones: 20 in
		// all.
		assertEquals(20, count());
		for (int i = 5; i < 15; i++) {
			assertEquals(volts(35000), value(i)[0]);
			assertEquals(2, value(i)[4] >> 8);
		}
		assertEquals(volts(36000), value(15)[0]);
		assertEquals(0, value(15)[4]);
	}

	/** A stream packet with this counter and value on every channel. */
	private static byte[] packet(int counter, int value) {
		// 59 bytes: a length byte of 58 counts the rest, 8 header bytes (addresses, 0xd1, counter,
		// trigger and toggle, offsets), then five 10-byte frames of SFD, 0x0F and four big-endian
		// values.
		byte[] p = new byte[59];
		p[0] = 58;
		p[2] = 0x20;
		p[4] = 0x21;
		p[5] = (byte) 0xd1;
		p[6] = (byte) counter;
		for (int s = 0; s < 5; s++) {
			p[9 + 10 * s] = (byte) 0xA5;
			p[10 + 10 * s] = 0x0F;
			for (int c = 0; c < 4; c++) {
				p[11 + 10 * s + 2 * c] = (byte) (value >> 8);
				p[12 + 10 * s + 2 * c] = (byte) value;
			}
		}
		return p;
	}

	@Test
	void readerRestartsAStreamThatStopsWhileRecordingAndStopsOneOutside() throws Exception {
		connect("35000 35000 35000 35000");
		enobio.getEngine().setState(1);
		waitFor(() -> count() >= 5);

		// Packets outside recording are dropped; unless the reader stops the stream, every one of
		// them comes back as a lost packet once recording goes on.
		enobio.getEngine().setState(2);
		// At 20 ms a packet, 1500 ms is about 75 packets. A limit of 150 substitutes means fewer
		// than 30 packets were lost.
		Thread.sleep(1500);
		int n = count();
		enobio.getEngine().setState(1);
		waitFor(() -> count() >= n + 5 && value(count() - 1)[4] == 0);
		int filled = 0;
		for (int i = n; i < count(); i++)
			filled += value(i)[4] >> 8 == 2 ? 1 : 0;
		assertTrue(filled < 150, filled + " substitute samples");
	}

	@Test
	void readerTakesABacklogLargerThanItsBufferWithoutLoss() throws Exception {
		samples("35000 35000 35000 35000");
		Device device = Device.listDevices()[0];
		device.open();
		device.write(new byte[] {(byte) 0xd1});
		// About 80 packets of 59 bytes, roughly 4720, pile up unread, which is more than the 4096
		// the next line requires.
		Thread.sleep(1600);
		assertTrue(device.getReceiveQueueStatus() > 4096);
		enobio = new Enobio(this);
		enobio.getEngine().setID(0x21);
		enobio.getEngine().setState(1);
		// A separate Reader on the already open device takes the whole backlog. No errors and no
		// substitute status in the first 400 values mean nothing was dropped.
		Reader reader = new Reader(enobio.getEngine());
		reader.setDevice(device);
		reader.activate(true);
		reader.start();
		waitFor(() -> count() >= 400);
		device.write(new byte[] {(byte) 0xd0});
		assertEquals(List.of(), errors);
		for (int i = 0; i < 400; i++)
			assertEquals(0, value(i)[4] >> 8, "substitute sample " + i);
	}

	@Test
	void storedSettingsComeBackInTheNextEnobio() throws Exception {
		File file = new File(Enobio.class.getClassLoader().getResource("advanced.properties").toURI());
		// closeAction rewrites advanced.properties on the classpath, so its bytes are restored in
		// the finally block.
		byte[] before = Files.readAllBytes(file.toPath());
		try {
			enobio = new Enobio(this);
			enobio.setFilter(true);
			enobio.setHpfc3(true);
			enobio.closeAction();
			Enobio next = new Enobio(this);
			assertTrue(next.getFilter());
			assertTrue(next.getHpfc3());
			assertFalse(next.getChk1());
		} finally {
			Files.write(file.toPath(), before);
		}
	}

	@Test
	void exampleRecordsAndOffActionEndsTheProcess() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		Process p = new ProcessBuilder(java, "-cp", "target/classes", "-Denobio.samples=example/samples.txt",
				"example/EnobioExample.java", "1").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("info: ret onAction:0"));
		assertTrue(out.contains("\n20599 20995 21027 20665 65536\n"), out);

		// Without the property the example finds no device, and its state check exits before
		// startAction, so no trigger sample is printed.
		p = new ProcessBuilder(java, "-cp", "target/classes", "example/EnobioExample.java", "1")
				.redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out.contains("error: No Enobio device found"), out);
		assertFalse(out.contains("65536"), out);
	}
}
