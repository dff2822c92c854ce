package com.cylalix.tymposapi;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;
import java.util.List;

/**
 * Operations on the terminal; map results use String keys and values, and boolean results report
 * success.
 */
public interface IDeviceApi {

	void setDelegate(IDeviceDelegate posDelegate);

	boolean initDevice(String connectMode); // 初始化

	boolean connectDevice(String SNCode); // 连接

	boolean disconnectDevice(); // 断开

	boolean isConnected(); // 是否已连接

	String getVersion(); // 获取设备版本号


	void cancel(); // 取消

	boolean[] updateWorkingKey(String pinKeyValue, String macKeyValue, String trackKeyValue); // 更新工作密钥

	boolean updateMainKey(byte[] mainKeyIndexAndValue); // 更新主密钥

	String getDeviceSN(); // 获取设备SN

	String getDeviceCSN();

	HashMap<String, String> getMacWithMKIndex(int mkIndex, byte[] macData); //MAC验证和加密

	/**
	 * Working mode and timeout are Java bytes, so values above 127 need a cast and read back
	 * negative.
	 */
	HashMap<String, String> readCard(String amount, String cashbackAmount,
			byte workingMode, byte timeout, Object... obj); // 读卡

	HashMap<String, String> readCardForFallback(String amount, String cashbackAmount,
			byte workingMode, byte timeout, boolean supportIC, Object... obj); // 读FallBack卡

	HashMap<String, String> readCardWithTradeData(String amount, String cashbackAmount,
			byte workingMode, byte timeout, boolean cardVerify, String tradeData, Object... obj); //传入交易数据读卡

	HashMap<String, String> getEncPinblock(String cardNum, byte timeout, Object... obj); // 获取加密密码

	boolean confirmTransaction();

	boolean confirmTransaction(String result); // 确认交易

	HashMap<String, String> confirmTradeResponse(String result);

	HashMap<String, String> ICTradeResponse(String result, String script); // IC卡确认交易

	String getBatchAndFlow(); //获取批次号和流水号

	boolean updateBatchAndFlow(String batchAndFlow); //写入批次号和流水号

	boolean printSalesSlip(SalesSlip slip, HashMap<String, String> imgs, byte direction);

	boolean printCustomSalesSlip(byte flag, Object salesSlip);

	boolean upgrade(byte[] firmware, UpgradeListener upgradeListener);

	boolean updateAID(byte[] aids); // 更新AID参数

	boolean updateRID(byte[] rids); //更新RID参数

	boolean updateCA(byte[] cas); // 更新公钥参数

	HashMap<String, String> getMerAndTerNum(); // 获取商户号和终端号

	boolean updateMerAndTerNum(String merAndTerNum); // 更新商户号和终端号

	String getFlowNum(); // 获取流水号

	boolean updateFlowNum(String flowNum); // 更新流水号

	int queryPower(); // 获取电量

	String getPan(); // 获取密码加密pan

	void setAllowLogPrint(boolean isPrint); // 日志

	boolean[] isKeyUpdate(); // 密钥是否更新



	boolean openICChannel(); // 打开IC通道

	boolean closeICChannel(); // 关闭IC通道

	boolean openChannel(Byte type);

	boolean closeChannel(Byte type);

	boolean resetCard(Byte delayTime); // 复位

	/**
	 * The lengths travel beside the arrays, so inLen and outLen must fit the arrays actually
	 * passed.
	 */
	int transCommand(byte[] pIn, int inLen, byte[] pOut, int outLen); // 透传

	boolean clearAID(); // 清空AID参数

	boolean clearRID(); // 清空RID参数

	boolean clearCA(); // 清空公钥参数

	HashMap<String, String> getPosInfo(); // 获取设备信息

	boolean uploadEmvConfig(byte[] emv); // 上传emv

	long emvConfigLastUploadDateTime();

	byte[] getEmvConfig();

	List<String> getTWKCheckValues(); // 获取工作密钥校验值

	boolean updateTerminalSoftware(byte[] terminalSoftware);

	boolean displayTextOnScreen(String text, int showtime);

	boolean clearScreen(); // 清除屏幕

	String displayOnScreen(String text, int showtime);

	boolean setTerminalDateTime(long time); // 设置终端时间

	boolean updateAIDOver();

	boolean updateRIDOver();

	int getAIDIndex();// 获取当前AID index

	int getRIDIndex();// 获取当前RID index

	int getCAIndex(); // 获取当前公钥index

	HashMap<String, String> deviceCustomInput(String text, String emvCakegory, Byte inputType, int timeout);

	Boolean ICApplicationSelection(String emvTag); // IC应用选择

	Boolean setUpdateType(byte updateType);// 设置更新方式

	String getICData(String dataTag);// 获取IC卡数据

	boolean verifyPinInput(Byte pinType, String dataExchange, int timeout);// 显示输入密码

	String getKsnRandom(); // 获取KSN随机数

	boolean updateKSN(String ksn,String sign);// 更新KSN

	boolean updateIPEKData(String ipekData);// 更新IPEK数据

	String getDevicePN(); // 获取设备PN

	String getHardwareVersion(); // 获取硬件版本号

	String getDeviceVersion();// 获取设备版本号

	int updateCustomMainKey(byte isTDK, byte[] customKey);// 自定义更新主密钥

	boolean writeTr31Block(String keyBlock); // 更新上线key block

	boolean loadCert(int secId, String cert); // 灌入签名证书和私钥

	boolean updateKbpk(String kbpk); // 更新Kbpk

	String loadPrivateKey(int secId);
}
