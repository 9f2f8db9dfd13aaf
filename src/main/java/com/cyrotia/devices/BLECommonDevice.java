package com.cyrotia.devices;

/**
 * Common base of the BLE sensor devices; MainActivity closes each of them when its sensor is switched off.
 */
public abstract class BLECommonDevice {

	/**
	 * Stops retries and polling, drops the GATT receiver and disconnects from the device.
	 */
	public abstract void close();
}
