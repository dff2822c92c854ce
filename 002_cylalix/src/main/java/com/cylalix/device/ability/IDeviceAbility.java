/*
 * Empty marker type giving all the single-ability interfaces here a common supertype.
 */
package com.cylalix.device.ability;

public interface IDeviceAbility {
}
