package com.cylalix.device.command;

/**
 * Builds the command table for one device type; every stored command is ten hex characters.
 */
public class AbilityCommandFactory {

	/**
	 * No type gets an empty table: every type, including null, ends with the three QUERY_
	 * PN/version commands.
	 */
	public static IAbilityCommand getAbilityInstance(DeviceType type) {
		IAbilityCommand instance;
		// TY_71142 stores all five commands that setCommandFormat rewrites, so only this table can
		// pass that method.
		if (type == DeviceType.TY_71142) {
			instance = new AbilityCommand();
			instance.putCommand("DISCONN_DEVICE", "F0CD000000");
			instance.putCommand("SET_DEVICENAME", "F0CE000000");
			instance.putCommand("SET_DEVICEMAC", "F0CE010006");

			instance.putCommand("QUERY_BATCHNUM_FLOWNUM", "F0A400FF00");
			instance.putCommand("QUERY_WORKKEYS_UPDATED", "F0FF000000");
			instance.putCommand("QUERY_MAINKEY_UPDATED", "F0FF000100");

			instance.putCommand("QUERY_DEVICESN", "FE01010600");
			instance.putCommand("QUERY_DEVICECSN", "F0B0000000");

			instance.putCommand("QUERY_DEVICESUBAPPPARAMS", "F08A010000");
			instance.putCommand("QUERY_MERNUM_TERNUM", "F0B0010000");
			instance.putCommand("QUERY_USERDEFINEDINFO", "F0EC000000");

			instance.putCommand("UPDATE_AID", "F0A3000000");
			instance.putCommand("UPDATE_RID", "F0A3010000");
			instance.putCommand("UPDATE_TERMERNUM", "F0F8000017");
			instance.putCommand("UPDATE_BATCHFLOWNUM", "F0A401FF06");
			instance.putCommand("UPDATE_USERDEFINEDINFO", "F0EC000100");

			instance.putCommand("UPDATE_DEVICESUBAPPPARAMS", "F08A000097");
			instance.putCommand("UPDATE_MAINKEY", "F0EB000014");
			instance.putCommand("UPDATE_TRANSKEY", "F0ED000010");
			instance.putCommand("UPDATE_TDK", "F0A5020014");
			instance.putCommand("UPDATE_PIK", "F0A5030014");
			instance.putCommand("UPDATE_MAK", "F0A5040014");

			instance.putCommand("CALCULATEMAC", "F0A6000000");
			instance.putCommand("TRADE_RESPONSE", "F0D300000E");
			instance.putCommand("SWIPE_CARD", "F0F000000E");

			instance.putCommand("QUERY_POWER", "F0A0000000");
			instance.putCommand("INPUT_PIN", "F0F1000000");
			instance.putCommand("GETPIN_WITHPINBLOCK", "F0F100FF00");
			instance.putCommand("INPUT_AUDIOPIN", "F0F5000108");
			instance.putCommand("CONFIRM_TRANSACTION", "F0D4000000");

			instance.putCommand("PRINT_SALES_SLIP", "F032000000");
			instance.putCommand("GET_AMOUNT_OF_UNPRINTED", "F036000000");
			instance.putCommand("REPRINT_SALES_SLIP", "F032000100");

			instance.putCommand("PRINT_CHARACTERIZED_SALES_SLIP", "F033000000");
			instance.putCommand("GET_PRINTER_PARAMS", "F034010000");
			instance.putCommand("SET_PRINTER_PARAMS", "F034000000");
			instance.putCommand("RESET_PRINTER_PARAMS", "F034000000");

			instance.putCommand("GET_DEVICE_INFO", "FE01010A00");
		} else if (type == DeviceType.TY_71143) {
			instance = new AbilityCommand();
			instance.putCommand("SWIPE_CARD", "F0E1000000");
			instance.putCommand("QUERY_POWER", "F0E2000000");
			instance.putCommand("INPUT_PIN", "F0E3000000");
		} else {
			// Unknown or null types start empty here.
			instance = new AbilityCommand();
		}

		// Added after the branch so every device type answers these three queries.
		instance.putCommand("QUERY_DEVICEPN", "FE01010300");
		instance.putCommand("QUERY_DEVICEVERSION", "FE01010400");
		instance.putCommand("QUERY_HARDWAREVERSION", "FE01010500");

		return instance;
	}
}
