/*
 * Integer key-type codes numbered one to four, with TDK, PIK and MAK matching the
 * Constant.WorkingKey values.
 */
package com.cylalix.device.facade;

public class KeyType
{
    public static final int KCV_TMK =1;
    public static final int KCV_TDK =2;
    public static final int KCV_PIK =3;
    public static final int KCV_MAK =4;
}
