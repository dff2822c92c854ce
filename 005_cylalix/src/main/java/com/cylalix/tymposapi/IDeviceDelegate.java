package com.cylalix.tymposapi;

import java.util.HashMap;

/**
 * Callbacks that the SDK invokes on device events.
 */
public interface IDeviceDelegate {

    /**
     * 连接设备响应.
     *
     * @param connectResult 表示连接结果, 连接成功true，连接失败false
     *
     */
    public void onConnectedDevice(boolean connectResult);

    /**
     * 未连接或连接断开时执行的响应函数.
     *
     */
    public void onDisconnectedDevice(boolean keepConnect);

    /**
     * This method will be called after SDK has updated the working key.
     *
     * @param result update result of each working key
     */
    public void onUpdateWorkingKey(boolean[] result);

    /**
     * This method will be called when a MAC has been computed.
     *
     * @param mac
     */
    public void onGetMacWithMKIndex(byte[] mac);

    /**
     * 刷卡事件, 检测到不同类型的卡时执行的回调接口
     *
     * @param track = HashMap
     */
    public void onReadCard(HashMap track);

    /**
     * Carries no data and signals only that a card is awaited; card contents come through
     * onReadCard or onReadCardData.
     */
    public void onWaitingcard();

    /**
     * This method will be called when card data has been read.
     *
     * @param recvData card data
     */
    public void onReadCardData(HashMap recvData);

    /**
     * This method will be called for a downgraded transaction.
     *
     * @param authInfo 降级信息
     *
     */
    public void onDownGradeTransaction(HashMap authInfo);

}
