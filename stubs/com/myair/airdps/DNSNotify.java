/*
 * Stand-in for the AirPlay engine's mDNS (Bonjour) announcer. Plain: it keeps what is registered
 * (device name, RAOP and AirPlay ports; 0 when not registered) and sends nothing on the network.
 */
package com.myair.airdps;

public class DNSNotify {

    public String deviceName;
    public int raopPort;
    public int airplayPort;

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void registerRaop(int port) {
        raopPort = port;
    }

    public void registerAirplay(int port) {
        airplayPort = port;
    }

    public void stop() {
        raopPort = 0;
        airplayPort = 0;
    }
}
