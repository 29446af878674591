package com.qualeno.component.sensor.enobio;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;

/**
 * Class that handles the communication with the Enobio device: it opens the USB
 * radio dongle, hands it to the reader, sends the commands and holds the state
 * and the settings that the parser and the reader share.
 *
 */
public class Engine {

	/** the command that asks for the ID of the host */
	private static final int GET_ID = 0xcf;
	/** the command that asks for the version */
	private static final int GET_VERSION = 0xc0;
	/** the command that asks for the radio channel */
	private static final int GET_CHANNEL = 0xc4;
	/** the command that starts the streaming */
	private static final int START = 0xd1;
	/** the command that stops the streaming */
	private static final int STOP = 0xd0;
	/** the command that sets the offset of a channel */
	private static final int OFFSET = 0xe1;
	/** the command that adds an auto offset step to a channel */
	private static final int AUTO_OFFSET = 0xe2;
	/** the byte that starts a sample frame */
	private static final byte SFD = (byte) 0xA5;
	/** the zero bytes written ahead of a command */
	private static final int ZEROS = 8;
	/** the ms that open waits for the channel reply */
	private static final int CONNECT_WAIT = 3000;

	/** the application */
	private Enobio gui;
	/** the parser */
	private Parser parser;
	/** the reader */
	private Reader reader;
	/** the device */
	private Device device;
	/** the state: 1 recording, 2 connected, 4 connecting */
	private volatile int state;
	/** the previous state */
	private volatile int previousState;
	/** true once close was called */
	private volatile boolean closing;
	/** the ID, 0 until the ID reply */
	private volatile int id;
	/** the radio channel */
	private int channel;
	/** the version */
	private int version;
	/** the bounds of the calibration window */
	private int maxValue;
	private int minValue;
	/** the calibrate and high-pass flags of the four channels */
	private volatile boolean[] calibrate = new boolean[4];
	private volatile boolean[] hpf = new boolean[4];
	/** the reference and the auto offset step of the four channels */
	private int[] reference = new int[4];
	private int[] offsetValue = new int[4];

	/**
	 * Instantiates a new engine with its parser and reader.
	 */
	public Engine() {
		parser = new Parser(this);
		reader = new Reader(this);
	}

