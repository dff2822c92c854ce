/*
 * Builds the command table that maps each IAbilityCommand key to the 10-hex-character command
 * string that a device of the given type expects. getAbilityInstance picks the entries by
 * DeviceType, then adds the shared query entries to whatever table that branch created. Each call
 * creates a new AbilityCommand, so a caller such as TYDeviceApi owns its table and can call
 * putCommand or setCommandFormat on it without touching tables handed out earlier.
 */
package com.cylalix.device.command;

public class AbilityCommandFactory {
    /**
     * The == comparisons mean a null type does not throw. It falls to the else branch and gets
     * only the shared entries.
     * No type gets an empty table: every type, including null, ends with the three QUERY_
     * PN/version commands.
     */
    public static IAbilityCommand getAbilityInstance(DeviceType type){
        // The null start value lasts only until a branch runs: every branch, the else branch
        // included, assigns a new AbilityCommand, so the shared puts below always have an object
        // to write to.
        IAbilityCommand cmdProvider = null;
        // Only TY_71142 gets the full table. Keys it lacks on other types have no entry there.
        // TY_71142 stores all five commands that setCommandFormat rewrites, so only this table can
        // pass that method.
        if(type==DeviceType.TY_71142) {
            cmdProvider = new AbilityCommand();
            cmdProvider.putCommand(IAbilityCommand.DISCONN_DEVICE, "F0CD000000");
            cmdProvider.putCommand(IAbilityCommand.SET_DEVICENAME, "F0CE000000");
            cmdProvider.putCommand(IAbilityCommand.SET_DEVICEMAC, "F0CE010006");
            cmdProvider.putCommand(IAbilityCommand.QUERY_BATCHNUM_FLOWNUM, "F0A400FF00");
            cmdProvider.putCommand(IAbilityCommand.QUERY_WORKKEYS_UPDATED, "F0FF000000");
            cmdProvider.putCommand(IAbilityCommand.QUERY_MAINKEY_UPDATED, "F0FF000100");
            cmdProvider.putCommand(IAbilityCommand.QUERY_DEVICESN, "FE01010600");
            cmdProvider.putCommand(IAbilityCommand.QUERY_DEVICECSN, "F0B0000000");
            cmdProvider.putCommand(IAbilityCommand.QUERY_DEVICESUBAPPPARAMS, "F08A010000");
            cmdProvider.putCommand(IAbilityCommand.QUERY_MERNUM_TERNUM, "F0B0010000");
            cmdProvider.putCommand(IAbilityCommand.QUERY_USERDEFINEDINFO, "F0EC000000");

            cmdProvider.putCommand(IAbilityCommand.UPDATE_AID, "F0A3000000");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_RID, "F0A3010000");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_TERMERNUM, "F0F8000017");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_BATCHFLOWNUM, "F0A401FF06");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_USERDEFINEDINFO, "F0EC000100");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_DEVICESUBAPPPARAMS, "F08A000097");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_MAINKEY, "F0EB000014");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_TRANSKEY, "F0ED000010");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_TDK, "F0A5020014");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_PIK, "F0A5030014");
            cmdProvider.putCommand(IAbilityCommand.UPDATE_MAK, "F0A5040014");

            cmdProvider.putCommand(IAbilityCommand.CALCULATEMAC, "F0A6000000");
            cmdProvider.putCommand(IAbilityCommand.TRADE_RESPONSE, "F0D300000E");
            // TYDeviceApi's constructor puts SWIPE_CARD again with this same string after calling
            // the factory, so that entry is replaced by an equal value and lookups are unchanged.
            cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD, "F0F000000E");

            cmdProvider.putCommand(IAbilityCommand.QUERY_POWER, "F0A0000000");

            cmdProvider.putCommand(IAbilityCommand.INPUT_PIN, "F0F1000000");
            cmdProvider.putCommand(IAbilityCommand.GETPIN_WITHPINBLOCK, "F0F100FF00");
            cmdProvider.putCommand(IAbilityCommand.START_PIN, "F0F1800000");
            cmdProvider.putCommand(IAbilityCommand.INPUTTING_PIN, "F0F1400000");

            cmdProvider.putCommand(IAbilityCommand.GET_MULTI_KCV, "F057000001");
            cmdProvider.putCommand(IAbilityCommand.INPUT_AUDIOPIN, "F0F5000108");
            cmdProvider.putCommand(IAbilityCommand.CONFIRM_TRANSACTION, "F0D4000000");

            cmdProvider.putCommand(IAbilityCommand.PRINT_SALES_SLIP, "F032000000");
            cmdProvider.putCommand(IAbilityCommand.GET_AMOUNT_OF_UNPRINTED, "F036000000");
            cmdProvider.putCommand(IAbilityCommand.REPRINT_SALES_SLIP, "F032000100");
            cmdProvider.putCommand(IAbilityCommand.PRINT_CHARACTERIZED_SALES_SLIP, "F033000000");
            cmdProvider.putCommand(IAbilityCommand.GET_PRINTER_PARAMS, "F034010000");
            cmdProvider.putCommand(IAbilityCommand.SET_PRINTER_PARAMS, "F034000000");
            // RESET_PRINTER_PARAMS and SET_PRINTER_PARAMS map to the same string. Because the keys
            // differ, both entries are kept, and a lookup on either key returns that string.
            cmdProvider.putCommand(IAbilityCommand.RESET_PRINTER_PARAMS, "F034000000");

            cmdProvider.putCommand(IAbilityCommand.GET_DEVICE_INFO, "FE01010A00");

            cmdProvider.putCommand(IAbilityCommand.CMD_ENCRYPT, "F0AB000000");
        }else if(type==DeviceType.TY_71143){
            cmdProvider = new AbilityCommand();
            // The same key holds a different string for each type: SWIPE_CARD is F0E1000000 here
            // but F0F000000E for TY_71142. A command's string therefore depends on which table it
            // was looked up in.
            cmdProvider.putCommand(IAbilityCommand.SWIPE_CARD,"F0E1000000");
            cmdProvider.putCommand(IAbilityCommand.QUERY_POWER,"F0E2000000");
            cmdProvider.putCommand(IAbilityCommand.INPUT_PIN,"F0E3000000");
        }else{
            cmdProvider = new AbilityCommand();
        }

        // These puts run after the branches, so the keys exist for every type. No branch sets
        // these keys, so nothing put above is overwritten.
        cmdProvider.putCommand(IAbilityCommand.QUERY_DEVICEPN, "FE01010300");
        cmdProvider.putCommand(IAbilityCommand.QUERY_DEVICEVERSION, "FE01010400");
        cmdProvider.putCommand(IAbilityCommand.QUERY_HARDWAREVERSION, "FE01010500");


        // The factory only calls putCommand and never setCommandFormat. TYDeviceApi applies a
        // format later, through setDeviceComParams.
        return cmdProvider;
    }
}
