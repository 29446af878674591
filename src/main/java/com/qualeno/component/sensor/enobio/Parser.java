/*
 * Turns a byte stream of SIPP frames into four-channel samples for the GUI and drives per-channel
 * offset calibration. parseSIPP takes one byte at a time and walks a header state machine.
 * Configuration replies update the engine, while data frames have their payload copied into
 * sippData and parsed by parseQualenoDatagram, which finds SFD-framed 8-byte samples even when a
 * sample is split across frames. Each sample goes through processData, which decodes, averages,
 * filters, converts and sends it. Gaps shown by the packet counter or by unframed bytes are filled
 * by replaying lastSample, and a header toggle bit paces check(), which steps offsets one channel
 * at a time.
 */
package com.qualeno.component.sensor.enobio;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The Enobio SIPP parser. It has the ability to fill up the blanks when
 * packets are missing. To make this possible, every packet comes with a
 * sequence number. This field is used by this parser to fill up the
 * missing samples.
 */

public class Parser
{
  /** counter used to pace the offset calibration checks */
  int checkCounter = 0;
  

    /** idle state of the SIPP parser */
    private static final short IDLE = 0;

    /** first byte of the SIPP packet = destination most significant byte */
    private static final short SIPP_Destination_MSB = 1;

    /** second byte of the SIPP packet = destination least significant byte */
    private static final short SIPP_Destination_LSB = 2;

    /** third byte of the SIPP packet = source most significant byte */
    private static final short SIPP_Source_MSB = 3;

    /** fourth byte of the SIPP packet = source least significant byte */
    private static final short SIPP_Source_LSB = 4;

    /** fifth byte of the SIPP packet = command byte */
    private static final short SIPP_Command = 5;

    /** sixth byte of the SIPP packet = counter byte */
    private static final short SIPP_Counter = 6;

    /** rest of the SIPP packet contains the Enobio stream */
    private static final short QualenoStream = 7;

    /** state of the SIPP packet after ID config command = most significant byte */
    private static final short SIPP_ID_MSB = 8;

    /** state of the SIPP packet after ID config command = least significant byte */
    private static final short SIPP_ID_LSB = 9;

    /**  state of the SIPP packet after CHANNEL config command */
    private static final short SIPP_CHANNEL = 10;

    /**  state of the SIPP packet after toggle bit */
    private static final short SIPP_Toggle = 11;

    /**  state of the SIPP packet after offset counter */
    private static final short SIPP_Offset_Counter = 12;

    /**  state of the SIPP packet after VERSION config command*/
    private static final short SIPP_VERSION = 13;

    /** Symbolic constant for the 1st byte in the Enobio stream */
    private static final short QualenoStreamChannelMask = 1;

    /** First byte (most significant) of the Enobio packet */
    private static final short Channel1_msb = 2;

    /** Second byte (least significant) of the Enobio packet */
    private static final short Channel1_lsb = 3;

    /** Third byte (most significant) of the Enobio packet */
    private static final short Channel2_msb = 4;

    /** Fourth byte (least significant) of the Enobio packet */
    private static final short Channel2_lsb = 5;

    /** Fifth byte (most significant) of the Enobio packet */
    private static final short Channel3_msb = 6;

    /** Sixth byte (least significant) of the Enobio packet */
    private static final short Channel3_lsb = 7;

    /** Seventh byte (most significant) of the Enobio packet */
    private static final short Channel4_msb = 8;

    /** Eighth byte (least significant) of the Enobio packet */
    private static final short Channel4_lsb = 9;

    /**  the size of the package without the actual enobio data */
    private static final int SIZE = 8;

    /** The size of the packet header that is shared */
    private final short headerSize = 8;

    /**  parameters for the low pass filter*/
    private final double coefs[] =
    {
        -0.00093376863, 0.007987636, 0.0036242685,
        -0.0020211614, -0.0063212109, -0.0035224944, 0.0048577285,
        0.0093952248,
        0.002912959, -0.0092962858, -0.012847616, -0.00060944793,
        0.015923477, 0.016388976,
        -0.0044909844, -0.025775294, -0.019676603, 0.014703404, 0.041695255,
        0.022340188,
        -0.037328975, -0.075618706, -0.024077522, 0.12301996, 0.28666299,
        0.35801692, 0.28666299, 0.12301996,
        -0.024077522, -0.075618706, -0.037328975, 0.022340188, 0.041695255,
        0.014703404, -0.019676603, -0.025775294,
        -0.0044909844, 0.016388976, 0.015923477, -0.00060944793, -0.012847616,
        -0.0092962858, 0.002912959,
        0.0093952248, 0.0048577285, -0.0035224944, -0.0063212109, -0.0020211614,
        0.0036242685, 0.007987636,
        -0.00093376863
    };
    
    /**  parameters for the high pass filter*/
    private final double hpfCoefs[] = 
   {
    	-0.00404844, -0.00413412, -0.00421949, -0.00430459, -0.00438934,
    	-0.00447374, -0.00455773, -0.00464133, -0.00472445, -0.00480711, -0.00488924,
    	-0.00497086, -0.00505189, -0.00513235, -0.00521216, -0.00529134, -0.00536982,
    	-0.00544762, -0.00552465, -0.00560094, -0.00567642, -0.00575111, -0.00582492,
    	-0.00589789, -0.00596993, -0.00604108, -0.00611125, -0.00618047, -0.00624866,
    	-0.00631585, -0.00638197, -0.00644704, -0.00651098, -0.00657383, -0.00663551,
    	-0.00669604, -0.00675536, -0.0068135, -0.00687038, -0.00692602, -0.00698037,
    	-0.00703345, -0.00708519, -0.00713563, -0.00718468, -0.00723239, -0.00727869,
    	-0.00732361, -0.00736708, -0.00740914, -0.00744972, -0.00748886, -0.00752649,
    	-0.00756264, -0.00759726, -0.00763039, -0.00766195, -0.00769199, -0.00772045,
    	-0.00774736, -0.00777267, -0.00779641, -0.00781853, -0.00783907, -0.00785797,
    	-0.00787528, -0.00789093, -0.00790498, -0.00791736, -0.00792812, -0.00793721,
    	-0.00794468, -0.00795046, -0.00795462, -0.0079571, 0.99191, -0.0079571, -0.00795462,
    	-0.00795046, -0.00794468, -0.00793721, -0.00792812, -0.00791736, -0.00790498,
    	-0.00789093, -0.00787528, -0.00785797, -0.00783907, -0.00781853, -0.00779641,
    	-0.00777267, -0.00774736, -0.00772045, -0.00769199, -0.00766195, -0.00763039,
    	-0.00759726, -0.00756264, -0.00752649, -0.00748886, -0.00744972, -0.00740914,
    	-0.00736708, -0.00732361, -0.00727869, -0.00723239, -0.00718468, -0.00713563,
    	-0.00708519, -0.00703345, -0.00698037, -0.00692602, -0.00687038, -0.0068135,
    	-0.00675536, -0.00669604, -0.00663551, -0.00657383, -0.00651098, -0.00644704,
    	-0.00638197, -0.00631585, -0.00624866, -0.00618047, -0.00611125, -0.00604108,
    	-0.00596993, -0.00589789, -0.00582492, -0.00575111, -0.00567642, -0.00560094,
    	-0.00552465, -0.00544762, -0.00536982, -0.00529134, -0.00521216, -0.00513235,
    	-0.00505189, -0.00497086, -0.00488924, -0.00480711, -0.00472445, -0.00464133,
    	-0.00455773, -0.00447374, -0.00438934, -0.00430459, -0.00421949, -0.00413412,
    	-0.00404844
    };
    	

