/*
 * Declares a single serializable callback for requesting a device status update.
 */
package com.sollevia.chacondio.interfaces;

import java.io.Serializable;

public interface DeviceShouldUpdateStatus extends Serializable {
    void shouldUpdateDeviceStatus();
}
