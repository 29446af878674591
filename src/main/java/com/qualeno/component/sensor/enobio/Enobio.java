package com.qualeno.component.sensor.enobio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Ties the engine, the view and the advanced settings together. The constructor pushes every
 * stored flag to the engine, and closeAction collects the flags back into the properties.
 */
public class Enobio {

	/**
	 * Reader checks this flag to decide whether to report queue sizes around a purge.
	 */
	public static boolean DEBUG = false;
	/** the engine which handles all the communication and data acquisition */
	private Engine engine;
	/** the view of the application */
	private IEnobio iEnobio;
	/** the advanced settings */
	private Advanced advanced;
	/** the various advanced settings as properties */
	private Properties settings;

	/**
	 * The ordinal of each value (0, 1, 2) is sent as a 2-bit code in sendValues. Reordering the
	 * constants changes what the view receives, and four constants is the most the field can hold.
	 */
	public enum Status{ NON_CALIBRATED, CALIBRATING, CALIBRATED};
	
	/** the calibration status of the EEG on channel 1 */
	private Status statusCh1 = Status.NON_CALIBRATED;
	/** the calibration status of the EEG on channel 2 */
	private Status statusCh2 = Status.NON_CALIBRATED;
	/** the calibration status of the EEG on channel 3 */
	private Status statusCh3 = Status.NON_CALIBRATED;
	/** the calibration status of the EEG on channel 4 */
	private Status statusCh4 = Status.NON_CALIBRATED;
	
	/**
	 * Instantiates a new enobio
	 */
	public Enobio(IEnobio iEnobio) {
		
		this.iEnobio = iEnobio;
		// The engine must exist before any Advanced setter runs below, because those setters
		// forward straight to it.
		engine = new Engine();
		engine.setGUI(this);
		
		advanced = new Advanced(this);
			
		/* Load the user settings */
		settings = new Properties();
		// advanced.properties is read from the class path. Only IOException is caught, so the file
		// must be present for construction to go on.
		try (InputStream istream = getClass().getClassLoader().getResourceAsStream("advanced.properties")) {
			settings.load(istream);	
		} catch (IOException e) {e.printStackTrace();}
		
		// Every key read here must exist, because getProperty returns null for a missing key and
		// the equals call then throws. Any value other than "1" turns the flag off.
		if(settings.getProperty("filter").equals("1"))
			advanced.filter(true);
		else
			advanced.filter(false);
		
		if(settings.getProperty("timestamp").equals("1"))
			advanced.includeTimeStamp(true);
		else
			advanced.includeTimeStamp(false);
	
		if(settings.getProperty("edf").equals("1"))
			advanced.toExport(true);
		else
			advanced.toExport(false);
		
		// setChk1 already forwards to calibrateChannel, so the engine receives this value twice.
		// The same holds for the other channels and the HPF keys below.
		if(settings.getProperty("ch1").equals("1")) {
			advanced.setChk1(true);
			calibrateChannel(0, true);
		} else {
			advanced.setChk1(false);
			calibrateChannel(0, false);
		}
		if(settings.getProperty("ch2").equals("1")) {
			advanced.setChk2(true);
			calibrateChannel(1, true);
		} else {
			advanced.setChk2(false);
			calibrateChannel(1, false);
		}
		if(settings.getProperty("ch3").equals("1")) {
			advanced.setChk3(true);
			calibrateChannel(2, true);
		} else {
			advanced.setChk3(false);
			calibrateChannel(2, false);
		}
		if(settings.getProperty("ch4").equals("1")) {
			advanced.setChk4(true);
			calibrateChannel(3, true);
		} else {
			advanced.setChk4(false);
			calibrateChannel(3, false);
		}
		
		if(settings.getProperty("hpfC1").equals("1")) { 
			advanced.setHPFC1(true);
			hpfChannel(0,true);
		} else {
			advanced.setHPFC1(false);
			hpfChannel(0,false);
		}
		if(settings.getProperty("hpfC2").equals("1")) {
			advanced.setHPFC2(true);
			hpfChannel(1,true);
		} else {
			advanced.setHPFC2(false);
			hpfChannel(1,false);
		}
		if(settings.getProperty("hpfC3").equals("1")) {
			advanced.setHPFC3(true);
			hpfChannel(2,true);
		} else {
			advanced.setHPFC3(false);
			hpfChannel(2,false);
		}
		if(settings.getProperty("hpfC4").equals("1")) {
			advanced.setHPFC4(true);
			hpfChannel(3,true);
		} else {
			advanced.setHPFC4(false);
			hpfChannel(3,false);
		}
		// These three entries must be decimal integers; parseInt throws NumberFormatException on a
		// missing or non-numeric entry.
		engine.setMaxValue(Integer.parseInt(settings.getProperty("maxDigValue")));
		engine.setMinValue(Integer.parseInt(settings.getProperty("minDigValue")));
		engine.setStepSize(Integer.parseInt(settings.getProperty("step")));
	}

