package com.ixretra.gofree.track.bluetooth.bruto;

/**
 * One text command for a Track device, sent as is; the device answers it with one line.
 */
public class BrutoCommand {
    /**
     * Includes the trailing carriage return. Replies are matched to commands by this exact string.
     */
    private final String commandString;

    public BrutoCommand(String commandString) {
        this.commandString = commandString;
    }

    public String getCommandString() {
        return commandString;
    }
}
