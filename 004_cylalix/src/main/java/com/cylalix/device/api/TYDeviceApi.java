package com.cylalix.device.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.device.command.AbilityCommandFactory;
import com.cylalix.device.command.DeviceType;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.facade.DeviceTotalAbility;
import com.cylalix.device.facade.TYDeviceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance builds its own command map for TY_71142 and its own DeviceTotalAbility over it.
 */
public class TYDeviceApi {
	private IAbilityCommand cmdProvider;
	private Context context;
	private DeviceTotalAbility ida;
	
	public TYDeviceApi(Context context){
		this.context = context;
		
		cmdProvider = AbilityCommandFactory.getAbilityInstance(DeviceType.TY_71142);
		cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");
		
		ida = new DeviceTotalAbility(cmdProvider, this.context);
	}
	
	/**
	 * 修改指令格式<br>
	 * @param format 指令格式的参数：24个字符长度的十六进制字符串或是12个字节长度的字节数组
	 * @return 
	 */
	public boolean setDeviceComParams(Object format){
		// Returns false for anything other than a 24-character string or a 12-byte array. Commands
		// rewritten before a later failure keep their new value.
		return cmdProvider.setCommandFormat(format);
	}
	
	/**
	 * 获取当前SDK能力版本号
	 * @return
	 */
	public String getAPIVersion(){
		return ida.getAPIVersion();
	}
	
	/**
	 * 初始化当前SDK
	 * @param type
	 * @return
	 */
	public boolean initDevice(TYDeviceType type){
		return ida.initDevice(type);
	}

	/**
	 * 扫描设备：最大的扫描时间可选，默认5000<br>
	 * 函数原型：scanDevice() 或是 scanDevice(20000)
	 * @param args 扫描设备的时间
	 * @return
	 */
	public ArrayList<BluetoothDevice> scanDevice(Integer... args){
		// Used when no argument is given. Only the first argument is read; any others are ignored.
		int timeout = 5000;
		if(args.length>0){
			timeout = args[0];
		}
		return ida.scanDevice(timeout);
	}
	
	/**
	 * 连接设备
	 * @param mac 地址
	 * @return
	 */
	public boolean connectDevice(String mac){
		// The second argument is always true here.
		return ida.connectDevice(mac, true);
	}	

	/**
	 * 是否已连接<br>
	 * 返回结果为true：表示已连接，false：表示未连接
	 * @return
	 */
	public boolean isDevicePresent(){
		return ida.isDeviceConnected();
	}
	
	/**
	 * 获取工作密钥是否已更新状态
	 * @return
	 */
	public boolean[] getWorkKeyUpdatedStatus(){
		return ida.queryWorkKeysUpdated();
	}
	
	/**
	 * 获取主密钥是否已更新<br>
	 * 返回结果为true：表示已更新，false：表示未更新
	 * @return
	 */
	public boolean getMainKeyUpdatedStatus(){
		return ida.queryMainKeyUpdated();
	}
	
	/**
	 * 获取设备的SN号
	 * @return
	 */
	public String getDeviceSN(){
		return ida.getDeviceSN();
	}
	
	/**
	 * 获取设备的CSN号
	 * @return
	 */
	public String getDeviceCSN(){
		return ida.getDeviceCSN();
	}
	
	/**
	 * 获取商户号和终端号
	 * @return
	 */
	public HashMap<String, String> getMerTerNum(){
		return ida.getMerTerNum();
	}
	
	/**
	 * 设备断开
	 * @return
	 */
	public boolean disconnect(){
		return ida.disconnectDevice();
	}

	/**
	 * 更新工作密钥
	 * @param pinWorkingKey pin工作密钥的明文
	 * @param macWorkingKey mac工作密钥的明文
	 * @param track2WokingKey track2工作密钥的明文
	 * 
	 * @return 一个长度为3的boolean型数组，表示是否更新成功
	 */
	public boolean[] updateWorkKeys(String pinWorkingKey, String macWorkingKey, String track2WokingKey){
		return ida.updateWorkKeys(track2WokingKey, pinWorkingKey, macWorkingKey);
	}
	
	public String calculateMac(Object dataMac, byte type){
		// Only the resultMac entry of the result is returned; the other entries are dropped.
		return ida.calculateMac(dataMac, type).get("resultMac");

	}
	
	/**
	 * 交易回复
	 * @param responseCode 应答码
	 * @return
	 */
	public boolean tradeResponse(String responseCode){
		HashMap<String, String> res = ida.tradeResponse(responseCode);
		return res != null && "9000".equals(res.get("errorCode"));
		
	}
	
	/**
	 * 刷卡交易（阻塞式）
	 * @param bindMop 绑定金额
	 * @param icFlag ic国密导入公钥标签
	 * @param Delay 超时（未使用）
	 * @return 刷卡结果，键值对
	 */
	public HashMap<String, String> swipeCard(String bindMop, String icFlag, byte Delay){
		
		// The fixed values 0x00 and 100 are passed whatever Delay the caller gives.
		return ida.swipeCard(bindMop, icFlag,(byte)0x00,(byte)100);
	}


	/**
	 * 请求输入PIN密码（阻塞式）
	 * @return 加密后的pinblock（十六进制）
	 */
	public String requestPin(){
		
		// Always passes null and 0, and returns only the encPinblock entry of the result.
		return ida.getEncPinblock(null,(byte)0).get("encPinblock");
	}

	/**
	 * 确认交易
	 * @return 返回值true 成功 false失败
	 */
	public Boolean confirmTransaction() {
		return ida.confirmTransaction();
	}

	/**
	 * 查询设备电量<br>
	 * 返回值是电量大小的字符串形式
	 * @return
	 */
	public String queryPower(){
		return String.valueOf(ida.queryPower());
	}

}
