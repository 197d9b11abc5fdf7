package com.ixretra.gofree.track.bluetooth.bruto

/**
 * The commands a Track device answers. Each ends with a carriage return.
 */
object BrutoCommands {
    /** Reply: ESN=<esn>;IMEI=<imei> */
    val ensCommand = BrutoCommand("ESN?\r")
    /** Reply: SSID=<saved network>;CONNECTED=<0|1>;NETWORKS=<ssid>,<ssid>... */
    val wifiCommand = BrutoCommand("WIFI?\r")
    /**
     * BrutoSettings sends firstCheckCommand as the heartbeat. Replies to these are passed on as
     * plain responses; only the Wi-Fi reply is parsed.
     */
    val firstCheckCommand = BrutoCommand("CHECK1\r")
    val secondCheckCommand = BrutoCommand("CHECK2\r")
    val finalCheckCommand = BrutoCommand("CHECKF\r")

    /** Gives the device a network to join. Reply: OK, or ERR when it cannot join. */
    fun wifiSetCommand(ssid: String, password: String) = BrutoCommand("WIFISET=$ssid;$password\r")
}
