/*
 * Holds either a Track device's details or a single Wi-Fi network name, and can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor handle the same
 * five fields in the same order and must stay matched. Equality and the hash use only the SSID,
 * ESN and Bluetooth device.
 */
package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * What the app knows of a Track device (its Bluetooth device, ESN, status and whether it is being
 * configured), or of a Wi-Fi network the device reports (its SSID).
 */
public class BrutoDeviceInfo implements Parcelable {
    /**
     * Package-private so BluetoothConnectionManager can set it directly.
     */
    BluetoothDevice device;
    private String esn;
    /** The user's role on the device: 0 admin, 1 any other. */
    private int status;
    private boolean configureMode;
    public String ssid;

    public BrutoDeviceInfo() {
    }

    public BrutoDeviceInfo(String ssid) {
        this.ssid = ssid;
    }

    private BrutoDeviceInfo(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        esn = in.readString();
        status = in.readInt();
        // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
        configureMode = in.readInt() != 0;
        ssid = in.readString();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getEsn() {
        return esn;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

    public int getStatus() {
        return status;
    }

    public void setAdminType(int adminType) {
        this.status = adminType;
    }

    public void setConfigureMode(boolean configureMode) {
        this.configureMode = configureMode;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BrutoDeviceInfo)) {
            return false;
        }
        BrutoDeviceInfo other = (BrutoDeviceInfo) o;
        // Two network entries with the same SSID and no ESN or device are equal; status and
        // configureMode do not count.
        return Objects.equals(ssid, other.ssid) && Objects.equals(esn, other.esn)
                && Objects.equals(device, other.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, esn, device);
    }

    @Override
    public String toString() {
        // A network entry shows its SSID, otherwise the ESN is shown, and the text is "null" when
        // neither is set.
        return ssid != null ? ssid : String.valueOf(esn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(esn);
        dest.writeInt(status);
        dest.writeInt(configureMode ? 1 : 0);
        dest.writeString(ssid);
    }

    /**
     * Parcelable needs this to rebuild instances; newArray returns an array of nulls.
     */
    public static final Creator<BrutoDeviceInfo> CREATOR = new Creator<BrutoDeviceInfo>() {
        @Override
        public BrutoDeviceInfo createFromParcel(Parcel in) {
            return new BrutoDeviceInfo(in);
        }

        @Override
        public BrutoDeviceInfo[] newArray(int size) {
            return new BrutoDeviceInfo[size];
        }
    };
}
