package com.ixretra.gofree.track.core.device;

import com.ixretra.gofree.track.bluetooth.bruto.BrutoCommands;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.device.bruto.CommandSender;

/**
 * The Wi-Fi requests the screens make of the current device; replies reach the connection
 * manager's listeners.
 */
public class DeviceService {
    private final CommandSender commandSender;

    public DeviceService(CommandSender commandSender) {
        this.commandSender = commandSender;
    }

    /** Asks the device for the networks it sees. */
    public void listNetworks() {
        // Queued here, then sent by start, which opens the link first when it is closed.
        commandSender.send(BrutoCommands.INSTANCE.getWifiCommand());
        commandSender.start();
    }

    /** Gives the device a network to join, then asks for its Wi-Fi state. */
    public void sendNetwork(BrutoDeviceInfo network, String password) {
        // The set command is queued before the status request, so the status reply comes after the
        // device has been given the network.
        commandSender.send(BrutoCommands.INSTANCE.wifiSetCommand(network.getSsid(), password));
        commandSender.send(BrutoCommands.INSTANCE.getWifiCommand());
        commandSender.start();
    }
}
