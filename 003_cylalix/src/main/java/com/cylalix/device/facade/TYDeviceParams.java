/*
 * Static getters and setters that only forward to CommandParams under other names and keep no
 * state of their own. Values set through either class are therefore seen through both.
 */
package com.cylalix.device.facade;

/**
 * This generation's names for the command-format parameters. The values live in CommandParams, so
 * what setCommandFormat sets here is what AbsDeviceTotalAbility reads there.
 */
public class TYDeviceParams {

    /**
     * Bytes pass through unchanged in both directions, and no range check is made here.
     */
    public static byte getSwipeCardP2() {
        return CommandParams.getSwipeTrigger();
    }

    public static void setSwipeCardP2(byte p2) {
        CommandParams.setSwipeTrigger(p2);
    }

    public static byte getSwipeCardRandomLen() {
        return CommandParams.getSwipeRandomNumLength();
    }

    public static void setSwipeCardRandomLen(byte len) {
        CommandParams.setSwipeRandomNumLength(len);
    }

    public static byte getSwipeCardDownGradeTransactionLen() {
        return CommandParams.getDowngradeFlagLength();
    }

    public static void setSwipeCardDownGradeTransactionLen(byte len) {
        CommandParams.setDowngradeFlagLength(len);
    }

    /**
     * The PIN-entry timeout and random lengths are separate from the swipe's random length.
     */
    public static byte getInputPinTimeoutLen() {
        return CommandParams.getPinTimeoutLength();
    }

    public static void setInputPinTimeoutLen(byte len) {
        CommandParams.setPinTimeoutLength(len);
    }

    public static byte getInputPinRandomLen() {
        return CommandParams.getPinRandomNumLength();
    }

    public static void setInputPinRandomLen(byte len) {
        CommandParams.setPinRandomNumLength(len);
    }

    /**
     * The MAC random length maps to CommandParams' generic randomLength, and no getter is offered
     * here.
     */
    public static void setCalculateMacRandomLen(byte len) {
        CommandParams.setRandomLength(len);
    }

    public static byte getBatchflowTag() {
        return CommandParams.getBatchFlowNumTag();
    }

    public static void setBatchflowTag(byte tag) {
        CommandParams.setBatchFlowNumTag(tag);
    }

    public static byte getEncTrackType() {
        return CommandParams.getTrackDataFormat();
    }

    public static void setEncTrackType(byte type) {
        CommandParams.setTrackDataFormat(type);
    }
}