	/**
	 * Prints an information message.
	 * 
	 * @param strInfo
	 *            the message
	 */
	public void reportInfo(String strInfo) {
		iEnobio.reportInfo(strInfo);
	}
	/**
	 * Prints an error message.
	 * 
	 * @param strError
	 *            The message
	 */
	public void reportError(String strError) {
		iEnobio.reportError(strError);
	}

	
	/**
	 * Method that listens for new values when streaming.
	 * 
	 * @param ch1	EEG data on channel 1
	 * @param ch2	EEG data on channel 2
	 * @param ch3	EEG data on channel 3
	 * @param ch4	EEG data on channel 4
	 * @param vctrl	recorded Vctrl
	 * @param hwTrigger	transmitted hardware trigger
	 */
	public void sendValues(int ch1, int ch2, int ch3, int ch4, int vctrl, int hwTrigger) {
		
		// Bits 0-1 hold the channel 1 status, 2-3 channel 2, 4-5 channel 3, 6-7 channel 4, 8-15
		// vctrl, and bit 16 upward hwTrigger. vctrl must fit in 0 to 255 or it spills into the
		// trigger bits. Example: hwTrigger 1, vctrl 3, channel 1 CALIBRATED and the rest
		// NON_CALIBRATED give 65536 + 768 + 2 = 66306.
		iEnobio.newValues(ch1, ch2, ch3, ch4, (hwTrigger<<16)|(vctrl<<8)|(statusCh4.ordinal()<<6)|(statusCh3.ordinal()<<4)|(statusCh2.ordinal()<<2)|(statusCh1.ordinal()));
	}

	/**
	 * Method that sets the calibration status of the EEG on each channel.
	 */
	public void setStatus(int ch, Status s){
		// Channels outside 0 to 3 are ignored without any error.
		switch(ch){
		case 0:
			statusCh1 = s;
			break;
		case 1:
			statusCh2 = s;
			break;
		case 2:
			statusCh3 = s;
			break;
		case 3:
			statusCh4 = s;
			break;	
		}
	}
	
	public int getCoefLength() {
		return engine.getCoefLength();
	}
	
	public void setHpfc1(boolean b) { this.advanced.setHPFC1(b); this.hpfChannel(0,b); }
	public boolean getHpfc1(){ return advanced.getHPFC1(); }
	public void setHpfc2(boolean b) { this.advanced.setHPFC2(b); this.hpfChannel(1,b); }
	public boolean getHpfc2() { return advanced.getHPFC2(); }
	public void setHpfc3(boolean b) { this.advanced.setHPFC3(b); this.hpfChannel(2,b); }
	public boolean getHpfc3() { return advanced.getHPFC3(); }
	public void setHpfc4(boolean b) { this.advanced.setHPFC4(b); this.hpfChannel(3,b); }
	public boolean getHpfc4() { return advanced.getHPFC4(); }
	
	public boolean getChk1(){ return advanced.getChk1(); }
	public void setChk1(boolean b) { this.advanced.setChk1(b); this.calibrateChannel(0, b); }
	public boolean getChk2(){ return advanced.getChk2(); }
	public void setChk2(boolean b) { this.advanced.setChk2(b); this.calibrateChannel(1, b); }
	public boolean getChk3(){ return advanced.getChk3(); }
	public void setChk3(boolean b) { this.advanced.setChk3(b); this.calibrateChannel(2, b); }
	public boolean getChk4(){ return advanced.getChk4(); }
	public void setChk4(boolean b) { this.advanced.setChk4(b); this.calibrateChannel(3, b); }
	
	public int getMaxDigVal() { return engine.getMaxValue(); }
	public void setMaxDigVal(int value) { engine.setMaxValue(value); }
	public int getMinDigVal() { return engine.getMinValue(); }
	public void setMinDigVal(int value) { engine.setMinValue(value); }
	
	public boolean getFilter() { return advanced.filter(); }
	public void setFilter(boolean b) { advanced.filter(b); }
	
	public boolean includeTimeStamp() { return advanced.includeTimeStamp(); }
	public boolean toExport() { return advanced.toExport(); }
	
	/**
	 * Method to stop the recording and store the current settings.
	 */
	public void closeAction() {
		// Stopping first ends acquisition before the flags are collected.
		stopAction();
		quit();	
	}
	
