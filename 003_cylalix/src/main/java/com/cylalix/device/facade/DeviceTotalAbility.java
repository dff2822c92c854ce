/*
 * Drives a card-payment device through command and response exchanges: reading a card, getting an
 * encrypted PIN block, polling PIN-pad progress, choosing an IC application and confirming a
 * transaction. Each operation fetches a byte template from cmdProvider, patches header bytes,
 * appends hex-encoded variable fields and sends the result through transcommand. The last two
 * reply bytes are read as a status word, where 0x90 0x00 means success. Results come back as
 * string maps keyed by field name plus an error code, and most failures are also sent as an
 * INTENT_ERROR broadcast. State is shared across calls: the static isCancel flag links cancel() to
 * running swipe and PIN calls, the selection fields link ICApplicationSelection to a swipe waiting
 * in its polling loop, and the swipe P2 byte kept in TYDeviceParams is set by one call and used by
 * the next.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.delegate.IDeviceDelegate;
import com.cylalix.device.utils.CustomLog;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.LogManager;
import com.cylalix.device.utils.TLV;
import com.cylalix.device.utils.TLVParser;

import java.util.HashMap;
import java.util.Locale;

/**
 * 设备刷卡和密码输入接口
 */
public class DeviceTotalAbility extends AbsDeviceTotalAbility {

    /**
     * Log tag used by every CustomLog and LogManager call below; it is the simple class name.
     */
    private String tag = DeviceTotalAbility.class.getSimpleName();

    /**
     * Kept only for sendBroadCast, which needs the package name and a Context to send from; the
     * same context is also handed to the superclass.
     */
    private Context mContext;

    /**
     * Static, so one flag serves every instance. doSwipeCard and doGetEncPinblock clear it on
     * entry, and cancel() or an interrupted selection wait sets it. After a failed exchange it
     * tells a user cancel (0011 or 0021) from a plain exchange failure (0010 or 0020), and the
     * application-selection wait checks it on every pass.
     */
    public static boolean isCancel = false;
    /**
     * Pause in milliseconds taken after a failed exchange in the swipe path and the Bluetooth PIN
     * path, just before isCancel is read.
     */
    public static final int SLEEP_TIME = 300;

    /** 是否选择了IC卡交易的pboc 应用流程  **/
    public boolean selectedICApplication = false;

    /** 用户选择的AID应用  **/
    public String ICApplicationTag;

    /** 是否输入的AID有问题**/
    public boolean isWrongData = false;

