/*
 * Builds card-reader commands for swiping a card, reading an encrypted PIN block, confirming a
 * transaction and choosing an IC application. Each command is sent through the inherited
 * transcommand, and the reply becomes a result map or a boolean. Every command starts from a hex
 * template fetched by name from cmdProvider; its header bytes are patched (trigger, style, length)
 * and its parameters appended. A reply counts as success only when its last two bytes are 90 00.
 * Extra-field lengths, tags and the swipe trigger come from static CommandParams, so all instances
 * share them: a trigger that one swipe reply stores goes out with the next swipe and is cleared
 * after the next swipe or confirmation. In the swipe, PIN and confirm paths, timeouts, non-9000
 * status words and exceptions are also announced as an INTENT_ERROR broadcast keyed by an
 * ErrorFactory constant.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.delegate.ErrorFactory;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.KeyDataProcessor;
import com.cylalix.device.utils.TlvEntry;

import java.util.HashMap;

public class DeviceTotalAbility extends AbsDeviceTotalAbility{

	private String tag=DeviceTotalAbility.class.getSimpleName();
	
	//Context for sending broadcast
	private Context mContext;
	public DeviceTotalAbility(IAbilityCommand command, Context context) {
		super(command, context);
		this.mContext=context;
	}
			
	/**
	 * Delegates with tradeData set to null, so the command carries only the random number and
	 * downgrade flag extras.
	 */
	@Override
	public HashMap<String, String> swipeCard(String amount,String tradeTime,byte tradeType, byte swipeTimeout, Object...args)
	{
		return swipeCardWithTradeData(amount, tradeTime, tradeType, swipeTimeout, null, args);
	}

	/**
	 * Same as swipeCard; tradeData (hex) follows the other extra bytes, led by its length in bytes.
	 */
	@Override
	public HashMap<String, String> swipeCardWithTradeData(String amount,String tradeTime,byte tradeType, byte swipeTimeout, String tradeData, Object...args)
	{		
		// paddingLeft brings amount to a multiple of 12 characters, e.g. "30" becomes
		// "000000000030", which fills the 6-byte amount field.
		byte[] amountBuf=GPMethods.str2bytes(paddingLeft(String.valueOf(amount)));
		// tradeTime must yield at least 6 bytes, or the copy below throws and the result is "0012".
		byte[] tradeTimeBuf=GPMethods.str2bytes(tradeTime);		
		byte[] rfcCmd=null;
		byte[] cmdData=null;
		byte[] out=null;
		HashMap<String, String> swipeCardRet=new HashMap<String, String>();
		// This stays 9000 for a full card reply; only the status-only reply below replaces it,
		// with 9001 or 9002.
		String returnCode="9000";		
		try 
		{			
			// A missing connection returns null, as do the argument checks below, while
			// device-side failures return a map carrying errorCode.
			if(isDeviceConnected()==false)
			{
				Log.e(tag, "no connection avaliable");
				return null;
			}			
			// The template's first five bytes form the header: byte 3 takes the current swipe
			// trigger, and byte 4 is the length byte, rewritten below when extras exist.
			rfcCmd=GPMethods.str2bytes(this.cmdProvider.getCommand("SWIPE_CARD"));
			
			rfcCmd[3]=CommandParams.getSwipeTrigger();
			// Body layout: 6 amount bytes, 6 trade time bytes, trade type and swipe timeout, 14 bytes in
			// all.
			cmdData=new byte[14];
			System.arraycopy(amountBuf,0,cmdData,0,6);
			System.arraycopy(tradeTimeBuf,0,cmdData,6,6);
			cmdData[12]=tradeType;
			cmdData[13]=swipeTimeout;			
			
			//如果两个都有的话，随机数在前面
			StringBuffer extraData=new StringBuffer();

			// argIndex walks args in a fixed order, so with no random length configured, args[0]
			// is read as the downgrade flag.
			int argIndex=0;			
			if(args!=null && args.length>0)
			{				
				// A String random number must have exactly twice the configured length in hex
				// characters after trimming, e.g. 16 characters for an 8-byte length. A byte[]
				// must match the length exactly, and any other type returns null.
				if(CommandParams.getSwipeRandomNumLength()>0){
					
					if(args[argIndex] instanceof String)
					{
						String randomNum=(String)args[argIndex];					
						if (randomNum.trim().length() %2 !=0)
						{
							Log.d(tag, "input invalid:input random number length error.");
							return null;
						}
						else
						{
							if(randomNum.trim().length() !=CommandParams.getSwipeRandomNumLength()*2)
							{
								Log.d(tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							}
							else
							{								
								extraData.append(randomNum);
							}
						}
					}
					else if(args[argIndex] instanceof byte[])
					{
						byte[] randomBytes=(byte[])args[argIndex];	
						if (randomBytes.length !=CommandParams.getSwipeRandomNumLength())
						{
							Log.d(tag, "input invalid:input random number length not consistent with cmd format");
							return null;
						}
						else
							extraData.append(GPMethods.bytesToHexString(randomBytes));
					}
					else
					{
						Log.d(tag, "input random number formate error,only String and byte[] is permitted.");
						return null;
					}				
					Log.d(tag, "detect valid random number input.");				
					argIndex++;
				}														
				if(CommandParams.getDowngradeFlagLength()>0){
					
					// A missing flag is only logged and the command goes out without it, whereas a
					// non-Byte argument aborts with null.
					if((argIndex+1)>args.length)
					{
						Log.d(tag, "user didn't input downgrade transaction flag");
					}
					else if(args[argIndex] instanceof Byte)
					{
						Byte downgradeFlag=(Byte)args[argIndex];
						extraData.append(GPMethods.bytesToHexString(new byte[]{downgradeFlag}));						
						Log.d(tag, "detect valid downgrade flag input.");
						argIndex++;										
					}
					else
					{
						Log.d(tag, "input downgrade transaction flag formate error,only byte is permitted.");
						return null;
					}
				}								
			}
			else
			{
				// With no args at all, any configured random or flag length returns null instead
				// of sending the command.
				if(CommandParams.getSwipeRandomNumLength()+CommandParams.getDowngradeFlagLength()>0)
				{
					Log.d(tag, "no random number or downgrade transaction flag input detected.");
					return null;
				}
			}			
			if(tradeData!=null && tradeData.length()>0)
			{
				// tradeData goes out prefixed by its byte count as one hex byte, e.g. "A1B2C3" is
				// appended as "03A1B2C3".
				extraData.append(GPMethods.bytesToHexString(new byte[]{(byte)(tradeData.length()/2)})+tradeData);
			}
			// 19 is the 5 header bytes plus the 14-byte body, and the extras add half their hex
			// length, e.g. an 8-byte random number and a flag give 28.
			out=new byte[19+extraData.length()/2];
			
			System.arraycopy(rfcCmd,0,out,0,5);
			System.arraycopy(cmdData, 0, out, 5, cmdData.length);			
			
			// Byte 4 is rewritten only when extras exist, e.g. 8 random bytes plus a flag give
			// 14+9=23; without extras the template's length byte is sent unchanged.
			if (extraData.length()!=0 && extraData.length()%2==0) {
				byte[] extraDataBuf=GPMethods.str2bytes(extraData.toString());
				out[4]=(byte)(14+extraDataBuf.length);
				System.arraycopy(extraDataBuf, 0, out, 19, extraDataBuf.length);				
			}
			
			byte[] inData=new byte[300];
			// The reply lands in the 300-byte buffer; transcommand returns its length, or a
			// negative code, where -3 is handled as a timeout.
			int inLen=this.transcommand(out, out.length,inData, 3000);
			//reset for trigger later
			if (CommandParams.getSwipeTrigger() ==(byte)0x42||CommandParams.getSwipeTrigger() ==(byte)0x44)
			{
				CommandParams.setSwipeTrigger((byte)0x87);
			}
			// Any reply shorter than the two status bytes gives errorCode 0011, but only the -3
			// timeout is broadcast.
			if(inLen<2){
				Log.e(tag, "error occurs,ret="+inLen);
				if(inLen==-3){
					Log.d(tag, "command interaction timeout!");
					sendBroadCast(ErrorFactory.ERROR_SWIPECARD,"interaction timeout");
				}				
				swipeCardRet.put("errorCode", "0011");
				return swipeCardRet;
			}
			else
			{
				byte[] realData=new byte[inLen];
				System.arraycopy(inData, 0, realData, 0, inLen);
				if(realData[realData.length-2]==(byte)0x90&&realData[realData.length-1]==(byte)0x00)
				{					
					// The card data excludes the leading card-type byte and the two trailing
					// status bytes.
					byte[] swipeCardReturnArg=new byte[realData.length-3];
					// A three-byte reply (type byte plus 90 00) carries no card data. Type 01
					// yields 9001 and stores trigger 42; any other type yields 9002 and trigger
					// 44, which the next swipe sends in header byte 3.
					if(swipeCardReturnArg.length==0)
					{
						if(realData[0]==(byte)0x01)
						{
							returnCode="9001";		
							CommandParams.setSwipeTrigger((byte)0x42);
						}
						else
						{
							returnCode="9002";		
							CommandParams.setSwipeTrigger((byte)0x44);
						}
						swipeCardRet.put("errorCode", returnCode);
						return swipeCardRet;
					}
					System.arraycopy(realData, 1, swipeCardReturnArg,0, realData.length-3);
					// Type byte 00 selects the track-data layout (cardType 00); any other value
					// selects the IC layout (cardType 01), where tags 1 to 5 fill different
					// fields.
					if(realData[0]==(byte)0x00)
					{									
						String cardNumber="";
						String cardholderName="";
						String expiryDate="";
						String serviceCode="";
						String encTrack2Ex="";
						String encTrack3Ex="";
						String randomNum="";
						String batchFlowNum="";
						
						byte[] encryptKey=new byte[]{(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08
				                ,(byte)0x09,(byte)0x0a};
						KeyDataProcessor keyProcessor=new KeyDataProcessor(encryptKey);	
						// Splits the card data into tag/value entries, and each value is turned to
						// hex before it is stored.
						TlvEntry[] resultEntryArray=keyProcessor.parseEntries(swipeCardReturnArg);							
						// Fewer than four entries leaves every field empty, while errorCode stays
						// 9000.
						if(resultEntryArray!=null && resultEntryArray.length>=4){
							for(int i=0;i<resultEntryArray.length;i++)
							{
								// Entries without a value are skipped, so that field keeps its
								// empty string.
								if(resultEntryArray[i].getValue()==null||resultEntryArray[i].getValue().length==0)
								{
									continue;
								}
								String oriData=Utils.bytesToHexString(resultEntryArray[i].getValue(), resultEntryArray[i].getValue().length);
								// The configured batch-flow tag is checked before the switch, so
								// if it equals one of 1 to 7, that tag fills batchFlowNum instead
								// of its usual field. For example, a configured 6 takes the entry
								// away from randomNum.
								if(Integer.valueOf(resultEntryArray[i].getTag())==CommandParams.getBatchFlowNumTag())
								{
									batchFlowNum=oriData;
									Log.d(tag, "checkCard batchFlowNum:"+batchFlowNum);
									continue;
								}
								switch(Integer.valueOf(resultEntryArray[i].getTag()))
								{
									case 1:
										cardNumber=oriData;
										// An "f" anywhere after the first character drops only the
										// last character, e.g. a 19-digit number padded with a
										// trailing f comes back as its 19 digits.
										if(cardNumber.indexOf("f")>0)
										{
											cardNumber=cardNumber.substring(0,cardNumber.length()-1);
										}
										Log.d(tag, "checkCard cardNumber length:"+cardNumber.length());
										break;
									case 2:
										encTrack2Ex=oriData;
										// A trailing f is removed only when the track data format
										// setting is 1; other formats keep the full hex.
										if(CommandParams.getTrackDataFormat()==1 && encTrack2Ex.endsWith("f"))
										{
											encTrack2Ex=encTrack2Ex.substring(0,encTrack2Ex.length()-1);
										}
										Log.d(tag, "checkCard encTrack2Ex length:"+encTrack2Ex.length());
										break;
									case 3:
										encTrack3Ex=oriData;
										if(CommandParams.getTrackDataFormat()==1 && encTrack3Ex.endsWith("f"))
										{
											encTrack3Ex=encTrack3Ex.substring(0,encTrack3Ex.length()-1);
										}
										Log.d(tag, "checkCard encTrack3Ex length:"+encTrack3Ex.length());
										break;
									case 4:
										expiryDate=oriData;
										Log.d(tag, "checkCard expiryDate length:"+expiryDate.length());
										break;
									case 5:
										serviceCode=oriData;
										Log.d(tag, "checkCard serviceCode length:"+serviceCode.length());
										break;						
									case 6:
										randomNum=oriData;
										Log.d(tag, "checkCard randomNum:"+randomNum);
										break;										
									case 7:
										batchFlowNum=oriData;
										Log.d(tag, "checkCard batchFlowNum:"+batchFlowNum);
										break;
									default :
										break;
								}
								
							}
						}
						else{
							Log.d(tag, "track data back is not enough！");
						}
						// This branch puts every key of its layout into the map, with empty
						// strings for fields the reply lacked.
						swipeCardRet.put("errorCode", returnCode);							
						swipeCardRet.put("cardType", "00");						
						swipeCardRet.put("cardNumber", cardNumber);							
						swipeCardRet.put("cardholderName", cardholderName);							
						swipeCardRet.put("expiryDate", expiryDate);						
						swipeCardRet.put("serviceCode", serviceCode);						
						swipeCardRet.put("encTrack2Ex", encTrack2Ex);
						swipeCardRet.put("encTrack3Ex", encTrack3Ex);
						swipeCardRet.put("randomNum", randomNum);												
						swipeCardRet.put("batchFlowNum", batchFlowNum);	
					}
					else
					{
						String cardSeqNum="";				
						String cardNumber ="";
						String icData="";
						String encTrack2Ex="";
						String expiryDate="";
						String randomNum="";
						String batchFlowNum="";							
						
						byte[] encryptKey=new byte[]{(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08
				                ,(byte)0x09,(byte)0x0a,(byte)0x0b,(byte)0x0c};
						KeyDataProcessor keyProcessor=new KeyDataProcessor(encryptKey);			
						TlvEntry[] resultEntryArray=keyProcessor.parseEntries(swipeCardReturnArg);							
						if(resultEntryArray!=null && resultEntryArray.length>=4){
							for(int i=0;i<resultEntryArray.length;i++)
							{
								if(resultEntryArray[i].getValue()==null||resultEntryArray[i].getValue().length==0)
								{
									continue;
								}
								String oriData=Utils.bytesToHexString(resultEntryArray[i].getValue(), resultEntryArray[i].getValue().length);
								if(Integer.valueOf(resultEntryArray[i].getTag())==CommandParams.getBatchFlowNumTag())
								{
									batchFlowNum=oriData;
									Log.d(tag, "checkCard batchFlowNum:"+batchFlowNum);
									continue;
								}
								switch(Integer.valueOf(resultEntryArray[i].getTag()))
								{
									case 1:
										cardSeqNum=oriData;
										Log.d(tag, "checkCard cardSeqNum:"+cardSeqNum);
										break;
									case 2:
										cardNumber=oriData;
										if(cardNumber.indexOf("f")>0)
										{
											cardNumber=cardNumber.substring(0,cardNumber.length()-1);
										}										
										Log.d(tag, "checkCard cardNumber length:"+cardNumber.length());
										break;
									case 3:
										// Only the IC data is upper-cased; the other fields keep
										// the case that bytesToHexString returns.
										icData=oriData.toUpperCase();
										Log.d(tag, "checkCard icData length:"+icData.length());
										break;
									case 4:
										encTrack2Ex=oriData;
										Log.d(tag, "checkCard encTrack2Ex length:"+encTrack2Ex.length());
										break;
									case 5:
										expiryDate=oriData;
										Log.d(tag, "checkCard expiryDate length:"+expiryDate.length());
										break;
									case 6:
										randomNum=oriData;
										Log.d(tag, "checkCard randomNum:"+randomNum);
										break;
									case 7:
										batchFlowNum=oriData;
										Log.d(tag, "checkCard batchFlowNum:"+batchFlowNum);
										break;
									default :
										break;
								}
							}
						}
						else{
							Log.d(tag, "IC card data back is not enough！");
						}
						swipeCardRet.put("errorCode", returnCode);							
						swipeCardRet.put("cardType", "01");						
						swipeCardRet.put("cardSeqNum", cardSeqNum);							
						swipeCardRet.put("cardNumber", cardNumber);	
						swipeCardRet.put("icData", icData);
						swipeCardRet.put("encTrack2Ex", encTrack2Ex);
						swipeCardRet.put("expiryDate", expiryDate);
						swipeCardRet.put("randomNum", randomNum);
						swipeCardRet.put("batchFlowNum", batchFlowNum);
					}
					return swipeCardRet;
				}
				else
				{					
					Log.d(tag, "failed fetching card information");
					// Any other status word becomes errorCode as four hex characters, e.g. bytes
					// 85 21 give "8521", and the same text is broadcast.
					String errCode=GPMethods.bytesToHexString(new byte[]{realData[realData.length-2],realData[realData.length-1]});
					swipeCardRet.put("errorCode", errCode);
					sendBroadCast(ErrorFactory.ERROR_SWIPECARD,errCode);
					return swipeCardRet;
				}
			}				
		} 
		catch (Exception e) {
			// Every exception becomes errorCode 0012 plus an "execute error" broadcast, so callers
			// receive a map rather than an exception.
			Log.e(tag, "error occurs trying to get swipe card Information.");
			e.printStackTrace();
			swipeCardRet.put("errorCode", "0012");
			sendBroadCast(ErrorFactory.ERROR_SWIPECARD,"execute error");
		}		
		return swipeCardRet;
	}
	
	/**
	 * Returns the map only on status 90 00 and null on every failure, so a caller sees the status
	 * word only through the broadcast.
	 */
	@Override
	public HashMap<String, String> getEncPinblock(String pinBlockinfo,byte inputStyle, Object... args) 
	{
		try {
			if(isDeviceConnected()==false)
			{				
				Log.e(tag, "failed:no connection avaliable");
				return null;
			}
			else
			{		
				byte[] rfcCmd=null;
				byte[] out=null;
				HashMap<String, String> pinResult=new HashMap<String, String>();
				pinResult.put("encPinblock", "");
				pinResult.put("generalRandom", "");
				pinResult.put("pinErrorCode", "9000"); // the map is returned only on 9000
				
				// Audio devices need a 16-character pin block (8 bytes), sent after the
				// INPUT_AUDIOPIN template; Bluetooth devices treat the pin block as optional.
				if (getDeviceType() ==TYDeviceType.AUDIO_DEVICE)
				{
					if ((pinBlockinfo==null||pinBlockinfo.trim().length()==0))
					{
						Log.e(tag, "failed:no pin input detected");
						return null;
					}
					else
					{
						if(pinBlockinfo.trim().length()==16)
						{
							// An unknown style is only logged: it is still written into header
							// byte 2 and sent.
							if (inputStyle ==(byte)0x00)
							{
								Log.i(tag, "style:encryption with pin");
							}
							else if (inputStyle ==(byte)0x01)
							{
								Log.i(tag, "style:encryption without pin");
							}
							else
							{
								Log.e(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
							}
							byte[]pinBuf=GPMethods.str2bytes(pinBlockinfo);		
							rfcCmd=GPMethods.str2bytes(this.cmdProvider.getCommand("INPUT_AUDIOPIN"));
							
							// Header byte 2 carries the style, and no length byte is patched on
							// this path.
							rfcCmd[2]=inputStyle;
							out=new byte[rfcCmd.length+pinBuf.length];
							System.arraycopy(rfcCmd,0,out,0,rfcCmd.length);
							System.arraycopy(pinBuf, 0, out, rfcCmd.length, pinBuf.length);
							byte[] inData=new byte[300];
							Log.i(tag, "prepare to get audio pin");
							int inLen=this.transcommand(out, out.length,inData, 3000);
							if(inLen<2){
								Log.e(tag, "failed fetching pinblock");
								if(inLen==-3){
									Log.d(tag, "command interaction timeout!");
									sendBroadCast(ErrorFactory.ERROR_GETENCPINBLOCK,"interaction timeout");
								}	
					
								return null;
							}
							else
							{
								if(inData[inLen-2]==(byte)0x90&&inData[inLen-1]==(byte)0x00)
								{					
									// Everything before the status bytes becomes encPinblock, and
									// generalRandom stays empty on the audio path.
									String resultData=Utils.bytesToHexString(inData,inLen-2);
									if(resultData==null||resultData.trim().length()==0)
									{
										resultData="";
									}
									Log.i(tag, "encPinblock length:"+resultData.length());
									pinResult.put("encPinblock", resultData);									
								    
								    return pinResult;
								}
								else
								{					
									String errCode=GPMethods.bytesToHexString(new byte[]{inData[inLen-2],inData[inLen-1]});
									sendBroadCast(ErrorFactory.ERROR_GETENCPINBLOCK,errCode);
									return null;
								}
							}
						}
						else
						{
							Log.e(tag, "failed:length error");
							return null;
						}
					}
				}
				else if (getDeviceType() ==TYDeviceType.BT_DEVICE)
				{
					// A 16-character pin block selects GETPIN_WITHPINBLOCK and is sent as the
					// first parameter; anything else, including null, selects INPUT_PIN with no
					// pin block.
					if ((pinBlockinfo==null||pinBlockinfo.trim().length()!=16))
					{
						rfcCmd=GPMethods.str2bytes(this.cmdProvider.getCommand("INPUT_PIN"));
					}
					else
					{
						rfcCmd=GPMethods.str2bytes(this.cmdProvider.getCommand("GETPIN_WITHPINBLOCK"));
					}
					
					rfcCmd[2]=inputStyle;
					if (inputStyle ==(byte)0x00)
					{
						Log.i(tag, "style:encryption with pin");
					}
					else if (inputStyle ==(byte)0x01)
					{
						Log.i(tag, "style:encryption without pin");
					}
					else
					{
						Log.e(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
					}
					
					StringBuffer cmdParams=new StringBuffer();
					if (pinBlockinfo!=null&&pinBlockinfo.trim().length()==16)
					{
						cmdParams.append(pinBlockinfo);
					}
					
					// Parameters follow in the order pin block, timeout byte, random number, and a
					// String random must be exactly twice the configured length in hex characters
					// after trimming.
					int argIndex=0;
					if(args!=null&&args.length>0)
					{						
						if(CommandParams.getPinTimeoutLength()>0)
						{
							if((argIndex+1)>args.length)
							{
								// A missing timeout is only logged and left out of the command.
								Log.d(tag, "user didn't set input pin timeout");
							}
							else if(args[argIndex] instanceof Byte)
							{
								Byte inputPinTimeout=(Byte)args[argIndex];
								cmdParams.append(GPMethods.bytesToHexString(new byte[]{inputPinTimeout}));	
								Log.d(tag, "detect input pin timeout input.");
								argIndex++;									
							}
							else
							{
								Log.d(tag, "input pin timeout formate error,only byte is permitted.");
								return null;
							}
						}													
						if(CommandParams.getPinRandomNumLength()>0)
						{
							if(args[argIndex] instanceof String)
							{
								String randomNum=(String)args[argIndex];					
								if (randomNum.trim().length() %2 !=0)
								{
									Log.d(tag, "input invalid:input random number length error.");
									return null;
								}
								else
								{
									if(randomNum.trim().length() !=CommandParams.getPinRandomNumLength()*2)
									{
										Log.d(tag, "input invalid:input random number length not consistent with cmd format");
										return null;
									}
									else
									{								
										cmdParams.append(randomNum);
									}
								}
							}
							else if(args[argIndex] instanceof byte[])
							{
								byte[] randomBytes=(byte[])args[argIndex];	
								if (randomBytes.length !=CommandParams.getPinRandomNumLength())
								{
									Log.d(tag, "input invalid:input random number length not consistent with cmd format");
									return null;
								}
								else
									cmdParams.append(GPMethods.bytesToHexString(randomBytes));
							}
							else
							{
								Log.d(tag, "input random number formate error,only String and byte[] is permitted.");
								return null;
							}				
							Log.d(tag, "detect valid random number input.");				
							argIndex++;
						}
					}
					else
					{
						// With no args at all, any configured timeout or random length returns
						// null without sending.
						if(CommandParams.getPinTimeoutLength()+CommandParams.getPinRandomNumLength()>0)
						{
							Log.d(tag, "no random number or input pin timeout input detected.");
							return null;
						}
					}
					// For example, a pin block, a timeout and an 8-byte random make 17 parameter
					// bytes, so out is 22 bytes long and byte 4 becomes 17.
					out=new byte[5+cmdParams.length()/2]; 
					System.arraycopy(rfcCmd,0,out,0,5);
					if (cmdParams.length()!=0 && cmdParams.length()%2==0) 
					{
						byte[] paramsBuf=GPMethods.str2bytes(cmdParams.toString());
						out[4]=(byte)(paramsBuf.length);
						System.arraycopy(paramsBuf, 0, out, 5, paramsBuf.length);				
					}
					byte[] inData=new byte[300];
					int inLen=this.transcommand(out, out.length,inData, 3000);
					if(inLen<2){
						Log.e(tag, "failed fetching pinblock");
						if(inLen==-3){
							Log.d(tag, "command interaction timeout!");
							sendBroadCast(ErrorFactory.ERROR_GETENCPINBLOCK,"interaction timeout");
						}	
						
						return null;
					}
					else
					{
						if(inData[inLen-2]==(byte)0x90&&inData[inLen-1]==(byte)0x00)
						{					
							String resultData=Utils.bytesToHexString(inData,inLen-2);
							String pinBlock="";
							String gnrlRand="";
							if(resultData==null||resultData.trim().length()==0)
							{
								resultData="";
							}
							else
							{
								// The first 16 hex characters (8 bytes) are the PIN block and the
								// rest is generalRandom, e.g. a 20-byte body splits into 16 and 24
								// characters. A body under 8 bytes leaves both empty.
								if(resultData.length()>=16)
								{
									pinBlock=resultData.substring(0, 16);
									Log.i(tag, "encPinblock length:"+pinBlock.length());
									if(resultData.length()>16)
									{
										gnrlRand=resultData.substring(16);
										Log.i(tag, "generalRandom:"+gnrlRand);
									}	
								}
							}
							pinResult.put("encPinblock", pinBlock);
							pinResult.put("generalRandom", gnrlRand);
						    
						    return pinResult;
						}
						else
						{					
							String errCode=GPMethods.bytesToHexString(new byte[]{inData[inLen-2],inData[inLen-1]});
							sendBroadCast(ErrorFactory.ERROR_GETENCPINBLOCK,errCode);
							return null;
						}
					}
				}
				else
				{
					// Any other device type gets null without anything being sent.
					return null;
				}
			}			
		} 
		catch (Exception e) 
		{
			Log.e(tag, "error occurs trying to get pinblock");
			e.printStackTrace();
			// Any exception, such as an input that is not valid hex, broadcasts "execute error"
			// and returns null.
			sendBroadCast(ErrorFactory.ERROR_GETENCPINBLOCK,"execute error");
			return null;
		}		
	}
	
	/**
	 * Sends CONFIRM_TRANSACTION, with an optional display message, and returns true only on status
	 * 90 00; every failure returns false.
	 */
	@Override
	public boolean confirmTransaction(String...args) 
	{
		byte[] rfcCmd=null;
		byte[] cmdData=null;
		byte[] out=null;
		try 
		{		
			if(isDeviceConnected()==false)
			{
				Log.e(tag, "no connection avaliable");
				return false;
			}
			else
			{
				StringBuffer cmdParams=new StringBuffer();
				
				if(args!=null && args.length>0)
				{				
					//target display message				
					if(args[0]==null||args[0].length()>10)
					{
						Log.e(tag, "message length is not consistent with format");
						return false;
					}
					else
					{
						// str2HexStr gives uppercase hex of the GBK bytes, e.g. "OK" becomes
						// "4F4B".
						cmdParams.append(str2HexStr(args[0]));
						Log.e(tag, "message:"+cmdParams.toString());
					}
				}
							
				rfcCmd=GPMethods.str2bytes(cmdProvider.getCommand("CONFIRM_TRANSACTION"));
					
				cmdData=new byte[cmdParams.length()/2];
				out=new byte[rfcCmd.length+cmdData.length];
				// out holds the header plus the message bytes, and only the template's first five
				// bytes are copied into it.
				System.arraycopy(rfcCmd,0,out,0,5);
				
				// With a message, header byte 3 is set to 01 and byte 4 to the message's byte
				// count; without one, both keep the template's values.
				if (cmdParams.length()>0&&cmdParams.length()%2==0) 
				{
					byte[] paramsBuf=GPMethods.str2bytes(cmdParams.toString());
					System.arraycopy(paramsBuf, 0, out, 5, paramsBuf.length);	
					out[3]=(byte)0x01;
					out[4]=(byte)(paramsBuf.length);
				}
				byte[] inData=new byte[300];
				int inLen=this.transcommand(out, out.length,inData, 3000);
				//reset for trigger later
				if (CommandParams.getSwipeTrigger() ==(byte)0x42||CommandParams.getSwipeTrigger() ==(byte)0x44)
				{
					CommandParams.setSwipeTrigger((byte)0x87);
				}
				if(inLen<2){
					Log.e(tag, "order interaction failed");
					if(inLen==-3){
						Log.d(tag, "command interaction timeout!");
						sendBroadCast(ErrorFactory.ERROR_CONFIRMTRANSACTION,"interaction timeout");
					}	
										
					return false;
				}
				else
				{
					if(inData[inLen-2]==(byte)0x90&&inData[inLen-1]==(byte)0x00)
					{						
						Log.i(tag, "operation executed success.");						
					    return true;
					}
					else
					{					
						sendBroadCast(ErrorFactory.ERROR_CONFIRMTRANSACTION,GPMethods.bytesToHexString(new byte[]{inData[inLen-2],inData[inLen-1]}));
						return false;
					}
				}
			}			
		} catch (Exception e) {
			Log.e(tag, "error occurs trying to confirm transaction");
			e.printStackTrace();
			sendBroadCast(ErrorFactory.ERROR_CONFIRMTRANSACTION,"execute error");
			return false;
		}		
	}
	
	
	/**
	 * Sends the number of the IC application the holder chose (two hex characters) after a swipe
	 * answered 8521; true when the device accepts it.
	 */
	@Override
	public Boolean ICApplicationSelection(String script)
	{
		// The number must be exactly two characters after trimming, one byte once hex-decoded,
		// e.g. "01"; null or any other length returns false without sending.
		if(script==null||script.trim().length()!=2)
		{
			Log.e(tag, "application number is not consistent with format");
			return false;
		}
		// The result is true whenever exchange returns non-null, and ERROR_SWIPECARD is passed to
		// it as the error type.
		return exchange("F05D000000", -1, -1, GPMethods.str2bytes(script.trim()), ErrorFactory.ERROR_SWIPECARD)!=null;
	}
	

	/**
	 * Left-pads with zeros up to the next multiple of 12 characters: len is 12 minus the
	 * remainder, so 5 characters get 7 zeros and 14 characters get 10, for 24 in all. A length
	 * that is already a multiple of 12 comes back unchanged.
	 */
	private String paddingLeft(String originalData)
	{
		int len=12 - originalData.length() % 12;
		String retData="";
		if(len!=12)
		{
			for(int i=0;i<len;i++)
			{
				retData+="0";
			}
			return retData+originalData;
		}
		return originalData;
	}
	
	/**
	 * Broadcasts an INTENT_ERROR intent with one extra, keyed by the ErrorFactory constant with
	 * the message as its value, so receivers tell errors apart by which key is present.
	 */
	private void sendBroadCast(String errorType,String errMessage)
	{
		Intent intent = new Intent("INTENT_ERROR");  
	    intent.putExtra(errorType,errMessage);
	    mContext.sendBroadcast(intent); 
	}
	
	/**
	 * Encodes the message as GBK bytes and writes each byte as two uppercase hex digits; if the
	 * encoding throws, it returns null.
	 */
	private String str2HexStr(String message)
	{
		String hexStr    = "0123456789ABCDEF";
		char[] hexs      = hexStr.toCharArray();
		
		byte[] bytes;
		try {
			bytes = message.getBytes("GBK");
		
			StringBuilder sb = new StringBuilder(bytes.length*2);
            int bit;
               
            for (int i=0; i<bytes.length; i++)
            {
            	// Masking with 0xf0 before the shift keeps negative bytes in range, e.g. 0xC4
            	// gives 12 for "C", then the low nibble gives "4".
            	bit  = (bytes[i] & 0x0f0) >> 4;     
                sb.append(hexs[bit]);      
                bit  = bytes[i] & 0x0f;    
                sb.append(hexs[bit]);     
            }
	             
	        return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null; 
 	}
}
