/*
 * Turns the newline-terminated text frames sent by a device into readings. receive gathers bytes
 * into lines and hands each line to parseData, which finds the '$' frame, optionally verifies a
 * '*' XOR checksum and dispatches on the prefix ($FL5, $FL6, $FLD, $FLB, $FLC, $FLV, $FLP, $FLS,
 * $FLF, $FLY). Parsed values go both into this object's fields and into numbered slots of the
 * shared Forumslader.values store, where derived results such as speed, power and formatted times
 * are also computed from other slots. Each reading has an age counter that is set to 50, 250 or
 * 1000 when the reading arrives and is counted down by decrementAges, so a positive age means the
 * reading is recent; isComplete and getStatus combine these ages to judge whether a full set of
 * frames has been seen. $FLP frames also reconcile settings with pending flags in Forumslader,
 * persist them to SharedPreferences and can send commands back.
 */
package com.daltetro.forumslader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataParser
{
	/**
	 * Forced back to false by every constructor call; because it is static, all instances share
	 * it, and it gates the Log.d calls in parseData and isComplete.
	 */
	static private boolean			debugEnabled						=	false;
	static public boolean			debugOutput;

	/**
	 * Values of encoderState: ENC_NONE means no base yet and ENC_FREE means counting from base 0;
	 * a value above ENC_FREE means a base was locked by a further ADC change in $FLD.
	 */
	final static private int		ENC_NONE     =		0;
	final static private int		ENC_FREE     =		1;

	/**
	 * Filled only by a three-field $FLV frame and emptied again by clearConnection.
	 */
	public String   	firmwareVersion = "";
	public String   	hardwareVersion = "";

	/**
	 * Labels for the menu number in field 1 of $FLD; parseData looks up only numbers 0 to 18, so
	 * the final empty entry is never used.
	 */
	private String[] 	menuLabels						= {	"Frequenz1  [Hz]",
																"Hysterese1 [Hz]",
																"Frequenz2  [Hz]",
																"Hysterese2 [Hz]",
																"Frequenz3  [Hz]",
																"Hysterese3 [Hz]",
																"Faktor Strom [A] ",
																"Faktor Spannung [V] ",
																"+5V Det.",
																"+5VCheck",
																"PWM",
																"Max Iquer",
																"BAT 0%",
																"BAT 30%",
																"BAT 60%",
																"BAT 90%",
																"Z\u00e4hler",
																"\u00dcber",
																"Test",
																"",
	};

    //------------------------------------------------------------
    private final Context 	context;
    /**
     * Set from field 1 of $FL5 or $FL6 read as hexadecimal, e.g. "1A2B" gives 6699.
     */
    private 		long 		serialNumber;

    /**
     * Each reading below has a matching ...Age counter. A parsed value sets it to 50 (250 for $FLC
     * and $FLY, 1000 for the $FLB core temperature), and decrementAges lowers it by one per call
     * down to 0, so an age above 0 means the value is recent.
     */
    private 		int 		frequency1 	                    =   0;
    private 		int 		frequency1Age 	                =   0;

    private			int 		speed		                    =	0;
    private			int 		speedAge	                     =	0;

    private			int 		phase1Current 	                =   0;
    private			int 		phase2Current 	                =   0;
    private			int 		phase3Current 	                =   0;
    private			int 		temperature 	                =   0;
    /**
     * In $FL5/$FL6 this is the sum of the three phase values over 1000; in $FLD it is taken
     * directly from field 5, and in $FLY it is field 2 over 10.
     */
    private			double 		totalCurrent 	                =   0;
    /**
     * Ring buffer of the last 20 totalCurrent values, written at historyIndex, which wraps to 0;
     * getAverageValue skips entries that are not positive.
     */
    private			double 		history[]	                    =   {  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0,  0 };
    private 		int 		historyIndex	                =   0;
    private			int 		phase1CurrentAge                =   0;
    private			int 		phase2CurrentAge                =   0;
    private			int 		phase3CurrentAge                =   0;
    private			int 		temperatureAge 	                =   0;
    private			int 		totalCurrentAge 	            =   0;
    /**
     * Set to 1 when a $FLP frame is applied; clearFrameFlag and reset set it back to 0.
     */
    private 		int 		frameDone = 0;
    /**
     * Field 7 over 1000 in $FL5/$FL6, or field 6 taken as a decimal in $FLD.
     */
    private			double 		factorCurrent	                =   0;
    private			int 		factorCurrentAge 	            =   0;
    /**
     * Ages of the three power results: powerAgeC covers slots 422/423, powerAgeA covers slot 424
     * and powerAgeB covers slot 425.
     */
    private 		int 		powerAgeC 	                    =   0;
    private 		int 		powerAgeA 	                    =   0;
    private 		int 		powerAgeB 	                    =   0;

    /**
     * Holds the received value multiplied by the factor in slot 505.
     */
    private			double		detector5V	                    =   0;
    private			int 		detector5VAge 	                =   0;
    private			int 		detectorState 	                =   0;
    private			int 		detectorAge 	                =   0;
    private 		int 		pwm 		                    =   0;
    private 		int 		pwmAge 		                    =   0;
    private			int 		mode 		                    =   0;
    private			int 		modeAge		                    =   0;
    /**
     * Last ADC count. $FLD compares each new count with this value before overwriting it, which
     * drives the encoder state machine.
     */
    private 		long 		adcValue 	                    =   0;
    private			int 		adcAge 		                    =   0;
    private 		long 		alarmValue 	                    =   0;
 	/**
 	 * Starts at 180, and reset sets it back to 180; it is replaced by field 11 of $FLD.
 	 */
 	private 		int 		maxCurrent                      =   180;
    private			int 		maxCurrentAge 	                =   0;
    private			int 		alarmAge 	                    =   0;
    private 		long 		elapsedSeconds 	                =   0;
    private 		int 		elapsedAge 	                    =   0;
    private 		int 		pressureAge 		                    =   0;
    private 		int 		altitudeAge 		                    =   0;
    private 		int 		managementAge 		                    =   0;
    private			int 		coreTemperatureAge		                =   0;
    /**
     * Flipped on each $FL5 or $FL6 frame and on each accepted 17-field $FLD frame.
     */
    private 		boolean 	aTgl		                    =   false;
    private			boolean 	toggleFlag	                    =   false;
    private			boolean		flagU		                    =   false;

    private 		int 		batteryVoltage 	                =   0;
    private 		int 		batteryPercent 	                =   0;
    private 		int 		batteryCurrent 	                =   0;
    private 		int 		batteryTemperature 	            =   0;
    private 		int 		batteryVoltageAge 	            =   0;
    private 		int 		batteryPercentAge 	            =   0;
    private 		int 		batteryCurrentAge                =   0;
    private 		int 		batteryTempAge 	                =   0;

    /**
     * Refreshed by $FL5 and $FL6 respectively. A positive value in either one switches isComplete
     * and getStatus to their block-based checks, makes $FLC selector 4 divide its speed values by
     * 8, and lets $FLV store its checksum in slot 511.
     */
    private 		int 		blockOneAge                      =   0;
    private 		int 		blockTwoAge                      =   0;

    /**
     * Refreshed by a 17-field $FLD frame for menu 19; together with frameAgeB and frameAge1 to
     * frameAge5 it forms the first completeness test in isComplete.
     */
    private 		int 		frameAge19 = 0;
    /**
     * frameAge1 to frameAge6 are refreshed to 250 by $FLC selectors 0 to 5; frameAgeB is refreshed
     * by a five-field $FLB frame.
     */
    private 		int 		frameAge1 	                    =   0;
    private 		int 		frameAge2 	                    =   0;
    private 		int 		frameAge3 	                    =   0;
    private 		int 		frameAge4 	                    =   0;
    private 		int 		frameAge5 	                    =   0;
    private 		int 		frameAge6 	                    =   0;
    private 		int 		frameAgeB 	                    =   0;
    private 		int 		unusedCounter                =   0;
    /**
     * Becomes 1 after a three-field $FLV frame and 0 after clearConnection; the block-based path
     * of isComplete requires it.
     */
    private			int 		versionFlag = 0;
    private 		int 		frameTextAge 	                =   0;
    private			String 	 	frameText 	                    =   "";
    /**
     * In $FL5 this is taken directly from field 12; in $FLD it is accumulated from speed inside a
     * 4096-wide window above encoderBase.
     */
    private			int 		encoderPosition 	            =   0;
    private			int 		encoderPosAge 	                =   0;
    private 		int 		encoderBase 	                =   0;
    /**
     * Lower end of the window in which $FLD adds speed to encoderPosition; it stays 0 until a base
     * is locked.
     */
    private 		int 		encoderState 	                =   0;

    /**
     * Display strings built from $FLD menu frames; $FL5 and $FL6 clear all three.
     */
    private			String		menuText 		                =	"";
    private			String 		menuValue 	                    = 	"";
    private			String 		menuExtra 	                    = 	"";

	/**
	 * True when the last $FL5/$FL6 frame with the right field count ended in a verified '*'
	 * checksum rather than in ';'.
	 */
	private			boolean		serialFlagged					=	false;
	private			int			serialTimer;

	/**
	 * Set from field 1 of $FLY (true only for 1) and cleared at the start of every $FLD line.
	 */
	private			boolean		flagOn;
	private			int			flyTimer;

	/**
	 * Field count of the last applied $FLP frame: 4, 10 or 12, or 0 after reset.
	 */
	private			int 		frameCount						=	0;
	/**
	 * parsedSerial is derived from the firmware text of $FLV, and parsedChecksum from the hardware
	 * text with its dots removed.
	 */
	private			int			parsedSerial;
	private			int			parsedChecksum;
	/**
	 * Holds a partial line between receive calls until its newline arrives.
	 */
	private final	StringBuilder	lineBuffer						=	new StringBuilder();
	/**
	 * integerPattern accepts an optional '-' followed by digits. decimalPattern also accepts '+'
	 * and a fractional part, e.g. "+7." or "-3.25", but not ".5" or "1e3".
	 */
	private 		static Pattern	integerPattern					= Pattern.compile("-?\\d+");
	private 		static Pattern	decimalPattern					= Pattern.compile("[-+]?\\d+(\\.\\d*)?");

    //--------------------------------------------------------------------------------
	public DataParser(Context context)
	{
		// The context supplies string resources and SharedPreferences, and it is passed to
		// sendCommand and reportError.
		this.context	=	context;
        debugEnabled	=	false;
	}
	//--------------------------------------------------------------------------------
	public void receive(byte[] data, int length)
	{
		// Notifications cut the text anywhere, so bytes are gathered until a line ends.
		for(int i = 0; i < length; i++)
		{
			// Each byte maps to the char with the same value from 0 to 255, so bytes above 127 do
			// not become negative. A '\r' before the newline is kept here and later removed by
			// trim in parseData.
			char c = (char)(data[i] & 0xFF);

			if(c == '\n')
			{
				// The result of parseData is ignored. The line is handed over without its newline,
				// and an unfinished tail waits in lineBuffer for the next call.
				parseData(lineBuffer.toString());
				lineBuffer.setLength(0);
			}
			else
			{
				lineBuffer.append(c);
			}
		}
	}
	//--------------------------------------------------------------------------------
	public int getFrameAge19()
	{
		return(frameAge19);
	}
	//--------------------------------------------------------------------------------
	public int getFrameTextAge()
	{
		return(frameTextAge);
	}
	//--------------------------------------------------------------------------------
    public int getVersionFlag()
    {
        return(versionFlag);
    }
    //--------------------------------------------------------------------------------
	public boolean isHexString(String s)
	{

		// Long.parseLong with radix 16 accepts digits in either case and a leading sign, e.g.
		// "1A2b" or "-ff"; an empty string, any other character or a value beyond the long range
		// throws, which gives false.
		try
		{
			Long.parseLong(s,16);
			return(true);
		}
		catch(NumberFormatException e)
		{
		}

		return(false);
	}
	//--------------------------------------------------------------------------------
	public boolean isIntegerString(String s)
	{
		try
		{
			// Optional '-' then digits only, with no '+' or spaces, within the int range. Any
			// exception from matching or parsing gives false.
			Matcher matcher = integerPattern.matcher(s);
			if(matcher.matches())
			{
				Integer.parseInt(s);
				return(true);
			}
    	}
		catch(Exception e)
		{
		}

		return(false);
	}
	//--------------------------------------------------------------------------------
	public int getFactorCurrentAge()
	{
	    return(factorCurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getPowerAgeA()
	{
	    return(powerAgeA);
	}
	//--------------------------------------------------------------------------------
	public int getTotalCurrentAge()
	{
	    return(totalCurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getPhase1CurrentAge()
	{
	    return(phase1CurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getPhase2CurrentAge()
	{
	    return(phase2CurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getPhase3CurrentAge()
	{
	    return(phase3CurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getManagementAge()
	{
	    return(managementAge);
	}
	//--------------------------------------------------------------------------------
	public int getPowerAgeB()
	{
	    return(powerAgeB);
	}
	//--------------------------------------------------------------------------------
	public int getTemperatureAge()
	{
	    return(temperatureAge);
	}
	//--------------------------------------------------------------------------------
	public int getPowerAgeC()
	{
	    return(powerAgeC);
	}
	//--------------------------------------------------------------------------------
	public int getSerialTimer()
	{
	    // Restarted at 50 whenever $FL5 or $FL6 delivers a hex serial number, then counted down by
	    // decrementAges.
	    return(serialTimer);
	}
	//--------------------------------------------------------------------------------
	public int getSpeedAge()
	{
	    return(speedAge);
	}
	//--------------------------------------------------------------------------------
	public int getFrequency1Age()
	{
	    return(frequency1Age);
	}
	//--------------------------------------------------------------------------------
	public int getDetector5VAge()
	{
	    return(detector5VAge);
	}
	//--------------------------------------------------------------------------------
	public int getMaxCurrentAge()
	{
	    return(maxCurrentAge);
	}
	//--------------------------------------------------------------------------------
	public int getPressureAge()
	{
	    return(pressureAge);
	}
	//--------------------------------------------------------------------------------
	public int getAdcAge()
	{
	    return(adcAge);
	}
	//--------------------------------------------------------------------------------
	public int getBatteryVoltageAge()
	{
	    return(batteryVoltageAge);
	}
	//--------------------------------------------------------------------------------
	public int getBatteryPercentAge()
	{
	    return(batteryPercentAge);
	}
	//--------------------------------------------------------------------------------
	public int getCoreTemperatureAge()
	{
	    return(coreTemperatureAge);
	}
	//--------------------------------------------------------------------------------
	public int getElapsedAge()
	{
	    return(elapsedAge);
	}
	//--------------------------------------------------------------------------------
	int hexDigitValue(char c)
	{
        // Characters from 'A' upward map as c - 'A' + 10 and all others as c - '0', so 'C' gives
        // 12 and '7' gives 7; parseData uses this for the two hex digits after '*'.
        if(c>='A')
        {
        	return(c - 'A' + 10);
        }

        return(c - '0');
	}
	//--------------------------------------------------------------------------------
	public int getEncoderPosition()
	{
	    return(encoderPosition);
	}
	//--------------------------------------------------------------------------------
	public String appendChecksum(String dataline)
	{
		String	rv;

        // Only text that starts with '$' and contains ';' is changed; other non-empty input comes
        // back as given, and an empty string throws from charAt(0). The XOR of every char after
        // '$' up to ';' is written as two hex digits after '*', the ';' and everything after it
        // are dropped, and '\n' is added. For example, "$AB;" gives 0x41 ^ 0x42 = 0x03 and so
        // "$AB*03\n".
        if(dataline.charAt(0)=='$')
        {
			int		ndx	=	1;
			byte	crc	=	0;

			while((ndx<dataline.length()) && (dataline.charAt(ndx)!=';'))
			{
	        	crc	^=	dataline.charAt(ndx);
				ndx++;
			}

			if(ndx<dataline.length())
			{
				rv =	dataline.substring(0,ndx);
				rv +=	Character.toString('*');

				// The high nibble comes first, then the low one, each as '0'-'9' or 'A'-'F', which
				// matches the two digits parseData reads back through hexDigitValue.
				if((crc>>4)<10)
				{
					rv +=	Character.toString((char)((crc>>4)+'0'));
			    }
				else
				{
					rv +=	Character.toString((char)((crc>>4)+'A'-10));
			    }

				if((crc&0x0f)<10)
				{
					rv +=	Character.toString((char)((crc&0x0f)+'0'));
			    }
				else
				{
					rv +=	Character.toString((char)((crc&0x0f)+'A'-10));
			    }

				rv +=	Character.toString('\n');
				dataline	=	rv;
            }
        }

        return(dataline);
	}

	//--------------------------------------------------------------------------------
    public long getEncoderOffset(int i)
    {
        // Selector 0 subtracts slot 618 and selector 1 subtracts slot 619 from encoderPosition;
        // any other selector gives the raw position. $FL5 adds these offsets into slots 201 and
        // 301.
        switch(i)
        {
            case 0:
                    return(encoderPosition-Forumslader.values.getLong(618));
            case 1:
                    return(encoderPosition-Forumslader.values.getLong(619));
            default:
                    return(encoderPosition);
        }
    }
	//--------------------------------------------------------------------------------
	public int getPhase1Current()
    {
        return(phase1Current);
    }
    //--------------------------------------------------------------------------------
	public long getAdcValue()
    {
        return(adcValue);
    }
    //--------------------------------------------------------------------------------
	public int getPhase2Current()
    {
        return(phase2Current);
    }
    //--------------------------------------------------------------------------------
	public void reset()
	{
		// Returns readings, ages and states to their start values, including maxCurrent to 180 and
		// encoderState to ENC_NONE. The history entries keep their values; only historyIndex
		// restarts at 0. clearTimers at the end also clears the version data and slot 511.
		frequency1 			=   0;
		frequency1Age 		=   0;
		speed		 		=	0;
		speedAge	 		=	0;
		phase1Current 		=   0;
		phase2Current 		=   0;
		phase3Current 		=   0;
		temperature 		=   0;
		totalCurrent 		=   0;
		historyIndex		=   0;
		phase1CurrentAge 	=   0;
		phase2CurrentAge 	=   0;
		phase3CurrentAge 	=   0;
		temperatureAge 	 	=   0;
		totalCurrentAge 	=   0;
		factorCurrent	 	=   0;
		factorCurrentAge 	=   0;
		powerAgeC 	 		=   0;
		powerAgeA 	 		=   0;
		powerAgeB 	 		=   0;

		detector5V 			=   0;
		detector5VAge 	 	=   0;
		detectorState 	 	=   0;
		detectorAge 	 	=   0;
		pwm 			 	=   0;
		pwmAge 			 	=   0;
		mode 			 	=   0;
		modeAge			 	=   0;
		adcValue 		 	=   0;
		adcAge 			 	=   0;
		alarmValue 		 	=   0;
		maxCurrent        	=   180;
		maxCurrentAge 	 	=   0;
		alarmAge 		 	=   0;
		elapsedSeconds 	 	=   0;
		elapsedAge 		 	=   0;
		pressureAge 			 	=   0;
		altitudeAge 			 	=   0;
		managementAge 			 	=   0;
		coreTemperatureAge		 	=   0;
		aTgl			 	=   false;
		toggleFlag		 	=   false;
		flagU			 	=   false;

		batteryVoltage 	 	=   0;
		batteryPercent 	 	=   0;
		batteryCurrent 	 	=   0;
		batteryTemperature 	=   0;
		batteryVoltageAge 	=   0;
		batteryPercentAge 	=   0;
		batteryCurrentAge 	=   0;
		batteryTempAge 	 	=   0;

		blockOneAge         =   0;
		blockTwoAge         =   0;

		frameAge19 		 	=   0;
		frameAge1 	 	 	=   0;
		frameAge2 	 	 	=   0;
		frameAge3 	 	 	=   0;
		frameAge4 	 	 	=   0;
		frameAge5 	 	 	=   0;
		frameAge6 	 	 	=   0;
		frameAgeB 	 	 	=   0;
		unusedCounter 	 	=   0;
		frameDone 		 	= 	0;
		versionFlag 	 	= 	0;
		frameTextAge 	 	=   0;
		frameText 		 	=   "";

		encoderPosition = 0;
		encoderPosAge 	=   0;
		encoderBase 	=   0;
		encoderState 	=   0;

		menuText 		 	=	"";
		menuValue 		 	= 	"";
		menuExtra 		 	= 	"";

		serialFlagged		=	false;
		frameCount			=	0;

		clearTimers();
	}
	//--------------------------------------------------------------------------------
	public int getPhase3Current()
    {
        return(phase3Current);
    }
    //--------------------------------------------------------------------------------
	public void resetEncoderState()
    {
        // The next ADC change in $FLD sets a fresh base.
        encoderBase 	=   0;
        // Going straight to ENC_FREE means the next ADC change locks a base at the position then
        // reached minus 4096, instead of first restarting the count as ENC_NONE would.
        encoderState 	=   ENC_FREE;
        encoderPosition =   0;
    }
    //--------------------------------------------------------------------------------
	public double getAverageValue()
    {
        // Mean of the positive history entries only, so zeros from start-up and negative readings
        // are skipped. For example, entries 2.0 and 4.0 with eighteen zeros give 3.0, and a buffer
        // with no positive entry gives 0.
        double	avg		=	0;
        int 	count	=	0;

        for(int ndx=0; ndx<history.length; ndx++)
        {
        	if(history[ndx]>0)
            {
            	avg	+=	history[ndx];
                count++;
            }
        }

        if(count>0)
        {
        	avg	/=	count;
        }

        return(avg);
    }
    //--------------------------------------------------------------------------------
    public boolean parseData(String dataLine)
    {
        // dataDone reports whether the line was a recognised frame. For $FL5, $FL6, $FLV, $FLP,
        // $FLS, $FLF and $FLY it is true even when the field count was wrong and nothing was
        // stored.
        boolean 	dataDone	=	false;

        if(debugEnabled)
        {
        	Log.d("DataParser", "setData() dataline.Length()" + dataLine.length());
        }

		// Text before '$' is dropped, e.g. "xx$FLB,1,2,3,4;" is parsed from "$FLB"; a line without
		// any '$' is ignored.
		String tmpDataStr = dataLine.trim();
		int nr = tmpDataStr.indexOf('$');

		if(nr >= 0)
		{
			try
			{
                tmpDataStr = tmpDataStr.substring(nr);

                // A frame ends either at ';', with no checksum test, or at '*' followed by two hex
                // digits; a line with neither keeps nr at -1 and is not dispatched.
                nr = tmpDataStr.indexOf(';');
                int CRCnr   = tmpDataStr.indexOf('*');
                int CRCval  = 0;
                byte CRCval2 = 0;
                boolean tmp_dataWithCrc = false;

                // The checksum is checked only when there is no ';' and the '*' is past index 1.
                if((nr == -1) && (CRCnr > 1))
                {
                    if(debugEnabled)
                    {
                        Log.d("DataParser", "DataParser->setData()->withCRC");
                    }

                    if(tmpDataStr.length() > (CRCnr + 2))
                    {
                        CRCval  = hexDigitValue(tmpDataStr.charAt(CRCnr + 1)) * 16;
                        CRCval += hexDigitValue(tmpDataStr.charAt(CRCnr + 2));
                    }
                    else
                    {
                        // With fewer than two characters after '*', the expected value is 255,
                        // which no byte value can equal, so the frame is rejected.
                        CRCval = 255;
                    }

                    // XOR of all characters between '$' and '*'
                    for(int i = 1; i < CRCnr; i++)
                    {
                        CRCval2 ^= tmpDataStr.charAt(i);
                    }
                }

                // For example, "$X*58" gives an XOR of 'X' = 0x58 and digits 5*16+8 = 88 = 0x58,
                // so the text is cut at '*' and marked as checksummed; on a mismatch nr stays -1
                // and the line is dropped.
                if((CRCval == CRCval2) && (nr == -1) && (CRCnr > 1))
                {
                    nr              = CRCnr;
                    tmp_dataWithCrc = true;
                }

                if(debugEnabled)
				{
					Log.d("DataParser", "DataParser->setData()->tmp_dataWithCrc=" + tmp_dataWithCrc);
				}

                if(debugEnabled)
				{
					Log.d("DataParser", nr + ";" + CRCnr + ";" + CRCval + ";" + (int)CRCval2);
				}

                if(nr >= 1)
				{
					// The terminator and checksum are cut off so the last field splits cleanly.
					// The prefixes are tested one after another, and since all ten differ in their
					// fourth character, at most one branch runs.
					tmpDataStr = tmpDataStr.substring(0, nr);

					if(debugEnabled)
					{
						Log.d("DataParser", tmpDataStr);
					}

					if(tmpDataStr.startsWith("$FL5"))
					{
						// split drops trailing empty fields, so a frame ending in commas has fewer
						// fields and fails the exact count check.
						String[] datArr = tmpDataStr.split(",");

						if(debugEnabled)
						{
							Log.d("DataParser", "setData() $FL5");
						}

						menuText 	=	"";
						menuValue 	= 	"";
						menuExtra 	= 	"";
						dataDone 	= 	true;
						blockOneAge = 	50;
						aTgl ^= true;

						// $FL5 carries 15 fields: a hex serial, then integers for frequency,
						// speed, three phases, factor, 5V detector, temperature, mode, a slot 625
						// value, encoder position, ADC count and elapsed seconds.
						if(datArr.length == 15)
						{
							// serialFlagged follows only frames with the right field count.
							serialFlagged 	= 	tmp_dataWithCrc;

							if(isHexString(datArr[1]))
							{
								// The serial is both kept locally and put in slot 617, and
								// serialTimer restarts at 50.
								serialNumber	= 	Long.parseLong(datArr[1],16);
								Forumslader.values.setLong(617,Long.parseLong(datArr[1],16));
								serialTimer		=	50;
							}

							if(isIntegerString(datArr[2]))
							{
								frequency1 = Integer.parseInt(datArr[2]);
								Forumslader.values.setLong(410,Integer.parseInt(datArr[2]));
								frequency1Age = 50;
							}

							if(isIntegerString(datArr[3]))
							{
								speed		=	Integer.parseInt(datArr[3]);

								// When slot 502 equals 6, slot 405 gets six times the speed;
								// otherwise it gets the speed as received.
								if(Forumslader.values.getLong(502)==6)
								{
									Forumslader.values.setLong(405,speed*6);
								}
								else
								{
									Forumslader.values.setLong(405,speed);
								}

								// Slot 406 is speed / slot 502 * slot 503 / 277.777, computed in
								// doubles. For example, speed 120 with 502 = 6 and 503 = 2000
								// gives about 144.0. A zero in slot 502 gives Infinity or NaN, not
								// an exception.
								double dTmp = ((double)speed/(double)Forumslader.values.getLong(502))*Forumslader.values.getLong(503)/277.777;

								Forumslader.values.setDouble(406,dTmp);
								speedAge = 50;

								if(Forumslader.values.getLong(502) == Forumslader.values.getLong(613))
								{
									Forumslader.values.getLong(503);
									Forumslader.values.getLong(612);
								}
							}

							// Phase fields are trimmed first, so padded numbers such as " 1200"
							// are accepted.
							if(isIntegerString(datArr[4].trim()))
							{
								phase1Current = Integer.parseInt(datArr[4].trim());
								Forumslader.values.setLong(413,Integer.parseInt(datArr[4].trim()));
								phase1CurrentAge = 50;
							}

							if(isIntegerString(datArr[5].trim()))
							{
								phase2Current = Integer.parseInt(datArr[5].trim());
								Forumslader.values.setLong(414,Integer.parseInt(datArr[5].trim()));
								phase2CurrentAge = 50;
							}

							if(isIntegerString(datArr[6].trim()))
							{
								phase3Current = Integer.parseInt(datArr[6].trim());
								Forumslader.values.setLong(415,Integer.parseInt(datArr[6].trim()));
								phase3CurrentAge = 50;
							}

							if(isIntegerString(datArr[7].trim()))
							{
								// The factor arrives in thousandths, e.g. 2500 gives 2.5.
								factorCurrent = Integer.parseInt(datArr[7].trim()) / 1000.0;
								Forumslader.values.setDouble(407,Integer.parseInt(datArr[7].trim()) / 1000.0);
								factorCurrentAge = 50;
							}

							if(isIntegerString(datArr[8].trim()))
							{
								// The field keeps the value times slot 505, while slot 408 gets
								// only the value over 1000; the power results below read slot 408.
								detector5V = Integer.parseInt(datArr[8].trim()) / 1000.0 * Forumslader.values.getDouble(505);
								Forumslader.values.setDouble(408,Integer.parseInt(datArr[8].trim()) / 1000.0);
								detector5VAge = 50;
							}

							if(isIntegerString(datArr[9].trim()))
							{
								// $FL5 subtracts 273 from this field before storing it, while $FL6
								// stores field 9 unchanged.
								temperature = Integer.parseInt(datArr[9].trim()) - 273;
								Forumslader.values.setLong(416,Integer.parseInt(datArr[9].trim()) - 273);
								temperatureAge = 50;
							}

							if(isIntegerString(datArr[10]))
							{
								mode = Integer.parseInt(datArr[10]);
								Forumslader.values.setLong(610,Integer.parseInt(datArr[10]));

								// A mode that differs from Forumslader.currentMode clears
								// newInputPending and sets focusResetCounter to 10. Slot 610 then
								// gets a localized label for modes 0 to 3 and an empty string for
								// any other mode.
								if(Forumslader.values.getLong(610)!=Forumslader.currentMode)
								{
									Forumslader.newInputPending = false;
									Forumslader.focusResetCounter = 10;
								}

								switch(mode)
								{
									case 0:
										Forumslader.values.setString(610,context.getString(R.string.Charging_off));
										break;
									case 1:
										Forumslader.values.setString(610,context.getString(R.string.Charging_on));
										break;
									case 2:
										Forumslader.values.setString(610,context.getString(R.string.Charging_program));
										break;
									case 3:
										Forumslader.values.setString(610,context.getString(R.string.Charging_error));
										break;
									default:
										Forumslader.values.setString(610,"");
								}

								modeAge = 50;
							}

							if(isIntegerString(datArr[11]))
							{
								// Field 11 goes only into slot 625 and has no age.
								Forumslader.values.setLong(625,Integer.parseInt(datArr[11]));
							}

							if(isIntegerString(datArr[12]))
							{
								// The position must be stored before the ADC block below, which
								// reads it through getEncoderOffset.
								encoderPosition = Integer.parseInt(datArr[12]);
								Forumslader.values.setLong(616,Integer.parseInt(datArr[12]));
								encoderPosAge = 50;
							}

							if(isIntegerString(datArr[13]))
							{
								// dTmp = slot 503 * 0.004096 / slot 502. Slot 101 is count * dTmp
								// plus slot 608. Slots 301 and 201 subtract slots 605 and 607 from
								// the count and add getEncoderOffset(1) or (0) times 0.000001 *
								// 503 / 502. For example, 503 = 2000 and 502 = 4 give dTmp 2.048.
								adcValue		=	(long)Integer.parseInt(datArr[13]);

								double dTmp		=	Forumslader.values.getLong(503) * 0.004096 / Forumslader.values.getLong(502);

								Forumslader.values.setLong(602,adcValue);

								Forumslader.values.setDouble(101,adcValue*dTmp+Forumslader.values.getLong(608));

								Forumslader.values.setDouble(301,(adcValue-Forumslader.values.getLong(605))*dTmp
										 +getEncoderOffset(1)*0.000001
										 *Forumslader.values.getLong(503)
										 /Forumslader.values.getLong(502));

								Forumslader.values.setDouble(201,(adcValue-Forumslader.values.getLong(607))*dTmp
										 +getEncoderOffset(0)*0.000001
										 *Forumslader.values.getLong(503)
										 /Forumslader.values.getLong(502));

								adcAge 			=	50;
							}

							if(isIntegerString(datArr[14]))
							{
								elapsedSeconds = Long.parseLong(datArr[14]);
								Forumslader.values.setLong(601,elapsedSeconds);
								// Elapsed seconds are shown as minutes:seconds, e.g. 125 gives
								// "2:05"; slots 302 and 202 show the difference from slots 604 and
								// 606 in the same form.
								Forumslader.values.setString(102,String.format("%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
								Forumslader.values.setString(302,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(604))/60, (elapsedSeconds-Forumslader.values.getLong(604))%60));
								Forumslader.values.setString(202,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(606))/60, (elapsedSeconds-Forumslader.values.getLong(606))%60));
								elapsedAge = 50;
							}

							// check for complete set of values
							if((getPhase1CurrentAge() > 0) && (getPhase2CurrentAge() > 0) && (getPhase3CurrentAge() > 0))
							{
								// All three phase ages must be positive, which only proves that
								// each phase arrived within the last 50 decrementAges calls, not
								// in this frame. For example, phases 1200, 1300 and 1500 give 4.0,
								// which is also written into the history ring.
								totalCurrent = ((getPhase1Current() + getPhase2Current() + getPhase3Current())) / 1000.0;
								Forumslader.values.setDouble(409,totalCurrent);
								totalCurrentAge = 50;
								history[historyIndex] = totalCurrent;
								historyIndex++;

								if(historyIndex >= history.length)
								{
									historyIndex = 0;
								}

								// Slot 422 = 409*407 + 409*408, kept only when it is positive and
								// slot 406 is above 0, and slot 423 = 422 * 100 / 406. For
								// example, 409 = 2.0, 407 = 3.0, 408 = 1.0 and 406 = 20 give 8.0
								// and 40.0; slots 424 and 425 below then hold the two products,
								// 6.0 and 2.0.
								if((getFactorCurrentAge() > 0) && (getDetector5VAge() > 0))
								{
									double powerSum = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407)
											+ Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);

									if(powerSum > 0 && Forumslader.values.getDouble(406) > 0.0)
									{
										Forumslader.values.setDouble(422, powerSum);
										Forumslader.values.setDouble(423, Forumslader.values.getDouble(422) * (100.0 / Forumslader.values.getDouble(406)));
									}
									else
									{
										Forumslader.values.setDouble(422, 0.0);
										Forumslader.values.setDouble(423, 0.0);
									}

									powerAgeC = 50;
								}

								if((getFactorCurrentAge() > 0) && (getTotalCurrentAge() > 0))
								{
									double powerGK = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407);
									Forumslader.values.setDouble(424, powerGK);
									powerAgeA = 50;
								}

								if((getDetector5VAge() > 0) && (getTotalCurrentAge() > 0))
								{
									double powerTS = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);
									Forumslader.values.setDouble(425, powerTS);
									powerAgeB = 50;
								}
							}

							blockOneAge  = 50;
						}
						dataDone 	= 	true;
					}

					if(tmpDataStr.startsWith("$FL6"))
					{
						String[]	datArr	=	tmpDataStr.split(",");

						if(debugEnabled)
						{
							Log.d("DataParser", "setData() $FL6");
						}

						menuText 	=	"";
						menuValue 	= 	"";
						menuExtra	=	"";

						dataDone 	= 	true;
						blockTwoAge = 	50;

						aTgl ^= true;

						// $FL6 has 14 fields, one fewer than $FL5: there is no encoder position,
						// the ADC count is in field 12, elapsed seconds are in field 13, and the
						// speed formula divides by 10.
						if(datArr.length == 14)
						{
							serialFlagged 	= 	tmp_dataWithCrc;

							if(isHexString(datArr[1]))
							{
								serialNumber =	Long.parseLong(datArr[1], 16);
								Forumslader.values.setLong(617,Long.parseLong(datArr[1], 16));
								serialTimer		=	50;
							}

							if(isIntegerString(datArr[2]))
							{
								frequency1 = Integer.parseInt(datArr[2]);
								Forumslader.values.setLong(410,Integer.parseInt(datArr[2]));
								frequency1Age = 50;
							}

							if(isIntegerString(datArr[3]))
							{
								speed =	Integer.parseInt(datArr[3]);

								if(Forumslader.values.getLong(502)==6)
								{
									// Unlike $FL5, the raw speed goes to slot 429 rather than slot
									// 405.
									Forumslader.values.setLong(429,speed*6);
								}
								else
								{
									Forumslader.values.setLong(429,speed);
								}

								// speed arrives scaled by 10
								double dTmp =	((double)speed/10.0/(double)Forumslader.values.getLong(502))*Forumslader.values.getLong(503)/277.777;

								// For example, speed 1200 with 502 = 6 and 503 = 2000 gives the
								// same 144.0 that 120 gives in $FL5.
								Forumslader.values.setDouble(406,dTmp);
								speedAge = 50;

								if(Forumslader.values.getLong(502) == Forumslader.values.getLong(613))
								{
									Forumslader.values.getLong(503);
									Forumslader.values.getLong(612);
								}
							}

							if(isIntegerString(datArr[4].trim()))
							{
								phase1Current = Integer.parseInt(datArr[4].trim());
								Forumslader.values.setLong(413,Integer.parseInt(datArr[4].trim()));
								phase1CurrentAge = 50;
							}

							if(isIntegerString(datArr[5].trim()))
							{
								phase2Current = Integer.parseInt(datArr[5].trim());
								Forumslader.values.setLong(414,Integer.parseInt(datArr[5].trim()));
								phase2CurrentAge = 50;
							}

							if(isIntegerString(datArr[6].trim()))
							{
								phase3Current = Integer.parseInt(datArr[6].trim());
								Forumslader.values.setLong(415,Integer.parseInt(datArr[6].trim()));
								phase3CurrentAge = 50;
							}

							if(isIntegerString(datArr[7].trim()))
							{
								factorCurrent = Integer.parseInt(datArr[7].trim()) / 1000.0;
								Forumslader.values.setDouble(407,Integer.parseInt(datArr[7].trim()) / 1000.0);
								factorCurrentAge = 50;
							}

							if(isIntegerString(datArr[8].trim()))
							{
								detector5V = Integer.parseInt(datArr[8].trim()) / 1000.0 * Forumslader.values.getDouble(505);
								Forumslader.values.setDouble(408,Integer.parseInt(datArr[8].trim()) / 1000.0);
								detector5VAge = 50;
							}

							if(isIntegerString(datArr[9].trim()))
							{
								temperature = Integer.parseInt(datArr[9].trim());
								Forumslader.values.setLong(416,Integer.parseInt(datArr[9].trim()));
								temperatureAge = 50;
							}

							if(isIntegerString(datArr[10]))
							{
								mode = Integer.parseInt(datArr[10]);
								Forumslader.values.setLong(610,Integer.parseInt(datArr[10]));

								if(Forumslader.values.getLong(610)!=Forumslader.currentMode)
								{
									Forumslader.newInputPending = false;
									Forumslader.focusResetCounter = 10;
								}

								// Modes 4 to 7 add a suffix string to the on or program label;
								// $FL5 and $FLD handle only modes 0 to 3.
								switch(mode)
								{
									case 0:
										Forumslader.values.setString(610,context.getString(R.string.Charging_off));
										break;
									case 1:
										Forumslader.values.setString(610,context.getString(R.string.Charging_on));
										break;
									case 2:
										Forumslader.values.setString(610,context.getString(R.string.Charging_program));
										break;
									case 3:
										Forumslader.values.setString(610,context.getString(R.string.Charging_error));
										break;
									case 4:
										Forumslader.values.setString(610,context.getString(R.string.Charging_on).concat(context.getString(R.string.Charging_addon)));
										break;
									case 5:
										Forumslader.values.setString(610,context.getString(R.string.Charging_program).concat(context.getString(R.string.Charging_addon)));
										break;
									case 6:
										Forumslader.values.setString(610,context.getString(R.string.Charging_on).concat(context.getString(R.string.Charging_addon_deep)));
										break;
									case 7:
										Forumslader.values.setString(610,context.getString(R.string.Charging_program).concat(context.getString(R.string.Charging_addon_deep)));
										break;
									default:
										Forumslader.values.setString(610,"");
								}

								modeAge = 50;
							}

							if(isIntegerString(datArr[11]))
							{
								// As in $FL5, field 11 goes only into slot 625.
								Forumslader.values.setLong(625,Integer.parseInt(datArr[11]));
							}

							if(isIntegerString(datArr[12]))
							{
								// Here the scale is 503 * 0.000001 / 502 and no encoder offset is
								// added; for example, 503 = 2000 and 502 = 4 give 0.0005 per
								// count.
								adcValue		=	Long.parseLong(datArr[12]);
								double dTmp 	=	Forumslader.values.getLong(503) * 0.000001 / Forumslader.values.getLong(502);
								Forumslader.values.setLong(602,adcValue);

								Forumslader.values.setDouble(101,adcValue*dTmp+Forumslader.values.getLong(608));
								Forumslader.values.setDouble(301,(adcValue-Forumslader.values.getLong(605))*dTmp);
								Forumslader.values.setDouble(201,(adcValue-Forumslader.values.getLong(607))*dTmp);
								adcAge = 50;
							}

							if(isIntegerString(datArr[13]))
							{
								// elapsed time arrives in seconds
								elapsedSeconds = Long.parseLong(datArr[13]);
								// Slot 601 gets whole minutes here, while $FL5 and $FLD store
								// seconds. The strings are hours:minutes, so 3725 s gives 62 in
								// slot 601 and "1:02".
								Forumslader.values.setLong(601,elapsedSeconds/60);

								Forumslader.values.setString(102,String.format("%d:%02d", (elapsedSeconds/3600), (elapsedSeconds/60%60)));
								Forumslader.values.setString(302,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(604))/3600, (elapsedSeconds-Forumslader.values.getLong(604))/60%60));
								Forumslader.values.setString(202,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(606))/3600, (elapsedSeconds-Forumslader.values.getLong(606))/60%60));
								elapsedAge = 50;
							}

							// check for complete set of values
							if((getPhase1CurrentAge() > 0) && (getPhase2CurrentAge() > 0) && (getPhase3CurrentAge() > 0))
							{
								totalCurrent = ((getPhase1Current() + getPhase2Current() + getPhase3Current())) / 1000.0;
								Forumslader.values.setDouble(409,totalCurrent);
								totalCurrentAge = 50;
								history[historyIndex] = totalCurrent;
								historyIndex++;

								if(historyIndex >= history.length)
								{
									historyIndex = 0;
								}

								if((getFactorCurrentAge() > 0) && (getDetector5VAge() > 0))
								{
									double powerSum = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407)
											+ Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);

									if(powerSum > 0 && Forumslader.values.getDouble(406) > 0.0)
									{
										Forumslader.values.setDouble(422, powerSum);
										Forumslader.values.setDouble(423, Forumslader.values.getDouble(422) * (100.0 / Forumslader.values.getDouble(406)));
									}
									else
									{
										Forumslader.values.setDouble(422, 0.0);
										Forumslader.values.setDouble(423, 0.0);
									}

									powerAgeC = 50;
								}

								if((getFactorCurrentAge() > 0) && (getTotalCurrentAge() > 0))
								{
									double powerGK = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407);
									Forumslader.values.setDouble(424, powerGK);
									powerAgeA = 50;
								}

								if((getDetector5VAge() > 0) && (getTotalCurrentAge() > 0))
								{
									double powerTS = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);
									Forumslader.values.setDouble(425, powerTS);
									powerAgeB  = 50;
								}
							}

							blockTwoAge = 50;
						}
						dataDone 	= 	true;
					}

					if(tmpDataStr.startsWith("$FLD"))
					{
						// Every $FLD line clears flagOn, whatever its length.
						flagOn 		=	false;

						String[] datArr = tmpDataStr.split(",");

						if(debugEnabled)
						{
							Log.d("DataParser", "setData() $FLD");
						}

						// menuText is built from field 1 for any $FLD with two or more fields. For
						// example, "$FLD,3,500,a,b" gives "Menü:3", menuValue "Hysterese2 [Hz]
						// 500" and menuExtra "a b " with a trailing space.
						menuText 	= 	(datArr.length>1)	?	"Men\u00fc:"+datArr[1]	:	"";

						if((datArr.length >= 4) && (datArr.length <= 7))
						{
							if(isIntegerString(datArr[1]))
							{
								int menuNumber = Integer.parseInt(datArr[1]);

								if((menuNumber >= 0) && (menuNumber < 19))
								{
									menuValue = menuLabels[menuNumber] + " " + datArr[2];
									menuExtra = "";

									for(int i = 3; i < datArr.length; i++)
									{
										menuExtra += datArr[i] + " ";
									}
								}
							}
						}
						else
						{
							// Lengths outside 4 to 7, including the 17-field data frame, clear
							// menuValue and menuExtra; a non-numeric or out-of-range menu number
							// leaves them as they were.
							menuValue = "";
							menuExtra = "";
						}

                        // The 17-field frame with menu number 19 carries the live data, and only
                        // it sets dataDone, so other $FLD lines return false.
                        if(datArr.length == 17 && datArr[1].equals("19"))
						{
							dataDone	= 	true;
							frameAge19	= 	50;
							aTgl		^= 	true;

							// A "-" in field 3 stores frequency -1 with a fresh age.
							if(datArr[3].equals("-"))
							{
								frequency1 = -1;
								Forumslader.values.setLong(410,-1);
								frequency1Age	= 50;
							}
							else if(isIntegerString(datArr[3]))
							{
								frequency1 = Integer.parseInt(datArr[3]);
								Forumslader.values.setLong(410,Integer.parseInt(datArr[3]));
								frequency1Age	= 50;
							}

							if(isIntegerString(datArr[4]))
							{
								speed = Integer.parseInt(datArr[4]);
								Forumslader.values.setLong(405,speed);

								// Slot 406 and speedAge change only while slots 502 and 503 equal
								// 613 and 612, which $FLP sets together from the device; slot 405
								// gets the raw speed either way.
								if((Forumslader.values.getLong(502)==Forumslader.values.getLong(613)) &&
								   (Forumslader.values.getLong(503)==Forumslader.values.getLong(612)))
								{
									double dTmp = ((double)speed/(double)Forumslader.values.getLong(502))*Forumslader.values.getLong(503)/277.777;

									Forumslader.values.setDouble(406,dTmp);
									speedAge = 50;
								}

								// accumulate only while within one 4096 window above the base
								if(encoderPosition+speed<encoderBase+4096)
								{
									// For example, with base 0 and position 4000, a speed of 50 is
									// added, but a later 100 would reach 4150 and is skipped.
									encoderPosition += speed;
								}
							}

							// Field 5 must match decimalPattern after trimming; it is taken
							// directly as the total current and also feeds the history ring.
							if(isDecimalString(datArr[5].trim()))
							{
								totalCurrent = Double.parseDouble(datArr[5].trim());
								Forumslader.values.setDouble(409,Double.parseDouble(datArr[5].trim()));
								totalCurrentAge	= 50;
								history[historyIndex] = totalCurrent;
								historyIndex++;

								if(historyIndex >= history.length)
								{
									historyIndex = 0;
								}
							}

							if(isDecimalString(datArr[6].trim()))
							{
								factorCurrent = Double.parseDouble(datArr[6].trim());
								Forumslader.values.setDouble(407,Double.parseDouble(datArr[6].trim()));
								factorCurrentAge = 50;
							}

							if(isDecimalString(datArr[7].trim()))
							{
								// Unlike $FL5, slot 408 here receives the value already multiplied
								// by slot 505.
								detector5V = Double.parseDouble(datArr[7].trim()) * Forumslader.values.getDouble(505);
								Forumslader.values.setDouble(408,detector5V);
								detector5VAge = 50;
							}

							// A single '+' or '-' in field 8 sets the detector state, with "^" or
							// "_" as its text in slot 611, and refreshes detector5VAge; any other
							// text leaves them as they are.
							if((datArr[8].length() == 1))
							{
								if(datArr[8].equals("+"))
								{
									detectorState = 1;
									Forumslader.values.setLong(611,1);
									Forumslader.values.setString(611,"^");
									detector5VAge = 50;
								}

								if(datArr[8].equals("-"))
								{
									detectorState = 0;
									Forumslader.values.setLong(611,0);
									Forumslader.values.setString(611,"_");
									detector5VAge = 50;
								}
							}

							if(isIntegerString(datArr[9]))
							{
								pwm = Integer.parseInt(datArr[9]);
								Forumslader.values.setLong(411,Integer.parseInt(datArr[9]));
								pwmAge = 50;
							}

							// Fields 10 and 12 are not read.
							if(isIntegerString(datArr[11]))
							{
								maxCurrent = Integer.parseInt(datArr[11]);
								Forumslader.values.setLong(412,Integer.parseInt(datArr[11]));
								maxCurrentAge = 50;
							}

							// The mode in field 13 is handled as in $FL5, and slot 610 is given
							// the number again after its label.
							if(isIntegerString(datArr[13]))
							{
								mode = Integer.parseInt(datArr[13]);
								Forumslader.values.setLong(610,Integer.parseInt(datArr[13]));

								if(Forumslader.values.getLong(610)!=Forumslader.currentMode)
								{
									Forumslader.newInputPending = false;
									Forumslader.focusResetCounter = 10;
								}

								switch(mode)
								{
									case 0:
										Forumslader.values.setString(610,context.getString(R.string.Charging_off));
										break;
									case 1:
										Forumslader.values.setString(610,context.getString(R.string.Charging_on));
										break;
									case 2:
										Forumslader.values.setString(610,context.getString(R.string.Charging_program));
										break;
									case 3:
										Forumslader.values.setString(610,context.getString(R.string.Charging_error));
										break;
									default:
										Forumslader.values.setString(610,"");
								}

								Forumslader.values.setLong(610,Integer.parseInt(datArr[13]));
								modeAge		= 50;
							}

							if(isIntegerString(datArr[14]))
							{
							  	// This state machine runs when the ADC count changes, before
							  	// adcValue is overwritten. ENC_NONE moves to ENC_FREE with base
							  	// and position 0. ENC_FREE locks the base at position - 4096 and
							  	// jumps there, and later states snap back to that base. For
							  	// example, from ENC_FREE at 4000 the base becomes -96, so the
							  	// window runs from -96 to just below 4000, and each further change
							  	// returns to -96.
							  	if(adcValue != Integer.parseInt(datArr[14]))
								{
									switch(encoderState)
									{
										case ENC_NONE:
											encoderState 	=	ENC_FREE;
											encoderBase 	=	0;
											encoderPosition =	0;
											break;
										case ENC_FREE:
											encoderState++;
											encoderBase 	=	encoderPosition-4096;
											encoderPosition =	encoderBase;
											break;
										default:
											encoderPosition = encoderBase;
									}
								}

								adcValue		=	Long.parseLong(datArr[14]);
								// The ADC scaling is the same as in $FL5, but slots 301 and 201
								// add the raw encoderPosition, just adjusted above, instead of
								// getEncoderOffset.
								double dTmp 	=	Forumslader.values.getLong(503) * 0.004096 / Forumslader.values.getLong(502);
								Forumslader.values.setLong(602,adcValue);
								Forumslader.values.setDouble(101,adcValue*dTmp+Forumslader.values.getLong(608));
								Forumslader.values.setDouble(301,(adcValue-Forumslader.values.getLong(605))*dTmp+getEncoderPosition()*0.000001*Forumslader.values.getLong(503)/Forumslader.values.getLong(502));
								Forumslader.values.setDouble(201,(adcValue-Forumslader.values.getLong(607))*dTmp+getEncoderPosition()*0.000001*Forumslader.values.getLong(503)/Forumslader.values.getLong(502));
								adcAge 			=	50;
							}

							if(isIntegerString(datArr[15]))
							{
								// Field 15 sets the alarm value with age 50; $FLC selector 5 sets
								// the same value with age 250.
								alarmValue = Long.parseLong(datArr[15]);
								Forumslader.values.setLong(603,Long.parseLong(datArr[15]));
								alarmAge = 50;
							}

							if(isIntegerString(datArr[16]))
							{
								// Elapsed time is handled as in $FL5: seconds in slot 601 and
								// minutes:seconds strings.
								elapsedSeconds = Long.parseLong(datArr[16]);
								Forumslader.values.setLong(601,elapsedSeconds);
								Forumslader.values.setString(102,String.format("%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
								Forumslader.values.setString(302,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(604))/60, (elapsedSeconds-Forumslader.values.getLong(604))%60));
								Forumslader.values.setString(202,String.format("%d:%02d", (elapsedSeconds-Forumslader.values.getLong(606))/60, (elapsedSeconds-Forumslader.values.getLong(606))%60));
								elapsedAge	= 50;
							}

							// Unlike $FL5/$FL6, these power results do not depend on the phase
							// ages, only on the factor, detector and total current ages.
							if((getFactorCurrentAge() > 0) && (getDetector5VAge() > 0) && (getTotalCurrentAge() > 0))
							{
								// calculate power usage
								double powerSum = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407)
										+ Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);

								if(powerSum > 0 && Forumslader.values.getDouble(406) > 0.0)
								{
									Forumslader.values.setDouble(422, powerSum);
									Forumslader.values.setDouble(423, Forumslader.values.getDouble(422) * (100.0 / Forumslader.values.getDouble(406)));
								}
								else
								{
									Forumslader.values.setDouble(422, 0.0);
									Forumslader.values.setDouble(423, 0.0);
								}

								powerAgeC = 50;
							}

							if((getFactorCurrentAge() > 0) && (getTotalCurrentAge() > 0))
							{
								double powerGK = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(407);
								Forumslader.values.setDouble(424, powerGK);
								powerAgeA = 50;
							}

							if((getDetector5VAge() > 0) && (getTotalCurrentAge() > 0))
							{
								double powerTS = Forumslader.values.getDouble(409) * Forumslader.values.getDouble(408);
								Forumslader.values.setDouble(425, powerTS);
								powerAgeB = 50;
							}

							dataDone = true;
						}
					}
					// $FLB needs exactly 5 fields: the core temperature goes to slot 404 when in
					// range, and the next three values go to slots 401, 402 and 403 with their own
					// ages.
					if(tmpDataStr.startsWith("$FLB"))
					{
						String[] datArr = tmpDataStr.split(",");

						if(datArr.length == 5)
						{
							frameAgeB = 50;
							dataDone = true;

							if(isIntegerString(datArr[1]))
							{
								int value = Integer.parseInt(datArr[1]);

								// The open range accepts -499 to 799, e.g. 800 is ignored.
								// coreTemperatureAge is then a countdown of 1000 ticks run by
								// decrementAges.
								if((value > -500) && (value < 800))
								{
									Forumslader.values.setLong(404,value);
									coreTemperatureAge = 1000;
								}
							}

							if(isIntegerString(datArr[2]))
							{
								int value = Integer.parseInt(datArr[2]);
								Forumslader.values.setLong(401,value);
								pressureAge = 50;
							}

							if(isIntegerString(datArr[3]))
							{
								int value = Integer.parseInt(datArr[3]);
								Forumslader.values.setLong(402,value);
								altitudeAge = 50;
							}

							if(isIntegerString(datArr[4]))
							{
								int value = Integer.parseInt(datArr[4]);
								Forumslader.values.setLong(403,value);
								managementAge = 50;
							}

							dataDone	=	true;
						}
					}
					// $FLC needs 7 fields. Field 1 selects which slots fields 2 to 6 fill and
					// which of frameAge1 to frameAge6 is refreshed to 250; a selector outside 0 to
					// 5 still returns true but stores nothing.
					if(tmpDataStr.startsWith("$FLC"))
					{
						String[] datArr = tmpDataStr.split(",");

						if(datArr.length == 7)
						{
							dataDone = true;

							if(isIntegerString(datArr[1]))
							{
								int selector = Integer.parseInt(datArr[1]);

								switch(selector)
								{
									case 0:
										frameAge1 = 250;

										if(isIntegerString(datArr[2]))
										{
											int num = Integer.parseInt(datArr[2]);
											Forumslader.values.setLong(203,num);
										}

										if(isIntegerString(datArr[3]))
										{
											int num = Integer.parseInt(datArr[3]);
											Forumslader.values.setLong(205,num);
										}

										if(isIntegerString(datArr[4]))
										{
											int num = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(207,num);
										}

										if(isIntegerString(datArr[5]))
										{
											int num = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(204,num);
										}

										if(isIntegerString(datArr[6]))
										{
											// Field 6 is scaled like the speed formula, value /
											// 502 * 503 / 277.777, into slot 209.
											double dTmp = (double)Integer.parseInt(datArr[6]) / Forumslader.values.getLong(502) * Forumslader.values.getLong(503) / 277.777;
											Forumslader.values.setDouble(209,dTmp);
										}
										break;

									case 1:
										frameAge2 = 250;

										if(isIntegerString(datArr[2]))
										{
											int num = Integer.parseInt(datArr[2]);
											Forumslader.values.setLong(303,num);
										}

										if(isIntegerString(datArr[3]))
										{
											int num = Integer.parseInt(datArr[3]);
											Forumslader.values.setLong(305,num);
										}

										if(isIntegerString(datArr[4]))
										{
											int num = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(307,num);
										}

										if(isIntegerString(datArr[5]))
										{
											int num = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(304,num);
										}

										if(isIntegerString(datArr[6]))
										{
											double dTmp = (double)Integer.parseInt(datArr[6]) / Forumslader.values.getLong(502) * Forumslader.values.getLong(503) / 277.777;
											Forumslader.values.setDouble(309,dTmp);
										}

										break;

									case 2:
										frameAge3 = 250;

										if(isIntegerString(datArr[2]))
										{
											int num = Integer.parseInt(datArr[2]);
											Forumslader.values.setLong(103,num);
										}

										if(isIntegerString(datArr[3]))
										{
											int num = Integer.parseInt(datArr[3]);
											Forumslader.values.setLong(210,num);
										}

										if(isIntegerString(datArr[4]))
										{
											int num = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(206,num);
										}

										if(isIntegerString(datArr[5]))
										{
											int num = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(310,num);
										}

										if(isIntegerString(datArr[6]))
										{
											int num = Integer.parseInt(datArr[6]);
											Forumslader.values.setLong(306,num);
										}

										break;

									case 3:
										frameAge4 = 250;

										if(isIntegerString(datArr[2]))
										{
											int num = Integer.parseInt(datArr[2]);
											Forumslader.values.setLong(104,num);
										}

										if(isIntegerString(datArr[3]))
										{
											int num = Integer.parseInt(datArr[3]);
											Forumslader.values.setLong(208,num);
										}

										if(isIntegerString(datArr[4]))
										{
											int num = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(308,num);
										}

										if(isIntegerString(datArr[5]))
										{
											int num = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(615,num);
										}

										break;

									case 4:
										frameAge5  = 250;

										if(isIntegerString(datArr[2]))
										{
                                            double dTmp = (double)Integer.parseInt(datArr[2]) / Forumslader.values.getLong(502) * Forumslader.values.getLong(503) / 277.777;
                                            // While a $FL5 or $FL6 block is recent, both scaled
                                            // values of selector 4 are also divided by 8. For
                                            // example, 800 with 502 = 4 and 503 = 2000 gives about
                                            // 1440.0, and then 180.0.
                                            if(((getBlockOneAge() > 0) || (getBlockTwoAge() > 0)))
                                            {
                                                dTmp	/=	8;
                                            }
											Forumslader.values.setDouble(312,dTmp);
										}

										if(isIntegerString(datArr[3]))
										{
                                            double dTmp = (double)Integer.parseInt(datArr[3]) / Forumslader.values.getLong(502) * Forumslader.values.getLong(503) / 277.777;

                                            if(((getBlockOneAge() > 0) || (getBlockTwoAge() > 0)))
                                            {
                                                dTmp	/=	8;
                                            }
											Forumslader.values.setDouble(212,dTmp);
										}

										if(isIntegerString(datArr[4]))
										{
											int num = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(311,num);
										}

										if(isIntegerString(datArr[5]))
										{
											int num = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(211,num);
										}

										break;

									case 5:
										frameAge6 = 250;

										// Selector 5 carries the alarm and battery values, whose
										// ages use 250 like the frame age.
										if(isIntegerString(datArr[2]))
										{
											alarmValue = Long.parseLong(datArr[2]);
											Forumslader.values.setLong(603,Long.parseLong(datArr[2]));
											alarmAge = 250;
										}

										if(isIntegerString(datArr[3]))
										{
											batteryVoltage = Integer.parseInt(datArr[3]);
											Forumslader.values.setLong(417,Integer.parseInt(datArr[3]));
											batteryVoltageAge = 250;
										}

										if(isIntegerString(datArr[4]))
										{
											batteryCurrent = Integer.parseInt(datArr[4]);
											Forumslader.values.setLong(418,Integer.parseInt(datArr[4]));
											batteryCurrentAge = 250;
										}

										if(isIntegerString(datArr[5]))
										{
											batteryTemperature = Integer.parseInt(datArr[5]);
											Forumslader.values.setLong(419,Integer.parseInt(datArr[5]));
											batteryTempAge = 250;
										}

										if(isIntegerString(datArr[6]))
										{
											// Slot 420 is stored first because the percentage
											// reads it back. r = 420 * 421 / 0x1000000 in long
											// arithmetic, then percent = r * 100 / 418 when 418 is
											// positive, else 0. For example, 420 = 8388608, 421 =
											// 200 and 418 = 400 give r = 100 and 25; slot 418
											// holds this frame's current if that field parsed.
											Forumslader.values.setLong(420,Long.parseLong(datArr[6]));
											long r = Forumslader.values.getLong(420)*Forumslader.values.getLong(421)/0x1000000;
											batteryPercent = (int)((Forumslader.values.getLong(418))>0 ? (r*100)/Forumslader.values.getLong(418) : 0);
											Forumslader.values.setLong(428,batteryPercent);
											batteryPercentAge = 250;
										}

										break;
								}
							}

							dataDone = true;
						}
					}
					// $FLV is accepted with any field count, but only a three-field frame, with
					// firmware and hardware text, is stored.
					if(tmpDataStr.startsWith("$FLV"))
					{
						dataDone = true;

						String[] versions = tmpDataStr.split(",");

						if(versions.length == 3)
						{
							firmwareVersion	=	versions[1];
							hardwareVersion	=	versions[2];

							versionFlag 	= 	1;

							// last three digit pairs of the firmware version in reverse order
							try
							{
								int len = firmwareVersion.length();
								// For example, firmware "12345678" gives "78" + "56" + "34" =
								// "785634". A version shorter than six characters throws, and the
								// catch sets parsedSerial to 0, while a non-numeric result leaves
								// it unchanged.
								String serialStr = versions[1].substring(len-2,len)+versions[1].substring(len-4,len-2)+versions[1].substring(len-6,len-4);

								if(isIntegerString(serialStr))
								{
									parsedSerial	=	Integer.parseInt(serialStr);
								}
							}
							catch(Exception e)
							{
								parsedSerial	=	0;
							}

							try
							{
								// The hardware text has its dots removed, e.g. "1.2.3" gives 123.
								// It reaches slot 511 only while a $FL5 or $FL6 block is recent;
								// every other path stores 0 in both parsedChecksum and slot 511.
								// Slot 511 below 600 changes how isComplete and $FLP behave.
								String checksumStr = versions[2].replace(".","");

								if(isIntegerString(checksumStr))
								{
									parsedChecksum =	Integer.parseInt(checksumStr);

                                    if((blockOneAge > 0) || (blockTwoAge > 0))
                                    {
                                        Forumslader.values.setLong(511,parsedChecksum);
                                    }
                                    else if(frameAge19 > 0)
                                    {
                                        parsedChecksum	=	0;
                                        Forumslader.values.setLong(511,0);
                                    }
                                    else
                                    {
                                        parsedChecksum = 	0;
                                        Forumslader.values.setLong(511,0);
                                    }
								}
								else
								{
									parsedChecksum = 	0;
									Forumslader.values.setLong(511,0);
								}
							}
							catch(Exception ffe)
							{
								parsedChecksum = 	0;
								Forumslader.values.setLong(511,0);
							}
						}
					}
					// $FLP reports device settings. A 4-field frame is applied directly. A 10- or
					// 12-field frame is applied only if its last field matches a checksum built
					// with Forumslader.checksumStep, and then each value is compared with any
					// setting still pending.
					if(tmpDataStr.startsWith("$FLP"))
					{
						dataDone = true;

						String[] at = tmpDataStr.split(",");

						if(debugEnabled)
						{
							Log.d("DataParser","FLP"+tmpDataStr);
						}

						// Each field is committed on its own, so an early field persists even if
						// a later one fails to parse.
						SharedPreferences 			prefs		= context.getSharedPreferences("Forumslader", Context.MODE_PRIVATE);
						SharedPreferences.Editor 	ppedit 		= prefs.edit();

						if(at.length == 4)
						{
							// frameCount records the field count even when no field is numeric.
							frameCount	=	at.length;

							if(isIntegerString(at[1]))
							{
								// Slots 503 and 502 are mirrored into 612 and 613 so that the
								// equality checks in $FLD and at the end of $FLP hold; their
								// getText form is saved as the preference string.
								Forumslader.values.setLong(503,Integer.parseInt(at[1]));
								Forumslader.values.setLong(612,Integer.parseInt(at[1]));
								ppedit.putString("wheelsize",Forumslader.values.getText(503));
								ppedit.commit();
							}

							if(isIntegerString(at[2]))
							{
								Forumslader.values.setLong(502,Integer.parseInt(at[2]));
								Forumslader.values.setLong(613,Integer.parseInt(at[2]));
								ppedit.putString("poles",Forumslader.values.getText(502));
								ppedit.commit();
							}

							if(isIntegerString(at[3]))
							{
								// The device field is ten times the stored slot 609 value, e.g.
								// 1230 stores 123, and integer division drops any remainder.
								Forumslader.values.setLong(609,Integer.parseInt(at[3])/10);
								ppedit.putString("offsetAltitude",Forumslader.values.getText(609));
								ppedit.commit();
							}

							// frameDone marks that a settings frame was applied; a 10- or 12-field
							// frame with a wrong checksum does not set it.
							frameDone = 1;
						}

						int lastNdx;

						if(( at.length == 10)||( at.length == 12 ))
						{
							frameCount	=	at.length;
							// The checksum is the last field: index 9 for 10 fields and index 11
							// for 12 fields.
							lastNdx = (at.length==10)?9:11;

							if(isIntegerString(at[lastNdx]))
							{
								char cs = 0x00;

								// Every character of field 1 up to the field before the checksum
								// is folded in, in order; the commas between fields are not
								// included.
								for(int i = 1; i<lastNdx; i++)
								{
									for(int k = 0; k<at[i].length(); k++)
									{
										cs = Forumslader.checksumStep(cs,at[i].charAt(k));
									}
								}

								// The checksum field is parsed as an int and cut to a 16-bit char
								// for the comparison; on a mismatch nothing is applied.
								if(cs == (char)(Integer.parseInt(at[lastNdx])))
								{
									if(isIntegerString(at[1]))
									{
										int nsteps;

										// With no change pending, the device value is taken and
										// saved. With a change pending, a matching echo clears the
										// flag, and a different value resends $FLT,9 with the
										// local slot 503 and 502 values. Field 2 follows the same
										// rule with polesPending.
										if(!Forumslader.wheelSizePending)
										{
											nsteps = Integer.parseInt(at[1]);
											Forumslader.values.setLong(503,nsteps);
											Forumslader.values.setLong(612,nsteps);
											ppedit.putString("wheelsize",Forumslader.values.getText(503));
											ppedit.commit();
										}
										else
										{
											nsteps = Integer.parseInt(at[1]);

											if(nsteps == Forumslader.values.getLong(503))
											{
												Forumslader.values.setLong(612,nsteps);
												Forumslader.wheelSizePending = false;
											}
											else
											{
												Forumslader.sendCommand(context,"$FLT,9," + String.valueOf(Forumslader.values.getLong(503)) + "," + String.valueOf(Forumslader.values.getLong(502)) + ";\n");
											}
										}
									}

									if(isIntegerString(at[2]))
									{
										int nsteps;

										if(!Forumslader.polesPending)
										{
											nsteps = Integer.parseInt(at[2]);
											Forumslader.values.setLong(502,nsteps);
											Forumslader.values.setLong(613,nsteps);
											ppedit.putString("poles",Forumslader.values.getText(502));
											ppedit.commit();
										}
										else
										{
											nsteps = Integer.parseInt(at[2]);

											if(nsteps == Forumslader.values.getLong(502))
											{
												Forumslader.values.setLong(613,nsteps);
												Forumslader.polesPending = false;
											}
											else
											{
												Forumslader.sendCommand(context,"$FLT,9," + String.valueOf(Forumslader.values.getLong(503)) + "," + String.valueOf(Forumslader.values.getLong(502)) + ";\n" );
											}
										}
									}

									if(isIntegerString(at[3]))
									{
										int nsteps;

										// The altitude offset works the same way: field 3 / 10 is
										// compared with slot 609, and on a mismatch $FLT,10 is
										// sent again with slot 609 times ten.
										if(!Forumslader.altitudeOffsetPending)
										{
											nsteps = Integer.parseInt( at[3])/10;
											Forumslader.values.setLong(609,nsteps);
											ppedit.putString("offsetAltitude",Forumslader.values.getText(609));
											ppedit.commit();
										}
										else
										{
											nsteps = Integer.parseInt(at[3])/10;

											if(nsteps==Forumslader.values.getLong(609))
											{
												Forumslader.altitudeOffsetPending = false;
											}
											else
											{
												Forumslader.sendCommand(context, "$FLT,10," + String.valueOf(Forumslader.values.getLong(609) * 10) + ";\n");
											}
										}
									}

									if(isIntegerString(at[4]))
									{
										long nsteps = Long.parseLong(at[4]);

										// While slot 511 is below 600, a pending command 7 is
										// cleared only by a matching echo of slot 605 and is
										// resent otherwise. From 600 up, the device value is
										// always taken and the flag cleared. Field 6 follows the
										// same rule for slot 607 and command 6.
										if(Forumslader.values.getLong(511) < 600)
										{
											if(!Forumslader.command7Pending)
											{
												Forumslader.values.setLong(605,nsteps);
											}
											else if(nsteps==Forumslader.values.getLong(605))
											{
												Forumslader.command7Pending = false;
											}
											else
											{
												Forumslader.sendCommand(context, "$FLT,7" + ";\n");
											}
										}
										else
										{
											if(!Forumslader.command7Pending)
											{
												Forumslader.values.setLong(605,nsteps);
											}
											else
											{
												Forumslader.values.setLong(605,nsteps);
												Forumslader.command7Pending = false;
											}
										}
									}

									// Fields 5, 7 and 8 are taken without any pending check.
									if(isIntegerString(at[5]))
									{
										long nsteps = Long.parseLong(at[5]);
										Forumslader.values.setLong(604,nsteps);
									}

									if(isIntegerString(at[6]))
									{
										long nsteps = Long.parseLong(at[6]);

										if(Forumslader.values.getLong(511)<600)
										{
											if(!Forumslader.command6Pending)
											{
												Forumslader.values.setLong(607,nsteps);
											}
											else if(nsteps==Forumslader.values.getLong(607))
											{
												Forumslader.command6Pending = false;
											}
											else
											{
												Forumslader.sendCommand(context,"$FLT,6" + ";\n");
											}
										}
										else
										{
											if(!Forumslader.command6Pending)
											{
												Forumslader.values.setLong(607,nsteps);
											}
											else
											{
												Forumslader.values.setLong(607,nsteps);
												Forumslader.command6Pending = false;
											}
										}
									}

									if(isIntegerString(at[7]))
									{
										long nsteps = Long.parseLong(at[7]);
										Forumslader.values.setLong(606,nsteps);
									}

									if(isIntegerString(at[8]))
									{
										long nsteps = Long.parseLong(at[8]);
										Forumslader.values.setLong(421,nsteps);
									}

									// Only the 12-field form carries fields 9 and 10. With
									// command13Pending set, both must be integers equal to slots
									// 509 and 510; otherwise $FLT,13 is sent again with the local
									// values.
									if(lastNdx==11)
									{
										if(!Forumslader.command13Pending)
										{
											if(isIntegerString(at[9]))
											{
												long nsteps = Long.parseLong(at[9]);
												Forumslader.values.setLong(509,nsteps);
											}

											if(isIntegerString(at[10]))
											{
												long nsteps = Long.parseLong(at[10]);
												Forumslader.values.setLong(510,nsteps);
											}
										}
										else
										{
											if(isIntegerString(at[9]) && isIntegerString(at[10]))
											{
												if((Long.parseLong(at[9])==Forumslader.values.getLong(509)) &&
												(Long.parseLong(at[10]) == Forumslader.values.getLong(510)))
												{
													Forumslader.command13Pending = false;
												}
												else
												{
													Forumslader.sendCommand(context,"$FLT,13"+","+String.valueOf(Forumslader.values.getLong(509))+","+String.valueOf(Forumslader.values.getLong(510))+";\n");
												}
											}
											else
											{
												Forumslader.sendCommand(context,"$FLT,13"+","+String.valueOf(Forumslader.values.getLong(509))+","+String.valueOf(Forumslader.values.getLong(510))+";\n");
											}
										}
									}

									// A value below 100 in slot 504 that differs from the saved
									// "AkkuType" preference (default "-1") becomes 100, and the
									// slot is then saved back whenever its text is an integer.
									if((int)Forumslader.values.getLong(504)<100)
									{
										if((int)Forumslader.values.getLong(504) != Integer.parseInt(prefs.getString("AkkuType","-1")))
										{
											Forumslader.values.setLong(504,100);
										}
									}

									if(isIntegerString(Forumslader.values.getText(504)))
									{
										ppedit.putString("AkkuType", Forumslader.values.getText(504));
										ppedit.commit();
									}

									// If any flag is still pending, or 502/503 differ from
									// 613/612, countDownToReset is set to 10 and
									// newLCDresetRequest rises by one up to 100. Once all agree,
									// newLCDresetRequest returns to 0 and resetLCDmemoryForUpdate
									// to false.
									if((Forumslader.wheelSizePending)||(Forumslader.polesPending)||
									   (Forumslader.command6Pending)||(Forumslader.command7Pending)||
									   (Forumslader.altitudeOffsetPending)||
									   ((Forumslader.values.getLong(502)!=Forumslader.values.getLong(613))||
									   (Forumslader.values.getLong(503)!=Forumslader.values.getLong(612))))
									{
										Forumslader.countDownToReset = 10;

										if(Forumslader.newLCDresetRequest<100)
										{
											Forumslader.newLCDresetRequest++;
										}
									}
									else
									{
										Forumslader.newLCDresetRequest=0;
										Forumslader.resetLCDmemoryForUpdate=false;
									}

									frameDone = 1;
								}
							}
						}
					}
					// $FLS is recognised and returns true but stores nothing.
					if(tmpDataStr.startsWith("$FLS"))
					{
						dataDone = true;
					}
					if(tmpDataStr.startsWith("$FLF"))
					{
						dataDone	=	true;
						// The whole frame text, without its terminator or checksum, is kept for
						// getFrameText.
						frameText	=	tmpDataStr;
						frameTextAge	=	50;
						dataDone = true;
					}
					// $FLY needs 5 fields. Field 1 equal to 1 sets flagOn, field 2 in tenths
					// becomes the total current (e.g. "35" gives 3.5), and field 3 is the PWM
					// value; field 4 is not read.
					if(tmpDataStr.startsWith("$FLY"))
					{
						dataDone = true;
						String[] datArr = tmpDataStr.split(",");

						if(datArr.length==5)
						{
							if(isIntegerString(datArr[1]))
							{
								if(Integer.parseInt(datArr[1])==1)
								{
									flagOn 				= true;
								}
								else
								{
									flagOn 				= false;
								}

								flyTimer 				= 250;
							}

							if(isDecimalString(datArr[2]))
							{
								totalCurrent 				= Double.parseDouble(datArr[2]) / 10.0;
								Forumslader.values.setDouble(409,Double.parseDouble(datArr[2]) / 10.0);
								totalCurrentAge 			= 250;
								history[historyIndex] 	= totalCurrent;
								historyIndex++;

								if(historyIndex>=history.length)
								{
									historyIndex = 0;
								}
							}

							if(isIntegerString(datArr[3]))
							{
								pwm 				= Integer.parseInt(datArr[3]);
								Forumslader.values.setLong(411,Integer.parseInt(datArr[3]));
								pwmAge 			= 250;
							}
						}

						dataDone 		= 	true;
					}
				}
			}
            catch(ArithmeticException ee)
            {
            	// Only ArithmeticException is caught and reported with the raw line; any other
            	// exception from the frame handling reaches the caller of parseData or receive.
            	Forumslader.reportError(context, ee, "FL-ERROR: 1001" + '\n' + dataLine + '\n');
           }
		}

		// Logged only when debugging is on, for lines without '$', without a valid end, or with an
		// unrecognised or incomplete frame.
		if(debugEnabled&&(!dataDone))
		{
			Log.d("DataParser", "Error4" + tmpDataStr);
		}

		return(dataDone);
    }
	//--------------------------------------------------------------------------------
	public void clearTimers()
	{
		// Clears the frame ages used by isComplete and getStatus, except frameAge6 and frameAge19,
		// along with the version data and frameDone; readings and their ages are kept.
		clearBlockOneAge();
		clearBlockTwoAge();
		clearFrameAgeB();
		clearFrameAges();
		clearConnection();
		clearVersionFields();
		clearFrameFlag();
	}
	//--------------------------------------------------------------------------------
    public int getBatteryVoltage()
    {
        return(batteryVoltage);
    }
	//--------------------------------------------------------------------------------
	public void clearBlockOneAge()
	{
		blockOneAge 		= 0;
	}
	//--------------------------------------------------------------------------------
	public int getBatteryPercent()
    {
        return(batteryPercent);
    }
    //--------------------------------------------------------------------------------
	public void clearBlockTwoAge()
	{
        blockTwoAge = 0;
	}
    //--------------------------------------------------------------------------------
	public long getElapsedSeconds()
    {
        return(elapsedSeconds);
    }
    //--------------------------------------------------------------------------------
	public void clearFrameAgeB()
	{
        frameAgeB = 0;
	}
	//--------------------------------------------------------------------------------
	public void clearFrameAges()
	{
		frameAge1 = 0;
		frameAge2 = 0;
		frameAge3 = 0;
		frameAge4 = 0;
		frameAge5 = 0;
	}
    //--------------------------------------------------------------------------------
	public void clearVersionFields()
	{
        frameTextAge = 0;
        frameText 	= "";
	}
    //--------------------------------------------------------------------------------
	public void clearFrameFlag()
	{
		frameDone = 0;
	}
    //--------------------------------------------------------------------------------
	public void clearConnection()
	{
		// Setting versionFlag back to 0 makes the block-based path of isComplete wait for a new
		// $FLV.
		versionFlag 		=	0;
		parsedChecksum    	=  	0;

		// Slot 511 is shared with $FLP and isComplete, so setting it to 0 returns both to their
		// below-600 behaviour.
		Forumslader.values.setLong(511,0);

		firmwareVersion		=	"";
		hardwareVersion		=	"";

		parsedSerial		=	0;
	}
    //--------------------------------------------------------------------------------
    public boolean isSerialFlagged()
    {
        return(serialFlagged);
    }
    //--------------------------------------------------------------------------------
	public void decrementAges()
	{
		// Counts each listed age and timer down by one, stopping at 0. At one call per tick, a
		// value of 50 lasts 50 calls, 250 lasts 250 calls, and the core temperature's 1000 lasts
		// 1000 calls.
		if(frequency1Age > 0)
		{
			frequency1Age--;
		}

		if(speedAge > 0)
		{
			speedAge--;
		}

		if(phase1CurrentAge > 0)
		{
			phase1CurrentAge--;
		}

		if(phase2CurrentAge > 0)
		{
			phase2CurrentAge--;
		}

		if(phase3CurrentAge > 0)
		{
			phase3CurrentAge--;
		}

		if(totalCurrentAge > 0)
		{
			totalCurrentAge--;
		}

        if(factorCurrentAge > 0)
        {
            factorCurrentAge--;
        }

		if(temperatureAge > 0)
		{
			temperatureAge--;
		}

		if(detector5VAge > 0)
		{
			detector5VAge--;
		}

		if(detectorAge > 0)
		{
			detectorAge--;
		}

		if(pwmAge > 0)
		{
			pwmAge--;
		}

		if(modeAge > 0)
		{
			modeAge--;
		}

		if(adcAge > 0)
		{
			adcAge--;
		}

		if(encoderPosAge > 0)
		{
			encoderPosAge--;
		}

		if(alarmAge > 0)
		{
			alarmAge--;
		}

		if(elapsedAge > 0)
		{
			elapsedAge--;
		}

		if(altitudeAge > 0)
		{
			altitudeAge--;
		}

		if( managementAge > 0)
		{
			 managementAge--;
		}

		if(pressureAge > 0)
		{
			pressureAge--;
		}

		if(coreTemperatureAge > 0)
		{
			coreTemperatureAge--;
		}

		if(serialTimer > 0)
		{
			serialTimer--;
		}

		if(blockOneAge > 0)
		{
			blockOneAge--;
		}

		if(blockTwoAge > 0)
		{
			blockTwoAge--;
		}

		if(frameAge19 > 0)
		{
			frameAge19--;
		}

		if(frameAge1 > 0)
		{
			frameAge1--;
		}

		if(frameAge2 > 0)
		{
			frameAge2--;
		}

		if(frameAge3 > 0)
		{
			frameAge3--;
		}

		if(frameAge4 > 0)
		{
			frameAge4--;
		}

		if(frameAge5 > 0)
		{
			frameAge5--;
		}

		if(frameAge6 > 0)
		{
			frameAge6--;
		}

		if(frameAgeB > 0)
		{
			frameAgeB--;
		}

		if(maxCurrentAge > 0)
		{
			maxCurrentAge--;
		}

		if(batteryVoltageAge > 0)
		{
			batteryVoltageAge--;
		}

		if(batteryPercentAge > 0)
		{
			batteryPercentAge--;
		}

		if(batteryCurrentAge > 0)
		{
			batteryCurrentAge--;
		}

		if(batteryTempAge > 0)
		{
			batteryTempAge--;
		}

		if(powerAgeC > 0)
		{
			 powerAgeC--;
		}

		if(powerAgeA > 0)
		{
			 powerAgeA--;
		}

		if( powerAgeB > 0)
		{
			 powerAgeB--;
		}
	}
    //--------------------------------------------------------------------------------
	public boolean isFlagOn()
	{
        return(flagOn);
	}
    //--------------------------------------------------------------------------------
	public long getSerialNumber()
    {
        return(serialNumber);
    }
	//--------------------------------------------------------------------------------
	public int getFrequency1()
    {
        return(frequency1);
    }
    //--------------------------------------------------------------------------------
	public String getFrameText()
	{
        return(frameText);
	}
	//--------------------------------------------------------------------------------
	public int getFrameCount()
	{
        return(frameCount);
	}
	//--------------------------------------------------------------------------------
	public boolean isComplete()
	{
		if(debugEnabled)
		{
			Log.d("DataParser", "ALLtoken:" + String.valueOf(frameAge19) + " " + String.valueOf(blockOneAge) + " " + String.valueOf(frameAgeB) + " " + String.valueOf(frameAge1) + " " + String.valueOf(frameAge2) + " " + String.valueOf(frameAge3) + " " + String.valueOf(frameAge4) + " " + String.valueOf(frameAge5));
        }

        // There are two ways to be complete. With a recent menu-19 $FLD frame, $FLB and $FLC
        // selectors 0 to 4 must all be recent. With a recent $FL5 or $FL6 block, the same set plus
        // a $FLV version is needed, and when slot 511 is 600 or more, a recent $FLF text as well.
        if((frameAge19 > 0) && (frameAgeB > 0) && (frameAge1 > 0) && (frameAge2 > 0) && (frameAge3 > 0) && (frameAge4 > 0) && (frameAge5 > 0))
		{
        	return(true);
		}

        if(((blockOneAge > 0) || (blockTwoAge > 0)) && (frameAgeB > 0)&& (frameAge1 > 0)&& (frameAge2 > 0)&& (frameAge3 > 0)&& (frameAge4  > 0)&& (frameAge5 > 0) && (versionFlag > 0))
        {
        	if(Forumslader.values.getLong(511) < 600)
			{
				return(true);
            }
            else
			{
				if(frameTextAge > 0)
				{
					return(true);
				}
			}
		}
		return(false);
	}
    //--------------------------------------------------------------------------------
	public boolean isDecimalString(String s)
	{
		// This only matches the pattern; callers then use Double.parseDouble, which accepts
		// everything the pattern allows, e.g. "-3.25" or "7.".
		try
		{
			Matcher 	matcher	= decimalPattern.matcher(s);
			return(matcher.matches());
    	}
		catch(Exception e)
		{
		}

		return(false);
	}
	//--------------------------------------------------------------------------------
    public int getBlockOneAge()
    {
        return(blockOneAge);
    }
    //--------------------------------------------------------------------------------
    public int getBlockTwoAge()
    {
        return(blockTwoAge);
    }
    //--------------------------------------------------------------------------------
    public int getStatus()
    {
    	// Returns 1 when the $FLC frames are all recent: selectors 0 to 5 while a $FL5 or $FL6
    	// block is recent, otherwise selectors 0 to 4; else returns 0.
    	int	rv	=	0;

    	if((getBlockOneAge()>0)||(getBlockTwoAge()>0))
		{
			if((frameAge1 > 0)&&(frameAge2 > 0)&&(frameAge3  > 0)&&(frameAge4 > 0)&&(frameAge5 > 0)&&(frameAge6 > 0))
			{
				rv	=	1;
			}
		}
		else if((frameAge1 > 0)&&(frameAge2 > 0)&&(frameAge3 > 0)&&(frameAge4 > 0)&&(frameAge5 > 0))
		{
			rv	=	1;
		}

		return(rv);
    }
	//--------------------------------------------------------------------------------
}