    /**
     * Stores the context itself as well as passing it to the superclass, because the broadcast
     * helper reads mContext.
     */
    public DeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
        super(cmdProvider, context);
        mContext = context;
    }

    /**
     * 刷卡功能
     * 
     * @param amount 应答的交易金额
     * @param tradeTime 交易时间
     * @param tradeType 交易类型
     * @param swipeTimeout 刷卡读卡超时时间 设置刷卡读卡操作超时时间
     * @param otherParams 依次为随机数、降级交易标记、P2标记
     * @return HashMap<String, String>:
     *         key errorCode 错误码，键名为“errorCode”，值为十六进制16进制ascii字符 0011 用户取消交易 0010
     *         命令交互失败 0012 执行错误 0013 输入无效数据 8004 应用选择超时
     *         9001:failed:get ic card info error 9002:failed:get m card info
     *         error notice:ic card 8510:failed because of ic
     *         card transation limit,result value is limit amount
     *         cardType 卡类型，键名为“cardType” 00、01、02 cardSeqNum
     *         IC卡序列号，键名为“cardSeqNum” cardNumber 卡号，键名为“cardNumber” icData 55域，键名为“icData”
     *         encTrack1Ex 1磁道密文，键名为“encTrack1Ex” encTrack2Ex 2磁道密文，键名为“encTrack2Ex”
     *         encTrack3Ex 3磁道密文，键名为“encTrack3Ex” cardholderName 持卡人姓名，键名为“cardholderName”
     *         expiryDate 有效期，键名为“expiryDate” serviceCode 服务码，键名为“serviceCode” randomNum
     *         随机数，键名为“randomNum” batchFlowNum 批次流水号，键名为“batchFlowNum” signTicketInfo
     *         签购单信息域，键名为“signTicketInfo” offlineState 联机状态，键名为“offlineState” dukptKsn
     *         密钥系列号，键名为“dukptKsn” isSignAndPin 是否签名/pin签购单标记，键名为“isSignAndPin”
     */
    @Override
    public HashMap<String, String> swipeCard(String amount, String tradeTime,
            byte tradeType, byte swipeTimeout, Object... otherParams) {
        // Passes null as tradeData, so the command never gets the length-prefixed trade-data
        // block. The log line prints null when doSwipeCard returned null, which happens when no
        // device is connected or otherParams are rejected.
        CustomLog.recordTrace(tag, "swipeCard invoked");
        HashMap<String, String> result = doSwipeCard(amount, tradeTime,
                tradeType, swipeTimeout, null, otherParams);
        CustomLog.d(tag, "result errorCode:"
                + (result == null ? null : result.get("errorCode")));
        CustomLog.recordTrace(tag, "swipeCard invoked over");
        return result;
    }

    /**
     * Same as swipeCard except that tradeData, a hex string, is forwarded and appended after the
     * optional parameters with a one-byte length prefix.
     */
    @Override
    public HashMap<String, String> swipeCardWithTradeData(String amount,
            String tradeTime, byte tradeType, byte swipeTimeout,
            String tradeData, Object... otherParams) {
        CustomLog.recordTrace(tag, "swipeCard invoked");
        HashMap<String, String> result = doSwipeCard(amount, tradeTime,
                tradeType, swipeTimeout, tradeData, otherParams);
        CustomLog.d(tag, "result errorCode:"
                + (result == null ? null : result.get("errorCode")));
        CustomLog.recordTrace(tag, "swipeCard invoked over");
        return result;
    }

    /**
     * Builds and sends the swipe command and decodes the reply. Returns null when no device is
     * connected or otherParams break the format set by TYDeviceParams. Otherwise it returns a map
     * that carries errorCode, except when a 9000 reply has a card type byte other than 0x00, 0x01
     * or 0x02, which yields an empty map. A reply ending 0x85 0x21 first hands control to the
     * application-selection wait, and the final decoding then uses the second reply.
     */
    private HashMap<String, String> doSwipeCard(String amount, String tradeTime,
            byte tradeType, byte swipeTimeout, String tradeData,
            Object... otherParams) {

        // Left-pads the amount with zeros to a multiple of 12 characters, so "100" becomes
        // "000000000100". Only the first six converted bytes are copied into the command, so an
        // amount longer than 12 characters is padded to 24 and only its leading part is sent.
        String amountStr = paddingLeft(String.valueOf(amount));
        byte[] amountByte = GPMethods.str2bytes(amountStr);
        // Six bytes of the converted time are copied below. A time that converts to fewer bytes
        // makes System.arraycopy throw inside the try, which ends as errorCode 0012.
        byte[] timeByte = GPMethods.str2bytes(tradeTime);

        // Cleared before the exchange so that a cancel left over from an earlier operation is not
        // read as a cancel of this one.
        isCancel = false;

        HashMap<String, String> decodeData = new HashMap<String, String>();
        // Stays 9000 on every card-data result; other values are set only on the early-return and
        // failure paths.
        String errorCode = "9000";
        try {
            LogManager.printLog("d", tag, "prepare to swipe card");
            LogManager.printLog("d", tag, "swipe card amount is " + amount);
            LogManager.printLog("d", tag, "swipe card time is " + tradeTime);
            LogManager.printLog("d", tag, "swipe card trade type is "
                    + GPMethods.bytesToHexString(new byte[] { tradeType }));
            LogManager
                    .printLog(
                            "d",
                            tag,
                            "swipe card timeout  is "
                                    + GPMethods
                                            .bytesToHexString(new byte[] { swipeTimeout }));
            // Checked before any command is built. This path returns null rather than a map, so
            // callers must handle both.
            if (!isDeviceConnected()) {
                CustomLog.e(tag, "no connection avaliable");
                LogManager
                        .printLog("d", tag, "swipe card no connection avaliable");
                return null;
            }
            // Header template from the command provider. Byte 3 is overwritten with the P2 value
            // held in TYDeviceParams, and later steps may still adjust it.
            byte[] cmdHead = GPMethods.str2bytes(cmdProvider
                    .getCommand("SWIPE_CARD"));
            cmdHead[3] = TYDeviceParams.getSwipeCardP2();
            // Fixed 14-byte body: bytes 0-5 hold the amount, 6-11 the trade time, 12 the trade
            // type and 13 the swipe timeout. It follows the 5-byte header at offset 5.
            byte[] cmdContent = new byte[14];
            System.arraycopy(amountByte, 0, cmdContent, 0, 6);
            System.arraycopy(timeByte, 0, cmdContent, 6, 6);
            cmdContent[12] = tradeType;
            cmdContent[13] = swipeTimeout;

            // Hex text of the optional fields in send order: random number, downgrade flag, then
            // tradeData. The P2 element of otherParams changes header byte 3 instead and adds
            // nothing here.
            StringBuffer variableParams = new StringBuffer();
            if (otherParams != null && otherParams.length > 0) {
                int position = 0;
                // A random number is required whenever TYDeviceParams declares a non-zero random
                // length, and it must be the first element of otherParams.
                if (TYDeviceParams.getSwipeCardRandomLen() > 0) {
                    if (otherParams[position] instanceof String) {
                        String randomNumber = (String) otherParams[position];
                        LogManager.printLog("d", tag, "swipe card random is "
                                + randomNumber);
                        // Both checks use the trimmed string: its length must be even and equal to
                        // twice the byte length, so a 4-byte random needs exactly 8 hex
                        // characters. The string is then appended as given.
                        if (randomNumber.trim().length() % 2 != 0) {
                            CustomLog
                                    .d(tag,
                                            "input invalid:input random number length error.");
                            LogManager
                                    .printLog("d", tag,
                                            "input invalid:input random number length error.");
                            return null;
                        }

                        if (randomNumber.trim().length() != TYDeviceParams
                                .getSwipeCardRandomLen() * 2) {
                            CustomLog
                                    .d(tag,
                                            "input invalid:input random number length not consistent with cmd format");
                            LogManager
                                    .printLog(
                                            "d",
                                            tag,
                                            "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }

                        variableParams.append(randomNumber);
                    } else if (otherParams[position] instanceof byte[]) {
                        // A byte[] random must have exactly the configured byte count and is
                        // appended in hex form, so a 4-byte array adds 8 characters, the same as
                        // the String case.
                        byte[] randomNumber = (byte[]) otherParams[position];
                        LogManager.printLog("d", tag, "swipe card random is "
                                + GPMethods.bytesToHexString(randomNumber));
                        if (randomNumber.length != TYDeviceParams
                                .getSwipeCardRandomLen()) {
                            CustomLog
                                    .d(tag,
                                            "input invalid:input random number length not consistent with cmd format");
                            LogManager
                                    .printLog(
                                            "d",
                                            tag,
                                            "input invalid:input random number length not consistent with cmd format");
                            return null;
                        }
                        variableParams.append(GPMethods
                                .bytesToHexString(randomNumber));
                    } else {
                        // Any other element type rejects the call with null before anything is
                        // sent.
                        CustomLog
                                .d(tag,
                                        "input random number formate error,only String and byte[] is permitted.");
                        return null;
                    }

                    CustomLog.d(tag, "detect valid random number input.");
                    LogManager.printLog("d", tag,
                            "detect valid random number input.");
                    position++;
                }

                // The downgrade flag is optional: if otherParams ends before it, the command is
                // sent without it and no error is raised. When it is present it must be a Byte.
                if (TYDeviceParams.getSwipeCardDownGradeTransactionLen() > 0) {
                    if ((position + 1) > otherParams.length) {
                        CustomLog.d(tag,
                                "user didn't input downgrade transaction flag");
                        LogManager.printLog("d", tag,
                                "user didn't input downgrade transaction flag");
                    } else {
                        if (otherParams[position] instanceof Byte) {
                            // Appended as two hex characters, one byte on the wire. position
                            // advances only here, so the P2 element is looked for right after it.
                            variableParams
                                    .append(GPMethods
                                            .bytesToHexString(new byte[] { ((Byte) otherParams[position])
                                                    .byteValue() }));
                            CustomLog.d(tag,
                                    "detect valid downgrade flag input.");
                            LogManager.printLog("d", tag,
                                    "detect valid downgrade flag input.");
                            position++;
                        } else {
                            CustomLog
                                    .d(tag,
                                            "input downgrade transaction flag formate error,only byte is permitted.");
                            return null;
                        }
                    }
                }

                // Whatever element follows must be a Byte. It changes header byte 3 only when the
                // configured P2 is 0x00 or 0x80, and is otherwise read and ignored. Elements after
                // this one are never read.
                if (otherParams.length > position) {
                    if (otherParams[position] instanceof Byte) {
                        byte p2 = TYDeviceParams.getSwipeCardP2();
                        if (p2 == 0x00 || p2 == (byte) 0x80) {
                            // Adds the element to P2 with byte wrap-around. P2 0x00 plus 0x05
                            // gives 0x05, while P2 0x80 plus 0x01 gives 0x81, which is replaced by
                            // 0x01.
                            p2 += (((Byte) otherParams[position]).byteValue());
                            if (p2 == (byte) 0x81) {
                                p2 = 0x01;
                            }
                            cmdHead[3] = p2;
                        }
                    } else {
                        CustomLog
                                .d(tag,
                                        "input swipe card P2 flag formate error,only byte is permitted.");
                        return null;
                    }
                }
            } else {
                // With no otherParams at all, the call is rejected if either the random number or
                // the downgrade flag has a non-zero length. A missing downgrade flag alone is
                // accepted only when other elements are supplied.
                if ((TYDeviceParams.getSwipeCardRandomLen() + TYDeviceParams
                        .getSwipeCardDownGradeTransactionLen()) > 0) {
                    CustomLog
                            .d(tag,
                                    "no random number or downgrade transaction flag input detected.");
                    return null;
                }
            }

            // The prefix is the byte count of tradeData, taken as half its character count, so
            // "AABBCC" adds the byte 0x03 followed by its three bytes. An odd-length tradeData
            // makes the hex text odd, and then the variable part is not copied at all.
            if (tradeData != null && tradeData.length() > 0) {
                variableParams.append(GPMethods
                        .bytesToHexString(new byte[] { (byte) (tradeData
                                .length() / 2) }) + tradeData);
            }

            // Applied after the P2 element, so a P2 of 0x80 that nothing adjusted goes out as
            // 0x87, while an adjusted value such as 0x01 is sent unchanged.
            if (cmdHead[3] == (byte) 0x80) {
                cmdHead[3] = (byte) 0x87;
            }

            // Total length is 5 header bytes, 14 body bytes and one byte per two hex characters of
            // variable data. A 4-byte random plus a downgrade flag gives 19 + 5 = 24 bytes.
            byte[] cmd = new byte[19 + variableParams.length() / 2];
            System.arraycopy(cmdHead, 0, cmd, 0, 5);
            System.arraycopy(cmdContent, 0, cmd, 5, 14);

            // When variable data is present, header byte 4 becomes the length of everything after
            // the header, 14 + 5 = 19 in the example above. Otherwise byte 4 keeps its template
            // value.
            if (variableParams.length() != 0
                    && variableParams.length() % 2 == 0) {
                byte[] var = GPMethods
                        .str2bytes(variableParams.toString());
                cmd[4] = (byte) (14 + var.length);
                System.arraycopy(var, 0, cmd, 19, var.length);
            }

            byte[] response = new byte[1000];
            // ret is the reply length copied into response. Values below 2 signal failure, and -3
            // is the value logged as a timeout. The reply is read only up to ret, and 5000 is
            // passed as the timeout argument.
            int ret = transcommand(cmd, cmd.length, response, 5000);

            // 0x42 and 0x44 are set below when a 9000 reply held only the card type byte, and they
            // apply to one swipe only. After this exchange P2 goes back to 0x80, whether or not
            // the exchange succeeded.
            if (TYDeviceParams.getSwipeCardP2() == 0x42
                    || TYDeviceParams.getSwipeCardP2() == 0x44) {
                TYDeviceParams.setSwipeCardP2((byte) 0x80);
            }

            // Fewer than two bytes means there is no status word to inspect, so the call ends here
            // with a cancel or failure code.
            if (ret < 2) {
                CustomLog.e(tag, "error occurs,ret=" + ret);
                LogManager.printLog("d", tag, "error occurs,ret=" + ret);

                Log.e(tag, "error occurs,ret=" + ret);

                // Only the timeout case is broadcast; other failure values are reported through
                // errorCode alone.
                if (ret == -3) {
                    CustomLog.d(tag, "command interaction timeout!");
                    LogManager.printLog("d", tag, "command interaction timeout!");
                    sendBroadCast("ERROR_SWIPECARD", "interaction timeout");
                }

                // The pause comes before isCancel is read, so a cancel() from another thread that
                // ended the exchange has set the flag and the result is 0011 rather than 0010. An
                // interrupt during this sleep is caught by the outer handler and gives 0012.
                Thread.currentThread().sleep(SLEEP_TIME);
                Log.e(tag, "isCancel = " + isCancel);

                if (isCancel) {
                    errorCode = "0011";
                    isCancel = false;
                } else {
                    errorCode = "0010";
                    isCancel = false;
                }

                decodeData.put("errorCode", errorCode);
                return decodeData;
            }

            // res is trimmed to the reply length, so res[ret - 2] and res[ret - 1] are the status
            // word.
            byte[] res = new byte[ret];
            System.arraycopy(response, 0, res, 0, ret);

            /**
             * 如果检测到85 21 则代表触发pboc交易应用选择流程
             */
            if ((res[ret - 2] & 0xff) == 0x85 && (res[ret - 1] & 0xff) == 0x21) {
                /**
                 * 还原选择应用标记
                 */
                selectedICApplication = false;
                // Both selection flags, selectedICApplication just above and isWrongData here, are
                // cleared before the broadcast, so a result from an earlier selection cannot end
                // this wait at once.
                isWrongData = false;
                String applicationName = "";
                LogManager.printLog("d", tag, "AID应用选择："
                        + Utils.bytesToHexString(res, ret - 2));
                // Hex of the reply without its status word. The first 10 characters (five bytes)
                // are skipped and the rest is broadcast as the application list, so a 9-byte
                // payload sends its last 8 hex characters. A payload of five bytes or fewer
                // broadcasts an empty string.
                String resultData = Utils.bytesToHexString(res, ret - 2);
                if (resultData != null && resultData.length() > 10) {
                    applicationName = resultData.substring(10);
                }
                /**
                 * 发送广播，通知用户选择应用
                 */
                sendBroadCast("APPLICATIONSELECTION", applicationName);
                // 最多等待100秒
                long start = System.currentTimeMillis();
                // Polls every 50 ms for ICApplicationSelection, which sets selectedICApplication
                // or isWrongData, or for cancel(). On each pass the checks run in the order
                // selected, wrong data, cancelled, and the first match wins.
                while (true) {

                    // 判断选取号码是否正确，正确直接break
                    if (selectedICApplication) {
                        break;
                    }
                    // 输入的AID数据有误，终止交易
                    else if (isWrongData) {
                        // cancel() is called to stop the device-side flow. It also sets isCancel,
                        // which stays true until the next swipe or PIN call clears it.
                        errorCode = "0013";
                        cancel();
                        decodeData.put("errorCode", errorCode);
                        return decodeData;
                    } else if (isCancel) {
                        // A cancel during the wait returns 0011 without clearing isCancel, unlike
                        // the failed-exchange path above.
                        errorCode = "0011";
                        decodeData.put("errorCode", errorCode);
                        return decodeData;
                    } else {
                        try {
                            Thread.sleep(50);
                            long stop = System.currentTimeMillis();
                            // Elapsed time is measured from before the first poll, so the limit
                            // covers the whole wait; going past it returns 8004.
                            if (stop - start > 100000) {
                                errorCode = "8004";
                                decodeData.put("errorCode", errorCode);
                                return decodeData;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt does not end the wait directly: it sets isCancel, so
                            // the next pass returns 0011.
                            isCancel = true;
                        }
                    }
                }

                // 如果检测到 选择了
                if (selectedICApplication) {
                    // Fixed five-byte header. Byte 4 is set to the byte length of the converted
                    // ICApplicationTag, and the tag bytes follow the header.
                    byte[] cmd_head = GPMethods.str2bytes("F05D000000");
                    byte[] cmd_content = GPMethods.str2bytes(ICApplicationTag);
                    /**
                     * 设置长度域
                     */
                    cmd_head[4] = (byte) cmd_content.length;

                    /**
                     * 拼接交易报文
                     */
                    byte[] cmd_send = new byte[cmd_head.length
                            + cmd_content.length];
                    System.arraycopy(cmd_head, 0, cmd_send, 0, cmd_head.length);
                    System.arraycopy(cmd_content, 0, cmd_send, cmd_head.length,
                            cmd_content.length);

                    /**
                     * 调用sdk接口，进行文交易
                     */
                    response = new byte[1000];
                    // Second exchange with the chosen application. Failures are handled the same
                    // way as for the first exchange, including the 300 ms pause and the choice
                    // between 0011 and 0010.
                    ret = transcommand(cmd_send, cmd_send.length, response, 5000);
                    if (ret < 2) {
                        CustomLog.e(tag, "error occurs,ret=" + ret);
                        LogManager.printLog("d", tag, "error occurs,ret=" + ret);
                        Log.e(tag, "error occurs,ret=" + ret);

                        if (ret == -3) {
                            CustomLog.d(tag, "command interaction timeout!");
                            LogManager.printLog("d", tag,
                                    "command interaction timeout!");
                            sendBroadCast("ERROR_SWIPECARD",
                                    "interaction timeout");
                        }

                        Thread.currentThread().sleep(SLEEP_TIME);
                        Log.e(tag, "isCancel = " + isCancel);

                        if (isCancel) {
                            errorCode = "0011";
                            isCancel = false;
                        } else {
                            errorCode = "0010";
                            isCancel = false;
                        }

                        decodeData.put("errorCode", errorCode);
                        return decodeData;
                    }

                    // res and ret now describe the second reply, so the status check and card
                    // decoding below use it instead of the 0x85 0x21 reply.
                    res = new byte[ret];
                    System.arraycopy(response, 0, res, 0, ret);
                }
            }

            // On status 0x90 0x00, byte 0 of the reply is the card type and bytes 1 to ret-3 are
            // the card data; the last two bytes are the status word.
            if ((res[ret - 2] & 0xff) == 0x90 && (res[ret - 1] & 0xff) == 0x00) {
                // ret - 3 removes the type byte and the status word. A reply of only the status
                // word (ret == 2) gives a negative size, which throws and ends as errorCode 0012.
                byte[] cardInfo = new byte[ret - 3];
                if (cardInfo.length == 0) {
                    // If the reply is the type byte plus 9000 and nothing else, type 0x01 reports
                    // 9001 and any other type reports 9002. P2 is set to 0x42 or 0x44 for the next
                    // swipe only.
                    if ((res[0] & 0xff) == 0x01) {
                        errorCode = "9001";
                        TYDeviceParams.setSwipeCardP2((byte) 0x42);
                    } else {
                        errorCode = "9002";
                        TYDeviceParams.setSwipeCardP2((byte) 0x44);
                    }

                    decodeData.put("errorCode", errorCode);
                    return decodeData;
                } else {
                    System.arraycopy(res, 1, cardInfo, 0, ret - 3);
                }

                LogManager.printLog("d", tag, "check card type is " + res[0]);

                String offlineState = "unOffline";

                // Type 0x00 is returned as cardType 00 with track fields; the parser is given tags
                // 1 to 10.
                if ((res[0] & 0xff) == 0x00) {
                    byte[] tags = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
                            10 };
                    TLVParser tlvParser = new TLVParser(tags);

                    // getTLVs is used here, whereas types 0x01 and 0x02 use getTLVsForReadCard.
                    TLV[] tlvs = tlvParser.getTLVs(cardInfo);

                    String cardNumber = "";
                    // No tag is mapped to cardholderName in this branch, so it is returned as an
                    // empty string.
                    String cardholderName = "";
                    String expiryDate = "";
                    String serviceCode = "";
                    String encTrack1Ex = "";
                    String encTrack2Ex = "";
                    String encTrack3Ex = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String dukptKsn = "";

                    // Fewer than four TLVs, or a null result, only logs. The map is still returned
                    // with errorCode 9000 and every field empty, and offlineState keeps unOffline.
                    if (tlvs != null && tlvs.length >= 4) {
                        for (int i = 0; i < tlvs.length; i++) {
                            String currentData = null;
                            if (tlvs[i].getData() != null
                                    && tlvs[i].getData().length != 0) {
                                currentData = Utils.bytesToHexString(
                                        tlvs[i].getData(), tlvs[i].getData().length);

                                // The configured batch-flow tag is checked before the switch. If
                                // it equals one of the numbered tags, say 0x01, that TLV fills
                                // batchFlowNum and never reaches its case.
                                if (Integer.valueOf(tlvs[i].getTag()).intValue() == TYDeviceParams
                                        .getBatchflowTag()) {
                                    batchFlowNum = currentData;
                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    continue;
                                }

                                switch (Integer.valueOf(tlvs[i].getTag())) {
                                case 0x01:
                                    cardNumber = currentData;
                                    // If a lowercase f appears anywhere after the first character,
                                    // the last character is dropped, so "1234567890123f" becomes
                                    // "1234567890123". Only the last character is removed,
                                    // wherever the f was found.
                                    if (cardNumber.indexOf("f") > 0) {
                                        cardNumber = cardNumber.substring(0,
                                                cardNumber.length() - 1);
                                    }

                                    CustomLog.d(tag, "checkCard cardNumber:"
                                            + maskCardNumber(cardNumber));
                                    LogManager.printLog("d", tag,
                                            "checkCard cardNumber:" + maskCardNumber(cardNumber));
                                    break;
                                case 0x02:
                                    encTrack2Ex = currentData;
                                    // Track 2 loses a trailing f only when TYDeviceParams reports
                                    // enc track type 0x01; other types keep the hex exactly as
                                    // received.
                                    if (TYDeviceParams.getEncTrackType() == 0x01
                                            && encTrack2Ex.endsWith("f")) {
                                        encTrack2Ex = encTrack2Ex
                                                .substring(
                                                        0,
                                                        encTrack2Ex.length() - 1);
                                    }

                                    CustomLog.d(tag, "checkCard encTrack2Ex:"
                                            + maskCardNumber(encTrack2Ex));
                                    LogManager.printLog("d", tag,
                                            "checkCard encTrack2Ex:"
                                                    + maskCardNumber(encTrack2Ex));
                                    break;
                                case 0x03:
                                    encTrack3Ex = currentData;
                                    // Track 3 follows the same trailing-f rule as track 2.
                                    if (TYDeviceParams.getEncTrackType() == 0x01
                                            && encTrack3Ex.endsWith("f")) {
                                        encTrack3Ex = encTrack3Ex
                                                .substring(
                                                        0,
                                                        encTrack3Ex.length() - 1);
                                    }

                                    CustomLog.d(tag, "checkCard encTrack3Ex:"
                                            + maskCardNumber(encTrack3Ex));
                                    LogManager.printLog("d", tag,
                                            "checkCard encTrack3Ex:"
                                                    + maskCardNumber(encTrack3Ex));
                                    break;
                                case 0x04:
                                    expiryDate = currentData;

                                    CustomLog.d(tag, "checkCard expiryDate:"
                                            + maskCardNumber(expiryDate));
                                    LogManager.printLog("d", tag,
                                            "checkCard expiryDate:" + maskCardNumber(expiryDate));
                                    break;
                                case 0x05:
                                    serviceCode = currentData;

                                    CustomLog.d(tag, "checkCard serviceCode:"
                                            + maskCardNumber(serviceCode));
                                    LogManager.printLog("d", tag,
                                            "checkCard serviceCode:"
                                                    + maskCardNumber(serviceCode));
                                    break;
                                case 0x06:
                                    randomNum = currentData;

                                    CustomLog.d(tag, "checkCard randomNum:"
                                            + randomNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard randomNum:" + randomNum);
                                    break;
                                case 0x07:
                                    batchFlowNum = currentData;

                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    break;
                                case 0x08:
                                    encTrack1Ex = currentData;

                                    // With enc track type 0x01, the hex of track 1 is turned back
                                    // into bytes and each byte into one char, so "4142" becomes
                                    // "AB". A byte above 0x7F becomes a char in the U+FF80 to
                                    // U+FFFF range, because the cast sign-extends.
                                    if (TYDeviceParams.getEncTrackType() == 0x01
                                            && encTrack1Ex != null) {
                                        byte[] encTrack1ExByte = GPMethods
                                                .str2bytes(encTrack1Ex);
                                        StringBuffer sb = new StringBuffer();
                                        for (int m = 0; m < encTrack1ExByte.length; m++) {
                                            sb.append((char) encTrack1ExByte[m]);
                                        }
                                        encTrack1Ex = sb.toString();
                                    }

                                    CustomLog.d(tag, "checkCard encTrack1Ex:"
                                            + maskCardNumber(encTrack1Ex));
                                    LogManager.printLog("d", tag,
                                            "checkCard encTrack1Ex:"
                                                    + maskCardNumber(encTrack1Ex));
                                    break;
                                case 0x09:
                                    // offlineState is declared once before the type branches, so
                                    // each branch starts from unOffline and overwrites it only
                                    // when tag 0x09 carries data.
                                    offlineState = currentData;
                                    CustomLog.d(tag, "checkCard offlineState:"
                                            + offlineState);
                                    LogManager.printLog("d", tag,
                                            "checkCard offlineState:"
                                                    + offlineState);
                                    break;
                                case 0x0a:
                                    dukptKsn = currentData;
                                    CustomLog.d(tag, "checkCard dukptKsn:"
                                            + dukptKsn);
                                    LogManager.printLog("d", tag,
                                            "checkCard dukptKsn:" + dukptKsn);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    } else {
                        CustomLog.d(tag, "track data back is not enough！");
                        LogManager.printLog("d", tag,
                                "track data back is not enough,tlv len is "
                                        + (tlvs == null ? 0 : tlvs.length));
                    }

                    // The type 0x00 result reuses decodeData; icData and cardSeqNum are not part
                    // of it.
                    decodeData.put("errorCode", errorCode);
                    decodeData.put("cardType", "00");
                    decodeData.put("cardNumber", cardNumber);
                    decodeData.put("cardholderName", cardholderName);
                    decodeData.put("expiryDate", expiryDate);
                    decodeData.put("serviceCode", serviceCode);
                    decodeData.put("encTrack1Ex", encTrack1Ex);
                    decodeData.put("encTrack2Ex", encTrack2Ex);
                    decodeData.put("encTrack3Ex", encTrack3Ex);
                    decodeData.put("randomNum", randomNum);
                    decodeData.put("batchFlowNum", batchFlowNum);
                    decodeData.put("offlineState", offlineState);
                    decodeData.put("dukptKsn", dukptKsn);
                    return decodeData;
                } else if ((res[0] & 0xff) == 0x01) {
                    // Type 0x01 is returned as cardType 01. The parser adds tags 11, 12 and 0x99
                    // to the set used for type 0x00.
                    HashMap<String, String> data = new HashMap<String, String>();
                    byte[] tags = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
                            10, 11, 12, (byte) 0x99 };
                    TLVParser tlvParser = new TLVParser(tags);

                    TLV[] tlvs = tlvParser.getTLVsForReadCard(cardInfo);

                    String cardSeqNum = "";
                    String cardNumber = "";
                    String icData = "";
                    String encTrack2Ex = "";
                    String expiryDate = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String dukptKsn = "";
                    String signTicketInfo = "";

                    if (tlvs != null && tlvs.length >= 4) {
                        for (int i = 0; i < tlvs.length; i++) {
                            String currentData = null;
                            if (tlvs[i].getData() != null
                                    && tlvs[i].getData().length != 0) {
                                currentData = Utils.bytesToHexString(
                                        tlvs[i].getData(), tlvs[i].getData().length);

                                if (Integer.valueOf(tlvs[i].getTag()).intValue() == TYDeviceParams
                                        .getBatchflowTag()) {
                                    batchFlowNum = currentData;
                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    continue;
                                }

                                // In this branch tags 0x08, 0x0b and 0x0c fall to default, so
                                // their data is dropped.
                                switch (Integer.valueOf(tlvs[i].getTag())) {
                                case 0x01:
                                    // Tag meanings differ from type 0x00: here 0x01 is the card
                                    // sequence number and 0x02 the card number.
                                    cardSeqNum = currentData;

                                    CustomLog.d(tag, "checkCard cardSeqNum:"
                                            + cardSeqNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard cardSeqNum:" + cardSeqNum);
                                    break;
                                case 0x02:
                                    cardNumber = currentData;
                                    if (cardNumber.indexOf("f") > 0) {
                                        cardNumber = cardNumber.substring(0,
                                                cardNumber.length() - 1);
                                    }

                                    CustomLog.d(tag, "checkCard cardNumber:"
                                            + maskCardNumber(cardNumber));
                                    LogManager.printLog("d", tag,
                                            "checkCard cardNumber:" + maskCardNumber(cardNumber));
                                    break;
                                case 0x03:
                                    // icData is upper-cased; the other hex fields keep whatever
                                    // case Utils.bytesToHexString produced.
                                    icData = currentData.toUpperCase(Locale
                                            .getDefault());

                                    CustomLog.d(tag, "checkCard icData:"
                                            + maskCardNumber(icData));
                                    LogManager.printLog("d", tag,
                                            "checkCard icData:" + maskCardNumber(icData));
                                    break;
                                case 0x04:
                                    encTrack2Ex = currentData;
                                    CustomLog.d(tag, "checkCard encTrack2Ex:"
                                            + maskCardNumber(encTrack2Ex));
                                    LogManager.printLog("d", tag,
                                            "checkCard encTrack2Ex:"
                                                    + maskCardNumber(encTrack2Ex));
                                    break;
                                case 0x05:
                                    expiryDate = currentData;

                                    CustomLog.d(tag, "checkCard expiryDate:"
                                            + maskCardNumber(expiryDate));
                                    LogManager.printLog("d", tag,
                                            "checkCard expiryDate:" + maskCardNumber(expiryDate));
                                    break;
                                case 0x06:
                                    randomNum = currentData;

                                    CustomLog.d(tag, "checkCard randomNum:"
                                            + randomNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard randomNum:" + randomNum);
                                    break;
                                case 0x07:
                                    batchFlowNum = currentData;

                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    break;
                                case 0x09:
                                    offlineState = currentData;
                                    CustomLog.d(tag, "checkCard offlineState:"
                                            + offlineState);
                                    LogManager.printLog("d", tag,
                                            "checkCard offlineState:"
                                                    + offlineState);
                                    break;
                                case 0x0a:
                                    dukptKsn = currentData;
                                    CustomLog.d(tag, "checkCard dukptKsn:"
                                            + dukptKsn);
                                    LogManager.printLog("d", tag,
                                            "checkCard dukptKsn:" + dukptKsn);
                                    break;
                                // The label is (int)(byte)0x99, which is -103, so it matches a tag
                                // that reaches the switch sign-extended from a byte rather than as
                                // 153.
                                case (int) (byte) 0x99:
                                    signTicketInfo = currentData;
                                    CustomLog.d(tag, "checkCard signTicketInfo:"
                                            + signTicketInfo);
                                    LogManager.printLog("d", tag,
                                            "checkCard signTicketInfo:"
                                                    + signTicketInfo);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    } else {
                        CustomLog.d(tag, "IC card data back is not enough！");
                        LogManager.printLog("d", tag,
                                "IC card data back is not enough,tlv len is "
                                        + (tlvs == null ? 0 : tlvs.length));
                    }

                    // Type 0x01 returns signTicketInfo, icData and cardSeqNum, but no track 1,
                    // track 3 or service code.
                    data.put("errorCode", errorCode);
                    data.put("cardType", "01");
                    data.put("cardSeqNum", cardSeqNum);
                    data.put("cardNumber", cardNumber);
                    data.put("icData", icData);
                    data.put("encTrack2Ex", encTrack2Ex);
                    data.put("expiryDate", expiryDate);
                    data.put("randomNum", randomNum);
                    data.put("batchFlowNum", batchFlowNum);
                    data.put("signTicketInfo", signTicketInfo);
                    data.put("offlineState", offlineState);
                    data.put("dukptKsn", dukptKsn);
                    return data;
                } else if ((res[0] & 0xff) == 0x02) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    byte[] tags = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
                            10, 11, 12, (byte) 0x99 };
                    TLVParser tlvParser = new TLVParser(tags);
                    TLV[] tlvs = tlvParser.getTLVsForReadCard(cardInfo);
                    String cardSeqNum = "";
                    String cardNumber = "";
                    String icData = "";
                    String encTrack2Ex = "";
                    String expiryDate = "";
                    String randomNum = "";
                    String batchFlowNum = "";
                    String isSignAndPin = "";
                    String dukptKsn = "";
                    String signTicketInfo = "";
                    if (tlvs != null && tlvs.length >= 4) {
                        for (int i = 0; i < tlvs.length; i++) {
                            String currentData = null;
                            if (tlvs[i].getData() != null
                                    && tlvs[i].getData().length != 0) {
                                currentData = Utils.bytesToHexString(
                                        tlvs[i].getData(), tlvs[i].getData().length);
                                if (Integer.valueOf(tlvs[i].getTag()).intValue() == TYDeviceParams
                                        .getBatchflowTag()) {
                                    batchFlowNum = currentData;
                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    continue;
                                }
                                switch (Integer.valueOf(tlvs[i].getTag())) {
                                case 0x01:
                                    cardSeqNum = currentData;
                                    CustomLog.d(tag, "checkCard cardSeqNum:"
                                            + cardSeqNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard cardSeqNum:" + cardSeqNum);
                                    break;
                                case 0x02:
                                    cardNumber = currentData;
                                    if (cardNumber.indexOf("f") > 0) {
                                        cardNumber = cardNumber.substring(0,
                                                cardNumber.length() - 1);
                                    }
                                    CustomLog.d(tag, "checkCard cardNumber:"
                                            + maskCardNumber(cardNumber));
                                    LogManager.printLog("d", tag,
                                            "checkCard cardNumber:" + maskCardNumber(cardNumber));
                                    break;
                                case 0x03:
                                    icData = currentData.toUpperCase(Locale
                                            .getDefault());
                                    CustomLog.d(tag, "checkCard icData:"
                                            + maskCardNumber(icData));
                                    LogManager.printLog("d", tag,
                                            "checkCard icData:" + maskCardNumber(icData));
                                    break;
                                case 0x04:
                                    encTrack2Ex = currentData;
                                    CustomLog.d(tag, "checkCard encTrack2Ex:"
                                            + maskCardNumber(encTrack2Ex));
                                    LogManager.printLog("d", tag,
                                            "checkCard encTrack2Ex:"
                                                    + maskCardNumber(encTrack2Ex));
                                    break;
                                case 0x05:
                                    expiryDate = currentData;
                                    CustomLog.d(tag, "checkCard expiryDate:"
                                            + maskCardNumber(expiryDate));
                                    LogManager.printLog("d", tag,
                                            "checkCard expiryDate:" + maskCardNumber(expiryDate));
                                    break;
                                case 0x06:
                                    randomNum = currentData;
                                    CustomLog.d(tag, "checkCard randomNum:"
                                            + randomNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard randomNum:" + randomNum);
                                    break;
                                case 0x07:
                                    batchFlowNum = currentData;
                                    CustomLog.d(tag, "checkCard batchFlowNum:"
                                            + batchFlowNum);
                                    LogManager.printLog("d", tag,
                                            "checkCard batchFlowNum:"
                                                    + batchFlowNum);
                                    break;
                                case 0x09:
                                    offlineState = currentData;
                                    CustomLog.d(tag, "checkCard offlineState:"
                                            + offlineState);
                                    LogManager.printLog("d", tag,
                                            "checkCard offlineState:"
                                                    + offlineState);
                                    break;
                                case 0x0a:
                                    dukptKsn = currentData;
                                    CustomLog.d(tag, "checkCard dukptKsn:"
                                            + dukptKsn);
                                    LogManager.printLog("d", tag,
                                            "checkCard dukptKsn:" + dukptKsn);
                                    break;
                                // Tag 0x08 carries meaning only in this branch; it is returned
                                // under isSignAndPin.
                                case 0x08:
                                    isSignAndPin = currentData;
                                    CustomLog.d(tag, "checkCard isSignAndPin:"
                                            + isSignAndPin);
                                    LogManager.printLog("d", tag,
                                            "checkCard isSignAndPin:"
                                                    + isSignAndPin);
                                    break;
                                case (int) (byte) 0x99:
                                    signTicketInfo = currentData;
                                    CustomLog.d(tag, "checkCard signTicketInfo:"
                                            + signTicketInfo);
                                    LogManager.printLog("d", tag,
                                            "checkCard signTicketInfo:"
                                                    + signTicketInfo);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    } else {
                        CustomLog.d(tag, "IC card data back is not enough！");
                        LogManager.printLog("d", tag,
                                "IC card data back is not enough,tlv len is "
                                        + (tlvs == null ? 0 : tlvs.length));
                    }
                    data.put("errorCode", errorCode);
                    data.put("cardType", "02");
                    data.put("cardSeqNum", cardSeqNum);
                    data.put("cardNumber", cardNumber);
                    data.put("icData", icData);
                    data.put("encTrack2Ex", encTrack2Ex);
                    data.put("expiryDate", expiryDate);
                    data.put("randomNum", randomNum);
                    data.put("batchFlowNum", batchFlowNum);
                    data.put("signTicketInfo", signTicketInfo);
                    data.put("offlineState", offlineState);
                    data.put("dukptKsn", dukptKsn);
                    data.put("isSignAndPin", isSignAndPin);
                    return data;
                }
            } else {
                // Any other status, including 0x85 0x21 in the second reply after a selection,
                // becomes errorCode as four hex digits of the status bytes and is broadcast as
                // ERROR_SWIPECARD.
                CustomLog.d(tag, "failed fetching card information");
                errorCode = GPMethods.bytesToHexString(new byte[] {
                        res[ret - 2], res[ret - 1] });
                decodeData.put("errorCode", errorCode);
                // For status 85 10, the bytes before the status word are added as limitAmt in hex.
                // For example, the reply 00 00 00 01 00 00 85 10 gives limitAmt 000001000000 and
                // errorCode 8510.
                if ("8510".equals(errorCode)) {
                    decodeData.put("limitAmt", Utils.bytesToHexString(res,
                            ret - 2));
                }
                LogManager.printLog("d", tag,
                        "failed fetching card information error code is "
                                + errorCode);
                sendBroadCast("ERROR_SWIPECARD", errorCode);
            }
        } catch (Exception e) {
            CustomLog.e(tag, "error occurs trying to get swipe card Information.");
            LogManager.printLog("d", tag,
                    "error occurs trying to get swipe card Information.");
            e.printStackTrace();

            // Any exception after the connection check ends as 0012 with an execute error
            // broadcast. This includes array errors from short replies and interrupts during the
            // sleeps.
            errorCode = "0012";
            decodeData.put("errorCode", errorCode);
            sendBroadCast("ERROR_SWIPECARD", "execute error");
        }
        // Reached after a failure status, or when a 9000 reply has an unknown type byte; in the
        // second case decodeData is still empty.
        return decodeData;
    }

    /**
     * Marks the running swipe or PIN entry as cancelled, so it returns 0011 / 0021.
     */
    @Override
    public boolean cancel() {
        // The flag is set before super.cancel() runs, so a swipe or PIN call whose exchange ends
        // because of that cancel already sees it. Because the flag is static, it affects calls on
        // any instance.
        isCancel = true;
        return super.cancel();
    }

    /**
     * 检查Pin输入是否启动
     * 
     * @return boolean类型 设备返回9000则返回true，否则返回false
     */
    public boolean startEncPinblock() {
        // Sends the START_PIN template unchanged, with no connection check. Returns true only for
        // a reply ending 0x90 0x00, and false for a failed exchange, any other status or any
        // exception.
        CustomLog.recordTrace(tag, "startEncPinblock invoked");
        try {
            byte[] cmd_head = GPMethods.str2bytes(cmdProvider
                    .getCommand("START_PIN"));
            byte[] response = new byte[300];
            CustomLog.i(tag, "prepare to start pin");
            int ret = transcommand(cmd_head, cmd_head.length, response, 3000);
            if (ret < 2) {
                CustomLog.e(tag, "failed startEncPinblock :ret < 2");
                return false;
            }
            // Only the status word is read; any data bytes before it are ignored.
            if ((response[ret - 2] & 0xff) == 0x90
                    && (response[ret - 1] & 0xff) == 0x00) {
                return true;
            } else {
                CustomLog.e(tag, "failed startEncPinblock : not 9000");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(tag, "failed startEncPinblock : exception");
            return false;
        }
    }

    /**
     * Pin的输入
     * 
     * @return int 8005：取消 8004：超时 9000：确认 -1：其他情况或执行错误
     */
    public int inputtingPinblock(IDeviceDelegate delegate) {
        // Polls the device with the same INPUTTING_PIN command until it reports a final state.
        // Each 0x89 0x00 progress reply is passed to delegate and polling continues. 0x80 0x05,
        // 0x80 0x04 and 0x90 0x00 end the call with 8005, 8004 and 9000 after notifying delegate.
        // Anything else, a failed exchange or an exception returns -1. The loop has no time limit
        // of its own and does not read isCancel.
        CustomLog.recordTrace(tag, "inputtingPinblock invoked");

        byte[] cmd_head = GPMethods.str2bytes(cmdProvider
                .getCommand("INPUTTING_PIN"));

        try {
            byte[] response;
            HashMap<String, String> resultMap;
            // A new buffer and map are made on each pass, so each delegate call gets its own map.
            while (true) {
                response = new byte[300];
                resultMap = new HashMap<String, String>();

                int ret = transcommand(cmd_head, cmd_head.length, response, 3000);
                // 交互失败则结束
                if (ret < 2) {
                    return -1;
                }

                // Replies whose status word is not 0x90 0x00 are neither reported nor counted; the
                // loop just sends the command again. With ret == 2 the first two bytes are the
                // status word itself, so a bare 90 00 reply is taken as confirm and returns 9000.
                if ((response[ret - 2] & 0xff) == 0x90
                        && (response[ret - 1] & 0xff) == 0x00) {
                    // 设备返回正在输入东西
                    if ((response[0] & 0xff) == 0x89
                            && (response[1] & 0xff) == 0x00) {
                        resultMap.put("statusCode", "8900");
                        // count is byte 2 as a signed decimal, so 0x04 gives "4"; a byte above
                        // 0x7F reads as negative.
                        resultMap.put("count", String.valueOf(response[2]));
                        if (delegate != null) {
                            delegate.onPinBlockEntered(resultMap);
                        }
                    }
                    // 取消
                    else if ((response[0] & 0xff) == 0x80
                            && (response[1] & 0xff) == 0x05) {
                        CustomLog.recordTrace(tag, "inputtingPinblock cancel");
                        resultMap.put("statusCode", "8005");
                        if (delegate != null) {
                            delegate.onPinBlockEntered(resultMap);
                        }
                        return 8005;
                    }
                    // 超时
                    else if ((response[0] & 0xff) == 0x80
                            && (response[1] & 0xff) == 0x04) {
                        CustomLog.recordTrace(tag, "inputtingPinblock timeout");
                        resultMap.put("statusCode", "8004");
                        if (delegate != null) {
                            delegate.onPinBlockEntered(resultMap);
                        }
                        return 8004;
                    }
                    // 设备返回确定
                    else if ((response[0] & 0xff) == 0x90
                            && (response[1] & 0xff) == 0x00) {
                        CustomLog.recordTrace(tag, "inputtingPinblock confirm");
                        resultMap.put("statusCode", "9000");
                        if (delegate != null) {
                            delegate.onPinBlockEntered(resultMap);
                        }
                        return 9000;
                    }
                    // 其他情况
                    else {
                        // A 9000 reply whose first bytes match none of the four cases ends the
                        // loop with -1, without calling delegate.
                        CustomLog.recordTrace(tag, "inputtingPinblock other");
                        return -1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取加密PIN
     * 
     * @param pin 16进制16进制ASCII字符
     * @param mode 00 有主帐号加密 01 无主帐号加密
     * @param otherParams otheris nullable.in some case,needn't input any
     *            otherParams,in othe case,you need to follow the following.
     *            firstly: input pin timeout.if TYDeviceParams
     *            .getInputPinTimeoutLen() is larger than 0,then secondaly: if
     *            TYDeviceParams.getInputPinRandomLen() is larger than 0,then
     *            input random number.use one value of Object[] otherParams to
     *            input pin timeout and another to input random,if
     *            TYDeviceParams.getInputPinTimeoutLen() and
     *            TYDeviceParams.getInputPinRandomLen() are both larger than 0.
     *            input pin timeout type byte,input ramdom type String or
     *            byte[].input pin timeout will be put at the prior place and
     *            then random.
     * @return HashMap<String, String>: key encPinblock 加密Pin值，键名为“encPinblock”
     *         generalRandom 随机数，键名为“generalRandom”
     *         pinErrorCode 错误码，键名为“pinErrorCode”，值为十六进制16进制ascii字符 9000：输入成功
     *         0020 命令交互错误 0021 用户取消 0022 执行错误 其他为设备返回的状态码
     */
    @Override
    public HashMap<String, String> getEncPinblock(String pin, byte mode,
            Object... otherParams) {
        // Logs the whole result map, which is printed as null when doGetEncPinblock returned null.
        CustomLog.recordTrace(tag, "getEncPinblock invoked");
        HashMap<String, String> result = doGetEncPinblock(pin, mode, otherParams);
        CustomLog.d(tag, "result:" + result);
        CustomLog.recordTrace(tag, "getEncPinblock invoked over");
        return result;
    }

    /**
     * Returns null when no device is connected, when an audio device gets a missing or
     * wrong-length pin, or when otherParams do not match TYDeviceParams. Otherwise it returns a
     * map with encPinblock, generalRandom and pinErrorCode, where 9000 is left in place on
     * success. The command is built differently for audio and Bluetooth devices.
     */
    private HashMap<String, String> doGetEncPinblock(String pin, byte mode,
            Object... otherParams) {

        HashMap<String, String> resultMap = new HashMap<String, String>();
        isCancel = false;
        try {
            LogManager.printLog("d", tag, "prepare to get enc pinblock");
            LogManager.printLog("d", tag, "get enc pinblock pin length is "
                    + (pin == null ? 0 : pin.length()));
            LogManager.printLog("d", tag, "get enc pinblock mode is "
                    + GPMethods.bytesToHexString(new byte[] { mode }));

            if (!isDeviceConnected()) {
                CustomLog.e(tag, "failed:no connection avaliable");
                LogManager.printLog("d", tag, "failed:no connection avaliable");
                return null;
            }

            // Defaults are set before any exchange. A device type that is neither audio nor
            // Bluetooth sends nothing and returns this map as it is, with pinErrorCode 9000 and
            // empty values.
            resultMap.put("encPinblock", "");
            resultMap.put("generalRandom", "");
            resultMap.put("pinErrorCode", "9000");

            // Audio devices need the pin block itself: exactly 16 characters after trimming, sent
            // as data after the INPUT_AUDIOPIN header. otherParams are not read in this branch.
            if (getDeviceType() == TYDeviceType.AUDIO_DEVICE) {
                if (pin == null || pin.trim().length() == 0) {
                    CustomLog.e(tag, "failed:no pin input detected");
                    return null;
                } else {
                    if (pin.trim().length() == 16) {
                        // An unknown mode is only logged; it is still written into the command.
                        if (mode == 0x00) {
                            CustomLog.i(tag, "style:encryption with pin");
                        } else if (mode == 0x01) {
                            CustomLog.i(tag, "style:encryption without pin");
                        } else {
                            CustomLog
                                    .e(tag,
                                            "unknown encryption mode,currently only support 0x00 and 0x01");
                        }

                        byte[] srcData = GPMethods.str2bytes(pin);

                        byte[] cmd_head = GPMethods.str2bytes(cmdProvider
                                .getCommand("INPUT_AUDIOPIN"));
                        // Header byte 2 carries the mode. Header byte 4 is not rewritten, so the
                        // template's own value goes out with the pin bytes.
                        cmd_head[2] = mode;

                        byte[] cmd_send = new byte[cmd_head.length
                                + srcData.length];
                        System.arraycopy(cmd_head, 0, cmd_send, 0,
                                cmd_head.length);
                        System.arraycopy(srcData, 0, cmd_send, cmd_head.length,
                                srcData.length);

                        byte[] response = new byte[300];
                        CustomLog.i(tag, "prepare to get audio pin");
                        int ret = transcommand(cmd_send, cmd_send.length,
                                response, 3000);
                        String encPinblock = null;
                        // On the audio path a failed exchange is always reported as 0020. There is
                        // no pause and isCancel is not checked, unlike the Bluetooth path.
                        if (ret < 2) {
                            CustomLog.e(tag, "failed fetching pinblock");

                            if (ret == -3) {
                                CustomLog.d(tag, "command interaction timeout!");
                                sendBroadCast("ERROR_GETENCPINBLOCK",
                                        "interaction timeout");
                            }

                            resultMap.put("pinErrorCode", "0020");
                            return resultMap;
                        }
                        if ((response[ret - 2] & 0xff) == 0x90
                                && (response[ret - 1] & 0xff) == 0x00) {
                            // Every data byte before the status word becomes encPinblock in hex;
                            // unlike the Bluetooth path, nothing is split off into generalRandom.
                            encPinblock = Utils.bytesToHexString(
                                    response, ret - 2);

                            if (encPinblock == null
                                    || encPinblock.trim().length() == 0) {
                                encPinblock = "";
                            }
                            CustomLog.i(tag, "encPinblock:" + encPinblock);

                            resultMap.put("encPinblock", encPinblock);
                            return resultMap;
                        } else {
                            // A non-9000 status is returned as four hex digits in pinErrorCode and
                            // broadcast as ERROR_GETENCPINBLOCK.
                            resultMap
                                    .put("pinErrorCode",
                                            GPMethods.bytesToHexString(new byte[] {
                                                    response[ret - 2],
                                                    response[ret - 1] }));
                            sendBroadCast(
                                    "ERROR_GETENCPINBLOCK",
                                    GPMethods.bytesToHexString(new byte[] {
                                            response[ret - 2],
                                            response[ret - 1] }));
                            return resultMap;
                        }
                    } else {
                        CustomLog.e(tag, "failed:length error");
                        return null;
                    }
                }
            } else if (getDeviceType() == TYDeviceType.BT_DEVICE) {
                // A 16-character pin selects GETPIN_WITHPINBLOCK and is sent as data. Any other
                // pin, null included, selects INPUT_PIN and sends no pin bytes.
                byte[] cmd_getPin = null;
                if (pin != null && pin.trim().length() == 16) {
                    cmd_getPin = GPMethods.str2bytes(cmdProvider
                            .getCommand("GETPIN_WITHPINBLOCK"));
                } else {
                    cmd_getPin = GPMethods.str2bytes(cmdProvider
                            .getCommand("INPUT_PIN"));
                }

                // The mode goes into header byte 2 before the header is copied into cmd. As on the
                // audio path, an unknown mode is only logged.
                cmd_getPin[2] = mode;

                if (mode == 0x00) {
                    CustomLog.i(tag, "style:encryption with pin");
                } else if (mode == 0x01) {
                    CustomLog.i(tag, "style:encryption without pin");
                } else {
                    CustomLog.e(tag,
                            "unknown encryption mode,currently only support 0x00 and 0x01");
                }

                // Variable data in send order: pin block (when 16 characters), PIN timeout byte,
                // random number. It is kept as hex text and converted once at the end.
                StringBuffer variableParams = new StringBuffer();
                if (pin != null && pin.trim().length() == 16) {
                    variableParams.append(pin);
                }

                if (otherParams != null && otherParams.length > 0) {
                    int position = 0;
                    // The timeout is optional even when configured: if otherParams is too short,
                    // it is skipped. When present it must be a Byte and is added as one byte.
                    if (TYDeviceParams.getInputPinTimeoutLen() > 0) {
                        if ((position + 1) > otherParams.length) {
                            CustomLog.d(tag, "user didn't set input pin timeout");
                            LogManager.printLog("d", tag,
                                    "user didn't set input pin timeout");
                        } else {
                            if (otherParams[position] instanceof Byte) {
                                LogManager
                                        .printLog(
                                                "d",
                                                tag,
                                                "input pin other param is "
                                                        + GPMethods
                                                                .bytesToHexString(new byte[] { ((Byte) otherParams[position])
                                                                        .byteValue() }));
                                variableParams
                                        .append(GPMethods
                                                .bytesToHexString(new byte[] { ((Byte) otherParams[position])
                                                        .byteValue() }));
                                LogManager.printLog("d", tag,
                                        "detect input pin timeout input.");
                                CustomLog
                                        .d(tag, "detect input pin timeout input.");
                                position++;
                            } else {
                                CustomLog
                                        .d(tag,
                                                "input pin timeout formate error,only byte is permitted.");
                                return null;
                            }
                        }
                    }

                    if (TYDeviceParams.getInputPinRandomLen() > 0) {
                        // Reads otherParams[position] without a length check. If only a timeout
                        // was given and a random is also required, index 1 is out of range, and
                        // the exception handler returns a map with 0022 instead of null.
                        if (otherParams[position] instanceof String) {
                            String randomNumber = (String) otherParams[position];
                            LogManager.printLog("d", tag,
                                    "input pin string random is "
                                            + randomNumber);
                            // Random validation matches the swipe path: a String must have an even
                            // trimmed length equal to twice the configured length, and a byte[]
                            // must have exactly that many bytes.
                            if (randomNumber.trim().length() % 2 != 0) {
                                CustomLog
                                        .d(tag,
                                                "input invalid:input random number length error.");
                                LogManager.printLog("d", tag,
                                        "input invalid:input random number length error.");
                                return null;
                            }

                            if (randomNumber.trim().length() != TYDeviceParams
                                    .getInputPinRandomLen() * 2) {
                                CustomLog
                                        .d(tag,
                                                "input invalid:input random number length not consistent with cmd format");
                                LogManager
                                        .printLog(
                                                "d",
                                                tag,
                                                "input invalid:input random number length not consistent with cmd format");
                                return null;
                            }

                            variableParams.append(randomNumber);
                        } else if (otherParams[position] instanceof byte[]) {
                            byte[] randomNumber = (byte[]) otherParams[position];
                            LogManager.printLog(
                                    "d",
                                    tag,
                                    "input pin byte random is "
                                            + GPMethods
                                                    .bytesToHexString(randomNumber));
                            if (randomNumber.length != TYDeviceParams
                                    .getInputPinRandomLen()) {
                                CustomLog
                                        .d(tag,
                                                "input invalid:input random number length not consistent with cmd format");
                                LogManager
                                        .printLog(
                                                "d",
                                                tag,
                                                "input invalid:input random number length not consistent with cmd format");
                                return null;
                            }
                            variableParams.append(GPMethods
                                    .bytesToHexString(randomNumber));
                        } else {
                            CustomLog
                                    .d(tag,
                                            "input random number formate error,only String and byte[] is permitted.");
                            LogManager
                                    .printLog(
                                            "d",
                                            tag,
                                            "input random number formate error,only String and byte[] is permitted.");
                            return null;
                        }

                        LogManager.printLog("d", tag,
                                "detect valid random number input.");
                        CustomLog.d(tag, "detect valid random number input.");
                        position++;
                    }
                } else {
                    // Without otherParams, a configured timeout or random length rejects the call
                    // with null before anything is sent.
                    if ((TYDeviceParams.getInputPinTimeoutLen() + TYDeviceParams
                            .getInputPinRandomLen()) > 0) {
                        CustomLog
                                .d(tag,
                                        "no random number or input pin timeout input detected.");
                        LogManager
                                .printLog(
                                        "d",
                                        tag,
                                        "no random number or input pin timeout input detected.");
                        return null;
                    }
                }

                byte[] cmd = null;
                // Sized as 5 header bytes plus the variable bytes. A 16-character pin, a timeout
                // and a 4-byte random give 8 + 1 + 4 = 13 bytes of data, so cmd is 18 bytes and
                // byte 4 is set to 13.
                cmd = new byte[5 + variableParams.length() / 2];

                System.arraycopy(cmd_getPin, 0, cmd, 0, 5);

                if (variableParams.length() != 0
                        && variableParams.length() % 2 == 0) {
                    byte[] var = GPMethods
                            .str2bytes(variableParams.toString());
                    // Byte 4 holds only the variable-data length. With no variable data, the
                    // header is sent alone with its template byte 4.
                    cmd[4] = (byte) var.length;
                    System.arraycopy(var, 0, cmd, 5, var.length);
                }

                byte[] response = new byte[300];
                int ret = transcommand(cmd, cmd.length, response, 3000);

                String encPinblock = null;

                if (ret < 2) {
                    LogManager.printLog("d", tag,
                            "failed fetching pinblock ret is " + ret);
                    CustomLog.e(tag, "failed fetching pinblock");

                    if (ret == -3) {
                        CustomLog.d(tag, "command interaction timeout!");
                        sendBroadCast("ERROR_GETENCPINBLOCK",
                                "interaction timeout");
                    }

                    // The same 300 ms pause as the swipe path comes before isCancel decides
                    // between 0021 and 0020; the flag is cleared either way.
                    Thread.currentThread().sleep(SLEEP_TIME);

                    if (isCancel) {
                        resultMap.put("pinErrorCode", "0021");
                        isCancel = false;
                        return resultMap;
                    } else {
                        resultMap.put("pinErrorCode", "0020");
                        isCancel = false;
                        return resultMap;
                    }
                }

                if ((response[ret - 2] & 0xff) == 0x90
                        && (response[ret - 1] & 0xff) == 0x00) {

                    LogManager.printLog("d", tag,
                            "get enc pinblock error code is 9000");

                    String result = Utils.bytesToHexString(
                            response, ret - 2);

                    encPinblock = "";
                    String generalRandom = "";

                    // The first 16 hex characters (8 bytes) of the data are the PIN block, and
                    // anything after them is generalRandom: 12 data bytes give 16 characters of
                    // encPinblock and 8 of generalRandom. With fewer than 8 data bytes both stay
                    // empty while pinErrorCode remains 9000.
                    if (result != null && result.trim().length() != 0) {
                        if (result.length() >= 16) {
                            encPinblock = result.substring(0, 16);
                            CustomLog.i(tag, "encPinblock:" + encPinblock);
                            LogManager.printLog("d", tag, "get enc Pinblock is "
                                    + encPinblock);

                            if (result.length() > 16) {
                                generalRandom = result.substring(16);
                                CustomLog
                                        .i(tag, "generalRandom:" + generalRandom);
                                LogManager.printLog("d", tag,
                                        "get general random is " + generalRandom);
                            }
                        }
                    }

                    resultMap.put("encPinblock", encPinblock);
                    resultMap.put("generalRandom", generalRandom);
                } else {
                    // A non-9000 status is reported as four hex digits and broadcast; encPinblock
                    // and generalRandom keep their empty defaults.
                    resultMap.put("pinErrorCode",
                            GPMethods.bytesToHexString(new byte[] {
                                    response[ret - 2], response[ret - 1] }));
                    LogManager
                            .printLog(
                                    "d",
                                    tag,
                                    "get enc pinblock error code is "
                                            + GPMethods
                                                    .bytesToHexString(new byte[] {
                                                            response[ret - 2],
                                                            response[ret - 1] }));
                    sendBroadCast(
                            "ERROR_GETENCPINBLOCK",
                            GPMethods.bytesToHexString(new byte[] {
                                    response[ret - 2], response[ret - 1] }));
                    return resultMap;
                }
            }
        } catch (Exception e) {
            CustomLog.e(tag, "error occurs trying to get pinblock");
            LogManager.printLog("d", tag,
                    "error occurs trying to get pinblock");
            e.printStackTrace();

            // An exception after the defaults were set keeps those entries and only changes
            // pinErrorCode to 0022.
            resultMap.put("pinErrorCode", "0022");
            sendBroadCast("ERROR_GETENCPINBLOCK", "execute error");
        }
        // The Bluetooth success path and the exception path both return here.
        return resultMap;
    }

    /**
     * PBOC应用选择
     * 
     * @param data
     *            应用的编号，两位十六进制字符
     */
    @Override
    public Boolean ICApplicationSelection(String data) {
        // Called while doSwipeCard waits in its selection loop. A value whose trimmed length is 2
        // is stored untrimmed in ICApplicationTag and ends the wait with that selection. Anything
        // else, null included, sets isWrongData, so the wait ends with 0013. doSwipeCard clears
        // both flags before each wait.
        if (data != null && data.trim().length() == 2 && data.trim().length() % 2 == 0) {
            ICApplicationTag = data;
            selectedICApplication = true;

            return true;
        } else {
            LogManager.printLog("d", tag, "传入数据有误:" + data);
            isWrongData = true;
            return false;
        }
    }

    /**
     * 确认交易
     * 
     * @param msg 确认信息，最长21个字符
     * @return boolean
     */
    @Override
    public boolean confirmTransaction(String... msg) {
        // Thin wrapper that adds trace logging around doConfirmTransaction.
        CustomLog.recordTrace(tag, "confirmTransaction invoked");
        boolean result = doConfirmTransaction(msg);
        CustomLog.d(tag, "result:" + result);
        CustomLog.recordTrace(tag, "confirmTransaction invoked over");
        return result;
    }

    /**
     * Sends the confirm command, optionally carrying msg[0] as GBK text; any further elements of
     * msg are ignored. Returns true only on a 0x90 0x00 reply. Every other outcome returns false,
     * with a broadcast for timeouts, non-9000 statuses and exceptions.
     */
    private boolean doConfirmTransaction(String... msg) {
        try {
            LogManager.printLog("d", tag, "prepare to confirm transaction");
            if (!isDeviceConnected()) {
                CustomLog.e(tag, "no connection avaliable");
                return false;
            }

            byte[] cmd_confirmTransac = GPMethods.str2bytes(cmdProvider
                    .getCommand("CONFIRM_TRANSACTION"));
            byte[] response = new byte[300];
            byte[] cmd = null;

            if (msg != null && msg.length > 0) {
                LogManager.printLog("d", tag,
                        "confirm transaction message is " + msg[0]);
                StringBuffer data = new StringBuffer();
                String message = msg[0];
                // The 21 limit counts characters, not encoded bytes, so a message of Chinese
                // characters, each two bytes in GBK, can carry up to 42 bytes.
                if (message == null || message.length() > 21) {
                    CustomLog.e(tag,
                            "message length is not consistent with format");
                    LogManager.printLog("d", tag,
                            "message length is not consistent with format");
                    return false;
                }
                System.out.println(str2HexStr(message));
                // GBK hex of the message, two uppercase hex characters per byte, so "OK" gives
                // "4F4B".
                data.append(str2HexStr(message));

                // cmd is the template length plus the message bytes. Only the first 5 template
                // bytes are copied, so the data starts at offset 5.
                cmd = new byte[cmd_confirmTransac.length + data.length() / 2];
                CustomLog.e(tag, "message:" + data.toString());
                System.arraycopy(cmd_confirmTransac, 0, cmd, 0, 5);

                // With a message, header byte 3 becomes 0x01 and byte 4 the message byte count, so
                // "OK" sends 0x01 and 0x02 there, followed by 4F 4B.
                if (data.length() > 0 && data.length() % 2 == 0) {
                    byte[] cmdData = GPMethods.str2bytes(data.toString());
                    System.arraycopy(cmdData, 0, cmd, 5, cmdData.length);
                    cmd[3] = 0x01;
                    cmd[4] = (byte) (cmdData.length);
                } else {
                    // An empty message string sends the header alone, with byte 3 set to 0x02.
                    if (data.length() == 0) {
                        cmd[3] = 0x02;
                    }
                }
            } else {
                // With no msg, the template is sent unchanged.
                cmd = cmd_confirmTransac;
            }

            int ret = transcommand(cmd, cmd.length, response, 3000);

            // After any confirm exchange, a pending one-shot P2 of 0x42 or 0x44 becomes 0x87. The
            // swipe path resets only 0x42 and 0x44, so 0x87 then stays set for later swipes until
            // a card-type-only reply sets 0x42 or 0x44 again.
            if (TYDeviceParams.getSwipeCardP2() == 0x42
                    || TYDeviceParams.getSwipeCardP2() == 0x44) {
                TYDeviceParams.setSwipeCardP2((byte) 0x87);
            }

            if (ret < 2) {
                LogManager.printLog("d", tag, "order interaction failed ret is "
                        + ret);
                CustomLog.e(tag, "order interaction failed");

                if (ret == -3) {
                    CustomLog.d(tag, "command interaction timeout!");
                    sendBroadCast("ERROR_CONFIRMTRANSACTION",
                            "interaction timeout");
                }

                return false;
            }
            if ((response[ret - 2] & 0xff) == 0x90
                    && (response[ret - 1] & 0xff) == 0x00) {
                CustomLog.i(tag, "operation executed success.");
                LogManager.printLog("d", tag, "operation executed success.");
                return true;
            } else {
                LogManager
                        .printLog(
                                "d",
                                tag,
                                "confirm transaction error code is "
                                        + GPMethods
                                                .bytesToHexString(new byte[] {
                                                        response[ret - 2],
                                                        response[ret - 1] }));
                sendBroadCast("ERROR_CONFIRMTRANSACTION", GPMethods
                        .bytesToHexString(new byte[] { response[ret - 2],
                                response[ret - 1] }));
                return false;
            }
        } catch (Exception e) {
            LogManager.printLog("d", tag, "error occurs trying to confirm transaction");
            CustomLog.e(tag, "error occurs trying to confirm transaction");
            e.printStackTrace();

            sendBroadCast("ERROR_CONFIRMTRANSACTION", "execute error");
        }
        return false;
    }

    private String paddingLeft(String data) {
        // Pads to the next multiple of 12: a 3-character amount gets 9 zeros, a 12-character one
        // gets none, and a 13-character one gets 11, giving 24.
        int padlen = 12 - data.length() % 12;
        if (padlen != 12) {
            String padstr = "";
            for (int i = 0; i < padlen; i++) {
                padstr += "0";
            }
            data = padstr + data;
            return data;
        } else {
            return data;
        }
    }

    private void sendBroadCast(String errorType, String errorCode) {
        // One action, INTENT_ERROR, carries every event. The extra key names the event
        // (ERROR_SWIPECARD, ERROR_GETENCPINBLOCK, ERROR_CONFIRMTRANSACTION or
        // APPLICATIONSELECTION) and its value holds the code or text. setPackage limits delivery
        // to receivers in this app's own package.
        Intent intent = new Intent("INTENT_ERROR");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(errorType, errorCode);
        mContext.sendBroadcast(intent);
    }

    private String maskCardNumber(String cardNumber) {
        // Null and values of 10 characters or fewer become "****", which is how short fields are
        // logged. Longer values keep the first 6 and last 4 characters, so "1234567890123456" logs
        // as "123456******3456".
        if (cardNumber == null || cardNumber.length() <= 10) {
            return "****";
        }
        return cardNumber.substring(0, 6) + "******"
                + cardNumber.substring(cardNumber.length() - 4);
    }

    private String str2HexStr(String str) {
        String hexString = "0123456789ABCDEF";
        try {
            // Each GBK byte becomes two uppercase hex digits from the lookup string, high nibble
            // first. Masking with 0xf0 before the shift keeps negative bytes in the 0 to 15 range.
            // If GBK cannot be used, the method returns null.
            byte[] bytes = str.getBytes("GBK");
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
                sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
