package com.qualeno.component.sensor.enobio;

/**
 * Interface Enobio that allows the communication with a GUI.
 * 
 *
 */
public interface IEnobio {
	
	/**
	 * Method to receive the new values from the Enobio engine.
	 * 
	 * @param ch1	value on channel 1
	 * @param ch2	value on channel 2
	 * @param ch3	value on channel 3
	 * @param ch4	value on channel 4
	 * @param status	packed value containing: HardwareTrigger (from bit 16), Vctrl (bits 8-15), status of the 4 EEG channels (2 bits each, bits 0-7)
	 */
	public void newValues(int ch1, int ch2, int ch3, int ch4, int status);

	/**
	 * Method to report information, latency, setting, ...
	 * 
	 * @param strInfo	information String
	 */
	public void reportInfo(String strInfo);
	
	/**
	 * Method to report possible exceptions. 
	 * 
	 * @param strInfo	String with the exception
	 */
	public void reportError(String strInfo);
}
