package com.cylalix.tymposapi;

import com.cylalix.device.delegate.IDeviceDelegate;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;
import java.util.List;

/**
 * Operations on the terminal; map results use String keys and values, and boolean results report
 * success.
 */
public interface IDeviceApi {

    // 设置回调
    // Sets the object that receives the callbacks declared in IDeviceDelegate.
    public void setDelegate(IDeviceDelegate delegate);

    // 蓝牙/音频/串口/USB初始化
    // Initialize the device for the given channel.
    // 返回true表示初始化成功；返回false表示初始化失败
    public boolean initDevice(String channel);
    
    // 蓝牙/音频/串口/USB连接
    public boolean connectDevice(String strDeviceName);

    // 蓝牙/音频/串口/USB断开
    // 取消设备连接
    public boolean disconnectDevice();
    
    // 蓝牙/音频/串口/USB是否连接
    public boolean isConnected();
    
    // 获取软件版本
    public String getVersion();

    // 停止当前执行的操作
    // Cancel the latest executing command.
    public void cancel();

    // 开启刷卡，返回为一个hashmap
    // tradeType and outTime are Java bytes, so values above 127 need a cast and read back
    // negative.
    public HashMap<String, String> readCard(String amount, String tradeTime, byte tradeType,
            byte outTime, Object... otherParams);

    // 开启刷卡，第5个参数为是否降级，返回为一个hashmap
    public HashMap<String, String> readCardForFallback(String amount, String tradeTime, byte tradeType,
            byte outTime, boolean fallback, Object... otherParams);
    
    // 开启刷卡，第5个参数是否允许使用FallBack，第6个参数是否强制联机，第7个参数55域数据，返回为一个hashmap
    public HashMap<String, String> readCardWithTradeData(String amount ,
            String tradeTime , byte tradeType , byte outTime,
            boolean allowFallBack , boolean forceOnline,String strField55 , Object... otherParams);

    // 获取加密PIN块
    public HashMap<String, String> getEncPinblock(String pin, byte mode, boolean showPinpadStatus, Object... otherParams);

    /**
     * Overload without a balance; the other overload passes the balance as a String.
     * Confirm that the transaction has been successfully saved.
     *
     * @return isSuccess = True or False
     */
    public boolean confirmTransaction();

    /**
     * The balance is passed as a String, not a number.
     */
    public boolean confirmTransaction(String balance);
    
    // 处理交易应答，参数为55域内容
    public HashMap<String, String> confirmTradeResponse(String strField55);

    // 对于脚本返回，解析返回字段，第1个参数为IC卡数据，第2个参数为55域内容
    public HashMap<String, String> ICTradeResponse(String strICData, String strField55);

    // 获取批次号和流水号
    public String getBatchAndFlow();

    // 更新批次号和流水号
    public boolean updateBatchAndFlow(String strBatchAndFlow);

    // 打印
    public boolean printSalesSlip(SalesSlip slip, HashMap<String, String> hmapData, byte template);

    // 自定义打印
    public boolean printCustomSalesSlip(byte contentType, Object contentData);

    // 升级
    public boolean upgrade(byte[] byRequestData, UpgradeListener listener);

    // 更新工作密钥
    // Takes the three working keys as strings and returns a boolean array, the same shape
    // onUpdateWorkingKey receives.
    public boolean[] updateWorkingKey(String tdk, String pik, String mak);

    // 获取KCV，密钥类型见KeyType
    public String getKcv(int byKeyType);

    // 更新主秘钥，byte[]根据约定，第一个字节表示index，后面跟密钥
    public boolean updateMainKey(byte[] byData);

    // 获取SN
    public String getDeviceSN();

    // 获取CSN
    public String getDeviceCSN();

    // 结算获取mac
    public HashMap<String, String> getMac(byte[] data, int macAlgorithm);
    
    /**
     * Like getMac, but the master key index is passed explicitly as the first argument.
     */
    public HashMap<String, String> getMacWithMKIndex(int mkIndex, byte[] data, int macAlgorithm);

    // 更新aid
    // 设置AID参数
    public boolean updateAID(byte[] data);

    // 更新rid
    // 写入RID参数
    public boolean updateRID(byte[] data);

    // 更新ca
    // 写入CA公钥参数
    public boolean updateCA(byte[] data);

    // 获取商户号和终端号
    public HashMap<String, String> getMerAndTerNum();

    // 更新商户号和终端号
    public boolean updateMerAndTerNum(String strMerAndTerNum);

    // 获取流水号
    public String getFlowNum();

    // 更新流水号
    public boolean updateFlowNum(String strFlowNum);

    // 查询电量
    public int queryPower();

    // subPan
    public String getPan();

    // 打开日志设置
    public void setAllowLogPrint(boolean allow);

    // 密钥是否已更新
    public boolean[] isKeyUpdate();

    // 打开IC口
    public boolean openICChannel();

    // 关闭IC口
    public boolean closeICChannel();
    
    // 打开IC卡槽
    // The channel is a boxed Byte, so the parameter type admits null.
	public boolean openChannel(Byte Slot);

	// 关闭IC卡槽
	public boolean closeChannel(Byte Slot);
	
    // 复位卡片
	public boolean resetCard(Byte Slot);

    // 传输命令
    public int transCommand(byte[] cmd, int cmdLen, byte[] response, int timeout);

    // 删除AID
    // clear ic emv aid parameter
    public boolean clearAID();

    // 删除rid
    public boolean clearRID();

    // 删除ca
    public boolean clearCA();

