package com.ftdichip.ftd2xx;

/**
 * Stand-in for the FTDI D2XX Java library's exception, for builds without that library. It
 * carries only a message.
 */
public class FTD2xxException extends Exception {

	/**
	 * Instantiates a new exception.
	 *
	 * @param message	what went wrong
	 */
	public FTD2xxException(String message) {
		super(message);
	}
}
