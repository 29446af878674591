package com.qualeno.component.sensor.enobio;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that reads the bytes from the Enobio device and passes them to the
 * parser, both while connecting and while recording.
 * 
 *
 */
public class Reader extends Thread {

	/** the engine */
	private Engine engine;
	/** the device */
	private Device device;
	/** the byte array to store the received information */
	private byte[] rx;
	/** the engine parser */
	private Parser parser;
	/**
	 * Both flags are shared across threads. active is set through activate, and running is written
	 * by the timer thread and read through isRunning.
	 */
	private volatile boolean running;
	private volatile boolean active;
	private long stoppedCount;
	private long streamingCount;
	private long startTimeStop;
	private long startTimeStream;
	private long timeout;
	
	/**
	 * A counter advances at most once per WAIT ms, so TIMEOUT counts span at least 100 ms. timeout
	 * grows by TIMEOUT*WAIT = 100 per cycle, so passing 10000 takes 101 cycles, about 10 s.
	 */
	private static final int TIMEOUT = 10;
	private static final int WAIT = 10;
	
	private Timer timer;
	
	private long noBytes;
	
	/**
	 * Instantiates a new reader.
	 *
	 * @param e
	 *            communication engine
	 */
	public Reader(Engine e) {
		running = false;
		engine = e;
		parser = e.getParser();
		rx = new byte[4096];
		active = false;
		stoppedCount = 0;
		streamingCount = 0;
		startTimeStop = 0;
		startTimeStream = 0;
		timeout = 0;
	}

	/**
	 * Sets the parser.
	 *
	 * @param p
	 *            the parser
	 */
	public void setParser(Parser p) {
		parser = p;
	}

	/**
	 * Sets the device.
	 *
	 * @param d
	 *            the device
	 */
	public void setDevice(Device d) {
		device = d;
	}
	
	/**
	 * Activates or deactivates the reader thread.
	 */
	public void activate(boolean state) {
		active = state;
	}
	
	/**
	 * Checks if the reader is running
	 * 	@return true if the reader is running
	 */
	public boolean isRunning() {
		return running;
	}

	/*
	 * The main reading thread. It schedules a timer task that reads the
	 * available bytes from the device and passes them to the parser.
	 */
	public void run() {
		/* The timer provides timely readings. */
		timer = new Timer();
		// The task runs on the Timer's own thread every 1 ms from now. This Reader thread ends as
		// soon as the task is scheduled.
		timer.schedule(new TimerTask(){
			public void run() {
				// An exception escaping a TimerTask cancels the whole Timer, so device exceptions
				// are caught here and the next tick still runs.
				try{		
					// While inactive the queue is left unread, so bytes wait in the device until
					// the reader is activated again.
					if(active){
					/*	If the Reader thread is not active, e.g. because we
					 	want to discard all data from the receive buffer,
					 	we simply do nothing.
					 */
						running = true;
						if (device.isOpen()){
							// At most rx.length bytes are read a tick; the rest waits for the next one.
							noBytes = Math.min(device.getReceiveQueueStatus(), rx.length);
							
							/*	The 1st condition is only true during
								the connection state (no ID yet or state 4)
								and will read all connection messages. When
								data is streaming, we only read it whenever
								there is some.
							 */
							if (((engine.getEnobioID() == 0) || (engine.getState() == 4)) && noBytes != 0) {
								try{
									device.read(rx, 0,(int) noBytes);
								}
								catch (Exception e){
									device.purgeReceiveBuffer();
									// Zeroing noBytes keeps stale bytes in rx from being parsed
									// after a failed read.
									noBytes = 0;
									engine.getGUI().reportError("Exception reading!!!!!!!!!!!!!!");
									engine.getGUI().reportError(e.getMessage());
								}
								for(int i = 0; i < noBytes; i++){
									parser.parseSIPP(rx[i]);
								}
							} else {
								// Guard to prevent hanging of the program if no bytes are coming
								if (noBytes != 0) {
				    				/*	Method that handles the reading of the data
				    					from the serial buffer while recording
				    				 */
									if(streamingCount < TIMEOUT && (System.currentTimeMillis() - startTimeStream > WAIT)){
										startTimeStream = System.currentTimeMillis();
										streamingCount++;
										// Incoming data resets the idle count.
										stoppedCount = 0;
									} else if(streamingCount == TIMEOUT )
										streamingCount = 0;
									try{
										device.read(rx, 0,(int) noBytes);
									} catch (Exception e) {
										if(Enobio.DEBUG) {
											engine.getGUI().reportInfo("# bytes before purging="+noBytes);
										}
										device.purgeReceiveBuffer();
										if(Enobio.DEBUG) {
											engine.getGUI().reportInfo("# bytes after purging="+device.getReceiveQueueStatus());
										}
										noBytes = 0;
										engine.getGUI().reportError(e.getMessage());
									}
									// Bytes outside state 1 are read and dropped. A parsed batch
									// resets the accumulated timeout.
									if (engine.getState() == 1){
										timeout = 0;
										for(int i = 0; i < noBytes; i++){
											parser.parseSIPP(rx[i]);
										}						
									} else if(streamingCount == TIMEOUT ){
										/* Data is coming while not recording: stop the streaming */
										engine.sendZeros();
				    					engine.stop();
				    					timeout += (streamingCount*WAIT);
				    					streamingCount = 0;
				    					startTimeStream = System.currentTimeMillis();
				    					
				    					// After about 10 s of repeated stops or restarts, the
				    					// engine is forced into state 2.
				    					if(timeout > 10000){
				    						engine.setState(2);
				    						engine.setPreviousState(2);
				    						timeout = 0;
				    					}
								    }
								}
								else {
									/*
				    				 * No bytes received: count the idle periods
				    				 */
									if(stoppedCount < TIMEOUT && (System.currentTimeMillis() - startTimeStop > WAIT)){
										startTimeStop = System.currentTimeMillis();
										stoppedCount++;
									} else if(stoppedCount == TIMEOUT )
										stoppedCount = 0;
									if(engine.getState() == 1){
										if(stoppedCount == TIMEOUT){
				    						/* No data while recording: restart the streaming */
											streamingCount = 0;
											engine.sendZeros();
											engine.start();
				    						timeout += (stoppedCount*WAIT);
				    						stoppedCount = 0;
				    						startTimeStop = System.currentTimeMillis();
				    						if(timeout > 10000){
				    							engine.setState(2);
				    							engine.setPreviousState(2);
				    							timeout = 0;
				    						}
										}
									}
									else{
										// When idle and not recording, all channels go back to
										// NON_CALIBRATED, and a pending close ends the whole
										// process from this timer thread.
										engine.setPreviousState(2);
										engine.setStatus(0, Enobio.Status.NON_CALIBRATED);
										engine.setStatus(1, Enobio.Status.NON_CALIBRATED);
										engine.setStatus(2, Enobio.Status.NON_CALIBRATED);
										engine.setStatus(3, Enobio.Status.NON_CALIBRATED);
										timeout = 0;
										if(engine.isClosing()){
											System.exit(0);
											}
									}
								}
							}
						}		
					} else running = false;
				}
				catch(FTD2xxException e){
					// Reported once: the reader stays inactive until the next open activates it.
					active = false;
					engine.getGUI().reportError(e.getMessage());
				}
			}
		},0,1);
	}
}