	/**
	 * Opens the first device, starts the reader and asks the headset for its
	 * ID, version and channel.
	 *
	 * @return 0 when connected, 1 with no device, 2 if it won't open, 3 with no reply
	 */
	public int open() {
		Device[] devices = Device.listDevices();
		if (devices.length == 0) {
			gui.reportError("No Enobio device found");
			return 1;
		}
		device = devices[0];
		try {
			device.open();
		} catch (FTD2xxException e) {
			gui.reportError(e.getMessage());
			return 2;
		}
		reader.setDevice(device);
		reader.activate(true);
		if (reader.getState() == Thread.State.NEW)
			reader.start();
		setState(4);
		// The channel reply moves the parser to state 2, so it is asked for last.
		send(GET_ID);
		send(GET_VERSION);
		send(GET_CHANNEL);
		long end = System.currentTimeMillis() + CONNECT_WAIT;
		while (state != 2 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (state != 2) {
			gui.reportError("No reply from the Enobio device");
			return 3;
		}
		gui.reportInfo("Connected: ID " + id + ", version " + version + ", channel " + channel);
		return 0;
	}

	/**
	 * Stops the streaming and marks the engine as closing, so that the reader
	 * ends the process once nothing comes.
	 */
	public void close() {
		stop();
		closing = true;
	}

	/**
	 * Sends the command that starts the streaming.
	 */
	public void start() {
		send(START);
	}

	/**
	 * Sends the command that stops the streaming.
	 */
	public void stop() {
		send(STOP);
	}

	/**
	 * Writes zero bytes ahead of a command.
	 */
	public void sendZeros() {
		write(new byte[ZEROS]);
	}

	/**
	 * Sends a command and its values, one byte each.
	 */
	private void send(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			b[i] = (byte) bytes[i];
		write(b);
	}

	/**
	 * Sends an offset command: the channel and the value, high byte first.
	 */
	private void sendOffset(int command, int ch, int value) {
		send(command, ch, value >> 8, value);
	}

	/**
	 * Writes bytes to the device, if open.
	 */
	private void write(byte[] b) {
		if (device == null)
			return;
		try {
			device.write(b);
		} catch (FTD2xxException e) {
			gui.reportError(e.getMessage());
		}
	}

	/**
	 * @param e	the application
	 */
	public void setGUI(Enobio e) { gui = e; }

	/**
	 * @return the application
	 */
	public Enobio getGUI() { return gui; }

	/**
	 * @return the parser
	 */
	public Parser getParser() { return parser; }

	/**
	 * @return the state: 1 recording, 2 connected, 4 connecting
	 */
	public int getState() { return state; }

	/**
	 * @param s	the state
	 */
	public void setState(int s) { state = s; }

	/**
	 * @param s	the previous state
	 */
	public void setPreviousState(int s) { previousState = s; }

	/**
	 * @return true once close was called
	 */
	public boolean isClosing() { return closing; }

	/**
	 * @return the ID of the Enobio, 0 until it replied
	 */
	public int getEnobioID() { return id; }

	/**
	 * @param i	the ID of the Enobio
	 */
	public void setID(int i) { id = i; }

	/**
	 * @param c	the radio channel
	 */
	public void setChannel(int c) { channel = c; }

	/**
	 * @param v	the version
	 */
	public void setVersion(int v) { version = v; }

	/**
	 * @return the value of the SIPP length byte: 8 header bytes and the sample frames
	 */
	public int getSIPPLength() { return 8 + Parser.samplesPerPacket * 10; }

	/**
	 * @return the byte that starts a sample frame
	 */
	public byte getSFD() { return SFD; }

	/**
	 * @param v	the upper bound of the calibration window
	 */
	public void setMaxValue(int v) { maxValue = v; }

	/**
	 * @return the upper bound of the calibration window
	 */
	public int getMaxValue() { return maxValue; }

	/**
	 * @param v	the lower bound of the calibration window
	 */
	public void setMinValue(int v) { minValue = v; }

	/**
	 * @return the lower bound of the calibration window
	 */
	public int getMinValue() { return minValue; }

	/**
	 * @param s	the auto offset step
	 */
	public void setStepSize(int s) { parser.setStepSize(s); }

	/**
	 * @return the length of the low pass filter
	 */
	public int getCoefLength() { return parser.getCoefLength(); }

	/**
	 * @param ch	the channel, 0 to 3
	 * @param b	true to calibrate it
	 */
	public void calibrateChannel(int ch, boolean b) { calibrate[ch] = b; }

	/**
	 * @param ch	the channel, 0 to 3
	 * @return true if the channel is calibrated
	 */
	public boolean calibrateChannel(int ch) { return calibrate[ch]; }

	/**
	 * @param ch	the channel, 0 to 3
	 * @param b	true to high-pass filter it
	 */
	public void hpfChannel(int ch, boolean b) { hpf[ch] = b; }

	/**
	 * @param ch	the channel, 0 to 3
	 * @return true if the channel is high-pass filtered
	 */
	public boolean hpfChannel(int ch) { return hpf[ch]; }

	/**
	 * Sends the offset of a channel to the headset.
	 *
	 * @param ch	the channel, 0 to 3
	 * @param value	the offset
	 */
	public void setOffset(int ch, int value) { sendOffset(OFFSET, ch, value); }

	/**
	 * @param ch	the channel, 0 to 3
	 * @param value	the reference
	 */
	public void setReference(int ch, int value) { reference[ch] = value; }

	/**
	 * @param ch	the channel, 0 to 3
	 * @param value	the step that doAutoOffset sends
	 */
	public void setOffsetValue(int ch, int value) { offsetValue[ch] = value; }

	/**
	 * Sends the auto offset step of a channel to the headset.
	 *
	 * @param ch	the channel, 0 to 3
	 */
	public void doAutoOffset(int ch) { sendOffset(AUTO_OFFSET, ch, offsetValue[ch]); }

	/**
	 * @param ch	the channel, 0 to 3
	 * @param s	its calibration status
	 */
	public void setStatus(int ch, Enobio.Status s) { gui.setStatus(ch, s); }
}