    /**  amount of samples per package */
    public static int samplesPerPacket = 5;

    /** the samples waiting to be low pass filtered */
    private int toFilter[][];
    
    /** the samples for the high pass filter */
    private int[][] hpFilter;
    
    /** the current state of the enobio packet */
    private short enobioState;

    /** the current state of the SIPP header */
    private short sippState;

    /**  the state of the hardware trigger */
    private int hwTrigger;

    /** temporal storage for the packet offset counter */
    private int tmpPacketCounter;

    /**  the flag set by the last offset change */
    private int newFlag;

    /**  the value of the trigger toggle bit */
    private boolean toggle;

    /**  the previous value from the trigger toggle bit */
    private boolean previousToggle;

    /**  boolean that checks if it is waiting for a toggle before sending the new offsets */
    private boolean waitingToggle;

    /** the offset counter byte received with the last toggle change */
    private int offsetCounter;

    /** The channel to check, 0 = first channel 3= fourth channel */
    private int currentlyChecking;

    /** time stamp */
    private long timestamp;

    /** used writer to write the ascii data to file */
    private BufferedWriter asciiout;

    /** used filename to write the data to file */
    private String filename;

    /** byte counter for the SIPP data */
    private int byteCounter;

    /** counter for the amount of sending packages */
    private int packetCounter;

    /** the used engine */
    private Engine engine;

    /**  byte array to store enobio data */
    private byte[] enobioData;

    /** byte array to store SIPP data */
    private byte[] sippData;

    /**  index for sample buffer position */
    private short enobioIndex;

    /** keeps track of the idling times */
    private int idleCounter;

    /** the id of the host */
    private int id;

    /** channel that the Wireless board is listening on */
    private int channel;

    /** forces the direction of the next offset step, see setForcedStep */
    private int forcedStep;

    /** holds the amount of packets that need to be corrected (if packets are lost) */
    private int fillPacket;

    /** holds the average amount of values per channel */
    private int average[] =
    {
        35000, 35000, 35000, 35000
    };

