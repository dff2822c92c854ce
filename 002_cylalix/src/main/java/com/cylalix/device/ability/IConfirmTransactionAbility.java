package com.cylalix.device.ability;

/**
 * The message is varargs, so it can be called with no argument.
 */
public interface IConfirmTransactionAbility extends IDeviceAbility {
	public boolean confirmTransaction(String... message);
	/**
	 * The boxed Boolean return can hold null, unlike confirmTransaction.
	 */
	public Boolean ICApplicationSelection(String applicationIndex);
}
