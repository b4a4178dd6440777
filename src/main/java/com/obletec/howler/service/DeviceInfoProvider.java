package com.obletec.howler.service;

/**
 * Facts about this device. Nothing reads any yet: suggestion scores are worked out from the call
 * history alone.
 */
public interface DeviceInfoProvider {
}
