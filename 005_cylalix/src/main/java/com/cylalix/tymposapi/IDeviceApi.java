package com.cylalix.tymposapi;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;
import java.util.List;

public interface IDeviceApi {

    /**
     * Sets the object that receives the callbacks declared in IDeviceDelegate.
     */
    public void setDelegate(IDeviceDelegate dgl);

    /**
     * Initialize the device for the given channel.
     *
     * @param deviceChannel channel to initialize
     * @return 返回true表示初始化成功；返回false表示初始化失败
     */
    public boolean initDevice(String deviceChannel);

    /**
     * Connect the device specified with the channel
     *
     * @param deviceChannel channel to connect
     */
    public boolean connectDevice(String deviceChannel);

    /**
     * 取消设备连接
     */
    public boolean disconnectDevice();

    public boolean isConnected();

    /**
     * Getting delegate Version.
     */
    public String getVersion();

    /**
     * Cancel the latest executing command.
     */
    public void cancel();

    /**
     * Takes the three working keys as strings and returns a boolean array, the same shape
     * onUpdateWorkingKey receives.
     */
    public boolean[] updateWorkingKey(String PIK, String MAK, String TDK);

    public boolean verifyData(byte[] vData);

    public String getDeviceSN();

    public String getDeviceCSN();

    /**
     * Returns the MAC as a String, while the onGetMacWithMKIndex callback delivers it as bytes.
     */
    public String getMacWithMKIndex(int mkIndex, byte[] data);

    /**
     * Returns a raw HashMap; this interface fixes neither its keys nor its value types, and extra
     * arguments pass through the varargs.
     */
    public HashMap readCard(String terminalData, String keySN,
                            byte trackMode, byte option, Object... args);

    /**
     * This function is provide for getting encrypted pin block.
     *
     * @return EncPinBlock: encrpted pin block
     */
    public String getEncPinblock(String pin, Object... args);

    /**
     * Confirm that the transaction has been successfully saved.
     *
     * @return isSuccess = True or False
     */
    public boolean confirmTransaction();

    /**
     * Overload of confirmTransaction() that also carries issuer script data.
     */
    public boolean confirmTransaction(String issuerScrip);

    public HashMap queryTransactionResult(String cashbackAmount);

    public HashMap ICTradeResponse(String resp, String script);
    
    /**
     * Get kernel version of the device
     * 设备核心固件版本号获取
     */
    public String getKernelVersion();

    /**
     * 设置商户编码
     */
    public boolean setMerchantId(String mechantId);

    public boolean printSalesSlip(SalesSlip salesSlip, HashMap cfg, byte pmode);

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
     * 设置AID参数
     */
    public boolean updateAID(byte[] aid);

    /**
     * 写入RID参数
     */
    public boolean updateRID(byte[] rid);

    /**
     * 写入CA公钥参数
     */
    public boolean updateCA(byte[] ca);

    /**
     * 查询终端状态
     */
    public HashMap getTerminalStatus();

    /**
     * 校验密码
     */
    public boolean verifyPassword(String password);

    public String getHardwareVersion();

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

    public boolean openICChannel();

    public boolean closeICChannel();

    /**
     * The channel is a boxed Byte, so the parameter type admits null.
     */
    public boolean openChannel(Byte channel);

    public boolean closeChannel(Byte channel);

    /**
     * The lengths are passed apart from the arrays, so they need not equal the array sizes.
     */
    public int transCommand(byte[] inBuffer,int inLength,byte[] outBuffer,int maxLength);

    /**
     * clear ic emv aid parameter
     */
    public boolean clearAID();

    public boolean clearRID();

    public boolean clearCA();

    /**
     * 获取终端信息项全集
     */
    public HashMap getPosInfo();

    public boolean uploadEmvConfig(byte[] param);

    /**
     * get emvConfig upload timestamp
     */
    public long emvConfigLastUploadDateTime();

    public byte[] getEmvConfig();

    /**
     * List of TWK check value
     */
    public List getTWKCheckValues();

    public boolean updateTerminalSoftware(byte[] bData);

    /**
     * 显示文字
     *
     * @param str
     *            ：要显示的字符串
     */
    public boolean displayTextOnScreen(String str, int timeout);

    public boolean clearScreen();

    /**
     * 设置硬件时间
     */
    public boolean setTerminalDateTime(long dateTime);

    public boolean isIcReady();

    public boolean isSwiperReady();
    
    public int getAIDIndex();

    public int getRIDIndex();

    public int getCAIndex();

    /**
     * encrpt is a boxed Byte, so the type admits null; the result is a raw HashMap.
     */
    public HashMap deviceCustomInput(String type, String msg, Byte encrpt, int timeout);
}
