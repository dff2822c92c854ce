/*
 * Builds an IAbilityCommand whose map links each command key to a ten-hex-digit device command
 * code, choosing the set by device type. Empty gets none of the type-specific codes, TY_71142 gets
 * the full set, and TY_71143 gets only swipe, power and PIN entry. Each instance built in these
 * branches then also receives the three shared FE01 query codes.
 */
package com.cylalix.device.command;

public class AbilityCommandFactory {
	public static IAbilityCommand getAbilityInstance(DeviceType deviceType)
	{
		IAbilityCommand cp = null;
		if(deviceType == DeviceType.Empty)
		{
			cp = new AbilityCommandImpl();
			
		}else if(deviceType == DeviceType.TY_71142)
		{
			// Each code's hex digits 2–3 form a slot that setCommandFormat later overwrites; with
			// a format starting "A1", the SWIPE_CARD code "F0F000000E" becomes "F0A100000E".
			cp = new AbilityCommandImpl();
			
			cp.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");
			
			cp.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");
			cp.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");
			
			
			cp.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");
			cp.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");
			cp.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");
			cp.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");
			cp.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");
			cp.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");
			cp.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");
			cp.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");
			
			
			
			
			// 更新AID/RID
			cp.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");
			cp.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");
			// 更新商户号终端号
			cp.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");
			// 更新设置当前批次号及当前流水号
			cp.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");
			// 更新用户数据指令
			cp.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");
			// 更新设备子应用参数（多应用选择）
			cp.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");
			
			
			// 更新主密钥
			cp.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");
			// 更新过程密钥
			cp.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");
			// 更新TDK
			cp.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");
			// 更新PIK
			cp.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");
			// 更新MAK
			cp.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");
			// 计算mac
			cp.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");
			
			// 交易回复
			cp.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");
			
			
			// 刷卡
			cp.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");
			// 获取设备电量
			cp.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");
			// 输入pin密码
			cp.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");
			// 获取pinblock
			cp.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");
			
			// 输入音频pin
			cp.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");
			// 交易确认
			cp.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");

		}else if(deviceType == DeviceType.TY_71143)
		{
			cp = new AbilityCommandImpl();
			// Only these three keys exist for TY_71143, so setCommandFormat on such an instance
			// rewrites SWIPE_CARD and INPUT_PIN and then returns false at the missing
			// GETPIN_WITHPINBLOCK code.
			cp.putCommand(IAbilityCommand.SWIPE_CARD, "F0E1000000");
			cp.putCommand(IAbilityCommand.QUERY_POWER, "F0E2000000");
			cp.putCommand(IAbilityCommand.INPUT_PIN, "F0E3000000");

		}
		
		// 公共指令集合
		cp.putCommand(IAbilityCommand.QUERY_DEVICEPN, "FE01010300");
		cp.putCommand(IAbilityCommand.QUERY_DEVICEVERSION, "FE01010400");
		cp.putCommand(IAbilityCommand.QUERY_HARDWAREVERSION, "FE01010500");
		
		// A later putCommand with the same key keeps only the last code, so a caller such as
		// TYDeviceApi can replace an entry after this returns.
		return cp;
	}
}
