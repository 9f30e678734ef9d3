/*
 * Serializable wrapper that carries a list of Device objects, storing the given list reference
 * itself.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;
import java.util.List;

public class DeviceList implements Serializable
{

    private final List<Device> devices;

    public DeviceList(List<Device> devices)
    {
        this.devices = devices;
    }

    public List<Device> getDevices()
    {
        return devices;
    }

}
