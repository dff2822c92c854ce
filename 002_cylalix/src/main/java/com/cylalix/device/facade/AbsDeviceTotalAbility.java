/*
 * Implements the device operations of IDeviceTotalAbility over one AndroidDeviceApi transport.
 * initDevice picks audio, Bluetooth or USB and records it in deviceType. connectDevice opens that
 * transport, and every later operation first asks isDeviceConnected. Most operations fetch a hex
 * header from cmdProvider by name, patch its P1, P2 and length bytes, append data, and send it
 * with transCommand, a 300-byte reply buffer and a 3000 ms timeout; a reply counts only when it
 * ends in 90 00. Failures never throw to the caller: they yield false, null or defaults and
 * broadcast an "INTENT_ERROR" intent, and the later methods share this sequence through exchange.
 * Calls must run initDevice, connectDevice, the commands, then disconnectDevice and unInitDevice.
 */
package com.cylalix.device.facade;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.ability.IDeviceTotalAbility;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.KeyDataProcessor;
import com.cylalix.device.utils.TlvEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses pass in the IAbilityCommand that turns command names such as "QUERY_POWER" into hex
 * header strings. Every command method reads its header from there, so changing that mapping
 * changes the bytes sent to the terminal without touching this class.
 */
public abstract  class AbsDeviceTotalAbility implements IDeviceTotalAbility {

    /**
     * Protected so subclasses can reach the same command source. The methods here convert its
     * strings with GPMethods.str2bytes and then write into fixed offsets 2, 3 and 4. Any header it
     * returns must therefore be at least five bytes long, or those writes throw and the call ends
     * as "execute error".
     */
    protected IAbilityCommand cmdProvider=null;
    /**
     * Created once in the constructor and never reassigned in this class. Its init, connect,
     * transCommand, cancel, disConnect and getDelegate calls carry every transport operation,
     * whatever the device type.
     */
    private AndroidDeviceApi<Boolean,Context,Object> deviceApi;
    /**
     * Stays null until initDevice succeeds; connectDevice and isDeviceConnected branch on it. A
     * failed initDevice does not clear it, so an earlier successful type remains in force.
     * unInitDevice does not reset it either.
     */
    private TYDeviceType deviceType=null;
    /**
     * Taken from BluetoothAdapter.getDefaultAdapter when the object is built, which gives null on
     * hardware without Bluetooth. Only scanDevice uses it; connectBTDevice looks devices up
     * through BlueToothConfig.mBluetoothAdapter instead.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A non-null value means the receiver is registered on the application context for
     * ACTION_FOUND. initDevice registers it at most once, and unInitDevice unregisters it and sets
     * it back to null so a later Bluetooth init can register again.
     */
    private BtFoundReceiver btReceiver;
    /**
     * Replaced with a new empty list at the start of every scanDevice call and returned when the
     * scan time ends. It is package-private, so code in the same package can reach it while a scan
     * is running.
     */
    ArrayList<BluetoothDevice> scanedDevices;
    /**
     * Set only by the audio branch of connectDevice and cleared only by a successful
     * disconnectDevice. isDeviceConnected also requires a wired headset with a microphone, so this
     * flag alone does not make the audio device count as connected.
     */
    private boolean audioConnected = false;
    /**
     * Holds the result of the last USB connect and is cleared by a successful disconnectDevice.
     * For USB it is the whole connection state that isDeviceConnected reports.
     */
    private boolean usbConnected = false;
    /**
     * Used to register receivers (through its application context), send every error and dialog
     * broadcast, find the files directory for the audio failure marker and reach the connectivity
     * service.
     */
    private Context mContext;

    /**
     * Log tag shared by every Log call in the class, taken from the class's simple name.
     */
    String tag = AbsDeviceTotalAbility.class.getSimpleName();

    /**
     * Only stores its arguments and creates the transport object; nothing is opened until
     * initDevice. The context is kept for the whole lifetime of the object and used by almost
     * every method.
     */
    public AbsDeviceTotalAbility(IAbilityCommand cmd,Context context){
        this.mContext = context;
        this.cmdProvider = cmd;
        this.deviceApi = new AndroidDeviceApi<Boolean, Context, Object>();
    }

    /**
     * Returns a fixed string literal. It does not depend on the connected terminal or on any state
     * of this object.
     */
    public String getAPIVersion() {
        return "V1.00.00.R3771";
    }

    /**
     * Returns the init result of the chosen transport and records the type only on success. A type
     * that matches none of the three branches leaves initRst false, which is reported as a failure
     * without touching deviceType. Calling it again with a new type replaces the recorded type
     * after a successful init.
     */
    public boolean initDevice(TYDeviceType type) {
        boolean initRst = false;

        if(type == TYDeviceType.AUDIO_DEVICE){
            System.out.println("准备初始化音频设备");
            initRst = deviceApi.init(mContext, "AudioDevice");
        }

        else if(type == TYDeviceType.BT_DEVICE){
            System.out.println("准备初始化蓝牙设备");
            initRst = deviceApi.init(mContext, "BlueToothDevice",null,0,0,false);
            // Any Bluetooth discovery still in progress is cancelled through BlueToothConfig right
            // after the transport init, before the found-device receiver is set up.
            BlueToothConfig.cancelDiscovery();

            // The receiver is registered only when the Bluetooth init succeeded and none is
            // registered yet. Repeated Bluetooth inits therefore do not stack receivers.
            // Registration uses the application context, and unInitDevice unregisters on that same
            // context.
            if (initRst && this.btReceiver == null) {
                IntentFilter intent = new IntentFilter();
                intent.addAction(BluetoothDevice.ACTION_FOUND);
                this.btReceiver = new BtFoundReceiver(this);
                mContext.getApplicationContext().registerReceiver(this.btReceiver, intent);
            }
        }
        else if(type == TYDeviceType.USB_DEVICE){
            System.out.println("准备初始化USB设备");
            initRst = deviceApi.init(mContext, "USBDevice");
        }

        // On failure deviceType is left as it was, so a failed switch to another type keeps the
        // earlier type and its connection checks in force.
        if(!initRst){
            System.out.println("设备初始化失败");
        }
        else{
            System.out.println("设备初始化成功");
            this.deviceType=type;
        }

        return initRst;
    }

    public TYDeviceType getDeviceType(){
        return this.deviceType;
    }

    /**
     * Blocks the calling thread for duration milliseconds of elapsedRealtime, with discovery
     * running, and then returns the list. A negative duration returns null without scanning. Zero
     * starts discovery and cancels it at once, because the loop ends as soon as any time has
     * passed. For example, 5000 keeps the caller in the loop for just over five seconds.
     */
    public ArrayList<BluetoothDevice> scanDevice(int duration){
        if(duration<0){
            System.out.println("蓝牙扫描的时间设置不对");
            return null;
        }
        scanedDevices = new ArrayList<BluetoothDevice>();
        scanedDevices.clear();
        this.btAdapter.startDiscovery();

        long start = SystemClock.elapsedRealtime();
        while(true) {
            // The loop goes on while the elapsed time is at most duration and breaks on the first
            // reading past it. With duration 0 it breaks as soon as elapsedRealtime has moved on
            // by one millisecond.
            if (SystemClock.elapsedRealtime() - start <= duration) {
            } else {
                break;
            }
        }
        // Discovery is stopped before the list is returned, so no search keeps running once the
        // method is done.
        this.btAdapter.cancelDiscovery();
        System.out.println("扫描时间结束，停止扫描");
        return scanedDevices;
    }

