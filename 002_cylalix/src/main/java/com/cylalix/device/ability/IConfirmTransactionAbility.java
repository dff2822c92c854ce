package com.cylalix.device.ability;

/**
 * The timeout is varargs, so it can be called with no argument.
 */
public interface IConfirmTransactionAbility extends IDeviceAbility {
	public boolean confirmTransaction(String... timeout);
	/**
	 * The boxed Boolean return can hold null, unlike confirmTransaction.
	 */
	public Boolean ICApplicationSelection(String script);
}
