package com.qualeno.component.sensor.enobio;

/**
 * Class Advanced holds the advanced settings of the application
 * <code>Enobio</code>. Its initial state is loaded from the properties file
 * advanced.properties.
 *
 */
public class Advanced {
	
	/**
	 * Every HPF and calibrate setter forwards its new value to this application at once, so it
	 * must be set before any setter is called. Channel k of these setters maps to index k-1, e.g.
	 * setHPFC3 sends index 2.
	 */
	private Enobio enobio;
	/** Array to hold the offset values on every channel. */
	private int [] offCh;
	/** The timestamp status. */
	private boolean tsChk;
	/** The export to EDF status. */
	private boolean edfChk;
	/** The filter status. */
	private boolean filterChk;
	/** The HPF on channel 1 status. */
	private boolean hpfC1;
	/** The HPF on channel 2 status. */
	private boolean hpfC2;
	/** The HPF on channel 3 status. */
	private boolean hpfC3;
	/** The HPF on channel 4 status. */
	private boolean hpfC4;
	/** The calibrate on channel 1 status */
	private boolean chkC1;
	/** The calibrate on channel 2 status */
	private boolean chkC2;
	/** The calibrate on channel 3 status */
	private boolean chkC3;
	/** Ths calibrate on channel 4 status */
	private boolean chkC4;
	
	/**
	 * Constructor of the class. Initialize the values for the different
	 * status.
	 * 
	 * @param	e	the application
	 */
	public Advanced(Enobio e){
		enobio = e;
		// Four channels, indices 0 to 3. Every offset starts at 0 until setOffset stores one.
		offCh = new int[4];
	}

	/**
	 * Method to get the offset value for Channel number ch.
	 * 
	 * @param	ch	Channel number from 0 to 3
	 * @return	the actual offset value
	 */
	public int getOffset(int ch) { 
		// Channels 0 to 3 return the stored value, or 0 if none was set. Any other channel gets
		// 512 instead of an exception.
		if(ch>=0 && ch<4)
			return offCh[ch];
		else return 512;
	}

	/**
	 * Method to set the offset value.
	 *  
	 * @param	ch	Channel number from 0 to 3
	 * @param	val	the offset value
	 */
	public void setOffset(int ch, int val) { 
		// An out-of-range channel is ignored without any error, so a bad index leaves all offsets
		// unchanged.
		if(ch>=0 && ch<4)
			offCh[ch] = val;
	}

	/**
	 * Method to see whether the timestamp is on.
	 *  
	 * @return	the status of the timestamp
	 */
	public boolean includeTimeStamp(){  return tsChk; }
	
	/**
	 * Method to set the timestamp status.
	 *  
	 * @param b	the timestamp state
	 */
	public void includeTimeStamp(boolean b){ tsChk = b; }
	
	/**
	 * Method to see whether the export to EDF is on.
	 *  
	 * @return	the status of the EDF
	 */
	public boolean toExport(){  return edfChk; }
	
	/**
	 * Method to set the EDF status.
	 *  
	 * @param b	the value for the EDF status
	 */
	public void toExport(boolean b){ edfChk = b; }
	
	/**
	 * Method to know wheter the filter is on.
	 *  
	 * @return	the status of the filter
	 */
	public boolean filter(){ return filterChk; }
	
	/**
	 * Method to set the filter status.
	 *  
	 * @param b the value for the filter status
	 */
	public void filter(boolean b){ filterChk = b; }
	
	/**
	 * Method to know wheter the HPF on channel 1 is on.
	 *  
	 * @return	the status of the hpfC1
	 */
	public boolean getHPFC1() {return hpfC1;}
	
	/**
	 * Method to set the HPF on channel 1 status.
	 *  
	 * @param b the value for the HPF status
	 */
	public void setHPFC1(boolean b) { hpfC1 = b; enobio.hpfChannel(0, hpfC1); }
	
	/**
	 * Method to know wheter the HPF on channel 2 is on.
	 *  
	 * @return	the status, on or off, of the hpfC2
	 */
	public boolean getHPFC2() {return hpfC2;}
	
	/** 
	 * Method to set the HPF channel 2 status.
	 *  
	 * @param b	the value for the HPF filter status
	 */
	public void setHPFC2(boolean b) { hpfC2 = b; enobio.hpfChannel(1, hpfC2); }
	
	/**
	 * Method to know wheter the HPF on channel 3 is on.
	 *  
	 * @return	the status, on or off, of the hpfC3
	 */
	public boolean getHPFC3() {return hpfC3;}
	
	/**
	 * Method to set the HPF on channel 3 status
	 *  
	 * @param b	the HPF on channel 3 status
	 */
	public void setHPFC3(boolean b) { hpfC3 = b; enobio.hpfChannel(2, hpfC3); }
	
	/**
	 * Method to know wheter the HPF on channel 4 is on.
	 *  
	 * @return	the status, on or off, of the hpfC4
	 */
	public boolean getHPFC4() {return hpfC4;}
	
	/**
	 * Method to set the HPF on channel 4 status
	 *  
	 * @param b	the HPF on channel 4 status
	 */
	public void setHPFC4(boolean b) { hpfC4 = b; enobio.hpfChannel(3, hpfC4); }
	
	/**
	 * Method to know wheter the calibrate on channel 1 is on.
	 *  
	 * @return	the calibrate status, on or off, of the chkC1
	 */
	public boolean getChk1() {return chkC1;}
	
	/**
	 * Method to set the calibrate status on channel 1.
	 *  
	 * @param b	the calibrate on channel 1 status
	 */
	public void setChk1(boolean b) { chkC1 = b; enobio.calibrateChannel(0,chkC1); }
		
	/**
	 * Method to know wheter the calibrate on channel 2 is on.
	 *  
	 * @return	the calibrate status, on or off, of the chkC2
	 */
	public boolean getChk2() {return chkC2;}
	
	/**
	 * Method to set the calibrate status on channel 2.
	 *  
	 * @param b	the calibrate on channel 2 status
	 */
	public void setChk2(boolean b) { chkC2 = b; enobio.calibrateChannel(1,chkC2); }
	
	/**
	 * Method to know wheter the calibrate on channel 3 is on.
	 *  
	 * @return	the calibrate status, on or off, of the chkC3
	 */
	public boolean getChk3() {return chkC3;}
	
	/**
	 * Method to set the calibrate status on channel 3.
	 *  
	 * @param b	the calibrate on channel 3 status
	 */
	public void setChk3(boolean b) { chkC3 = b; enobio.calibrateChannel(2,chkC3); }
	
	/**
	 * Method to know wheter the calibrate on channel 4 is on.
	 *  
	 * @return	the calibrate status, on or off, of the chkC4
	 */
	public boolean getChk4() {return chkC4;}
	
	/**
	 * Method to set the calibrate status on channel 4.
	 *  
	 * @param b	the calibrate on channel 4 status
	 */
	public void setChk4(boolean b) { chkC4 = b; enobio.calibrateChannel(3,chkC4); }

}