    /**
     * Synchronized, so only one connection attempt runs at a time per object; while the audio path
     * waits for the dialog, every other synchronized call on this object waits too. An already
     * connected device returns true at once, without reconnecting. The reconnect flag matters only
     * on the audio path.
     */
    public synchronized boolean connectDevice(String macOrPort,boolean reconnect){
        if(this.deviceType==null){
            System.out.println("未成功初始化设备");
            return false;
        }

        if(isDeviceConnected()){
            return true;
        }

        // The Bluetooth path needs a non-empty MAC string. connectBTDevice does the parameter
        // setup and the actual connect.
        if(this.deviceType == TYDeviceType.BT_DEVICE)//如果是蓝牙设备
        {
            try {
                if (deviceApi == null) {
                    Log.e(tag, "SDK未初始化");
                    return false;
                }
                if (macOrPort == null || macOrPort.length() == 0) {
                    Log.e(tag, "传入的参数设备MAC不正确");
                    return false;
                }
                // Any exception from connectBTDevice is caught below and reported as false. That
                // includes BluetoothAdapter.getRemoteDevice rejecting a malformed MAC string with
                // IllegalArgumentException.
                return connectBTDevice(macOrPort);
            }catch (Exception ex){
                ex.printStackTrace();
                Log.e(tag, "蓝牙连接出现异常");
                return false;
            }

        }
        else if(this.deviceType == TYDeviceType.AUDIO_DEVICE)//如果是音频设备
        {
            try{
                boolean ret = false;
                // The cast relies on initDevice having set up the transport as "AudioDevice", so
                // that its delegate is the audio manager used below.
                AudioManager audioManager = (AudioManager) deviceApi.getDelegate();
                Log.e(tag,Build.MODEL);

                // The file "fail.xml" in the app's files directory marks that the last audio
                // connect failed. It is created after a failed autofit and deleted only when the
                // user confirms a retry, so it survives restarts of the app.
                String xmlPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath()+"/fail.xml";
                File file =new File(xmlPath);
                if(file.exists()){
                    // With the marker present, reconnect true asks the user through a dialog,
                    // while reconnect false gives up at once. Once a connection has failed, later
                    // calls with reconnect false fail until a confirmed retry removes the marker.
                    if(reconnect) {
                        Log.d(tag,"检测到上次连接失败，弹出提示框");
                        // Two broadcasts go out: one through ADIPlugin.broadCast and a plain
                        // "Dialog" intent on the context. The answer then comes back through
                        // ADIPlugin's static isChanged and retryConfirmed fields.
                        ADIPlugin.broadCast(mContext);
                        Intent intent = new Intent("Dialog");
                        mContext.sendBroadcast(intent);
                        // Polls ADIPlugin.isChanged every 10 ms with no timeout. The thread, which
                        // holds this object's monitor, stays here until something sets the flag.
                        // Thread.sleep may throw InterruptedException, which the catch below turns
                        // into false.
                        while(true) {
                            if (ADIPlugin.isChanged) {
                                break;
                            }
                            Thread.sleep(10);
                        }
                        // The flag is reset before the answer is read, so the next dialog starts
                        // from false again and its wait does not end at once.
                        ADIPlugin.isChanged = false;
                        // Cancel returns false and leaves the marker in place. Confirm deletes the
                        // marker, resets retryConfirmed and calls connectDevice again with
                        // reconnect true. Java monitors are reentrant, so the nested synchronized
                        // call proceeds; with the marker gone it takes the parameter and autofit
                        // path.
                        if (!ADIPlugin.retryConfirmed) {
                            Log.d(tag, "choose cancel");
                            return false;
                        } else if (ADIPlugin.retryConfirmed) {
                            Log.d(tag, "choose confirm");
                            file.delete();
                            ADIPlugin.retryConfirmed = false;
                            return connectDevice(macOrPort, true);
                        }
                    }else {
                        Log.d(tag, "检测到上次连接失败，不再进行连接尝试");
                        return false;
                    }
                }else{
                    // The same literal identifier is used for the local parameter check, for
                    // matching the downloaded text and for audioAutoFit, so all three must agree.
                    ret = audioManager.checkAudioParamsExistingState("D20063240");
                    if(ret){
                        Log.d(tag,"本地有参数");
                    }else{
                        Log.d(tag, "本地无参数");
                        // Parameters are downloaded only when checkNetState sees Wi-Fi or mobile
                        // data connected. Without a network the autofit is tried with whatever is
                        // stored locally.
                        if(checkNetState()){
                            Log.d(tag,"准备从网络获取参数");
                            // Requests kind "1" from the config server, where the Bluetooth path
                            // asks for "2". The result is accepted only if it is non-null and
                            // contains the device identifier.
                            String netParams = ADIPlugin.paramsDownload("1",ADIPlugin.CONFIG_SERVER+"/DeviceConfigsServer/queryParam");
                            if(netParams!=null&&netParams.contains("D20063240")){
                                Log.d(tag,"网络下载参数成功,准备更新到本地");
                                // The outcome of storing the downloaded parameters is only logged.
                                // The connection attempt below runs whether it succeeded or not.
                                boolean dlRet = audioManager.downloadNetParams(netParams);
                                Log.d(tag, "音频参数设置给ADI是否成功：" + dlRet);
                            }else{
                                Log.d(tag,"网络上未找到参数");
                            }
                        }
                    }

                    Log.d(tag, "准备进行音频连接");
                    // Audio resources are initialised before every autofit, and the autofit result
                    // becomes audioConnected directly.
                    audioManager.initAudioResource();
                    ret = audioManager.audioAutoFit("D20063240");
                    audioConnected = ret;
                }

                // This point is reached only after an autofit attempt, because every
                // marker-present branch returns earlier. On failure the marker is created and
                // ConnectRetryThread is started with this object before false is returned.
                if(!audioConnected){
                    file.createNewFile();
                    Log.d(tag, "连接失败");
                    new ConnectRetryThread(this).start();
                }

                if(!audioConnected) {
                    Log.d(tag, "音频连接失败");
                    return false;
                }else{
                    Log.d(tag, "音频连接成功");
                    return true;
                }

            }catch (Exception ex){
                ex.printStackTrace();
                Log.e(tag, "音频连接出现异常");
                return false;
            }

        }
        else if(this.deviceType == TYDeviceType.USB_DEVICE)//如果是USB设备
        {
            // USB connect passes no address; the transport chooses the device. The result is kept
            // in usbConnected, which isDeviceConnected later reports.
            usbConnected = deviceApi.connect(null);
            return usbConnected;
        }
        else
        {
            Log.d(tag, "device type error.");
            return false;
        }
    }

    /**
     * Raw pass-through with the caller's timeout. It skips the connection check and the
     * status-word check, and returns transCommand's length as is; interpreting the reply bytes is
     * up to the caller.
     */
    public int transcommand(byte[] cmd, int cmdLen, byte[] response, int timeout){
        return deviceApi.transCommand(cmd, cmdLen, response, timeout);
    }
    public boolean cancel(){
        return deviceApi.cancel();
    }
    /**
     * Connection state comes from different sources per type. Bluetooth uses two static flags from
     * the Bluetooth classes, USB its own flag, and audio its flag plus a live headset check. Every
     * command method calls this first, so it decides whether a command is sent at all.
     */
    public boolean isDeviceConnected(){

        if(this.deviceType==null){
            return false;
        }

        boolean connected = false;

        if(this.deviceType == TYDeviceType.BT_DEVICE){
            // Both BlueToothConfig.BT_CONN_STATE and BlueToothUtil.ACL_BT_CONN_STATE must be true.
            // This class never sets them and disconnectDevice does not clear them.
            return BlueToothConfig.BT_CONN_STATE&& BlueToothUtil.ACL_BT_CONN_STATE;
        }

        else if(this.deviceType == TYDeviceType.USB_DEVICE){
            return usbConnected;
        }

        else if(this.deviceType == TYDeviceType.AUDIO_DEVICE){
            // Unplugging the headset makes this false at once while audioConnected stays true. A
            // later connectDevice then runs the full audio path again instead of returning early.
            return audioConnected&&this.isAudioWireHeadsetOn();
        }

        else{
            return connected;
        }
    }
    /**
     * Returns true when nothing is connected. For a connected device the result is that of
     * deviceApi.disConnect.
     */
    public boolean disconnectDevice(){
        if(!isDeviceConnected()){
            System.out.println("当前无设备连接，无需断开");
            return true;
        }

        if(this.deviceType==TYDeviceType.BT_DEVICE)
        {
            // Bluetooth terminals first get the "DISCONN_DEVICE" command. Its reply and length are
            // ignored, so the transport is torn down even if the terminal does not answer.
            byte[] response = new byte[300];
            byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("DISCONN_DEVICE"));
            deviceApi.transCommand(cmd, cmd.length, response, 3000L);
        }

        boolean disconnected = deviceApi.disConnect();
        // The audio and USB flags are cleared only when the transport reports success. On failure
        // they stay set, so isDeviceConnected may still report a connection.
        if(disconnected){
            this.audioConnected = false;
            this.usbConnected = false;
        }