    // 获取机具硬件信息
    // 获取终端信息项全集
    public HashMap<String, String> getPosInfo();

    // 上传emv参数(terminal,aid,ca,fci....)
    public boolean uploadEmvConfig(byte[] data);
    
    /**
     * Reports when uploadEmvConfig last succeeded, as a long.
     * get emvConfig upload timestamp
     */
    public long emvConfigLastUploadDateTime();
    
    /**
     * Reads back the EMV configuration as raw bytes, the counterpart of uploadEmvConfig.
     */
    public byte[] getEmvConfig();

    // 获取终端TWK密钥混合校验值
    // List of TWK check value
    public List<String> getTWKCheckValues();
    
    /**
     * Takes the whole image in one array, unlike upgrade, which also takes an UpgradeListener.
     */
    public boolean updateTerminalSoftware( byte[] data  );
    
    /**
     * 显示文字
     *
     * @param text
     *            ：要显示的字符串
     */
    public boolean displayTextOnScreen( String text , int delayClearTime );
    
    public boolean clearScreen( );
    
    /**
     * Unlike displayTextOnScreen, this takes a timeout and returns a String rather than a boolean.
     */
    public String  displayOnScreen( String strData ,int iTimeOut );
    
    /**
     * 设置硬件时间
     */
    public boolean setTerminalDateTime( long dateTime);
    
    /**
     * Companion of updateAID.
     */
    public boolean updateAIDOver();
    
    /**
     * Companion of updateRID.
     */
    public boolean updateRIDOver();
    
    public int getAIDIndex();
    
    public int getRIDIndex();
    
    public int getCAIndex();
    
    public HashMap<String, String> deviceCustomInput( String line1,String line2,Byte inputType,int timeout);

    /**
     * Returns a boxed Boolean, so unboxing a null result from an implementation throws
     * NullPointerException.
     */
    public Boolean ICApplicationSelection( String strTag9f06Arr);

    /**
     * Boxed Boolean result; a null from an implementation fails when unboxed.
     */
    public Boolean setUpdateType( byte data );   
    
    public String getICData(String data);
    
    public boolean verifyPinInput(Byte cardType,String apdu,int timeout);

    /**
     * Pairs with updateKSN, which takes a random number alongside the key.
     */
    public String getKsnRandom();
    
    public boolean updateKSN(String key,String randomNum);

    // KSN自增
    public boolean ksnIncrease();
    
    public boolean updateIPEKData(String ipek);
    
    public String getDevicePN();
    
    public String getHardwareVersion();
    
    public String getDeviceVersion();
    
    /**
	 * Update the custom main key stored in device.
	 * 
	 * @param KeyIndex
	 *            - Main key index.
	 * @param byData
	 *            - Main key value.
	 * @return result code
	 */
    public int updateCustomMainKey(byte KeyIndex, byte[] byData);
	
	/**
	 * Write tr31 key block to device. 
	 * @param tr31KeyBlock
	 */
    public boolean writeTr31Block(String tr31KeyBlock);
	
	/**
	 * Load certification to indicated index of the device
	 * @param certIndex Certification index.
	 * @param cert Certification content, format is HEX string data.
	 */
    public boolean loadCert(int certIndex, String cert);
    
	
	/**
	 * Update KBPK to device.
	 * @param kbpk
	 */
    public boolean updateKbpk(String kbpk);
	
	
	
	/**
	 * @param keyIndex           : p3 in apdu
	 */
    public String loadPrivateKey(int keyIndex);

    /**
     * 
     * @param mkIndex
     * @param mode  : 0 - Encrypt data, 1 - decrypt data
     * @param data  : data to be process, plain text.
     * @return      : encrypted or decrypted data and KCV. make sure mode match to device illustration.
     */
    public HashMap<String, String> encryptData(int mkIndex, int mode, byte[] data);

    HashMap<String, String> getMacWithMKIndex(int mkIndex, byte[] macData); //MAC验证和加密

    HashMap<String, String> readCardWithTradeData(String amount, String cashbackAmount,
            byte workingMode, byte timeout, boolean cardVerify, String tradeData, Object... obj); //传入交易数据读卡

    HashMap<String, String> getEncPinblock(String cardNum, byte timeout, Object... obj); // 获取加密密码

    public boolean verifyData(byte[] vData);

    /**
     * This function is provide for getting encrypted pin block.
     *
     * @return EncPinBlock: encrpted pin block
     */
    public String getEncPinblock(String pin, Object... args);

    public HashMap queryTransactionResult(String cashbackAmount);

    /**
     * Get kernel version of the device
     * 设备核心固件版本号获取
     */
    public String getKernelVersion();

    /**
     * 设置商户编码
     */
    public boolean setMerchantId(String mechantId);

    /**
     * 设置终端参数配置项
     *
     * @return true/false
     */
    public boolean setConfigItem(byte property, Object value);

    /**
     * 升级核心固件
     */
    public boolean updateFirmware(byte[] bData, UpgradeListener listener);

    /**
     * 查询终端状态
     */
    public HashMap getTerminalStatus();

    /**
     * 校验密码
     */
    public boolean verifyPassword(String password);

    /**
     * 删除密钥
     */
    public boolean deleteKey(String range);

    public int getKeyCount();

    public String getDeviceModel();

    /**
     * 调试模式开关
     *
     * @param isProDebugMode =
     *            true/false
     */
    public void setDebugMode(boolean isProDebugMode);


    public boolean[] getKeyStatus();

    public boolean isIcReady();

    public boolean isSwiperReady();
}
