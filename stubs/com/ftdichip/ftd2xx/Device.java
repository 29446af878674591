package com.ftdichip.ftd2xx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the FTDI D2XX Java library's device, for machines without the USB radio dongle and
 * the Enobio headset. It plays both in process: it answers the engine's ID, version and channel
 * requests, and between the start and stop commands it streams 0xd1 packets whose samples are
 * read in order, and looped, from the file named by the system property {@link #SAMPLES}. Each
 * line of that file holds four raw channel values 0..65535 and an optional fifth column, the
 * hardware trigger 0/1. Without the property no device is listed.
 */
public class Device {

	/** the system property naming the samples file */
	public static final String SAMPLES = "enobio.samples";
	/** the ID, version and radio channel of the headset */
	private static final int ID = 0x21, VERSION = 3, CHANNEL = 11;
	/** the start of a frame, the samples per packet and the ms between packets */
	private static final int SFD = 0xA5, SAMPLES_PER_PACKET = 5, PERIOD = 20;

	/** the samples file */
	private final String file;
	/** the samples: four channels and the trigger */
	private List<int[]> samples;
	/** the bytes waiting to be read by the host */
	private final ArrayDeque<Byte> queue = new ArrayDeque<>();
	/** the offset subtracted from each channel */
	private final int[] offset = new int[4];
	/** the timer that sends the packets */
	private Timer timer;
	private boolean streaming;
	/** the next sample, the sequence counter, the toggle bit and the offset command counter */
	private int next, counter, toggle, offsets;

	private Device(String file) {
		this.file = file;
	}

	/**
	 * Lists the connected devices.
	 *
	 * @return one device when the samples property is set, none otherwise
	 */
	public static Device[] listDevices() {
		String file = System.getProperty(SAMPLES);
		return file == null ? new Device[0] : new Device[] {new Device(file)};
	}

	/**
	 * Opens the device: reads the samples and powers the headset.
	 *
	 * @throws FTD2xxException	if the samples file cannot be read
	 */
	public synchronized void open() throws FTD2xxException {
		samples = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(file))) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length >= 4)
					samples.add(new int[] {Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]),
							Integer.parseInt(cols[3]), cols.length > 4 ? Integer.parseInt(cols[4]) : 0});
			}
		} catch (IOException e) {
			throw new FTD2xxException("Cannot open the device: " + e.getMessage());
		}
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				packet();
			}
		}, PERIOD, PERIOD);
	}

	/**
	 * @return true once the device is open
	 */
	public synchronized boolean isOpen() {
		return timer != null;
	}

	/**
	 * @return the number of bytes waiting to be read
	 * @throws FTD2xxException	if the device is not open
	 */
	public synchronized long getReceiveQueueStatus() throws FTD2xxException {
		checkOpen();
		return queue.size();
	}

	/**
	 * Reads waiting bytes.
	 *
	 * @return the number of bytes read
	 * @throws FTD2xxException	if the device is not open
	 */
	public synchronized int read(byte[] b, int off, int len) throws FTD2xxException {
		checkOpen();
		int n = 0;
		while (n < len && !queue.isEmpty())
			b[off + n++] = queue.poll();
		return n;
	}

	/**
	 * Drops the waiting bytes.
	 *
	 * @throws FTD2xxException	if the device is not open
	 */
	public synchronized void purgeReceiveBuffer() throws FTD2xxException {
		checkOpen();
		queue.clear();
	}

	/**
	 * Sends bytes to the headset, which carries out the commands in them. Zero bytes between
	 * commands are ignored.
	 *
	 * @throws FTD2xxException	if the device is not open
	 */
	public synchronized void write(byte[] b) throws FTD2xxException {
		checkOpen();
		for (int i = 0; i < b.length; i++) {
			int command = b[i] & 0xff;
			switch (command) {
			case 0xcf:
				reply(command, 0, ID);
				break;
			case 0xc0:
				reply(command, VERSION);
				break;
			case 0xc4:
				reply(command, CHANNEL);
				break;
			case 0xd1:
				streaming = true;
				break;
			case 0xd0:
				streaming = false;
				break;
			case 0xe1:
			case 0xe2:
				// offset (0xe1) or auto-offset step (0xe2): channel, then a signed big-endian value
				int value = (short) ((b[i + 2] << 8) | (b[i + 3] & 0xff));
				offset[b[i + 1]] = (command == 0xe1 ? 0 : offset[b[i + 1]]) + value;
				toggle ^= 1;
				offsets++;
				i += 3;
				break;
			}
		}
	}

	private void checkOpen() throws FTD2xxException {
		if (timer == null)
			throw new FTD2xxException("Device not open");
	}

	/** Queues a packet: the length byte, the addresses, the command and its values. */
	private void reply(int command, int... values) {
		int[] header = {5 + values.length, 0x00, ID - 1, 0x00, ID, command};
		for (int v : header)
			queue.add((byte) v);
		for (int v : values)
			queue.add((byte) v);
	}

	/** Queues the next stream packet while streaming. */
	private synchronized void packet() {
		if (!streaming)
			return;
		int[] frames = new int[SAMPLES_PER_PACKET * 10];
		int trigger = 0;
		for (int s = 0; s < SAMPLES_PER_PACKET; s++) {
			int[] sample = samples.get(next++ % samples.size());
			trigger |= sample[4];
			frames[s * 10] = SFD;
			frames[s * 10 + 1] = 0x0F;
			for (int c = 0; c < 4; c++) {
				int v = Math.max(0, Math.min(0xffff, sample[c] - offset[c]));
				frames[s * 10 + 2 + 2 * c] = v >> 8;
				frames[s * 10 + 3 + 2 * c] = v;
			}
		}
		int[] header = {8 + frames.length, 0x00, ID - 1, 0x00, ID, 0xd1, counter++ & 0xff, (trigger << 7) | toggle, offsets};
		for (int v : header)
			queue.add((byte) v);
		for (int v : frames)
			queue.add((byte) v);
	}
}
