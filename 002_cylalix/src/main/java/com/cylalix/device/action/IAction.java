/*
 * Empty marker interface with no methods, shared by action types.
 */
package com.cylalix.device.action;

public interface IAction {
}