    /**  the last sample found */
    private byte[] lastSample =
    {
        0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**  last samples of the channels needed in the filter */
    private int last[] =
    {
        0, 0, 0, 0
    };

    /**  last samples of the channels for visualisation needed in the filter */
    private int lastVis[] =
    {
        0, 0, 0, 0
    };

    /**  the step size between two offsetvalues */
    private int stepSize;
    
    public int globalCounter = 0;

    /**
     * Constructor of the Parser.
     * @param e
     *        the used engine
     */
    public Parser(Engine e)
    {
        // reset touches no field that needs the engine, so calling it before the engine is
        // assigned is harmless. It leaves the filter windows, averages, lastSample and
        // currentlyChecking as they are.
        reset();
        engine = e;
        // One row per low-pass coefficient and one column per channel. Rows start as zeros, so the
        // first filtered outputs are pulled toward zero until the window has been filled with real
        // samples.
        toFilter = new int[coefs.length][4];
        hpFilter = new int[hpfCoefs.length][4];
        // The SIPP length counts the bytes after the length byte. Eight of these are header
        // (destination 2, source 2, command, counter, toggle, offset counter), so the payload fits
        // this buffer exactly; a length of 58 gives 50 payload bytes.
        sippData = new byte[engine.getSIPPLength() - SIZE];
        // Holds one sample: two bytes per channel for four channels, read big-endian by
        // processData. enobioIndex is the next free slot.
        enobioData = new byte[headerSize];
    }

    /**
     * Method used to reset the parser.
     */
    public void reset()
    {
        // -1 marks that no counter has been seen, so the first data frame after a reset never
        // reports or fills lost packets.
        packetCounter = -1;
        offsetCounter = -1;
        toggle = false;
        previousToggle = false;
        tmpPacketCounter = 0;
        newFlag = 0;
        waitingToggle = false;
        forcedStep = 0;
        enobioIndex = 0;
        idleCounter = 0;
        timestamp = 0;
        // Both state machines restart at IDLE and enobioIndex is zeroed with them, so a
        // half-received header or sample is dropped rather than combined with new bytes.
        enobioState = IDLE;
        sippState = IDLE;
    }

    /**
     * Method used to set the counter to -1 (before the stream has started).
     */
    public void setPacketCounter()
    {
        // Has the same effect as in reset: the next data frame's counter is taken as a fresh start
        // and no gap is computed against the old one.
        packetCounter = -1;
    }

    /**
     * Method used to set the step size between 2 offset changes.
     * @param s
     *        the value of the step
     */
    public void setStepSize(int s)
    {
        // check() uses this as the size of each offset step: positive for an average above the
        // maximum and negative below the minimum.
        stepSize = s;
    }

    /**
     * Method used to return the engine.
     * @return the engine
     */
    public Engine getEngine()
    {
        return engine;
    }

    /**
     * Method used to reset the channel averages to their start value.
     */
    public void clear()
    {
        // 35000 is the start value of every running average. check() calls this after each offset
        // step, so the next decision rests on samples taken after the step, for all four channels
        // at once.
        for (int i = 0; i < average.length; i++)
        {
            average[i] = 35000;
        }
    }

    /**
     * Method used to parse the SIPP byte stream.
     * @param enobioByte The byte to parse
     */
    public void parseSIPP(byte enobioByte)
    {
        // Header bytes are compared as unsigned values 0..255. Payload bytes skip this because
        // they are stored raw in sippData. Example: the signed byte -47 becomes 0x100 - 47 = 209,
        // which is 0xd1.
        int enobioInt = 0;
        if (sippState != QualenoStream)
        {
            if (enobioByte < 0)
            {
                enobioInt = (0x100 + enobioByte);
            }
            else
            {
                enobioInt = enobioByte;
            }
        }
        switch (sippState)
        {
            case IDLE:
                // A frame starts with a byte equal to the SIPP length. In engine state 4 any byte
                // starts a frame, and the destination and source low bytes are not checked either.
                // byteCounter counts the bytes after this one.
                if (enobioInt == engine.getSIPPLength()
                    || engine.getState() == 4)
                {
                    byteCounter = 0;
                    sippState = SIPP_Destination_MSB;
                }
                break;
            case SIPP_Destination_MSB:
                // Any byte that does not match the expected header value drops back to IDLE, where
                // the parser resynchronises on the next byte equal to the SIPP length.
                if (enobioInt == 0x00)
                {
                    byteCounter++;
                    sippState = SIPP_Destination_LSB;
                }
                else
                {
                    sippState = IDLE;
                }
                break;
            case SIPP_Destination_LSB:
                // The destination low byte must be one below the Enobio ID, so ID 5 expects 4.
                // Engine state 4 accepts any value.
                if (enobioInt == engine.getEnobioID() - 1
                    || engine.getState() == 4)
                {
                    byteCounter++;
                    sippState = SIPP_Source_MSB;
                }
                else
                {
                    sippState = IDLE;
                }
                break;
            case SIPP_Source_MSB:
                if (enobioInt == 0x00)
                {
                    byteCounter++;
                    sippState = SIPP_Source_LSB;
                }
                else
                {
                    sippState = IDLE;
                }
                break;
            case SIPP_Source_LSB:
                // The source low byte may be the Enobio ID itself or one below it.
                if (enobioInt == engine.getEnobioID() || enobioInt == engine.getEnobioID() - 1
                    || engine.getState() == 4)
                {
                    byteCounter++;
                    sippState = SIPP_Command;
                }
                else
                {
                    sippState = IDLE;
                }
                break;
            case SIPP_Command:
                // 0xd1 opens a data frame, but only outside engine state 4. 0xcf, 0xc4 and 0xc0
                // are replies whose value bytes follow the command, and any other command byte
                // returns to IDLE.
                if (enobioInt == 0xd1 && engine.getState() != 4)
                {
                    byteCounter++;
                    sippState = SIPP_Counter;
                }
                else if (enobioInt == 0xcf)
                {
                    byteCounter++;
                    sippState = SIPP_ID_MSB;
                }
                else if (enobioInt == 0xc4)
                {
                    byteCounter++;
                    sippState = SIPP_CHANNEL;
                }
                else if (enobioInt == 0xc0)
                {
                    byteCounter++;
                    sippState = SIPP_VERSION;
                }
                else if (enobioInt == 0xc0 && Enobio.DEBUG)
                {
                    engine.getGUI().reportInfo("ack");
                    sippState = IDLE;
                }
                else
                {
                    sippState = IDLE;
                }
                break;
            case SIPP_Counter:
                if (packetCounter != -1)
                {
                    // The gap is computed modulo 256 and then reduced by one, because consecutive
                    // counters mean nothing was lost. Previous 250 and new 3 give 0x100 - 250 + 3
                    // = 9, so 8 packets are missing. 10 then 11 gives 0. A repeated counter gives
                    // -1, which is ignored because only positive values are reported or filled.
                    if (enobioInt >= packetCounter)
                    {
                        fillPacket = enobioInt - packetCounter;
                    }
                    else
                    {
                        fillPacket = 0x100 - packetCounter + enobioInt;
                    }
                    fillPacket--;
                    if (fillPacket > 0 && Enobio.DEBUG)
                    {
                        engine.getGUI().reportInfo(
                            fillPacket + " packet(s) were lost (" + packetCounter
                                + "-" + enobioInt + ")");
                    }
                }
                // Stored on the first frame too, so the next frame's gap is measured from here.
                // fillPacket is consumed by parseQualenoDatagram when this frame's payload is
                // parsed.
                packetCounter = enobioInt;
                byteCounter++;
                sippState = SIPP_Toggle;
                break;
            case QualenoStream:
                byteCounter++;
                // After the 8 header bytes byteCounter is 8, so the first payload byte lands at
                // index 9 - 8 - 1 = 0 and the last at SIPP length - 9, the final slot of sippData.
                sippData[byteCounter - SIZE - 1] = enobioByte;
                // The payload is parsed only when the frame is complete. Until then the state
                // stays QualenoStream and every following byte is taken as payload, whatever its
                // value.
                if (byteCounter == engine.getSIPPLength())
                {
                    parseQualenoDatagram();
                    sippState = IDLE;
                }
                else
                {
                    sippState = QualenoStream;
                }
                break;
            case SIPP_ID_MSB:
                byteCounter++;
                // The host ID arrives as two unsigned bytes, high byte first: 0x01 then 0x2C gives
                // 256 + 44 = 300.
                id = 0x100 * enobioInt;
                sippState = SIPP_ID_LSB;
                break;
            case SIPP_ID_LSB:
                byteCounter++;
                id += enobioInt;
                sippState = IDLE;
                if (Enobio.DEBUG)
                {
                    engine.getGUI()
                        .reportInfo("The ID of the host is:" + id);
                }
                engine.setID(id);
                break;
            case SIPP_CHANNEL:
                // Besides storing the channel, this reply moves the engine to state 2. byteCounter
                // is not advanced here; nothing reads it before the next frame resets it.
                channel = enobioInt;
                sippState = IDLE;
                if (Enobio.DEBUG)
                {
                    engine.getGUI().reportInfo(
                        "The channel of the tranceiver is set to:" + channel);
                }
                engine.setChannel(channel);
                engine.setState(2);
                break;
            case SIPP_Toggle:
                // The top bit is the hardware trigger and the other seven bits are the toggle.
                // 0x81 gives trigger 1 and toggle true, 0x80 gives trigger 1 and toggle false, and
                // 0x00 turns both off. hwTrigger is sent with every later sample by processData.
                if (enobioInt >= 128)
                {
                    enobioInt = enobioInt - 128;
                    hwTrigger = 1;
                }
                else
                {
                    hwTrigger = 0;
                }
                if (enobioInt == 0)
                {
                    toggle = false;
                }
                else
                {
                    toggle = true;
                }
                byteCounter++;
                sippState = SIPP_Offset_Counter;
                break;
            case SIPP_Offset_Counter:
                // A change of the toggle ends check()'s wait for the current channel. It records
                // this offset counter and the packet counter, and moves currentlyChecking on, so
                // the stepped channel is next checked only when its turn comes round again.
                if (toggle != previousToggle)
                {
                    previousToggle = toggle;
                    offsetCounter = enobioInt;
                    tmpPacketCounter = packetCounter;
                	waitingToggle = false;
                	checkCounter = 4;
                    nextChannel(); 
                }
                // check() runs when the value before the increment exceeds 4, which is every sixth
                // packet with a header. Setting checkCounter to 4 on a toggle change makes it run on
                // the very next packet.
                if (checkCounter++ > 4)
                {
                	checkCounter = 0;
                	check();
                }
                byteCounter++;
                // The rest of this frame, up to the SIPP length, is payload.
                sippState = QualenoStream;
                break;
            case SIPP_VERSION:
                sippState = IDLE;
                if (Enobio.DEBUG)
                {
                    engine.getGUI().reportInfo(
                        "The version is set to:" + enobioInt);
                }
                // Like the ID and channel replies, this ends the frame at once; no payload
                // follows.
                engine.setVersion(enobioInt);
                break;
            default:
                if (Enobio.DEBUG)
                {
                    engine.getGUI().reportInfo("LOG: Went to default state");
                }
                sippState = IDLE;
                break;
        }
    }

    /**
     * Method used to return the length of the coeffecients.
     * @return the length of the coeffecients array.
     */
    public int getCoefLength()
    {
        // Also the number of rows in the toFilter window.
        return coefs.length;
    }

    /**
     * Method used to force the direction of the next offset step.
     * @param i
     *        0 = normal check
     *        1 = force a negative offset step
     *        2 = force a positive offset step
     */
    void setForcedStep(int i)
    {
        // check() clears the forced direction after the first step it makes, so each call affects
        // one step only.
        forcedStep = i;
    }

    /**
     * Method used to go to the next channel to check.
     */
    private void nextChannel()
    {
        // Cycles 0, 1, 2, 3, 0. It is advanced both by check() and by toggle changes in parseSIPP,
        // and both share currentlyChecking.
        currentlyChecking++;
        if (currentlyChecking == 4)
        {
            currentlyChecking = 0;
        }
    }

    /**
     * Method used to parse the enobio datagram.
     */
    private void parseQualenoDatagram()
    {
        // A sample on the wire is an SFD byte, a 0x0F channel mask and 8 data bytes, and the next
        // sample starts with another SFD. A sample is accepted only when an SFD follows its data.
        // enobioState and enobioIndex persist between calls, so a sample cut off by the end of one
        // frame is finished at the start of the next. Bytes that fit no sample are counted in
        // idleCounter and later replaced by copies of lastSample.
        int i = 0;
        while (i < sippData.length)
        {
            // Takes effect on the first pass of the loop, since generatePackets zeroes fillPacket.
            // The lost packets are therefore emitted before any sample of this frame.
            if (fillPacket > 0)
            {
                generatePackets();
            }
            switch (enobioState)
            {
                case IDLE:
                    if (sippData[i] == engine.getSFD())
                    {
                        // Unframed bytes seen since the last sample become replayed samples, one
                        // per 10 bytes plus one. 25 idle bytes give 25 / 10 + 1 = 3, and a single
                        // idle byte gives 1.
                        if (idleCounter > 0)
                        {
                          if (Enobio.DEBUG)
                          {
                              engine.getGUI().reportInfo("parseQualenoDatagram");
                          }
                          if (Enobio.DEBUG)
                          {
                              engine.getGUI().reportInfo(String.valueOf((idleCounter / 10) + 1));
                          }
                            generateSamples((idleCounter / 10) + 1);
                        }
                        idleCounter = 0;
                        // This is the fast path. The whole sample and the SFD after it lie inside
                        // this buffer, so the sample is copied in one go.
                        if (sippData.length > i + 10)
                        {
                            // Both the mask and the next SFD must match. Otherwise this SFD is
                            // treated as a data byte that happened to match: it is counted as idle
                            // and the scan moves on by one byte.
                            if (sippData[i + 1] == 0x0F
                                && sippData[i + 10] == engine.getSFD())
                            {
                                // lastSample keeps the newest complete sample for generateSamples
                                // and generatePackets to replay.
                                lastSample[0] = sippData[i + Channel1_msb];
                                lastSample[1] = sippData[i + Channel1_lsb];
                                lastSample[2] = sippData[i + Channel2_msb];
                                lastSample[3] = sippData[i + Channel2_lsb];
                                lastSample[4] = sippData[i + Channel3_msb];
                                lastSample[5] = sippData[i + Channel3_lsb];
                                lastSample[6] = sippData[i + Channel4_msb];
                                lastSample[7] = sippData[i + Channel4_lsb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel1_msb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel1_lsb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel2_msb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel2_lsb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel3_msb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel3_lsb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel4_msb];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel4_lsb];
                                // i now points at the next SFD, which the IDLE case takes on the
                                // next pass. The break leaves the switch, not the loop.
                                i += 10;
                                break;
                            }
                            i++;
                            idleCounter++;
                        }
                        else
                        {
                            // This SFD is too close to the buffer end to check the next one, so
                            // the sample is collected byte by byte, continuing into the next frame
                            // if needed.
                            i++;
                            enobioState = QualenoStreamChannelMask;
                        }
                        break;
                    }
                    else
                    {
                        i++;
                        idleCounter++;
                    }
                    break;
                case QualenoStreamChannelMask:
                    if (sippData[i] == 0x0F)
                    {
                        // The room check can succeed here only when the SFD was the last byte of
                        // the previous frame and this mask opens the new one. The data then sits
                        // at offsets 1 to 8 and the next SFD at offset 9.
                        if (sippData.length > i + 9)
                        {
                            if (sippData[i + 9] == engine.getSFD())
                            {
                                lastSample[0] = sippData[i + Channel1_msb - 1];
                                lastSample[1] = sippData[i + Channel1_lsb - 1];
                                lastSample[2] = sippData[i + Channel2_msb - 1];
                                lastSample[3] = sippData[i + Channel2_lsb - 1];
                                lastSample[4] = sippData[i + Channel3_msb - 1];
                                lastSample[5] = sippData[i + Channel3_lsb - 1];
                                lastSample[6] = sippData[i + Channel4_msb - 1];
                                lastSample[7] = sippData[i + Channel4_lsb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel1_msb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel1_lsb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel2_msb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel2_lsb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel3_msb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel3_lsb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel4_msb - 1];
                                enobioData[enobioIndex++] = sippData[i
                                    + Channel4_lsb - 1];
                                i += 9;

                            }
                            else
                            {
                                // The following SFD is missing, so this byte counts as idle and
                                // scanning restarts in IDLE.
                                i++;
                                idleCounter++;
                            }
                            enobioState = IDLE;
                            break;
                        }
                        else
                        {
                            i++;
                            // There is still no room, so collection continues byte by byte from
                            // the first data byte.
                            enobioState = Channel1_msb;
                        }
                        break;
                    }
                    else
                    {
                        // A byte other than 0x0F after an SFD means that SFD did not start a
                        // sample.
                        i++;
                        enobioState = IDLE;
                        idleCounter++;
                    }
                    break;
                case Channel1_msb:
                    // In this state and the following channel states, the room check succeeds only
                    // when a sample was cut off by the end of the previous frame and i is near the
                    // start of this one. The rest of the sample is then taken at once, after
                    // checking that an SFD follows it.
                    if (sippData.length > i + 8)
                    {
                        if (sippData[i + 8] == engine.getSFD())
                        {
                            lastSample[0] = sippData[i + Channel1_msb - 2];
                            lastSample[1] = sippData[i + Channel1_lsb - 2];
                            lastSample[2] = sippData[i + Channel2_msb - 2];
                            lastSample[3] = sippData[i + Channel2_lsb - 2];
                            lastSample[4] = sippData[i + Channel3_msb - 2];
                            lastSample[5] = sippData[i + Channel3_lsb - 2];
                            lastSample[6] = sippData[i + Channel4_msb - 2];
                            lastSample[7] = sippData[i + Channel4_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel4_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel4_lsb - 2];
                            // i lands on the next SFD, as in the fast paths above.
                            i += 8;
                        }
                        else
                        {
                            i++;
                            // With no SFD after the data, the SFD, the mask and this byte count as
                            // idle, hence 3.
                            idleCounter = idleCounter + 3;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        // Once the room check has failed it keeps failing for the rest of this
                        // buffer, because each step advances i by one and lowers the offset
                        // checked by one. The sample is therefore finished byte by byte or in the
                        // next frame.
                        enobioData[enobioIndex++] = sippData[i];
                        i++;
                        enobioState = Channel1_lsb;
                    }
                    break;
                case Channel1_lsb:
                    if (sippData.length > i + 7)
                    {
                        if (sippData[i + 7] == engine.getSFD())
                        {
                            // Seven bytes come from this buffer. The first one arrived before the
                            // frame boundary, so it is read back from enobioData.
                            lastSample[0] = enobioData[enobioIndex - 1];
                            lastSample[1] = sippData[i + Channel1_msb - 2];
                            lastSample[2] = sippData[i + Channel1_lsb - 2];
                            lastSample[3] = sippData[i + Channel2_msb - 2];
                            lastSample[4] = sippData[i + Channel2_lsb - 2];
                            lastSample[5] = sippData[i + Channel3_msb - 2];
                            lastSample[6] = sippData[i + Channel3_lsb - 2];
                            lastSample[7] = sippData[i + Channel4_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel4_msb - 2];
                            i += 7;
                        }
                        else
                        {
                            // The one stored byte is rolled back and counted as idle together with
                            // the SFD, the mask and this byte: 1 + 3 = 4. Each later state drops
                            // one more byte and adds one more: Channel2_msb drops 2 and adds 5, up
                            // to Channel4_lsb, which drops 7 and adds 10.
                            enobioIndex--;
                            idleCounter = idleCounter + 4;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = Channel2_msb;
                    }
                    break;
                case Channel2_msb:
                    if (sippData.length > i + 6)
                    {
                        if (sippData[i + 6] == engine.getSFD())
                        {
                            // Two bytes were stored before the boundary, and offsets 0 to 5 of
                            // this buffer supply the other six.
                            lastSample[0] = enobioData[enobioIndex - 2];
                            lastSample[1] = enobioData[enobioIndex - 1];
                            lastSample[2] = sippData[i + Channel1_lsb - 3];
                            lastSample[3] = sippData[i + Channel2_msb - 3];
                            lastSample[4] = sippData[i + Channel2_lsb - 3];
                            lastSample[5] = sippData[i + Channel3_msb - 3];
                            lastSample[6] = sippData[i + Channel3_lsb - 3];
                            lastSample[7] = sippData[i + Channel4_msb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_lsb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_msb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_lsb - 3];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel4_msb - 3];
                            i += 6;
                        }
                        else
                        {
                            enobioIndex -= 2;
                            idleCounter = idleCounter + 5;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = Channel2_lsb;
                    }
                    break;
                case Channel2_lsb:
                    if (sippData.length > i + 5)
                    {
                        if (sippData[i + 5] == engine.getSFD())
                        {
                            // Three bytes were stored earlier and five come from offsets 0 to 4,
                            // followed by the SFD at offset 5.
                            lastSample[0] = enobioData[enobioIndex - 3];
                            lastSample[1] = enobioData[enobioIndex - 2];
                            lastSample[2] = enobioData[enobioIndex - 1];
                            lastSample[3] = sippData[i + Channel1_msb - 2];
                            lastSample[4] = sippData[i + Channel1_lsb - 2];
                            lastSample[5] = sippData[i + Channel2_msb - 2];
                            lastSample[6] = sippData[i + Channel2_lsb - 2];
                            lastSample[7] = sippData[i + Channel3_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel3_msb - 2];
                            i += 5;
                        }
                        else
                        {
                            enobioIndex -= 3;
                            idleCounter = idleCounter + 6;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];
                        i++;
                        enobioState = Channel3_msb;
                    }
                    break;
                case Channel3_msb:
                    if (sippData.length > i + 4)
                    {
                        if (sippData[i + 4] == engine.getSFD())
                        {
                            // Four stored bytes plus offsets 0 to 3 make the sample, with the SFD
                            // expected at offset 4.
                            lastSample[0] = enobioData[enobioIndex - 4];
                            lastSample[1] = enobioData[enobioIndex - 3];
                            lastSample[2] = enobioData[enobioIndex - 2];
                            lastSample[3] = enobioData[enobioIndex - 1];
                            lastSample[4] = sippData[i + Channel1_msb - 2];
                            lastSample[5] = sippData[i + Channel1_lsb - 2];
                            lastSample[6] = sippData[i + Channel2_msb - 2];
                            lastSample[7] = sippData[i + Channel2_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_lsb - 2];
                            i += 4;
                        }
                        else
                        {
                            enobioIndex -= 4;
                            idleCounter = idleCounter + 7;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = Channel3_lsb;
                    }
                    break;
                case Channel3_lsb:
                    if (sippData.length > i + 3)
                    {
                        if (sippData[i + 3] == engine.getSFD())
                        {
                            // Five stored bytes plus offsets 0 to 2, with the SFD expected at
                            // offset 3.
                            lastSample[0] = enobioData[enobioIndex - 5];
                            lastSample[1] = enobioData[enobioIndex - 4];
                            lastSample[2] = enobioData[enobioIndex - 3];
                            lastSample[3] = enobioData[enobioIndex - 2];
                            lastSample[4] = enobioData[enobioIndex - 1];
                            lastSample[5] = sippData[i + Channel1_msb - 2];
                            lastSample[6] = sippData[i + Channel1_lsb - 2];
                            lastSample[7] = sippData[i + Channel2_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel2_msb - 2];
                            i += 3;
                        }
                        else
                        {
                            enobioIndex -= 5;
                            idleCounter = idleCounter + 8;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = Channel4_msb;
                    }
                    break;
                case Channel4_msb:
                    if (sippData.length > i + 2)
                    {
                        if (sippData[i + 2] == engine.getSFD())
                        {
                            // Six stored bytes plus offsets 0 and 1, with the SFD expected at
                            // offset 2.
                            lastSample[0] = enobioData[enobioIndex - 6];
                            lastSample[1] = enobioData[enobioIndex - 5];
                            lastSample[2] = enobioData[enobioIndex - 4];
                            lastSample[3] = enobioData[enobioIndex - 3];
                            lastSample[4] = enobioData[enobioIndex - 2];
                            lastSample[5] = enobioData[enobioIndex - 1];
                            lastSample[6] = sippData[i + Channel1_msb - 2];
                            lastSample[7] = sippData[i + Channel1_lsb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_lsb - 2];
                            i += 2;

                        }
                        else
                        {
                            enobioIndex -= 6;
                            idleCounter = idleCounter + 9;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = Channel4_lsb;
                    }
                    break;
                case Channel4_lsb:
                    if (sippData.length > i + 1)
                    {
                        if (sippData[i + 1] == engine.getSFD())
                        {
                            // Seven bytes are already stored, so only offset 0 is taken, and i++
                            // leaves i on the SFD.
                            lastSample[0] = enobioData[enobioIndex - 7];
                            lastSample[1] = enobioData[enobioIndex - 6];
                            lastSample[2] = enobioData[enobioIndex - 5];
                            lastSample[3] = enobioData[enobioIndex - 4];
                            lastSample[4] = enobioData[enobioIndex - 3];
                            lastSample[5] = enobioData[enobioIndex - 2];
                            lastSample[6] = enobioData[enobioIndex - 1];
                            lastSample[7] = sippData[i + Channel1_msb - 2];
                            enobioData[enobioIndex++] = sippData[i
                                + Channel1_msb - 2];
                            i++;
                        }
                        else
                        {
                            enobioIndex -= 7;
                            idleCounter = idleCounter + 10;
                            i++;
                        }
                        enobioState = IDLE;
                        break;
                    }
                    else
                    {
                        // The eighth byte completes the sample without an SFD check, because the
                        // byte after it lies beyond this buffer.
                        enobioData[enobioIndex++] = sippData[i];

                        i++;
                        enobioState = IDLE;
                    }
                    break;
                default:
                    enobioState = IDLE;
                    break;
            }
            // Every accepted path above brings enobioIndex to exactly 8. The sample is then sent
            // as real data (flag 0) and collection restarts.
            if (enobioIndex >= SIZE)
            {
                processData(0);
                enobioIndex = 0;
            }
        }
    }

    /**
     * This method opens a file to write values to.
     * @param filename which we write to
     * @return 0 if the file is was created succesfully
     */
    public int open(String filename)
    {
        int ret = 0;
        // "_tmp.txt" is appended, so "run1" becomes "run1_tmp.txt". The result is 0 on success and
        // 1 if creating the FileWriter throws IOException.
        this.filename = filename + "_tmp.txt";
        try
        {
            asciiout = new BufferedWriter(new FileWriter(this.filename));
        }
        catch (IOException e)
        {
            ret = 1;
        }
        return ret;
    }

    /**
     * Method used to close the BufferedWriter.
     * @return 1 if there is anything wrong during closing.
     */
    public int close()
    {
        // The result is 1 only when close throws IOException, and 0 otherwise.
        int ret = 0;
        try
        {
            asciiout.close();
        }
        catch (IOException e)
        {
            ret = 1;
        }
        return ret;
    }

    /**
     * Method used to "extract" the different channels and send them to the
     * gui.
     * @param flag
     *        flag to set in the gui
     */
    public void processData(int flag)
    {
        int msb;
        int lsb;
        int i = 0;
        int l = 0;
        int digital[] = new int[4];
        int microvolts[] = new int[4];
        int toVis[] = new int[4];
        // Each byte pair is read as an unsigned big-endian 16-bit value. Bytes 0x88 and 0xB8
        // (signed -72) give 136 * 256 + 184 = 35000, the averages' start value; the full range is
        // 0..65535.
        if (enobioData[i] < 0)
        {
            msb = 0x100 + enobioData[i];
        }
        else
        {
            msb = enobioData[i];
        }
        if (enobioData[i + 1] < 0)
        {
            lsb = 0x100 + enobioData[i + 1];
        }
        else
        {
            lsb = enobioData[i + 1];
        }
        digital[l++] = msb * 0x100 + lsb;
        if (enobioData[i + 2] < 0)
        {
            msb = 0x100 + enobioData[i + 2];
        }
        else
        {
            msb = enobioData[i + 2];
        }
        if (enobioData[i + 3] < 0)
        {
            lsb = 0x100 + enobioData[i + 3];
        }
        else
        {
            lsb = enobioData[i + 3];
        }
        digital[l++] = msb * 0x100 + lsb;
        if (enobioData[i + 4] < 0)
        {
            msb = 0x100 + enobioData[i + 4];
        }
        else
        {
            msb = enobioData[i + 4];
        }
        if (enobioData[i + 5] < 0)
        {
            lsb = 0x100 + enobioData[i + 5];
        }
        else
        {
            lsb = enobioData[i + 5];
        }
        digital[l++] = msb * 0x100 + lsb;
        if (enobioData[i + 6] < 0)
        {
            msb = 0x100 + enobioData[i + 6];
        }
        else
        {
            msb = enobioData[i + 6];
        }
        if (enobioData[i + 7] < 0)
        {
            lsb = 0x100 + enobioData[i + 7];
        }
        else
        {
            lsb = enobioData[i + 7];
        }
        digital[l++] = msb * 0x100 + lsb;
        // Averages are updated on every call, including filler with flag 1 or 2, so samples built
        // from lastSample pull the averages toward the last real values.
        check(digital);
        // Flag 0 marks a sample from the stream. Flags 1 and 2 mark filler from generateSamples
        // and generatePackets; these advance neither filter window and resend the previous output
        // unchanged.
        if (flag != 1 && flag != 2)
        {
            // The newest sample takes the last row. Filtering must happen before the shift,
            // because after it the last two rows hold the same array until the next sample
            // replaces the last one.
            toFilter[coefs.length - 1] = digital;
            
            // With the GUI's low-pass switch off, digital stays the raw array, so last and the
            // high-pass window hold raw values.
            if (engine.getGUI().getFilter())
            {
            	digital = filter();
            }
            
            System.arraycopy(toFilter, 1, toFilter, 0, coefs.length - 1);
            // Keeps the low-pass output (or raw values) of the newest real sample.
            last = digital;
            
            // When the low-pass filter is on, the high-pass stage is fed its output, otherwise the
            // raw values. The values sent are the high-pass stage's output.
            hpFilter[hpfCoefs.length - 1] = digital;
            toVis = hpFilter();
            System.arraycopy(hpFilter, 1, hpFilter, 0, hpfCoefs.length - 1);
            // The previous output to be repeated for filler samples.
            lastVis = toVis;
            
        }
        else
        {
        	// Filler resends exactly the values of the last real sample, so each replayed sample
        	// is identical to it.
        	toVis = lastVis;
        	digital = last;
        }
        microvolts[0] = getVolts(toVis[0]);
        microvolts[1] = getVolts(toVis[1]);
        microvolts[2] = getVolts(toVis[2]);
        microvolts[3] = getVolts(toVis[3]);
        // The flag lets the GUI tell real samples from filler, and hwTrigger is the trigger bit of
        // the most recent header.
        engine.getGUI().sendValues(microvolts[0], microvolts[1], microvolts[2], microvolts[3], flag, hwTrigger);
    }

    /**
     * Method to convert the digital value to Volts.
     * @param v
     *        the value to convert
     * @return the actual Voltage of the given sample
     */
    private int getVolts(int v)
    {
        double temp = v;
        // The value is scaled by 2.7e6 / (70 * 2^16), about 0.589 per count, and truncated toward
        // zero. 1000 counts give 2.7e9 / 4587520 ≈ 588.6, returned as 588, and -1000 gives -588.
        temp = 2.7E06 * temp / (70.0 * Math.pow(2, 16));
        return (int) temp;
    }

    /**
     * Method used to convert an array of digital values to actual Voltages.
     * @param v
     *        the array of digital values
     * @return the array of Voltages.
     */
    private int[] getVolts(int[] v)
    {
        // Works on a clone, so the caller's array keeps its raw values.
        int temp2[] = v.clone();
        for (int i = 0; i < v.length; i++)
        {
            temp2[i] = getVolts(temp2[i]);
        }
        return temp2;
    }

    /**
     * Method used to filter with the low pass filter.
     * @return the filtered signal
     */
    //FIR low pass
    private int[] filter()
    {
        int v[] = new int[4];
        double temp[] = new double[4];
        // A plain FIR sum over the window, with the oldest row weighted by the first coefficient.
        // The coefficients are mirror-symmetric, so the direction of the sum does not change the
        // result.
        for (int i = 0; i < coefs.length; i++)
        {
            temp[0] += coefs[i] * toFilter[i][0];
            temp[1] += coefs[i] * toFilter[i][1];
            temp[2] += coefs[i] * toFilter[i][2];
            temp[3] += coefs[i] * toFilter[i][3];
        }
        // The sums are truncated toward zero, not rounded.
        v[0] = (int) temp[0];
        v[1] = (int) temp[1];
        v[2] = (int) temp[2];
        v[3] = (int) temp[3];
        return v;
    }
    
    /**
     * Method used to filter with high pass filter.
     * @return The filtered signal
     */
    private int[] hpFilter()
    {
        int v[] = new int[4];
        double temp[] = new double[4];
        // Each input is shifted by the mid-scale 32767.5 before weighting, so an enabled channel
        // comes out as a signed value centred on zero.
        for (int i = 0; i < hpfCoefs.length; i++)
        {
            // engine.hpfChannel is asked on every tap for each channel, so a channel is filtered
            // only when the engine enables it.
            if (engine.hpfChannel(0))
            {
            	temp[0] += hpfCoefs[i] * (hpFilter[i][0] - 32767.5);
            }
            if (engine.hpfChannel(1))
            {
            	temp[1] += hpfCoefs[i] * (hpFilter[i][1] - 32767.5);
            }
            if (engine.hpfChannel(2))
            {
            	temp[2] += hpfCoefs[i] * (hpFilter[i][2] - 32767.5);
            }
            if (engine.hpfChannel(3))
            {
            	temp[3] += hpfCoefs[i] * (hpFilter[i][3] - 32767.5);
            }
        }
        // A sum of exactly 0, which is what a disabled channel has, passes the newest input
        // through unchanged. Such channels keep the 0..65535 scale, or the low-pass output,
        // instead of the centred one. An enabled channel whose sum happens to be exactly 0 is
        // treated the same way.
        if (temp[0] == 0)
        {
            v[0] = hpFilter[hpfCoefs.length - 1][0];
        }
        else
        {
            v[0] = (int) temp[0];
        }
        if (temp[1] == 0)
        {
            v[1] = hpFilter[hpfCoefs.length - 1][1];
        }
        else
        {
            v[1] = (int) temp[1];
        }
        if (temp[2] == 0)
        {
            v[2] = hpFilter[hpfCoefs.length - 1][2];
        }
        else
        {
            v[2] = (int) temp[2];
        }
        if (temp[3] == 0)
        {
            v[3] = hpFilter[hpfCoefs.length - 1][3];
        }
        else
        {
            v[3] = (int) temp[3];
        }
        return v;
    }

    /**
     * Method used to generate samples.
     * @param samples
     * the number of samples to generate.
     */
    public void generateSamples(long samples)
    {
        // Integer division rounds the index down to a whole sample, so 5 becomes 0 and the partial
        // bytes are discarded. Only an index of exactly 8 would be processed here as a real
        // sample.
        enobioIndex = (short) ((enobioIndex / 8) * 8);
        if (enobioIndex != 0)
        {
            processData(0);
        }
        // Any partly collected sample is abandoned. The next data byte will be sought after a
        // fresh SFD.
        enobioState = IDLE;
        // From here enobioData and lastSample are one array, so a write through either name
        // changes both. Nothing after the constructor gives enobioData its own array again.
        enobioData = lastSample;
        // Each replay uses flag 1 and repeats the last output. With samples = 3, three identical
        // sets of values are sent.
        for (int j = 0; j < samples; j++)
        {
            processData(1);
        }
    }

    /**
     * Method used to generate packets. When packets are lost, the missing
     * samples are regenerated from the last buffered sample values.
     */
    private void generatePackets()
    {
        // The gap is fillPacket packets of samplesPerPacket samples each: 2 lost packets at 5
        // samples give 10 calls with flag 2. The case says how many data bytes of the current
        // sample arrived before the gap. Those leading bytes are copied into lastSample, and the
        // rest of enobioData is taken from lastSample, so both hold the merged sample and
        // collection resumes at the unchanged enobioIndex.
        switch (enobioState)
        {
            // No data byte of the current sample has been stored yet, so enobioData is replayed as
            // it stands.
            case Channel1_msb:
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel1_lsb:
                // One byte has arrived. It is saved into lastSample, and then the two names are
                // made to share one array.
                lastSample[0] = enobioData[0];
                enobioData = lastSample;
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel2_msb:
                // Two bytes have arrived; the six later bytes come from the last complete sample.
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                enobioData[2] = lastSample[2];
                enobioData[3] = lastSample[3];
                enobioData[4] = lastSample[4];
                enobioData[5] = lastSample[5];
                enobioData[6] = lastSample[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel2_lsb:
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                lastSample[2] = enobioData[2];
                enobioData[3] = lastSample[3];
                enobioData[4] = lastSample[4];
                enobioData[5] = lastSample[5];
                enobioData[6] = lastSample[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel3_msb:
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                lastSample[2] = enobioData[2];
                lastSample[3] = enobioData[3];
                enobioData[4] = lastSample[4];
                enobioData[5] = lastSample[5];
                enobioData[6] = lastSample[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel3_lsb:
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                lastSample[2] = enobioData[2];
                lastSample[3] = enobioData[3];
                lastSample[4] = enobioData[4];
                enobioData[5] = lastSample[5];
                enobioData[6] = lastSample[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel4_msb:
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                lastSample[2] = enobioData[2];
                lastSample[3] = enobioData[3];
                lastSample[4] = enobioData[4];
                lastSample[5] = enobioData[5];
                enobioData[6] = lastSample[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            case Channel4_lsb:
                lastSample[0] = enobioData[0];
                lastSample[1] = enobioData[1];
                lastSample[2] = enobioData[2];
                lastSample[3] = enobioData[3];
                lastSample[4] = enobioData[4];
                lastSample[5] = enobioData[5];
                lastSample[6] = enobioData[6];
                enobioData[7] = lastSample[7];
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
            // Covers IDLE and the mask state, where no data byte of the current sample is held, so
            // lastSample is replayed directly.
            default:
                enobioData = lastSample;
                for (int k = 0; k < fillPacket; k++)
                {
                    for (int j = 0; j < samplesPerPacket; j++)
                    {
                        processData(2);
                    }
                }
                break;
        }
        // Zeroed so the gap is filled once, even though parseQualenoDatagram tests fillPacket on
        // every loop pass.
        fillPacket = 0;
    }

    /**
     * Method used to convert the digital values to binary bytes.
     * @param v1
     *        the first value
     * @param v2
     *        the second value
     * @param v3
     *        the third value
     * @param v4
     *        the fourth value
     * @param bigendian
     *        true if this is in big endian
     * @return the bytes together
     */
    private byte[] int2Bin(int v1, int v2, int v3, int v4, boolean bigendian)
    {
        byte[] bytes;
        bytes = new byte[8];
        // Only the low 16 bits of each value are kept. With bigendian, 35000 (0x88B8) gives 0x88,
        // 0xB8; otherwise it gives 0xB8, 0x88. A value of 70000 would be packed as 70000 - 65536 =
        // 4464.
        if (bigendian)
        {
            bytes[0] = (byte) ((v1 >> 8) & 0xff);
            bytes[1] = (byte) (v1 & 0xff);
            bytes[2] = (byte) ((v2 >> 8) & 0xff);
            bytes[3] = (byte) (v2 & 0xff);
            bytes[4] = (byte) ((v3 >> 8) & 0xff);
            bytes[5] = (byte) (v3 & 0xff);
            bytes[6] = (byte) ((v4 >> 8) & 0xff);
            bytes[7] = (byte) (v4 & 0xff);
        }
        else
        {
            bytes[1] = (byte) ((v1 >> 8) & 0xff);
            bytes[0] = (byte) (v1 & 0xff);
            bytes[3] = (byte) ((v2 >> 8) & 0xff);
            bytes[2] = (byte) (v2 & 0xff);
            bytes[5] = (byte) ((v3 >> 8) & 0xff);
            bytes[4] = (byte) (v3 & 0xff);
            bytes[7] = (byte) ((v4 >> 8) & 0xff);
            bytes[6] = (byte) (v4 & 0xff);
        }
        return bytes;
    }

    /**
     * Each average moves halfway to the new value, with integer division: 35000 and 33000 give
     * 34000, and 35000 and 33001 also give 34000. Only channels the engine marks for calibration
     * are updated.
     */
    private void check(int chValues[])
    {
        for (int i = 0; i < chValues.length; i++)
        {
            if (engine.calibrateChannel(i))
            {
                average[i] = (average[i] + chValues[i]) / 2;
            }
        }
    }

    /** 
     * Method used to get the average.
     * @param channel
     *        the channel index
     * @return the running average of the raw values of the channel.
     */
    private int getAverage(int channel)
    {
        return average[channel];
    }

    /** 
     * Method to set the flag.
     * @param i
     *        the flag to set
     */
    private void setFlag(int i)
    {
        newFlag = i;
    }

    /** 
     * Method used to check the offset calibration of the current channel.
     */
    public void check()
    {
        // Runs one step of offset calibration for currentlyChecking. When not waiting, an average
        // inside [min, max] with no forced step marks the channel calibrated and moves on;
        // anything else sends one offset step, clears the averages and sets waitingToggle. While
        // waiting, each call resends zeros and repeats doAutoOffset for the same channel until a
        // toggle change in parseSIPP ends the wait.
        int tmpAverage = 0;
        int flag = 0;
        int offsetChange = 0;
        // A channel the engine does not calibrate is passed over and its status is left alone.
        if (!engine.calibrateChannel(currentlyChecking))
        {
            nextChannel();
            return;
        }
        else if (!waitingToggle)
        {
            if (engine.calibrateChannel(currentlyChecking))
            {
                tmpAverage = getAverage(currentlyChecking);
                if (tmpAverage >= engine.getMinValue()
                    && tmpAverage <= engine.getMaxValue()
                    && forcedStep == 0)
                {
                    // The channel is in range, so its pending offset is set to 0. The checker
                    // moves on without waiting for a toggle.
                    engine.setOffsetValue(currentlyChecking, 0);
                    engine.setStatus(currentlyChecking, Enobio.Status.CALIBRATED);
                    nextChannel();
                    return;
                }
                else
                {
                    // Average ≥ min and not forced down: step up if above max or forced up. Below
                    // min or forced down: step down. With min 30000, max 40000 and step 100, an
                    // average of 45000 gives +100 and 25000 gives -100. A forcedStep other than 0,
                    // 1 or 2 with an in-range average leaves both flag and step at 0.
                    if (tmpAverage >= engine.getMinValue() && forcedStep != 1)
                    {
                        if (tmpAverage > engine.getMaxValue() || forcedStep == 2)
                        {
                            // A channel above the maximum, or with forcedStep 2, gets flag 5 +
                            // channel and a step of +stepSize, so channel 2 gets flag 7.
                            flag = 5 + currentlyChecking;
                            offsetChange = stepSize;
                        }
                    }
                    else
                    {
                        // Reached when the average is below the minimum or forcedStep is 1: flag 10 +
                        // channel and a step of -stepSize.
                        flag = 10 + currentlyChecking;
                        offsetChange = -stepSize;
                    }
                }
                // A forced direction from setForcedStep applies to one step only.
                forcedStep = 0;
                // From here until the toggle changes, calls take the waiting branch below and the
                // channel keeps its turn.
                waitingToggle = true;
                engine.sendZeros();
                // The step is set, applied by doAutoOffset, and then set back to 0. The repeated
                // doAutoOffset calls in the waiting branch therefore run with an offset value of
                // 0.
                engine.setOffsetValue(currentlyChecking, offsetChange);
                engine.doAutoOffset(currentlyChecking);
                engine.setOffsetValue(currentlyChecking, 0);
                setFlag(flag);
                // All four averages restart at 35000, not only this channel's, so every channel's
                // next decision waits for fresh samples.
                clear();
                engine.setStatus(currentlyChecking, Enobio.Status.CALIBRATING);
            }
            else
            {
                engine.setStatus(currentlyChecking, Enobio.Status.NON_CALIBRATED);
                nextChannel();
            }
        }
        else if (engine.calibrateChannel(currentlyChecking))
        {
            // While waiting for the toggle, zeros and the auto-offset are sent again for the same
            // channel each time check() runs, and the status stays CALIBRATING.
            engine.sendZeros();
            engine.doAutoOffset(currentlyChecking);
            engine.setStatus(currentlyChecking, Enobio.Status.CALIBRATING);
        }

    }
}