        return disconnected;
    }

    /**
     * Returns true when no type was ever initialised. For Bluetooth it unregisters the
     * found-device receiver from the application context and sets the field to null, so a later
     * init can register a fresh one. Every initialised type then returns false, and deviceType
     * stays set.
     */
    public boolean unInitDevice(){

        if(this.deviceType == null){
            System.out.println("SDK未初始化，无需释放资源");
            return true;
        }

        if(this.deviceType==TYDeviceType.BT_DEVICE){
            if(this.btReceiver!=null){
                mContext.getApplicationContext().unregisterReceiver(this.btReceiver);
                this.btReceiver = null;
            }
        }

        return false;
    }

    @Override
    public int queryPower() {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to query device power left");
                return 0;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_POWER"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to query device power");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                // The last two reply bytes form the status word, and only 90 00 counts as success.
                // Any other pair goes out as hex text under the method's error key. A one-byte
                // reply makes len-2 negative, which throws and lands in the catch as "execute
                // error".
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYPOWER", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return 0;
                }
                else
                {
                    return tmp[0];
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYPOWER", "interaction timeout");
                return 0;
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device power");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYPOWER","execute error");
            return 0;
        }
    }

    @Override
    public boolean updateAID(Object AID) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to update AID");
                return false;
            }
            byte[] realAID = null;
            if (AID==null){
                Log.e(tag, "Operation AID cann't be null");
                realAID = null;
            }
            else if(AID instanceof String){
                String hex = (String)AID;
                // Only the length is checked. For example "A0000000" passes with 8 characters and
                // becomes four bytes with command[4] = 4, while "A00" fails for odd length.
                if (hex.trim().length()==0||hex.trim().length()%2!=0){
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                else{
                    realAID = GPMethods.str2bytes(hex);
                }
            }
            else if(AID instanceof byte[]){
                realAID = (byte[])AID;
            }
            else{
                Log.e(tag, "Operation AID is limmited to string or byte[]");
                return false;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_AID"));
            // command[4] is the length byte, and the (byte) cast keeps only the low eight bits.
            // The appended data stays full length, so data over 255 bytes does not match its
            // length byte.
            command[4]=(byte) realAID.length;
            byte[] cmdDataBuff = new byte[command.length+realAID.length];
            System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
            System.arraycopy(realAID, 0, cmdDataBuff, command.length, realAID.length);
            command = cmdDataBuff;
            byte[] response = new byte[300];
            Log.i(tag, "prepare to update AID");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_UPDATEAID", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    return true;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_UPDATEAID", "interaction timeout");
                return false;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to update AID");
            e.printStackTrace();
            sendBroadCast("ERROR_UPDATEAID","execute error");
            return false;
        }
    }

    @Override
    public boolean updateRID(Object RID) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to update RID");
                return false;
            }
            byte[] realRID = null;
            if (RID==null){
                Log.e(tag, "Operation RID cann't be null");
            }
            else if(RID instanceof String){
                String hex = (String)RID;
                if (hex.trim().length()==0||hex.trim().length()%2!=0){
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                else{
                    realRID = GPMethods.str2bytes(hex);
                }
            }
            else if(RID instanceof byte[]){
                realRID = (byte[])RID;
            }
            else{
                Log.e(tag, "Operation RID is limmited to string or byte[]");
                return false;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_RID"));
            command[4]=(byte) realRID.length;
            byte[] cmdDataBuff = new byte[command.length+realRID.length];
            System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
            System.arraycopy(realRID, 0, cmdDataBuff, command.length, realRID.length);
            command = cmdDataBuff;
            byte[] response = new byte[300];
            Log.i(tag, "prepare to update RID");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_UPDATERID", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    return true;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_UPDATERID", "interaction timeout");
                return false;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to update RID");
            e.printStackTrace();
            sendBroadCast("ERROR_UPDATERID","execute error");
            return false;
        }
    }

    @Override
    public boolean setDeviceName(String name) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to change device name");
                return false;
            }
            if (name==null||name.trim().length()==0){
                Log.d(tag, "Failed:device name cann't be set to null");
                return false;
            }
            else{
                byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("SET_DEVICENAME"));
                byte[] realName = name.getBytes();
                command[4]=(byte) realName.length;
                byte[] cmdDataBuff = new byte[command.length+realName.length];
                System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
                System.arraycopy(realName, 0, cmdDataBuff, command.length, realName.length);
                command = cmdDataBuff;
                byte[] response = new byte[300];
                Log.i(tag, "prepare to set device name");
                int len = deviceApi.transCommand(command, command.length, response, 3000L);
                if(len>0)
                {
                    byte[] tmp = new byte[len];
                    System.arraycopy(response, 0, tmp, 0, len);
                    if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                    {
                        sendBroadCast("ERROR_SETDEVICENAME", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                        return false;
                    }
                    else
                    {
                        Log.d(tag, "operation success");
                        return true;
                    }
                }
                else
                {
                    Log.d(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_SETDEVICENAME", "interaction timeout");
                    return false;

                }
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to set device name");
            e.printStackTrace();
            sendBroadCast("ERROR_SETDEVICENAME","execute error");
            return false;
        }
    }

    @Override
    public boolean setDeviceMAC(String mac) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to change device mac");
                return false;
            }
            if (mac==null){
                Log.e(tag, "Failed:device mac cann't be set to null");
                return false;
            }
            else{
                String ms = mac.replace(":", "");
                if(ms.trim().length()!=12){
                    Log.e(tag, "Failed:device mac length error.");
                    return false;
                }
                byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("SET_DEVICEMAC"));
                byte[] realMac = GPMethods.str2bytes(ms);
                // The command is always 11 bytes: the first five header bytes followed by six MAC
                // bytes. Header bytes beyond the fifth are dropped, and the header's own length
                // byte is sent unchanged instead of being set here.
                byte[] tmpCmd = new byte[11];
                System.arraycopy(command, 0, tmpCmd, 0, 5);
                System.arraycopy(realMac, 0, tmpCmd, 5, 6);
                command = tmpCmd;
                byte[] response = new byte[300];
                Log.i(tag, "prepare to set device mac");
                int len = deviceApi.transCommand(command, command.length, response, 3000L);
                if(len>0)
                {
                    byte[] tmp = new byte[len];
                    System.arraycopy(response, 0, tmp, 0, len);
                    if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                    {
                        sendBroadCast("ERROR_SETDEVICEMAC", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                        return false;
                    }
                    else
                    {
                        Log.d(tag, "operation success");
                        return true;
                    }
                }
                else
                {
                    Log.d(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_SETDEVICEMAC", "interaction timeout");
                    return false;

                }
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to set device mac");
            e.printStackTrace();
            sendBroadCast("ERROR_SETDEVICEMAC","execute error");
            return false;
        }
    }

    @Override
    public boolean queryMainKeyUpdated() {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to query key updated state");
                return false;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_MAINKEY_UPDATED"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to query main key updated state");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYMKEYSTATUS", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    if (tmp.length<3)
                    {
                        return false;
                    }
                    else
                    {
                        if (tmp[0]!=0)
                        {
                            Log.i(tag, "Main key hasn't been updated yet");
                            return false;
                        }
                        else
                        {
                            Log.i(tag, "Main Key is updated.");
                            return true;
                        }
                    }
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYMKEYSTATUS", "interaction timeout");
                return false;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to query main key updated status");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYMKEYSTATUS","execute error");
            return false;
        }
    }

    @Override
    public boolean[] queryWorkKeysUpdated() {
        boolean tdkUpdated = false, pikUpdated = false, makUpdated = false;

        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to query key updated state");
                return new boolean[]{tdkUpdated, pikUpdated,makUpdated};
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_WORKKEYS_UPDATED"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to query work keys updated state");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYWORKKEYSTATUS", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                }
                else
                {
                    Log.d(tag, "operation success");
                    if (tmp.length<3)
                    {
                        tdkUpdated = false;
                    }
                    else
                    {
                        if (tmp[0]!=0)
                        {
                            Log.i(tag, "TDK hasn't been updated yet");
                        }
                        else
                        {
                            Log.i(tag, "TDK is updated.");
                            tdkUpdated = true;
                        }
                    }
                    if (tmp.length<4)
                    {
                        pikUpdated = false;
                    }
                    else {
                        if (tmp[1]!= 0) {
                            Log.i(tag, "PIK hasn't been updated yet");
                        } else {
                            Log.i(tag, "PIK is updated.");
                            pikUpdated = true;
                        }
                    }
                    if (tmp.length<5)
                    {
                        makUpdated = false;
                    }
                    else {
                        if (tmp[2] != 0) {
                            Log.i(tag, "MAK hasn't been updated yet");
                        } else {
                            Log.i(tag, "MAK is updated.");
                            makUpdated = true;
                        }
                    }
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYWORKKEYSTATUS", "interaction timeout");
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to query work keys updated status");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYWORKKEYSTATUS","execute error");
        }
        return new boolean[]{tdkUpdated, pikUpdated,makUpdated};
    }

    @Override
    public String getDeviceSN() {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get device SN");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_DEVICESN"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to get device SN");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_GETSN", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    // Utils.bytesToHexString is given tmp.length-2 as its length, so the two
                    // status bytes are left out of the text passed on.
                    String output = Utils.bytesToHexString(tmp, tmp.length-2);
                    return GPMethods.bytesToHexString(new KeyDataProcessor(new String[]{"06"})
                            .parse(GPMethods.str2bytes(output))[0].getValue());
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_GETSN", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device SN");
            e.printStackTrace();
            sendBroadCast("ERROR_GETSN","execute error");
            return null;
        }
    }

    @Override
    public String getDeviceCSN() {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get device CSN");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_DEVICECSN"));
            Log.i(tag, "prepare to get device CSN");
            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_GETCSN", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    return Utils.bytesToHexString(tmp,tmp.length-2);
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_GETCSN", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device CSN");
            e.printStackTrace();
            sendBroadCast("ERROR_GETCSN","execute error");
            return null;
        }
    }

    @Override
    public HashMap<String, String> getMerTerNum() {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected, unable to fetch merchant number and terminal number");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_MERNUM_TERNUM"));
            Log.i(tag, "prepare to get merchant number and terminal number");
            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_GETMERTERNUM", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    String s = Utils.bytesToHexString(tmp,tmp.length-2);
                    String tmpS = GPMethods.hexStr2Str(s);
                    HashMap<String, String> mapRet = new HashMap<String, String>();
                    String merchantNum = tmpS.substring(0, 15);
                    String terminalNum = tmpS.substring(15);
                    mapRet.put("merchantNum", merchantNum);
                    mapRet.put("terminalNum", terminalNum);
                    return mapRet;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_GETMERTERNUM", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get merchant number and terminal number");
            e.printStackTrace();
            sendBroadCast("ERROR_GETMERTERNUM","execute error");
            return null;
        }
    }

    @Override
    public boolean[] updateWorkKeys(String tdk, String pik, String mak) {
        boolean tdkOK = false, pikOK = false, makOK = false;
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected, unable to update work keys");
                return new boolean[]{tdkOK, pikOK,makOK};
            }
            //tdk
            if (tdk==null||tdk.trim().length()==0){
                Log.i(tag, "tdk will not be updated.");
            }
            else{
                // Only 24 or 40 hex characters after trimming are accepted. Each length picks its
                // own P2 value and data size below: 24 characters give 12 bytes, 40 characters
                // give 20.
                if (tdk.trim().length()!=24&&tdk.trim().length()!=40){
                    Log.i(tag, "Failed updating tdk:length error.");
                }
                else{
                    Log.i(tag, "prepare to update TDK");
                    if (tdk.trim().length()==24){
                        // The command is 17 bytes: a 5-byte header with P2 = 01 and length 0C,
                        // then 12 key bytes. Only the first 12 bytes from str2bytes are copied.
                        byte[] srcData = new byte[17];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_TDK"));
                        cmd[3]=(byte)0x01;
                        cmd[4]=12;
                        System.arraycopy(cmd, 0, srcData, 0, 5);

                        System.arraycopy(GPMethods.str2bytes(tdk), 0, srcData, 5, 12);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新TDK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating TDK");
                                tdkOK = true;
                            }
                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                    else{
                        // The command is 25 bytes: a 5-byte header with P2 = 00 and length 0x14
                        // (20), then 20 key bytes.
                        byte[] srcData = new byte[25];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_TDK"));
                        cmd[3]=(byte)0x00;
                        cmd[4]=(byte) 20;
                        System.arraycopy(cmd, 0, srcData, 0, 5);
                        System.arraycopy(GPMethods.str2bytes(tdk), 0, srcData, 5, 20);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新TDK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating TDK");
                                tdkOK = true;
                            }

                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                }
            }
            //pik
            if (pik==null||pik.trim().length()==0){
                // The PIK follows exactly the TDK rules with the "UPDATE_PIK" header. All three
                // keys share the single "ERROR_UPDATEWORKKEY" broadcast key, so a receiver cannot
                // tell from the key which one failed.
                Log.i(tag, "pik will not be updated.");
            }
            else{
                if (pik.trim().length()!=24&&pik.trim().length()!=40){
                    Log.i(tag, "Failed updating pik:length error.");
                }
                else{
                    Log.i(tag, "prepare to update PIK");
                    if (pik.trim().length()==24){
                        byte[] srcData = new byte[17];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_PIK"));
                        cmd[3]=(byte)0x01;
                        cmd[4]=12;
                        System.arraycopy(cmd, 0, srcData, 0, 5);
                        System.arraycopy(GPMethods.str2bytes(pik), 0, srcData, 5, 12);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新PIK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating PIK");
                                pikOK = true;
                            }

                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                    else{
                        byte[] srcData = new byte[25];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_PIK"));
                        cmd[3]=(byte)0x00;
                        cmd[4]=(byte) 20;
                        System.arraycopy(cmd, 0, srcData, 0, 5);
                        System.arraycopy(GPMethods.str2bytes(pik), 0, srcData, 5, 20);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新PIK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating PIK");
                                pikOK = true;
                            }

                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                }
            }
            //mak
            if (mak==null||mak.trim().length()==0){
                // The MAK follows the same rules with the "UPDATE_MAK" header. Its outcome goes
                // into the third array slot.
                Log.i(tag, "mak will not be updated.");
            }
            else{
                if (mak.trim().length()!=24&&mak.trim().length()!=40){
                    Log.i(tag, "Failed updating mak:length error.");
                }
                else{
                    Log.i(tag, "prepare to update MAK");
                    if (mak.trim().length()==24){
                        byte[] srcData = new byte[17];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_MAK"));
                        cmd[3]=(byte)0x01;
                        cmd[4]=12;
                        System.arraycopy(cmd, 0, srcData, 0, 5);
                        System.arraycopy(GPMethods.str2bytes(mak), 0, srcData, 5, 12);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新MAK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating MAK");
                                makOK = true;
                            }

                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                    else{
                        byte[] srcData = new byte[25];
                        byte[] cmd = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_MAK"));
                        cmd[3]=(byte)0x00;
                        cmd[4]=(byte) 20;
                        System.arraycopy(cmd, 0, srcData, 0, 5);
                        System.arraycopy(GPMethods.str2bytes(mak), 0, srcData, 5, 20);
                        byte[] response = new byte[300];
                        int len = deviceApi.transCommand(srcData, srcData.length, response, 3000L);
                        if(len>0)
                        {
                            byte[] tmp = new byte[len];
                            System.arraycopy(response, 0, tmp, 0, len);
                            if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                            {
                                Log.d(tag, "更新MAK失败");
                                sendBroadCast("ERROR_UPDATEWORKKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            }
                            else
                            {
                                Log.d(tag, "succeed updating MAK");
                                makOK = true;
                            }
                        }
                        else
                        {
                            Log.d(tag, "指令交互超时");
                            sendBroadCast("ERROR_UPDATEWORKKEY", "interaction timeout");
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(tag, "error occurs trying to update work keys");
            sendBroadCast("ERROR_UPDATEWORKKEY","execute error");
        }
        return new boolean[]{tdkOK, pikOK,makOK};
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> calculateMac(Object mdata,byte calculateMode,Object... randomNum) {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get mac");
                return null;
            }
            HashMap<String, String> ret=new HashMap<String, String>();
            String mac="";
            String rand="";
            byte[] rdata=null;
            if (mdata==null) {
                Log.e(tag, "Operation fail:input cann't be null");
                return null;
            }
            if(mdata instanceof String)
            {
                String data = (String)mdata;
                if (data.trim().length()!=0&&data.trim().length()%2==0)
                {
                    rdata = GPMethods.str2bytes(data);
                }
                else
                {
                    Log.e(tag, "Operation fail:length error");
                    return null;
                }
            }
            else if(mdata instanceof byte[])
            {
                rdata = (byte[])mdata;
            }
            else
            {
                Log.e(tag, "Operation Fail:only string or byte[] is supposed to be used to calculate mac");
                return null;
            }
            StringBuffer buffer=new StringBuffer();
            // Only randomNum[0] is read. Whether a random is needed, and how long it must be,
            // comes from CommandParams.getRandomLength(); when that is zero or less, a supplied
            // random is ignored.
            if(randomNum!=null&&randomNum.length>0){
                int index=0;
                // With a required length of 4, a String must be 8 hex characters after trimming,
                // such as "11223344", and a byte[] exactly 4 bytes. Either form is added to buffer
                // as hex text.
                if(CommandParams.getRandomLength()>0){
                    if(randomNum[index] instanceof String){
                        String random=(String) randomNum[index];
                        if(random.trim().length()%2!=0){
                            Log.d(tag, "input invalid:input random number length error.");
                            return null;
                        }
                        else if(random.trim().length()!=2*CommandParams.getRandomLength()){
                            Log.d(tag, "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }
                        else{
                            buffer.append(random);
                        }
                    }
                    else if(randomNum[index] instanceof byte[]){
                        byte[] random=(byte[]) randomNum[index];
                        if(random.length!=CommandParams.getRandomLength()){
                            Log.d(tag, "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }
                        else{
                            buffer.append(GPMethods.bytesToHexString(random));
                        }
                    }
                    else{
                        Log.d(tag, "input random number formate error,only String and byte[] is permitted.");
                        return null;
                    }
                    index++;
                    Log.d(tag, "detect valid random number input.");
                }
            }
            else{
                // With no random supplied while one is required, the call returns null before
                // anything is sent.
                if(CommandParams.getRandomLength()>0){
                    Log.d(tag, "no random number input detected.");
                    return null;
                }
            }

            // the random number is put in front of the data
            if(buffer.length()>0){
                // Hex text is joined and decoded again. For example random "11223344" with data AA
                // BB gives rdata 11 22 33 44 AA BB, six bytes.
                rdata=GPMethods.str2bytes(buffer.toString()+GPMethods.bytesToHexString(rdata));
            }
            if(rdata!=null){
                Log.i(tag, "prepare to calculate mac");
                System.out.println("srcData:"+GPMethods.bytesToHexString(rdata));
            }

            // data of 256 bytes or more carries a two-byte length after the header
            byte[] command=null;
            // Data under 256 bytes takes a 5-byte header; anything longer takes seven bytes for
            // the two-byte length. For example 300 bytes of data give a 307-byte command.
            if(rdata.length<256)
            {
                command=new byte[5+rdata.length];
            }
            else
            {
                command=new byte[7+rdata.length];
            }

            byte[] tmpCommand = GPMethods.str2bytes(cmdProvider.getCommand("CALCULATEMAC"));
            // Any mode other than 0x00 or 0x80 returns null before sending, and no error is
            // broadcast.
            if (calculateMode==0x00||calculateMode==(byte)0x80)
            {
                tmpCommand[3]=calculateMode;
            }
            else
            {
                Log.w(tag, "Operation fail:command P2 input error,the mode to calculate mac is not supported currently");
                return null;
            }
            // The length byte is set only in the short form. In the long form the header's own
            // fifth byte is kept as given, unlike exchange, which writes 00 there.
            if(rdata.length<256)
            {
                tmpCommand[4]=(byte) rdata.length;
            }
            System.arraycopy(tmpCommand, 0, command, 0, 5);
            if(rdata.length<256)
            {
                System.arraycopy(rdata, 0, command, 5, rdata.length);
            }
            else
            {
                // The length is written high byte first. For example 300 gives 0x01 and 0x2C
                // (1×256 + 44).
                command[5]=(byte)(rdata.length/256);
                command[6]=(byte)(rdata.length%256);
                System.arraycopy(rdata, 0, command, 7, rdata.length);
            }

            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_CALCULATEMAC", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    // the first 8 bytes are the mac, the rest is the generated random number
                    String result=Utils.bytesToHexString(tmp, len-2);
                    if(result.length()>=16){
                        mac=result.substring(0, 16);
                        if (result.length()>16)
                        {
                            rand=result.substring(16);
                        }
                    }
                }
            }
            else
            {
                sendBroadCast("ERROR_CALCULATEMAC", "interaction timeout");
                return null;
            }
            ret.put("resultMac", mac);
            ret.put("generalRandom", rand);
            return ret;
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to calculate mac");
            e.printStackTrace();
            sendBroadCast("ERROR_CALCULATEMAC", "execute error");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> tradeResponse(String auth) {
        HashMap<String, String> ret=new HashMap<String, String>();
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get trade response result");
                return null;
            }

            if (auth==null){
                Log.e(tag, "Operation fail:input data is not supposed to be null");
                return null;
            }

            // ARC (2 bytes) and 91 0A + 10 bytes, then any issuer scripts (71/72)
            if (auth.trim().length()<28){
                Log.e(tag, "Operation fail:input data length error.");
                return null;
            }

            if(!auth.substring(4).startsWith("91")){
                Log.e(tag, "Operation fail:authentication data is not started with 91.");
                return null;
            }

            byte[] authData = GPMethods.str2bytes(auth.trim());
            // A single length byte is written, so auth data over 255 bytes keeps only the low
            // eight bits in command[4] while the full data is still appended.
            byte[] command = new byte[5+authData.length];
            byte[] tmpCommand = GPMethods.str2bytes(cmdProvider.getCommand("TRADE_RESPONSE"));
            System.arraycopy(tmpCommand, 0, command, 0, 5);
            command[4]=(byte) authData.length;
            System.arraycopy(authData, 0, command, 5, authData.length);
            Log.i(tag, "prepare to get trade response result");

            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    ret.put("errorCode", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    sendBroadCast("ERROR_TRADERESPONSE", ret.get("errorCode"));
                    return ret;
                }
                else
                {
                    ret.put("errorCode", "9000");
                    return ret;
                }
            }
            else
            {
                ret.put("errorCode", "interaction timeout");
                sendBroadCast("ERROR_TRADERESPONSE", "interaction timeout");
                return ret;
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to involke tradeResponse");
            e.printStackTrace();
            ret.put("errorCode", "execute error");
            sendBroadCast("ERROR_TRADERESPONSE", "execute error");
            return ret;
        }

    }

    @Override
    public String getBatchFlowNum() {
        if(!this.isDeviceConnected()){
            Log.d(tag, "no connection detected，unable to get batch and flow number");
            return null;
        }
        try{
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_BATCHNUM_FLOWNUM"));
            Log.i(tag, "prepare to get batch and flow number");
            byte[] response = new byte[300];
            String batchAndflow = "";
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYBATCHFLOWNUM", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    batchAndflow = Utils.bytesToHexString(tmp,tmp.length-2);
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYBATCHFLOWNUM", "interaction timeout");
                return null;
            }
            return batchAndflow;
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get batch and flow number");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYBATCHFLOWNUM","execute error");
            return null;
        }
    }

    @Override
    public boolean updateMerTerNum(String merAndTer) {
        if(!this.isDeviceConnected()){
            Log.d(tag, "no connection detected，unable to update merchant and terminal number");
            return false;
        }
        else
        {
            if (merAndTer==null||merAndTer.length()!=23)   //商户号15字节，终端号8字节，总共23字节
            {
                Log.d(tag, "input param length error");
                return false;
            }
            else
            {
                try{
                    byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_TERMERNUM"));
                    byte[] realData = merAndTer.getBytes();
                    command[4]=(byte)realData.length;
                    byte[] cmdDataBuff = new byte[command.length+realData.length];
                    System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
                    System.arraycopy(realData, 0, cmdDataBuff, command.length, realData.length);
                    command = cmdDataBuff;
                    byte[] response = new byte[300];
                    Log.i(tag, "prepare to set merchant and terminal number");
                    int len = deviceApi.transCommand(command, command.length, response, 3000L);
                    if(len>0)
                    {
                        byte[] tmp = new byte[len];
                        System.arraycopy(response, 0, tmp, 0, len);
                        if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                        {
                            sendBroadCast("ERROR_UPDATEMERTERNUM", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            return false;
                        }
                        else
                        {
                            Log.d(tag, "operation success");
                            return true;
                        }
                    }
                    else
                    {
                        Log.d(tag, "command interaction timeout!");
                        sendBroadCast("ERROR_UPDATEMERTERNUM", "interaction timeout");
                        return false;

                    }
                }
                catch(Exception e){
                    Log.e(tag, "error occurs trying to update merchant and terminal number");
                    e.printStackTrace();
                    sendBroadCast("ERROR_UPDATEMERTERNUM","execute error");
                    return false;
                }
            }
        }

    }

    @Override
    public boolean updateBatchFlowNum(String batchAndFlow) {
        if(!this.isDeviceConnected()){
            Log.d(tag, "no connection detected，unable to update batch and flow number");
            return false;
        }
        else
        {
            if (batchAndFlow==null||batchAndFlow.trim().length()!=12)
            {
                Log.d(tag, "input param length error");
                return false;
            }
            else
            {
                try{
                    byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_BATCHFLOWNUM"));
                    byte[] realData = GPMethods.str2bytes(batchAndFlow);
                    command[4]=(byte)realData.length;
                    byte[] cmdDataBuff = new byte[command.length+realData.length];
                    System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
                    System.arraycopy(realData, 0, cmdDataBuff, command.length, realData.length);
                    command = cmdDataBuff;
                    byte[] response = new byte[300];
                    Log.i(tag, "prepare to set batch and flow number");
                    int len = deviceApi.transCommand(command, command.length, response, 3000L);
                    if(len>0)
                    {
                        byte[] tmp = new byte[len];
                        System.arraycopy(response, 0, tmp, 0, len);
                        if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                        {
                            sendBroadCast("ERROR_UPDATEBATCHFLOWNUM", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                            return false;
                        }
                        else
                        {
                            Log.d(tag, "operation success");
                            return true;
                        }
                    }
                    else
                    {
                        Log.d(tag, "command interaction timeout!");
                        sendBroadCast("ERROR_UPDATEBATCHFLOWNUM", "interaction timeout");
                        return false;

                    }
                }
                catch(Exception e){
                    Log.e(tag, "error occurs trying to update batch and flow number");
                    e.printStackTrace();
                    sendBroadCast("ERROR_UPDATEBATCHFLOWNUM","execute error");
                    return false;
                }
            }
        }

    }

    @Override
    public boolean updateTransKey(Object transKey) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to update transport key");
                return false;
            }
            byte[] realTransportKey = null;
            if (transKey==null){
                Log.e(tag, "Operation fail:input cann't be null");
                realTransportKey = null;
            }
            else if(transKey instanceof String){
                String hex = (String)transKey;
                if (hex.trim().length()!=32){
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                else{
                    realTransportKey = GPMethods.str2bytes(hex);
                }
            }
            else if(transKey instanceof byte[]){
                if (((byte[])transKey).length!=16)
                {
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                realTransportKey = (byte[])transKey;
            }
            else{
                Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
                return false;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_TRANSKEY"));
            command[4]=(byte) realTransportKey.length;
            byte[] cmdDataBuff = new byte[command.length+realTransportKey.length];
            System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
            System.arraycopy(realTransportKey, 0, cmdDataBuff, command.length, realTransportKey.length);
            command = cmdDataBuff;
            byte[] response = new byte[300];
            Log.i(tag, "prepare to update transKey");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_UPDATETRANSKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    return true;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_UPDATETRANSKEY", "interaction timeout");
                return false;
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to update transKey");
            e.printStackTrace();
            sendBroadCast("ERROR_UPDATETRANSKEY","execute error");
            return false;
        }
    }

    @Override
    public boolean updateUserDefinedInfo(Object userDefinedInfo, byte segIndex) {
        if(!this.isDeviceConnected()){
            Log.d(tag, "no connection detected，unable to update user defined information");
            return false;
        }
        else
        {
            try{
                byte[] realData = null;
                if (userDefinedInfo==null){
                    Log.e(tag, "Operation fail:input cann't be null");
                    realData = null;
                }
                else if(userDefinedInfo instanceof String){
                    String hex = (String)userDefinedInfo;
                    if (hex.trim().length()==0||hex.trim().length()%2!=0){
                        Log.e(tag, "Operation fail:length error");
                        return false;
                    }
                    else{
                        realData = GPMethods.str2bytes(hex);
                    }
                }
                else if(userDefinedInfo instanceof byte[]){
                    realData = (byte[])userDefinedInfo;
                }
                else{
                    Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
                    return false;
                }
                Log.i(tag, "prepare to update user defined information");
                byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_USERDEFINEDINFO"));
                command[2] = segIndex;
                command[4] = (byte) realData.length;
                byte[] cmdDataBuff = new byte[command.length+realData.length];
                System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
                System.arraycopy(realData, 0, cmdDataBuff, command.length, realData.length);
                byte[] response = new byte[300];
                Log.i(tag, "prepare to update user defined");
                // The assembled buffer is sent directly; command itself is not replaced as in the
                // other update methods.
                int len = deviceApi.transCommand(cmdDataBuff, cmdDataBuff.length, response, 3000L);
                if(len>0)
                {
                    byte[] tmp = new byte[len];
                    System.arraycopy(response, 0, tmp, 0, len);
                    if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                    {
                        sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                        return false;
                    }
                    else
                    {
                        Log.d(tag, "operation success");
                        return true;
                    }
                }
                else
                {
                    Log.d(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO", "interaction timeout");
                    return false;
                }
            }
            catch(Exception e){
                Log.e(tag, "error occurs trying to update user defined info");
                e.printStackTrace();
                sendBroadCast("ERROR_UPDATEUSERDEFINEDINFO","execute error");
                return false;
            }
        }
    }

    @Override
    public String getUserDefinedInfo(byte segIndex) {
        if(!this.isDeviceConnected()){
            Log.d(tag, "no connection detected，unable to query user defined information");
            return null;
        }
        else
        {
            try{
                byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_USERDEFINEDINFO"));
                command[2] = segIndex;
                Log.i(tag, "prepare to query user defined information");
                byte[] response = new byte[300];
                int len = deviceApi.transCommand(command, command.length, response, 3000L);
                if(len>0)
                {
                    byte[] tmp = new byte[len];
                    System.arraycopy(response, 0, tmp, 0, len);
                    if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                    {
                        sendBroadCast("ERROR_QUERYUSERDEFINEDINFO", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                        return null;
                    }
                    else {
                        return Utils.bytesToHexString(tmp,tmp.length-2);
                    }
                }
                else
                {
                    Log.d(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_QUERYUSERDEFINEDINFO", "interaction timeout");
                    return null;
                }
            }
            catch(Exception e){
                Log.e(tag, "error occurs trying to update user defined info");
                e.printStackTrace();
                sendBroadCast("ERROR_QUERYUSERDEFINEDINFO","execute error");
                return null;
            }
        }
    }

    @Override
    public String getDeviceSubApplicationParams() {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get device sub application params");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_DEVICESUBAPPPARAMS"));
            Log.i(tag, "prepare to get device sub application params");
            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYSUBAPPPARAMS", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    String retValue = Utils.bytesToHexString(tmp,tmp.length-2);
                    if(retValue == null||retValue.trim().length()==0){
                        return "";
                    }
                    else{
                        return retValue;
                    }

                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYSUBAPPPARAMS", "interaction timeout");
                return null;
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device sub application params");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYSUBAPPPARAMS", "execute error");
            return null;
        }
    }

    @Override
    public String getHardwareVersion() {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get hardware version");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_HARDWAREVERSION"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to get hardware version");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYHARDWAREVERSION", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    String s = Utils.bytesToHexString(tmp,tmp.length-2);
                    return GPMethods.bytesToHexString(new KeyDataProcessor(new String[]{"05"})
                            .parse(GPMethods.str2bytes(s))[0].getValue());
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYHARDWAREVERSION", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get hardware version");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYHARDWAREVERSION","execute error");
            return null;
        }
    }

    @Override
    public String getDeviceVersion() {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get device version");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_DEVICEVERSION"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to get device version");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYDEVICEVERSION", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    String s = Utils.bytesToHexString(tmp,tmp.length-2);
                    return GPMethods.bytesToHexString(new KeyDataProcessor(new String[]{"04"})
                            .parse(GPMethods.str2bytes(s))[0].getValue());
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYDEVICEVERSION", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device version");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYDEVICEVERSION","execute error");
            return null;
        }
    }

    @Override
    public String getDevicePN() {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to get device PN");
                return null;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("QUERY_DEVICEPN"));
            byte[] response = new byte[300];
            Log.i(tag, "prepare to get device PN");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_QUERYDEVICEPN", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return null;
                }
                else
                {
                    String s = Utils.bytesToHexString(tmp,tmp.length-2);
                    return GPMethods.bytesToHexString(new KeyDataProcessor(new String[]{"03"})
                            .parse(GPMethods.str2bytes(s))[0].getValue());
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_QUERYDEVICEPN", "interaction timeout");
                return null;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to get device PN");
            e.printStackTrace();
            sendBroadCast("ERROR_QUERYDEVICEPN","execute error");
            return null;
        }
    }

    @Override
    public boolean updateDeviceSubApplicationParams(Object deviceParams) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to update device subapplication parameters");
                return false;
            }
            byte[] realDeviceParams = null;
            if (deviceParams==null){
                Log.e(tag, "Operation fail:input cann't be null");
                realDeviceParams = null;
            }
            else if(deviceParams instanceof String){
                String hex = (String)deviceParams;
                if (hex.trim().length()!=228){//114*2=228
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                else{
                    realDeviceParams = GPMethods.str2bytes(hex);
                }
            }
            else if(deviceParams instanceof byte[]){
                if (((byte[])deviceParams).length!=114)//有效位114字节
                {
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                realDeviceParams = (byte[])deviceParams;
            }
            else{
                Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
                return false;
            }
            Log.i(tag, "prepare to update subapplication parameters");
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_DEVICESUBAPPPARAMS"));
            command[4]=(byte) realDeviceParams.length;
            byte[] cmdDataBuff = new byte[command.length+realDeviceParams.length];
            System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
            System.arraycopy(realDeviceParams, 0, cmdDataBuff, command.length, realDeviceParams.length);
            command = cmdDataBuff;
            byte[] response = new byte[300];
            Log.i(tag, "prepare to update subapplication parameters");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_UPDATESUBAPPPARAMS", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    return true;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_UPDATESUBAPPPARAMS", "interaction timeout");
                return false;
            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to update subapplication parameters");
            e.printStackTrace();
            sendBroadCast("ERROR_UPDATESUBAPPPARAMS","execute error");
            return false;
        }
    }

    @Override
    public boolean updateMainKey(Object mainKey) {
        try{
            if(!isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to update device main key");
                return false;
            }
            byte[] realMainKey = null;
            if (mainKey==null){
                Log.e(tag, "Operation fail:input cann't be null");
                realMainKey = null;
            }
            else if(mainKey instanceof String){
                String hex = (String)mainKey;
                if (hex.trim().length()!=40){//160/8*2=40
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                else{
                    realMainKey = GPMethods.str2bytes(hex);
                }
            }
            else if(mainKey instanceof byte[]){
                if (((byte[])mainKey).length!=20)//有效位160位 160/8=20
                {
                    Log.e(tag, "Operation fail:length error");
                    return false;
                }
                realMainKey = (byte[])mainKey;
            }
            else{
                Log.e(tag, "Operation Fail:input is limmited to string or byte[]");
                return false;
            }
            byte[] command = GPMethods.str2bytes(cmdProvider.getCommand("UPDATE_MAINKEY"));
            command[4]=(byte) realMainKey.length;
            byte[] cmdDataBuff = new byte[command.length+realMainKey.length];
            System.arraycopy(command, 0, cmdDataBuff, 0, command.length);
            System.arraycopy(realMainKey, 0, cmdDataBuff, command.length, realMainKey.length);
            command = cmdDataBuff;
            byte[] response = new byte[300];
            Log.i(tag, "prepare to update main key");
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                byte[] tmp = new byte[len];
                System.arraycopy(response, 0, tmp, 0, len);
                if (tmp[len-2]!=(byte)0x90||tmp[len-1]!=0)   //操作失败
                {
                    sendBroadCast("ERROR_UPDATEMAINKEY", GPMethods.bytesToHexString(new byte[]{tmp[len-2],tmp[len-1]}));
                    return false;
                }
                else
                {
                    Log.d(tag, "operation success");
                    return true;
                }
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast("ERROR_UPDATEMAINKEY", "interaction timeout");
                return false;

            }
        }
        catch(Exception e){
            Log.e(tag, "error occurs trying to update main key");
            e.printStackTrace();
            sendBroadCast("ERROR_UPDATEMAINKEY","execute error");
            return false;
        }
    }

    @Override
    public HashMap<String, String> calculateMac(int mkIndex, Object macData, int macMode, Object... objects) {
        // P1 carries the master key index, P2 the algorithm (UNION 0, X99 1, X919 2)
        byte[] rdata = macData instanceof String ? GPMethods.str2bytes((String) macData) : macData instanceof byte[] ? (byte[]) macData : null;
        if(rdata==null){
            Log.e(tag, "Operation Fail:only string or byte[] is supposed to be used to calculate mac");
            return null;
        }
        byte[] result = exchange(cmdProvider.getCommand("CALCULATEMAC"), mkIndex, macMode, rdata, "ERROR_CALCULATEMAC");
        if(result==null||result.length<8){
            return null;
        }
        // the first 8 bytes are the mac, the rest is the generated random number
        HashMap<String, String> ret=new HashMap<String, String>();
        // A reply of exactly eight data bytes gives an empty array for "generalRandom", which is
        // still converted and stored.
        ret.put("resultMac", GPMethods.bytesToHexString(Arrays.copyOf(result, 8)));
        ret.put("generalRandom", GPMethods.bytesToHexString(Arrays.copyOfRange(result, 8, result.length)));
        return ret;
    }

    /**
     * Check value of the key in slot keyType (KeyType): the key encrypts eight zero bytes.
     */
    @Override
    public String getKcv(int keyType) {
        // keyType goes into P1 and P2 keeps the header's value; the data is eight zero bytes, so
        // Lc is 08. The whole data part of the reply is returned as hex, with no truncation.
        byte[] result = exchange(cmdProvider.getCommand("CMD_ENCRYPT"), keyType, -1, new byte[8], "ERROR_GETKCV");
        return result==null ? null : GPMethods.bytesToHexString(result);
    }

    /**
     * Reply TLV 0A holds "1" for a terminal with a keypad, "0" without.
     */
    @Override
    public HashMap<String, String> getDeviceInfo() {
        // Sends the header with Lc 00 and no data, then keeps only TLV tag "0a". Its value bytes
        // become a String in the default charset, and a missing tag or a failed exchange returns
        // null.
        byte[] result = exchange(cmdProvider.getCommand("GET_DEVICE_INFO"), -1, -1, new byte[0], "ERROR_GETDEVICEINFO");
        TlvEntry[] info = result==null ? new TlvEntry[0] : new KeyDataProcessor(new String[]{"0a"}).parse(result);
        if(info.length==0){
            return null;
        }
        HashMap<String, String> ret=new HashMap<String, String>();
        ret.put("isKeyboard", new String(info[0].getValue()));
        return ret;
    }

    /**
     * F0C0 with the 4-byte file length, the file in 240-byte F0C1 blocks, then F0C3. upgradeFail
     * gets -1 when the terminal refuses a step or does not answer (the broadcast carries the SW).
     */
    @Override
    public boolean upgradeDevice(byte[] file, UpgradeListener upgradeListener) {
        // The total length goes high byte first: 1000 bytes give 00 00 03 E8. Blocks of 240 then
        // start at 0, 240, 480, 720 and 960, so the last block is 40 bytes. Progress reads 24, 48,
        // 72, 96 and 100. A null or empty file never sends anything and goes straight to
        // upgradeFail(-1).
        int total = file==null ? 0 : file.length;
        boolean ok = total>0 && exchange("F0C0000000", -1, -1, new byte[]{(byte)(total>>24),(byte)(total>>16),(byte)(total>>8),(byte)total}, "ERROR_UPGRADEDEVICE")!=null;
        // The loop stops at the first block the terminal rejects. No progress is reported for that
        // block, and the finish command is not sent.
        for(int offset=0;ok&&offset<total;offset+=240){
            int end = Math.min(total, offset+240);
            ok = exchange("F0C1000000", -1, -1, Arrays.copyOfRange(file, offset, end), "ERROR_UPGRADEDEVICE")!=null;
            if(ok){
                // end*100L is computed in long, so files over about 21 MB cannot overflow int
                // before the division.
                upgradeListener.showProgress((int)(end*100L/total));
            }
        }
        // "F0C3000000" is sent only after every block succeeded. Success is reported only when it
        // is answered with 90 00 too.
        if(ok && exchange("F0C3000000", -1, -1, new byte[0], "ERROR_UPGRADEDEVICE")!=null){
            upgradeListener.upgradeDeviceSuccess();
            return true;
        }
        upgradeListener.upgradeFail(-1);
        return false;
    }

    /**
     * The slip goes as GBK text, one "name=value" line per field that is set and per entry of data;
     * P2 is the template.
     */
    @Override
    public boolean printSalesSlip(SalesSlip slip, HashMap<String, String> data, byte template) {
        // Reflection reads every field declared in SalesSlip, private ones through setAccessible
        // and static ones too, and skips null values. getDeclaredFields returns fields in no
        // guaranteed order, and HashMap entries come in no insertion order, so the line order of
        // the text may vary.
        try{
            StringBuilder text = new StringBuilder();
            for(Field field : SalesSlip.class.getDeclaredFields()){
                field.setAccessible(true);
                if(field.get(slip)!=null){
                    text.append(field.getName()).append('=').append(field.get(slip)).append('\n');
                }
            }
            if(data!=null){
                for(Map.Entry<String, String> entry : data.entrySet()){
                    text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
            }
            // template is widened to int before reaching exchange, so values 0x80 to 0xFF become
            // negative and leave the header's P2 unchanged. Text over 255 GBK bytes is sent in the
            // extended-length form.
            return exchange(cmdProvider.getCommand("PRINT_SALES_SLIP"), -1, template, text.toString().getBytes("GBK"), "ERROR_PRINTSALESSLIP")!=null;
        }
        catch(Exception e){
            e.printStackTrace();
            sendBroadCast("ERROR_PRINTSALESSLIP", "execute error");
            return false;
        }
    }

    /**
     * A String is printed as GBK text, a byte[] is sent as it is; P2 is the content type.
     */
    @Override
    public boolean printCustomSalesSlip(byte contentType, Object contentData) {
        try{
            // A String becomes GBK bytes, and anything other than a String or byte[] throws
            // ClassCastException, which is caught here. A null content reaches exchange, fails
            // there on data.length and comes back as false, with "execute error" sent by exchange.
            byte[] content = contentData instanceof String ? ((String) contentData).getBytes("GBK") : (byte[]) contentData;
            return exchange(cmdProvider.getCommand("PRINT_CHARACTERIZED_SALES_SLIP"), -1, contentType, content, "ERROR_PRINTCUSTOMSALESSLIP")!=null;
        }
        catch(Exception e){
            e.printStackTrace();
            sendBroadCast("ERROR_PRINTCUSTOMSALESSLIP", "execute error");
            return false;
        }
    }

    /**
     * Sends header (5 bytes as hex, P1/P2 replaced where p1/p2 are not negative) and data (Lc =
     * length; 256 bytes or more: Lc 00 and a two-byte length) and checks for 9000; a failure is
     * broadcast under errorKey.
     * @return the reply without its status word, or null on failure
     */
    protected byte[] exchange(String header, int p1, int p2, byte[] data, String errorKey) {
        try{
            if(!this.isDeviceConnected()){
                Log.e(tag, "no connection detected，unable to send command");
                return null;
            }
            // The command is the 5- or 7-byte header area plus the data. For example eight data
            // bytes give 13 bytes, and 300 give 307.
            byte[] command = new byte[(data.length<256 ? 5 : 7)+data.length];
            System.arraycopy(GPMethods.str2bytes(header), 0, command, 0, 5);
            // A negative p1 or p2 keeps the header's own byte, which lets callers that only need
            // P2, or neither, pass -1.
            if(p1>=0){
                command[2]=(byte)p1;
            }
            if(p2>=0){
                command[3]=(byte)p2;
            }
            if(data.length<256){
                command[4]=(byte)data.length;
            }
            else{
                // Extended form: 00 then the length high byte first, so 300 bytes give 00 01 2C.
                command[4]=0;
                command[5]=(byte)(data.length/256);
                command[6]=(byte)(data.length%256);
            }
            // The data always ends the command, so it starts at offset 5 in the short form and 7
            // in the extended one.
            System.arraycopy(data, 0, command, command.length-data.length, data.length);
            byte[] response = new byte[300];
            int len = deviceApi.transCommand(command, command.length, response, 3000L);
            if(len>0)
            {
                // A one-byte reply makes len-2 negative; the index throws and the catch reports it
                // as "execute error".
                if (response[len-2]!=(byte)0x90||response[len-1]!=0)   //操作失败
                {
                    sendBroadCast(errorKey, GPMethods.bytesToHexString(new byte[]{response[len-2],response[len-1]}));
                    return null;
                }
                // The reply minus its status word. A bare 90 00 gives an empty array, which
                // callers treat as success because it is not null.
                return Arrays.copyOf(response, len-2);
            }
            else
            {
                Log.d(tag, "command interaction timeout!");
                sendBroadCast(errorKey, "interaction timeout");
                return null;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            sendBroadCast(errorKey, "execute error");
            return null;
        }
    }

    /**
     * 判断有线耳孔插入状态
     * @return true 耳机插入，false 耳机未插入
     */
    private boolean isAudioWireHeadsetOn(){
        if(mContext == null){
            return false;
        }

        boolean isSet = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // registerReceiver with a null receiver registers nothing and only returns the last sticky
        // ACTION_HEADSET_PLUG intent, or null if none was sent yet.
        Intent intent = mContext.registerReceiver(null, filter);
        int state = 0;
        if (intent != null) {
            // The "state" extra is 1 when a headset is plugged in, and "microphone" is 1 when it
            // has a microphone. Both must hold. A headset without a microphone counts as not
            // plugged, so audio reports disconnected.
            state = intent.getExtras().getInt("state");
        }

        boolean hasMicrophone;
        hasMicrophone = intent != null && intent.getExtras().getInt("microphone") == 1;
        boolean result = hasMicrophone && (state == 1);

        if (result) {
            isSet = true;
        }
        return isSet;
    }

    /**
     * 发送错误广播
     * @param errorInfo
     */
    private void sendBroadCast(String key,String errorInfo) {
        // Every failure in the class goes out on the same "INTENT_ERROR" action. A receiver must
        // look up the operation's own extra key, such as "ERROR_GETSN", to find the message.
        Intent intent = new Intent("INTENT_ERROR");
        intent.putExtra(key, errorInfo);
        mContext.sendBroadcast(intent);
    }

    /**
     * Only Wi-Fi and mobile data count; other network types give false even if they are connected.
     * It is used before any parameter download on both the audio and the Bluetooth path.
     */
    boolean checkNetState(){
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConnected = false;
        NetworkInfo netWorkInfo;
        netWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(netWorkInfo != null){
            isWifiConnected = netWorkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        Log.d(tag, "wifi是否连接：" + isWifiConnected);

        boolean isGprsConnected = false;
        netWorkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(netWorkInfo != null){
            isGprsConnected = netWorkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        Log.d(tag, "gprs是否连接：" + isGprsConnected);
        if(isWifiConnected || isGprsConnected)
            return true;
        return false;
    }

    private boolean connectBTDevice(String macOrPort){
        if(macOrPort == null||macOrPort.length()==0)
        {
            return false;
        }
        boolean ret = false;
        // Looks the device up through BlueToothConfig.mBluetoothAdapter, not the btAdapter field.
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which
        // connectDevice catches.
        BluetoothDevice bd = BlueToothConfig.mBluetoothAdapter.getRemoteDevice(macOrPort);
        if(bd == null){
            Log.d(tag, "无法找到MAC对应的设备");
            return false;
        }
        BlueToothManage bm = (BlueToothManage)deviceApi.getDelegate();
        // The part number looked up for the MAC decides the parameter handling. Without one,
        // parameters are neither checked nor downloaded, and the connection is tried directly.
        String pn = ADIPlugin.getBtPnFromMac(macOrPort, mContext,null);
        Log.d(tag, "get pn from Mac:"+pn);
        if(pn != null && pn.trim().length()>0)
        {
            // Locally stored parameters are applied at once with setAdiBtPN. Otherwise kind "2" is
            // downloaded and applied when the result is not the empty string; without a network,
            // nothing is applied.
            if(bm.checkBTParamsExistingState(pn))//本地有参数
            {
                Log.d(tag, "There are btparams on SD card. Connect btdevice immediately!");
                ADIPlugin.setAdiBtPN(deviceApi,pn);
            }else{
                //本地无参数，则到网上下载后设置给ADI
                Log.d(tag, "There are not btparams on SD card. Get them from net!");
                if(checkNetState())
                {
                    String xmlContent = ADIPlugin.paramsDownload("2",ADIPlugin.CONFIG_SERVER+"/DeviceConfigsServer/queryParam");
                    Log.d(tag, "bt param from net: "+xmlContent);
                    if(!"".equals(xmlContent))
                    {
                        Log.d(tag, "There is bt param on net.");
                        bm.downloadNetParams(xmlContent);
                        ADIPlugin.setAdiBtPN(deviceApi,pn);
                    }
                }
                else
                {
                    Log.d(tag, "no internet avaliable currently!");
                }
            }
        }
        // The connection is tried whatever happened with the parameters, so a failed download
        // still leads to a connect attempt.
        ret =  deviceApi.connect(bd);
        if(ret)
        {
            Log.d(tag, "蓝牙连接成功");
        }else{
            Log.d(tag, "蓝牙连接失败");
        }
        return ret;
    }




}
