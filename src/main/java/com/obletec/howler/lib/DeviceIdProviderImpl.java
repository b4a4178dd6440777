/*
 * Declares a class implementing DeviceInfoProvider that adds no members of its own.
 */
package com.obletec.howler.lib;

import com.obletec.howler.service.DeviceInfoProvider;

public class DeviceIdProviderImpl implements DeviceInfoProvider {
}
