/*
 * Declares an empty interface, so implementing it adds no methods or behavior.
 */
package com.cylalix.device.core;

public interface ICore {

}
