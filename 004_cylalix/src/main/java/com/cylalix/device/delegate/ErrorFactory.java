/*
 * Defines the error-type strings that go out as extra keys in error broadcasts. Each value is the
 * same text as its constant's name, so a receiver can look an extra up by the very name the sender
 * used. Interface fields are implicitly public, static and final, so the written modifiers change
 * nothing. The values are compile-time constants, and the compiler copies them into any code that
 * uses them.
 */
package com.cylalix.device.delegate;

public interface ErrorFactory {
	
	public static final String ERROR_GETSN 					= "ERROR_GETSN"; 
	public static final String ERROR_GETCSN 				= "ERROR_GETCSN"; 
	public static final String ERROR_QUERYBATCHFLOWNUM 		= "ERROR_QUERYBATCHFLOWNUM"; 
	public static final String ERROR_QUERYPOWER 			= "ERROR_QUERYPOWER"; 
	public static final String ERROR_SETDEVICENAME 			= "ERROR_SETDEVICENAME"; 
	public static final String ERROR_SETDEVICEMAC			= "ERROR_SETDEVICEMAC"; 
	public static final String ERROR_QUERYMKEYSTATUS 		= "ERROR_QUERYMKEYSTATUS"; 
	
	public static final String ERROR_QUERYWORKKEYSTATUS		= "ERROR_QUERYWORKKEYSTATUS"; 
	public static final String ERROR_QUERYUSERDEFINEDINFO	= "ERROR_QUERYUSERDEFINEDINFO"; 
	public static final String ERROR_QUERYSUBAPPPARAMS		= "ERROR_QUERYSUBAPPPARAMS"; 
	public static final String ERROR_QUERYDEVICEPN 			= "ERROR_QUERYDEVICEPN"; 
	public static final String ERROR_QUERYDEVICEVERSION		= "ERROR_QUERYDEVICEVERSION"; 
	
	public static final String ERROR_QUERYHARDWAREVERSION	= "ERROR_QUERYHARDWAREVERSION"; 
	public static final String ERROR_GETMERTERNUM 			= "ERROR_GETMERTERNUM"; 
	public static final String ERROR_UPDATEAID 				= "ERROR_UPDATEAID";
	public static final String ERROR_UPDATERID 				= "ERROR_UPDATERID";
	public static final String ERROR_UPDATEMERTERNUM 		= "ERROR_UPDATEMERTERNUM"; 
	
	public static final String ERROR_UPDATEBATCHFLOWNUM 	= "ERROR_UPDATEBATCHFLOWNUM"; 
	public static final String ERROR_UPDATEUSERDEFINEDINFO 	= "ERROR_UPDATEUSERDEFINEDINFO"; 
	public static final String ERROR_UPDATESUBAPPPARAMS 	= "ERROR_UPDATESUBAPPPARAMS"; 
	public static final String ERROR_UPDATEMAINKEY 			= "ERROR_UPDATEMAINKEY"; 
	public static final String ERROR_UPDATETRANSKEY 		= "ERROR_UPDATETRANSKEY"; 
	
	public static final String ERROR_UPDATEWORKKEY 			= "ERROR_UPDATEWORKKEY"; 
	public static final String ERROR_CALCULATEMAC			= "ERROR_CALCULATEMAC"; 
	public static final String ERROR_TRADERESPONSE 			= "ERROR_TRADERESPONSE"; 
	/**
	 * DeviceTotalAbility uses this key when a swipe times out, when the reader answers with a
	 * status other than 90 00, or when the swipe throws. ICApplicationSelection also hands it to
	 * exchange.
	 */
	public static final String ERROR_SWIPECARD 				= "ERROR_SWIPECARD"; 
	/**
	 * This is the key for PIN block failures: a timeout, a non-9000 status word, or "execute
	 * error".
	 */
	public static final String ERROR_GETENCPINBLOCK			= "ERROR_GETENCPINBLOCK"; 

	/**
	 * This is the key for transaction confirmation failures, reported the same three ways.
	 */
	public static final String ERROR_CONFIRMTRANSACTION		= "ERROR_CONFIRMTRANSACTION";
}
