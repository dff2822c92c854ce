/*
 * Wraps a Bluetooth card terminal, reached through bleCommandController.abilityDevice, behind a
 * command-style payment API. Most calls forward to the device, take hex strings out of the
 * returned map, turn them into bytes with GPMethods.str2bytes and store them in the static
 * CommandReturn result, which every instance shares. Card reads also report an outcome code, and
 * on success the result itself, to the optional CommandStateChangedListener. For devices that
 * report a KSN, statEmvSwiper also builds a field-117 TLV string through buildField117,
 * getDeviceKSNInfo and buildDeviceInfoTlv, and caches it for getIso8583Feild117 and
 * getDeviceIdentifyInfo. ICTradeResponse sends the issuer reply back to the device after a card
 * read.
 */
package com.cylalix.ryxposapi;

import android.content.Context;
import android.util.Log;

import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.TLV;
import com.cylalix.device.utils.TLVParser;
import com.cylalix.ryxposapi.bluetooth.BLECommandController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 类名: CommandController
 * 功能: 命令控制器
 *
 */
public class CommandController {
  
	/**
	 * Codes 30 to 36 are the values that the card-reading methods pass to
	 * comStateListener.OnReadCardErr.
	 */
	private static final int CARD_READ_OK = 30;// 读卡成功
	private static final int CARD_SERVICE_RESTRICTED = 31;// 	服务码限制
	private static final int PIN_ERROR = 32;// PIN码输入错误
	private static final int SWIPE_ERROR = 33;// 刷卡失败
	private static final int NO_RESPONSE = 34;// 设备无数据返回
	private static final int CARD_READ_TIMEOUT = 35;// 读卡超时
	private static final int CARD_ERROR_OTHER = 36;// 其它错误
	
	/**
	 * Every device operation in this class goes through this controller's abilityDevice.
	 */
	private BLECommandController  bleCommandController;
	/**
	 * May be null: the constructor only logs that case, and each callback site checks for null
	 * first.
	 */
	private CommandStateChangedListener comStateListener;
	private Context context;
	/**
	 * Default extra argument for getCardSimpleMsg. statEmvSwiper overwrites it with its own Gears,
	 * so later getCardSimpleMsg calls reuse the last Gears passed there.
	 */
	private byte[] swipeGears = { 0x00, 0x00, 0x23 };
	/**
	 * Static, so it is shared by every instance. Most device methods set it to null and then
	 * create a new object, and the result getters hand back this same reference.
	 */
	public static CommandReturn result;
	private String tag =CommandController.class.getSimpleName();
	/**
	 * Set only on statEmvSwiper's successful-read path for devices with a KSN. Other calls do not
	 * clear it, so it keeps the value from the last such read.
	 */
	private HashMap deviceIdentifyInfo;
	/**
	 * Built alongside deviceIdentifyInfo. It is null whenever buildField117 could not assemble
	 * every part.
	 */
	private String field117;
	/**
	 * 方法名：CommandController
	 * 功能：构造函数
	 *<p>通过构造函数，依据传入对象、获取实例化对象
	 *@param context
	 *@param CommandStateChangedListener
	 */	
	public CommandController(Context context,
			CommandStateChangedListener CommandStateChangedListener) {
		this.context = context;
		this.comStateListener = CommandStateChangedListener;
		if (comStateListener == null) {
			Log.d(tag, "@@ comStateListener is null");
		}
		// Obtained through BLECommandController.GetInstance.
		this.bleCommandController = BLECommandController.GetInstance(this.context, null);
	}

	public void onReceive(byte[] buf){
	}
	
	/**
	 * <p>方法名: comm_reset
	 * <p>功能: reset setting of communication
	 * @return void
	 */
	public void comm_reset() {
		// Delegates to abilityDevice.cancel(). The shared result is not touched.
		this.bleCommandController.abilityDevice.cancel();
	}

	/**
	 * <p>方法名:  Get_PsamNo
	 * <p>功能: 获取设备SN与CSN拼接后的字节
	 * @return CommandReturn
	 */
	public CommandReturn Get_PsamNo() {
		// Stays null, so the method returns null, if either the SN or the CSN is missing.
		// Otherwise the two hex strings are joined before decoding; for example, "0102" plus "03"
		// gives "010203", which decodes to three bytes.
		result = null;
		String psamno = this.bleCommandController.abilityDevice.getDeviceSN();
		String csn = this.bleCommandController.abilityDevice.getDeviceCSN();
		if(psamno!=null && csn!=null){
			if(result == null){
				result = new CommandReturn();
			}
			result.Return_PSAMNo = GPMethods.str2bytes(psamno+csn);
		}
		return result;
	}