	  /* Stop the acquisition if the engine is recording (state 1) and set it to state 2 */
	  public void stopAction(){
		  // Only state 1 is acted on. clear runs before stop, and the engine is then left in state
		  // 2.
		  if(engine.getState()==1){
			  clear();
			  engine.stop();
			  engine.setState(2);
		  }
	  }
	  
	  /* Store the current advanced settings in the properties and write them to advanced.properties. */ 
	  private void quit() {
		// The keys and the "1"/"0" encoding must match those the constructor reads back.
		if(advanced.filter())
    		settings.setProperty("filter","1");
    	else settings.setProperty("filter","0");
    	
    	if(advanced.includeTimeStamp())
    		settings.setProperty("timestamp","1");
    	else settings.setProperty("timestamp","0");
    	
    	if(advanced.toExport())
    		settings.setProperty("edf","1");
    	else settings.setProperty("edf","0");
    	
    	if(advanced.getChk1())
    		settings.setProperty("ch1","1");
    	else settings.setProperty("ch1","0");
    	if(advanced.getChk2())
    		settings.setProperty("ch2","1");
    	else settings.setProperty("ch2","0");
    	if(advanced.getChk3())
    		settings.setProperty("ch3","1");
    	else settings.setProperty("ch3","0");
    	if(advanced.getChk4())
    		settings.setProperty("ch4","1");
    	else settings.setProperty("ch4","0");
    	
    	if(advanced.getHPFC1())
    		settings.setProperty("hpfC1","1");
    	else settings.setProperty("hpfC1","0");
    	if(advanced.getHPFC2())
    		settings.setProperty("hpfC2","1");
    	else settings.setProperty("hpfC2","0");
    	if(advanced.getHPFC3())
    		settings.setProperty("hpfC3","1");
    	else settings.setProperty("hpfC3","0");
    	if(advanced.getHPFC4())
    		settings.setProperty("hpfC4","1");
    	else settings.setProperty("hpfC4","0");
    	
    	try (OutputStream ostream = new FileOutputStream(new File(getClass().getClassLoader().getResource("advanced.properties").toURI()))) {
    		settings.store(ostream, null);
    	} catch (Exception e) {e.printStackTrace();}
	  }
	  
	  /* Set the offset and the reference value of a channel in the engine. */
	  public void setOffset(int ch, int value){
		  // Offset and reference both get the same value. Unlike saveOffset, this reaches the
		  // engine.
		  this.engine.setOffset(ch, value);
		  engine.setReference(ch, value);
	  }
		
	  public void saveOffset(int place, int val) {
		  // Only stores the value in Advanced; the engine keeps its current offset.
		  this.advanced.setOffset(place, val);
	  }
	  
	  /* Start connection with the device */
	  public void onAction(){
		  reportInfo("onAction");
		  int ret = engine.open();
		  reportInfo("ret onAction:"+ret);
	  }
	  
	  /* Stop the connection with the device after turning off acquisition */
	  public void offAction(){	  
		  // stopAction moves to state 2 only when recording. Setting it again here puts the engine
		  // in state 2 in every case before closing.
		  stopAction();
		  engine.setState(2);
		  engine.close();
	  }
	  
	  /* Start the data acquisition */
	  public void startAction(){
		  clear();
		  // State 1 is set before start so that the Reader parses the first bytes that arrive; in
		  // any other state it drops them.
		  engine.setState(1);
		  engine.start();
	  }
	  
	  /**
	   *  Activate or deactivate the calibration of a channel
	   *
	   * @param     channel is the id of the channel
	   * @param     status is true if the channel must be calibrated
	   */
	  public void calibrateChannel(int channel, boolean status){
		  engine.calibrateChannel(channel,status);
	  }
	    
	  /**
	   *   Activate or deactivate the  High Pass Filter of a channel
	   *
	   * @param   channel is the single channel to apply this.       
	   * @param   status is true if Channel High Pass Filter must be turn to activated mode.
	   *          False if Channel High Pass Filter must be turn to deactivated mode.
	   */
	  public void hpfChannel(int channel, boolean status){
		  engine.hpfChannel(channel,status);
	  }
	  
	  public void setMinValue(int a){
		 engine.setMinValue(a);
	  }
	  
	  public void setMaxValue(int a){
		 engine.setMaxValue(a);
	  }
	  
	  public void clear() {
		  engine.sendZeros();
	  }
	  
	  /** 
	   * Method that returns the used engine */
	  public Engine getEngine() { return engine; }
}