	/**
	 * <p>方法名:  Get_PsamRandom
	 * <p>功能: 获取随机数
	 * @return CommandReturn
	 */
	public CommandReturn Get_PsamRandom(int randomlen) {
		try{
			// This early null return comes before result is cleared, so the shared result keeps
			// whatever the previous call left in it.
			if(!this.bleCommandController.abilityDevice.isDeviceConnected()){
				Log.e(tag, "no connection detected，unable to get random");
				return null;
			}
			result = null;
			byte[] randoms = null;
			// A fixed five-byte command that is sent as is.
			byte[] buff=GPMethods.str2bytes("FE84000008");
			Log.i(tag, "prepare to get random");
			
			byte[] respBuff=new byte[300];
			
			// The reply is written into the 300-byte buffer and its length is returned. Zero or
			// less is treated as no answer within the 3000 timeout argument.
			int respLen = this.bleCommandController.abilityDevice.transcommand(buff, buff.length, respBuff, 3000);
			if(respLen>0){
				byte[] respData=new byte[respLen];
	    		System.arraycopy(respBuff, 0, respData, 0, respData.length);
				//状态字 90 00 表示成功
				if (respData[respLen-2] == (byte)0x90 && respData[respLen-1] == 0x00){
					// randomlen must not exceed respLen. For example, a 10-byte reply (8 data
					// bytes plus 90 00) with randomlen 8 copies the first 8 bytes, while randomlen
					// 12 throws, the catch below logs it, and the method returns null. A 1-byte
					// reply also throws when the status word is read.
					randoms = new byte[randomlen];
					//取前 randomlen 个字节
					System.arraycopy(respData,0, randoms,0,randomlen);
					if(result == null){
						result = new CommandReturn();
					}
					result.Return_PSAMRandom = randoms;
				}
			}else{
				Log.d(tag, "command interaction timeout!");
			}
		}catch(Exception e){
			Log.e(tag, "error occurs trying to get device CSN");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * <p>方法名: getMacWithRandom
	 * @return CommandReturn
	 */
	public CommandReturn getMacWithRandom(int MACFlag, int MACLen, byte[] ContinueRandom, byte[] MACKeyIndex, byte[] MACData, int MACRandomLen){
		return result;		
	}

	/**
	 * <p>方法名:  Get_MAC
	 * <p>功能: 计算MAC
	 * @return CommandReturn
	 */
	public CommandReturn Get_MAC(int KeyIndex, int MACLen,byte[] ContinueRandom,byte[] MACData){
		result = null;
		// The key index is narrowed to a byte and used as the MAC mode. Data of 256 bytes or more
		// forces mode 0x80 instead.
		byte macMode=(byte) KeyIndex;
		if (MACData.length >= 256){
			macMode=(byte) 0x80;
		}
		HashMap macMap = this.bleCommandController.abilityDevice.calculateMac(MACData,macMode,new Object[]{ContinueRandom});
		if (macMap != null){
			String MAC=(String) macMap.get("resultMac");
			String Random=(String) macMap.get("generalRandom");
			if(result == null){
				result = new CommandReturn();
			}
			result.Return_Result=0;
			//取MAC前8个字符再拼接随机数
			String macrandom=MAC.substring(0,8)+Random;
			result.Return_PSAMMAC=GPMethods.str2bytes(macrandom);
		}
		return result;
	}
	
	
	/**
	 * <p>方法名:  readCardWithEmvData
	 * @return CommandReturn
	 */
	public CommandReturn readCardWithEmvData(int CardNoIndex, int TimeOverFlag, byte[] Gears, byte[] EmvData){
		return result;		
	}

	/**
	 * <p>方法名:  readCardTrack
	 * <p>功能: 刷卡读取磁道
	 * @return CommandReturn
	 */
	public CommandReturn readCardTrack(int CardNoIndex, int SwiperTime,byte[] Gears,int ReadMode){
		result = null;
		// A local-time timestamp, for example 2405061230 becomes "240506123000" style yyMMddHHmmss
		// text, that is passed to swipeCard.
		String timeString = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		Map swipeMap = null;
		// The amount is fixed at "0", and ReadMode is narrowed to a byte. A null map makes the
		// method return null.
		swipeMap = this.bleCommandController.abilityDevice.swipeCard("0",timeString,(byte) 0x00,(byte) ReadMode, new Object[]{Gears});
		if (swipeMap != null){
			String encTrack2Ex = (String) swipeMap.get("encTrack2Ex");
			String encTrack3Ex = (String) swipeMap.get("encTrack3Ex");
			if(result == null){
				result = new CommandReturn();
			}
			result.Return_Track2 = GPMethods.str2bytes(encTrack2Ex);
			result.Return_Track3 = GPMethods.str2bytes(encTrack3Ex);
		}
		return result;
	}
	
	/**
	 * <p>方法名:  swipeCardAndPin
	 * <p>功能: 刷卡，联机时再获取密码
	 * @return CommandReturn
	 */
	public CommandReturn swipeCardAndPin(int OnlineMode,
			byte[] CardNo, byte[] PubInfo, byte[] TDesKey, int ReadInfo) {
		result = null;
		// The hex form of PubInfo takes the amount position in swipeCard.
		String PubInfoStr=GPMethods.bytesToHexString(PubInfo);
		
		String timeString = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		
		// Values other than 0 and 1 are only logged and then handled like mode 0.
		if(OnlineMode!=0 && OnlineMode!=1){
			Log.d(tag,"");
		}
		
		if (OnlineMode==1){
			// In online mode the read flag is reduced by 30; for example, 31 becomes 1.
			ReadInfo=ReadInfo-30;
		}
		
		Map swipeMap = this.bleCommandController.abilityDevice.swipeCard(PubInfoStr,timeString,(byte) 0x00,(byte) ReadInfo,new Object[]{CardNo});
		// Unlike readCardTrack, a result object is created even when the swipe fails, so this
		// method never returns null.
		if(result == null){
			result = new CommandReturn();
		}
		if (swipeMap != null){
			result.Return_Track2 = GPMethods.str2bytes((String) swipeMap.get("encTrack2Ex"));
			result.Return_Track3 = GPMethods.str2bytes((String) swipeMap.get("encTrack3Ex"));
		}
		
		if (OnlineMode == 1){
			// A PIN is requested only in online mode, with CardNo as the extra argument.
			Map pinMap = this.bleCommandController.abilityDevice.getEncPinblock(null, (byte) 0x00, CardNo, (byte) 0x07);
			// Only pinErrorCode "9000" fills Return_PSAMPIN, with the encrypted PIN block followed
			// by the random value. Other codes leave the field null.
			if(pinMap != null && "9000".equals(pinMap.get("pinErrorCode"))){
				result.Return_PSAMPIN = GPMethods.str2bytes((String) pinMap.get("encPinblock") + pinMap.get("generalRandom"));
			}
		}
		return result;
	}
	
	/**
	 * <p>方法名: getEncryptedPin
	 * @return CommandReturn
	 */
	public CommandReturn getEncryptedPin(int PinKeyIndex, byte[] PinAlgorithm, byte[] TDesKey, byte[] TDesRandom, int CardLen){
		return result;		
	}
	
	/**
	 * <p>函数名: swipeCardWithPin
	 * @return CommandReturn
	 */		
	public CommandReturn swipeCardWithPin(int OnlineMode,int CardNoIndex,int PinKeyIndex,int PinAlgorithm,byte TimeOFFFlag,byte[] Gears,byte[] PubInfo,byte[] TDesKey,
			int ReadInfo) {
		return result;
	}

	/**
	 * <p>方法名:  updateWorkKeysDefault
	 * <p>功能:  更新工作密钥
	 * @param TDesKey
	 * @return CommandReturn
	 */
	public CommandReturn updateWorkKeysDefault(byte[] TDesKey, byte[] UpdatePinKey, byte[] UpdateUtdKey){
		return updateWorkKeys(0, TDesKey, UpdatePinKey, UpdateUtdKey);		
	}
	
	/**
	 * <p>方法名:  updateWorkKeys
	 * <p>功能:  更新工作密钥
	 * @param TDesKey
	 * @return CommandReturn
	 */
	public CommandReturn updateWorkKeys(int UseDefaultKeyState, byte[] TDesKey, byte[] UpdatePinKey, byte[] UpdateUtdKey){
		String Encrypted_MKey=GPMethods.bytesToHexString(TDesKey);
		String Encrypted_PinKey=GPMethods.bytesToHexString(UpdatePinKey);
		// Only the master key and PIN key hex strings are passed to the device.
		boolean[] flag = this.bleCommandController.abilityDevice.updateWorkKeys(null,Encrypted_MKey,Encrypted_PinKey);
		// result is not cleared here, so fields set by an earlier call stay in the returned object
		// alongside Return_Result.
		if (result == null) {
			result = new CommandReturn();
		}
		// flag must be non-null and have at least three entries. Entries 1 and 2 both true give 0;
		// anything else gives 12.
		if (flag[1] && flag[2]) {
			result.Return_Result = 0;
		} else {
			result.Return_Result = 12;
		}
		return result;
	}
	
	/**
	 * <p>方法名: Get_MerTerNum
	 * <p>功能: get the result of Merchant and Terminal number
	 * @return CommandReturn
	 */
	public CommandReturn Get_MerTerNum() {
		result = null;
		HashMap merTerMap = this.bleCommandController.abilityDevice.getMerTerNum();
		String Vendor = null;
		String terID = null;
		// A null map still produces a result object, and the two null strings are then handed to
		// str2bytes.
		if (merTerMap != null) {
			Vendor = (String) merTerMap.get("merchantNum");
			terID = (String) merTerMap.get("terminalNum");
		}
		if (result == null) {
			result = new CommandReturn();
		}
		result.Return_Vendor=GPMethods.str2bytes(Vendor);
		result.Return_TerID=GPMethods.str2bytes(terID);
		return result;
	}

	/**
	 * <p>方法名: setOnlineMode
	 * @return Object
	 */
	public CommandReturn setOnlineMode(int OnlineMode){
		return result;
	}

	/**
	 * <p>方法名: getCheckValue
	 * @return Object
	 */	
	public CommandReturn getCheckValue(int CheckLen){
		return result;
		
	}
	
	/**
	 * <p>方法名: getLastResult
	 * @return Object
	 */
	public CommandReturn getLastResult(){
		// Returns the static result as the most recent call from any instance left it.
		// getCurrentResult, getCachedResult and peekResult return the same reference.
		return result;
	}

	/**
	 * <p>方法名:  getStatusCode
	 * @return
	 */
	public int getStatusCode() {
		return 0;
	}

	/**
	 * <p>方法名: showPage
	 * @return Object
	 */
	public CommandReturn showPage(int Gears, int PageNum, byte[] PageParam){
		return result;
	}
	
	/**
	 * <p>方法名:  updateKeyData
	 * @return CommandReturn
	 */
	public CommandReturn updateKeyData(String AD, byte[] Key){
		return result;
	}

	/**
	 * <p>方法名:  forceUpdate
	 * @return CommandReturn
	 */
	public CommandReturn forceUpdate(int IfForce){
		return result;
		
	}

	/**
	 * <p>方法名:  updateMasterKey
	 * @return CommandReturn
	 */
	public CommandReturn updateMasterKey(byte[] TDesKey, int UpdateCon){
		return result;
	}

	/**
	 * <p>方法名:  sendEmvAdvice
	 * @return CommandReturn
	 */
	public CommandReturn sendEmvAdvice(byte[] EmvData,int AdviceFlag){
		return result;
	}
	/**
	 * <p>方法名:  processCharge
	 * @return CommandReturn
	 */
	public CommandReturn processCharge(int accountType, int charge, byte[] binpackage,int cardlen){
		return result;
	}
	/**
	 * <p>方法名:  setNetworkMoneyCapability
	 * @return CommandReturn
	 */
	public CommandReturn setNetworkMoneyCapability(int boolcapNetworkMoney){
		return result;
	}
	
	/**
	 * <p>方法名:  isStubReady
	 * @return
	 */
	public boolean isStubReady() {
		return false;
	}

	/**
	 * <p>方法名:  resetStub
	 * @return void
	 */
	public void resetStub() {
	}

	/**
	 * <p>方法名:  sendStatusData
	 * @return Object
	 */
	public CommandReturn sendStatusData(int status, byte[] returnData) {
		return null;
	}

	/**
	 * <p>方法名:  queryTag
	 * @return Object
	 */
	public CommandReturn queryTag(int tag) {
		return null;
	}

	/**
	 * <p>方法名:  setProtocolMode
	 * @return Object
	 */
	public CommandReturn setProtocolMode(boolean generalProtocol, boolean rawMode) {
		return null;
	}

	/**
	 * <p>方法名:  getCurrentResult
	 * @return Object
	 */
	public CommandReturn getCurrentResult() {
		return result;
	}

	/**
	 * <p>方法名:  processEmvData
	 * @return Object
	 */
	public CommandReturn processEmvData(byte[] EmvData1, byte[] EmvData2) {
		return result;
	}

	/**
	 * <p>方法名:  getCachedResult
	 * @return Object
	 */
	public CommandReturn getCachedResult() {
		return result;
	}

	/**
	 * <p>方法名:  peekResult
	 * @return Object
	 */
	public CommandReturn peekResult() {
		return result;		
	}

	/**
	 * <p>方法名:  getPinWithAlgorithms
	 * @return Object
	 */
	public CommandReturn getPinWithAlgorithms(int PinKeyIndex, String[] PinAlgorithm,
			int CardLen) {
		return result;
	}

	/**
	 * <p>方法名:  doTransaction
	 * @return Object
	 */
	public CommandReturn doTransaction(int doActonFlag,int TLSLen,int jumpMode,
			int jumpAddr, byte[] returnCode, byte[] emvData,
			int emvDataLen) {
		return result;
	}

	/**
	 * <p>方法名: showLabel
	 * @return CommandReturn
	 */
	public CommandReturn showLabel(byte[] LabelName, int ShowTime){
		return result;
	}

	/**
	 * <p>方法名:  Get_Type
	 * <p>功能: 获取设备类型，1为无密码键盘，2为有密码键盘
	 * @return CommandReturn
	 */
	public CommandReturn Get_Type() {
		result = null;
		HashMap deviceMap = this.bleCommandController.abilityDevice.getDeviceInfo();	
		
		if (result == null) {
			result = new CommandReturn();
		}
		if(deviceMap == null){
			//无设备信息时按PN结尾判断
			String pn = this.getDevicePN();
			if(pn != null){
				// Example: a PN ending in "63250" gives type 1, and any other PN gives 2. A null
				// PN leaves Return_DeviceType at its default of 0.
				if (pn.endsWith("63250")) {
					result.Return_DeviceType = 1;
				} else {  
					result.Return_DeviceType = 2;
				}
			}
		}else{
			String isKey = (String) deviceMap.get("isKeyboard");			  
			// Only "0" means type 1. Any other value, including a missing key, gives 2.
			if("0".equals(isKey)){
				result.Return_DeviceType = 1;
			}else{
				result.Return_DeviceType = 2;
			}
		}		
		return result;
	}

	/**
	 * <p>方法名:  getCardSimpleMsg
	 * <p>功能: 刷卡获取卡号和有效期
	 * @return Object
	 */
	public CommandReturn getCardSimpleMsg(){
		result = null;
		String timeString = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date());
		Map swipeMap = null;
		// Read mode 100, with swipeGears as the extra argument.
		swipeMap = this.bleCommandController.abilityDevice.swipeCard("0",timeString,(byte) 0x00,(byte) 100, new Object[]{swipeGears});
		if(result == null){
			result = new CommandReturn();
		}
		if (swipeMap != null){
			// Error codes: 9000 success, 8005 or 0011 result 2, 9001 or 9002 result 5, anything
			// else 3; no reply gives 4. confirmTransaction runs only on the 9000 paths.
			if("9000".equals(swipeMap.get("errorCode"))){
				String serviceCode = (String) swipeMap.get("serviceCode");
				// A service code that starts with 2 or 6 (for example "201") sets result 1 and
				// reports CARD_SERVICE_RESTRICTED. The transaction is still confirmed before the
				// early return.
				if(serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))){
					result.Return_Result = 1;
					if (comStateListener != null) {
						comStateListener.OnReadCardErr(CARD_SERVICE_RESTRICTED);
					}
					this.bleCommandController.abilityDevice.confirmTransaction(" ");
					return result;
				}
				
				String cardNumber = (String) swipeMap.get("cardNumber");
				String expiredDate = (String) swipeMap.get("expiryDate");
				result.Return_Result = 0;
				result.Return_CardNo = cardNumber;
				result.cardexpiryDate = GPMethods.str2bytes(expiredDate);
				if(comStateListener != null){
					// The listener receives the same static object that this method returns.
					comStateListener.OnReadCardSimpleMsg(result);
				}
				else{
					Log.d(tag, "comStateListener is null");
				}
				this.bleCommandController.abilityDevice.confirmTransaction(" ");
			}else if("8005".equals(swipeMap.get("errorCode")) || "0011".equals(swipeMap.get("errorCode"))){
				result.Return_Result = 2;
				//密码输错
				if(comStateListener != null){
					comStateListener.OnReadCardErr(PIN_ERROR);
				}
			}else if("9001".equals(swipeMap.get("errorCode")) || "9002".equals(swipeMap.get("errorCode"))){
				result.Return_Result = 5;
				if(comStateListener != null){
					comStateListener.OnReadCardErr(CARD_READ_TIMEOUT);
				}
			}else{
				result.Return_Result = 3;
				if(comStateListener != null){
					comStateListener.OnReadCardErr(SWIPE_ERROR);
				}
			}
		}else{
			result.Return_Result = 4;
			if(comStateListener != null){
				comStateListener.OnReadCardErr(NO_RESPONSE);
			}
		}
		return result;
	}

	/**
	 * 读取设备PN，并把各字节转为字符
	 */
	private String getDevicePN() {
		String devicePN = this.bleCommandController.abilityDevice.getDevicePN();
		if (devicePN != null) {
			Log.e("devicePN：", devicePN);
			byte[] pnBytes = GPMethods.str2bytes(devicePN);
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < pnBytes.length; i++) {
				buffer.append((char) pnBytes[i]);
			}
			devicePN = buffer.toString();
		}
		return devicePN;
	}

	/**
	 * 方法名：statEmvSwiper
	 * 功能：刷卡交易，读取卡号、磁道、IC数据及密码
	 *@return CommandReturn
	 */	
	public CommandReturn statEmvSwiper(int OnlineMode,int CardNoIndex,int PinKeyIndex,int PinAlgorithm,int TimeOFFFlag,byte[] Gears, String amount, byte[] PubInfo, int ReadInfo,CommandPacket packet){
		result = null;
		// Stored before the checks below run, so even a rejected call replaces swipeGears.
		swipeGears = Gears;
		// result is cleared first, so these early null returns also clear the shared result.
		// amount longer than 12 characters is rejected.
		if (amount == null || amount.length() > 12){
			return null;
		}
		Boolean isOldDevice = true;
		// A device with no readable PN aborts the whole read with null.
		String devicePN = this.getDevicePN();
		if(devicePN == null){
			return null;
		}
		
		//有KSN的设备需要组装117域
		String ksnflag =this.bleCommandController.abilityDevice.getDeviceKSN();
		// A missing KSN, or "00", marks an old device, for which field 117 is not built.
		if (ksnflag != null && !ksnflag.equals("00")) {
			isOldDevice = false;
		}
		
		String timeString=new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault()).format(new Date());
		
		// Only mode 0 talks to the device. Any other mode returns the cleared null result.
		if (OnlineMode == 0){
			Map swipeMap = null;
			swipeMap = this.bleCommandController.abilityDevice.swipeCard(amount,timeString,(byte) 0x00,(byte) ReadInfo,new Object[]{Gears});
			if(result == null){
				result = new CommandReturn();
			}
			if(swipeMap != null){
				if("9000".equals(swipeMap.get("errorCode"))){
					// Starts at 0 and may be overwritten with 1 or 2 by the service-code and PIN
					// checks below.
					result.Return_Result = 0;
					String cardType = (String) swipeMap.get("cardType");
					Log.d(tag,"cardType = " + cardType);
					
					String encPinblock=null;
					String Random_PinBlock =null;
					
					String serviceCode = (String) swipeMap.get("serviceCode");
					if(serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))){
						result.Return_Result = 1;
						if (comStateListener != null) {
							comStateListener.OnReadCardErr(CARD_SERVICE_RESTRICTED);
						}
						this.bleCommandController.abilityDevice.confirmTransaction("  ");
						return result;
					}
					
					//带密码键盘的设备需要获取密码
					HashMap deviceMap = this.bleCommandController.abilityDevice.getDeviceInfo();
					// Whether to ask for a PIN depends on the source. Without device info, the PN
					// suffix decides; with it, only isKeyboard "1" prompts. Get_Type, by contrast,
					// counts every value except "0" as a keypad.
					if(deviceMap == null){
						//PN不以63250结尾的设备带密码键盘
						if (!devicePN.endsWith("63250")) {
							Map pinMap = this.bleCommandController.abilityDevice.getEncPinblock(null, (byte) 0x00, new Object[]{Gears});
							Log.d(tag,"pinErrorCode = " + (pinMap != null ? (String)pinMap.get("pinErrorCode") : null));
							if(pinMap != null){
								// PIN code "9000" keeps the block and random value, while "8005"
								// or "0021" ends the read with result 2. Any other code, or a null
								// map, goes on without a PIN.
								if("9000".equals(pinMap.get("pinErrorCode"))){
									encPinblock = (String) pinMap.get("encPinblock");
									Random_PinBlock = (String) pinMap.get("generalRandom");
								}else if("8005".equals(pinMap.get("pinErrorCode")) || "0021".equals(pinMap.get("pinErrorCode"))){
									Log.d(tag,"8005");
									result.Return_Result = 2;
									if(comStateListener != null){
										comStateListener.OnReadCardErr(PIN_ERROR);
									}
									return result;
								}
							}
						}
					}else{
						if("1".equals(deviceMap.get("isKeyboard"))){
							Map pinMap = this.bleCommandController.abilityDevice.getEncPinblock(null, (byte) 0x00, new Object[]{Gears});
							Log.d(tag,"pinErrorCode = " + (pinMap != null ? (String)pinMap.get("pinErrorCode") : null));
							if(pinMap != null){
								if("9000".equals(pinMap.get("pinErrorCode"))){
									encPinblock = (String) pinMap.get("encPinblock");
									Random_PinBlock = (String) pinMap.get("generalRandom");								
								}else if("8005".equals(pinMap.get("pinErrorCode")) || "0021".equals(pinMap.get("pinErrorCode"))){
									Log.d(tag,"8005");
									result.Return_Result = 2;
									if(comStateListener != null){
										comStateListener.OnReadCardErr(PIN_ERROR);
									}
									return result;
								}
							}					
						}
					}
					
					// When this branch is skipped, deviceIdentifyInfo and field117 keep the values
					// from an earlier read.
					if(!isOldDevice){
						// This map is cached for callers. buildField117 fetches its own copy from
						// the device and adds keys only to that copy.
						deviceIdentifyInfo = this.bleCommandController.abilityDevice.getDeviceIdentifyInfo();
						field117 = buildField117();
					}
					
					// Card type "00" fills tracks 2 and 3, and Return_PSAMTrack is their hex
					// strings joined. Types "01" and "02" fill the IC data and the card serial
					// number, and Return_PSAMTrack is track 2 only.
					if ("00".equals(cardType)){
						String cardNumber = (String) swipeMap.get("cardNumber");
						String encTrack2 = (String) swipeMap.get("encTrack2Ex");
						String encTrack3 = (String) swipeMap.get("encTrack3Ex");
						String randomKey = (String) swipeMap.get("randomNum");
						String expiredDate = (String) swipeMap.get("expiryDate");
						StringBuilder sb  = new StringBuilder();
						sb.append(encTrack2).append(encTrack3);
						
						result.CardType = 0;
						result.Return_CardNo = cardNumber;
						result.Return_Track2 = GPMethods.str2bytes(encTrack2);
						result.Return_Track3 = GPMethods.str2bytes(encTrack3);
						result.Return_PSAMRandom = GPMethods.str2bytes(randomKey);
						result.cardexpiryDate = GPMethods.str2bytes(expiredDate);
						
						result.Return_PSAMTrack = GPMethods.str2bytes(sb.toString());
						
						if(encPinblock != null && Random_PinBlock != null){
							result.Return_PSAMPIN = GPMethods.str2bytes(encPinblock+Random_PinBlock);
						}
						// Of the three card-type branches, only "00" and "02" call
						// confirmTransaction here. ICTradeResponse also calls it.
						this.bleCommandController.abilityDevice.confirmTransaction("  ");
					}else if("01".equals(cardType)){
						String cardNumber = (String) swipeMap.get("cardNumber");
						String cardSeqNum = (String) swipeMap.get("cardSeqNum");
						String encTrack2 = (String) swipeMap.get("encTrack2Ex");
						String icData = (String) swipeMap.get("icData");
						String randomKey = (String) swipeMap.get("randomNum");
						String expiredDate = (String) swipeMap.get("expiryDate");
		
						result.CardType = 1;
						result.Return_CardNo = cardNumber;
						result.CardSerial = GPMethods.str2bytes(cardSeqNum);
						result.Return_Track2 =  GPMethods.str2bytes(encTrack2);
						result.EmvDataInfo =  GPMethods.str2bytes(icData);
						result.Return_PSAMRandom = GPMethods.str2bytes(randomKey);
						result.cardexpiryDate = GPMethods.str2bytes(expiredDate);
		
						result.Return_PSAMTrack = GPMethods.str2bytes(encTrack2);
						
						if(encPinblock != null && Random_PinBlock != null){
							result.Return_PSAMPIN = GPMethods.str2bytes(encPinblock+Random_PinBlock);
						}
					}else if("02".equals(cardType)){
						String cardNumber = (String) swipeMap.get("cardNumber");
						String cardSeqNum = (String) swipeMap.get("cardSeqNum");
						String encTrack2 = (String) swipeMap.get("encTrack2Ex");
						String icData = (String) swipeMap.get("icData");
						String randomKey = (String) swipeMap.get("randomNum");
						String expiredDate = (String) swipeMap.get("expiryDate");
		
						result.CardType = 2;
						result.Return_CardNo = cardNumber;
						result.CardSerial = GPMethods.str2bytes(cardSeqNum);
						result.Return_Track2 = GPMethods.str2bytes(encTrack2);
						result.EmvDataInfo =  GPMethods.str2bytes(icData);
						result.Return_PSAMRandom = GPMethods.str2bytes(randomKey);
						result.cardexpiryDate = GPMethods.str2bytes(expiredDate);
		
						result.Return_PSAMTrack = GPMethods.str2bytes(encTrack2);
						
						if(encPinblock != null && Random_PinBlock != null){
							result.Return_PSAMPIN = GPMethods.str2bytes(encPinblock+Random_PinBlock);
						}
						
						this.bleCommandController.abilityDevice.confirmTransaction("  ");
					}
					
					// This is reached for any cardType, including values that match none of the
					// branches above. The listener gets CARD_READ_OK first and then the result
					// object.
					if(comStateListener != null){
						comStateListener.OnReadCardErr(CARD_READ_OK);
						comStateListener.OnReadCard(result);
					}
				}else if("8005".equals(swipeMap.get("errorCode")) || "0011".equals(swipeMap.get("errorCode"))){
					result.Return_Result = 2;
					//密码输错
					if(comStateListener != null){
						comStateListener.OnReadCardErr(PIN_ERROR);
					}
				}else if("9001".equals(swipeMap.get("errorCode")) || "9002".equals(swipeMap.get("errorCode"))){
					result.Return_Result = 5;
					if(comStateListener != null){
						comStateListener.OnReadCardErr(CARD_READ_TIMEOUT);
					}
				}else{
					result.Return_Result = 3;
					if(comStateListener != null){
						comStateListener.OnReadCardErr(SWIPE_ERROR);
					}
				}
			}else{
				result.Return_Result = 4;
				if(comStateListener != null){
					comStateListener.OnReadCardErr(NO_RESPONSE);
				}
			}
		}
		return result;
	}
	
	/**
	 * 
	 * <p>方法名：ICTradeResponse.</p>
	 * <p>功能：IC交易响应 
	 * @param field55
	 * @param field99 含91标签的TLV数据
	 * @return 0表示成功，-1表示失败
	 */
	public int ICTradeResponse(String field55,String field99) {
		Log.d(tag, "tradeResponse = " + field99);	
		// The parser is given all these tags, but only tag 91 is read from its output.
		String[] tags = {"84","9f26","9f27","9f10","9f37","9f36","95","9a","9c","9f02","5f2a","5f34","82","9f1a","9f03","9f33","9f34","9f35","9f1e","9f09","9f41","9b","50","91"};
		TLVParser tlvParser = new TLVParser(tags);
		TLV[] tlvs = tlvParser.getTLVs(GPMethods.str2bytes(field99));
		String issuerAuthData = "";
		for (int i = 0; i < tlvs.length; i++) {
			// If tag 91 appears more than once, the last occurrence wins.
			if("91".equalsIgnoreCase(tlvs[i].getTag())){
				String issuerData;
				issuerData = GPMethods.bytesToHexString(tlvs[i].getData());
				
				//补齐或截取为20个字符
				while(issuerData.length() < 20){
					issuerData += "0";
				}
				if(issuerData.length() > 20){
					issuerData = issuerData.substring(0, 20);
				}
				issuerAuthData = issuerData;
			}
		}
		String str91Data = "";
		if(issuerAuthData == null || issuerAuthData.length() == 0){
			str91Data = "910a"+ "00000000000000000000";// 无91数据时发送全0
		}
		else{
			// Tag 91 with a fixed length of 0x0a is appended after field55 to form the data sent
			// to tradeResponse.
			str91Data = "910a"+ issuerAuthData;
		}
		String data = field55+str91Data;	
		Log.d(tag, "data = " + data);
		
		HashMap<String, String> responseMap = this.bleCommandController.abilityDevice.tradeResponse(data);
		
		// Confirmation runs whether or not tradeResponse answered; only errorCode 9000 returns 0.
		this.bleCommandController.abilityDevice.confirmTransaction("  ");
		if(responseMap != null && "9000".equals(responseMap.get("errorCode"))){
			return 0;
		}else{
			return -1;
		}
		
	}
	
	/**
	 * 
	 * <p>方法名：updateAIDorRID.</p>
	 * @param Updatetype :0表示AID,1表示RID
	 * @param infoList
	 * @return -1表示失败，0表示成功
	 */
	public int updateAIDorRID(int Updatetype, String  infoList) {
		boolean result = false;
		// Any Updatetype other than 0 is treated as a RID update.
		if(Updatetype == 0){
			result = this.bleCommandController.abilityDevice.updateAID(infoList);
		}else{
			result = this.bleCommandController.abilityDevice.updateRID(infoList);
		}
		if(result){
			return 0;
		}else{
			return -1;
		}		
	}
	
	/**
	 * 
	 * <p>方法名：getDeviceKSNInfo.</p>
	 * <p>功能：获取设备KSN相关信息
	 * @return
	 */ 
	public HashMap getDeviceKSNInfo() {
		String deviceType = "";
		String isOldDevice = "00";
		HashMap deviceKSNInfo = new HashMap();
		String ksn = this.bleCommandController.abilityDevice.getDeviceKSN();
		if (ksn == null) {
			// No KSN at all yields null rather than a map.
			return null;
		}
		//无KSN的旧设备用固定前缀加设备SN
		if (ksn.equals("00")) {
			// For an old device, the reported KSN is a fixed prefix followed by the device SN, and
			// isOldDevice becomes "01".
			ksn = "3030303032343033" + this.bleCommandController.abilityDevice.getDeviceSN();
			isOldDevice = "01";
		}
		// deviceType is characters 12 to 15 of the KSN; for example, "FFFF9876543210E00001" gives
		// "10E0". A KSN shorter than 16 characters leaves out both ksn and deviceType, but the
		// remaining entries are still added.
		if(ksn.length() >= 16){
			deviceType = ksn.substring(12, 16);
			deviceKSNInfo.put("ksn", ksn);
			deviceKSNInfo.put("deviceType", deviceType);
		}	
		deviceKSNInfo.put("isOldDevice", isOldDevice);	
		deviceKSNInfo.put("deviceModel","54594865737469613731312056332E30");
		deviceKSNInfo.put("company","577568616E205469616E797520496E666F726D6174696F6E20496E64757374727920436F2E2C204C7464");
		return deviceKSNInfo;
	}
	
	public HashMap getDeviceIdentifyInfo() {	
		// Null until statEmvSwiper has completed a read on a device that has a KSN.
		return deviceIdentifyInfo;
	}
	
	public String getIso8583Feild117(){
		return field117;
	}
	
	private String buildField117(){
		// The ksn, factor and cipher entries must already be in this device map, because only
		// deviceType and subVersion are added here.
		HashMap deviceInfoMap = this.bleCommandController.abilityDevice.getDeviceIdentifyInfo();
		if(deviceInfoMap == null){
			return null;
		}
		HashMap deviceKSNInfo = this.getDeviceKSNInfo();
		if(deviceKSNInfo == null){
			return null;
		}
		String deviceType = (String) deviceKSNInfo.get("deviceType");
		// May be null if the KSN was shorter than 16 characters. buildDeviceInfoTlv then fails on
		// that entry and returns null.
		deviceInfoMap.put("deviceType", deviceType);
				
		String version = this.bleCommandController.abilityDevice.getDeviceSubversion();
		if(version != null){
			String fwVersion;
			// The firmware part is the text after the first "R"; for example, "V1.0R2.3" gives
			// "2.3", which is padded to 8 characters and hex-encoded. A version with nothing after
			// an R makes this method return null. A null version leaves subVersion unset, so the
			// TLV build also returns null.
			String[] versionAry = version.split("R");
			if(versionAry.length < 2){
				return null;
			}
			fwVersion = padRight8(versionAry[1]);			
			fwVersion = GPMethods.str2HexStr(fwVersion);
			deviceInfoMap.put("subVersion", fwVersion);
		}
		return buildDeviceInfoTlv(deviceInfoMap);
	}
	
	private String padRight8(String str){
		// Pads with spaces up to the next multiple of 8. A 3-character string gets 5 spaces, while
		// lengths 0 and 8 come back unchanged.
		int num = 8 - str.length() % 8;
		if( num == 8){
			return str;
		}else{
			String padding = "";
			for (int i = 0; i < num; i++) {
				padding += " ";
			}
			return str + padding;
		}
	}
	
	private String padLeftZero3(String str){
		// Pads with zeros on the left up to a multiple of 3 digits: "7" becomes "007", "45"
		// becomes "045", and "1234" becomes "001234".
		int num = 3 - str.length() % 3;
		if( num == 3){
			return str;
		}else{
			String padding = "";
			for (int i = 0; i < num; i++) {
				padding += "0";
			}
			return padding + str;
		}
	}
	
	private String buildDeviceInfoTlv(HashMap deviceInfoMap){
		try{
			// Each entry is a two-character tag ("04" to "08"), then a one-byte length counted as
			// half the value's hex length, then the value itself. For example, deviceType "1234"
			// gives "04021234". A value longer than 255 bytes overflows the byte cast, so 300
			// becomes "2C".
			String TLV = "";
			String Length = "";
			
			/*设备类型*/
			TLV += "0";
			TLV += "4";
			Length = GPMethods.bytesToHexString(new byte[]{(byte) (((String) deviceInfoMap.get("deviceType")).length() / 2)});
			TLV += Length;
			TLV += (String) deviceInfoMap.get("deviceType");

			/*KSN*/
			TLV += "0";
			TLV += "5";
			Length = GPMethods.bytesToHexString(new byte[]{(byte) (((String) deviceInfoMap.get("ksn")).length() / 2)});
			TLV += Length;
			TLV += (String) deviceInfoMap.get("ksn");

			/*因子*/
			TLV += "0";
			TLV += "6";
			Length = GPMethods.bytesToHexString(new byte[]{(byte) (((String) deviceInfoMap.get("factor")).length() / 2)});
			TLV += Length;
			TLV += (String) deviceInfoMap.get("factor");

			/*密文*/
			TLV += "0";
			TLV += "7";
			Length = GPMethods.bytesToHexString(new byte[]{(byte) (((String) deviceInfoMap.get("cipher")).length() / 2)});
			TLV += Length;
			TLV += (String) deviceInfoMap.get("cipher");

			/*固件版本信息*/
			TLV += "0";
			TLV += "8";
			Length = GPMethods.bytesToHexString(new byte[]{(byte) (((String)deviceInfoMap.get("subVersion")).length() / 2)});
			TLV += Length;
			TLV += ((String)deviceInfoMap.get("subVersion"));
			
			// The total byte count of the entries is written in decimal, padded to a multiple of 3
			// digits and converted with str2HexStr, and then placed between the fixed header and
			// the entries. For example, 100 hex characters give 50, which becomes "050".
			String header = "5049";
			Length = String.valueOf(TLV.length() / 2);
			Length = padLeftZero3(Length);
			Length = GPMethods.str2HexStr(Length);
			TLV = header + Length + TLV;
			return TLV;
		}catch(Exception e){
			return null;
		}
	}
}
