/*
 * Carries one device's identity, IP settings, remote host, serial-line settings and antenna-port
 * count as public mutable fields. As a Parcelable it moves them across Android process boundaries.
 * writeToParcel and the Parcel constructor walk the fields in one fixed order, and CREATOR ties
 * that constructor to the framework. The serial fields hold enum codes, which toString turns into
 * descriptions through each enum's valueOf, printing n/a where a code matches nothing.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class E2sDevice implements Parcelable {

    /**
     * Android finds this through the public static CREATOR field when unparceling.
     * createFromParcel delegates to the Parcel constructor; newArray only allocates, leaving every
     * slot null.
     */
    public final static Creator<E2sDevice> CREATOR = new Creator<E2sDevice>() {
        @NonNull
        @Override
        public E2sDevice createFromParcel(Parcel parcel) {
            return new E2sDevice(parcel);
        }

        @NonNull
        @Override
        public E2sDevice[] newArray(int size) {
            return new E2sDevice[size];
        }
    };

    public String mMacAddress;
    public String mFirmwareVersion;
    public String mProductName;
    public String mOperationStatus;

    public int mIpAllocationMethod; // 0: Static IP, 1: DHCP
    /**
     * A raw int with no enum lookup; toString prints it as a plain number.
     */
    public int mOperationMode;

    public String mLocalIpAddress;
    public int mLocalPort;
    public String mSubnetMask;
    public String mGatewayIpAddress;
    public String mDnsServerAddress;

    public String mRemoteHostAddress;
    public int mRemoteHostPort;

    /**
     * These five fields hold codes, not physical values. toString looks mSerialBaudrate up as a
     * code, so 0xc reads as 115200 bps while a stored 115200 prints n/a.
     */
    public int mSerialBaudrate;
    public int mSerialDataBits;
    public int mSerialParities;
    public int mSerialStopBits;
    public int mSerialFlowControl;

    public int mNumberOfAntennaPorts;

    /**
     * Stores every argument as given, with no range checks; the last parameter fills
     * mNumberOfAntennaPorts.
     */
    public E2sDevice(String macAddress, String firmwareVersion, String productName, String operationStatus, int ipAllocationMethod, int operationMode, String localIpAddress, int localPort, String subnetMask, String gatewayIpAddress, String dnsServerAddress, String remoteHostAddress, int remoteHostPort, int serialBaudrate, int serialDataBits, int serialParities, int serialStopBits, int serialFlowControl, int numberOfAntennarPorts) {
        mMacAddress = macAddress;
        mFirmwareVersion = firmwareVersion;
        mProductName = productName;
        mOperationStatus = operationStatus;

        mIpAllocationMethod = ipAllocationMethod;
        mOperationMode = operationMode;

        mLocalIpAddress = localIpAddress;
        mLocalPort = localPort;
        mSubnetMask = subnetMask;
        mGatewayIpAddress = gatewayIpAddress;
        mDnsServerAddress = dnsServerAddress;

        mRemoteHostAddress = remoteHostAddress;
        mRemoteHostPort = remoteHostPort;

        mSerialBaudrate = serialBaudrate;
        mSerialDataBits = serialDataBits;
        mSerialParities = serialParities;
        mSerialStopBits = serialStopBits;
        mSerialFlowControl = serialFlowControl;

        mNumberOfAntennaPorts = numberOfAntennarPorts;
    }

    public E2sDevice() {
        // Marks every field unset: strings become null and ints -1, which no enum code matches, so
        // toString shows null or n/a for them. Only the antenna-port count gets a real default, 8.
        this(null, null, null, null, -1, -1, null, -1, null, null, null, null, -1, -1, -1, -1, -1, -1, 8);
    }

    /**
     * Reads must follow writeToParcel exactly, string for string and int for int; moving one field
     * in either method shifts every later value.
     */
    public E2sDevice(@NonNull Parcel parcel) {
        mMacAddress = parcel.readString();
        mFirmwareVersion = parcel.readString();
        mProductName = parcel.readString();
        mOperationStatus = parcel.readString();


        mIpAllocationMethod = parcel.readInt();
        mOperationMode = parcel.readInt();

        mLocalIpAddress = parcel.readString();
        mLocalPort = parcel.readInt();
        mSubnetMask = parcel.readString();
        mGatewayIpAddress = parcel.readString();
        mDnsServerAddress = parcel.readString();

        mRemoteHostAddress = parcel.readString();
        mRemoteHostPort = parcel.readInt();

        mSerialBaudrate = parcel.readInt();
        mSerialDataBits = parcel.readInt();
        mSerialParities = parcel.readInt();
        mSerialStopBits = parcel.readInt();
        mSerialFlowControl = parcel.readInt();

        mNumberOfAntennaPorts = parcel.readInt();
    }

    /**
     * 0 means the parcel carries no file descriptors; every field written is a string or an int.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them back; flags is not
     * consulted.
     */
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        parcel.writeString(mMacAddress);
        parcel.writeString(mFirmwareVersion);
        parcel.writeString(mProductName);
        parcel.writeString(mOperationStatus);

        parcel.writeInt(mIpAllocationMethod);
        parcel.writeInt(mOperationMode);

        parcel.writeString(mLocalIpAddress);
        parcel.writeInt(mLocalPort);
        parcel.writeString(mSubnetMask);
        parcel.writeString(mGatewayIpAddress);
        parcel.writeString(mDnsServerAddress);

        parcel.writeString(mRemoteHostAddress);
        parcel.writeInt(mRemoteHostPort);

        parcel.writeInt(mSerialBaudrate);
        parcel.writeInt(mSerialDataBits);
        parcel.writeInt(mSerialParities);
        parcel.writeInt(mSerialStopBits);
        parcel.writeInt(mSerialFlowControl);

        parcel.writeInt(mNumberOfAntennaPorts);
    }

    @NonNull
    @Override
    public String toString() {
        // Each valueOf returns null for an unknown code, such as the -1 set by the no-argument
        // constructor, hence the n/a fallbacks below.
        E2sSerialBaudrate valBaudrate = E2sSerialBaudrate.valueOf(mSerialBaudrate);
        E2sSerialDataBits valDataBits = E2sSerialDataBits.valueOf(mSerialDataBits);
        E2sSerialParities valParities = E2sSerialParities.valueOf(mSerialParities);
        E2sSerialStopBits valStopBits = E2sSerialStopBits.valueOf(mSerialStopBits);
        E2sSerialFlowControl valFlowControl = E2sSerialFlowControl.valueOf(mSerialFlowControl);

        // The allocation lookup is concatenated directly, so an unknown code prints null and a
        // known one prints its name, e.g. 1 gives DHCP.
        return mProductName
                + "[MAC: " + mMacAddress
                + " F/V: " + mFirmwareVersion
                + " Status: " + mOperationStatus
                + " Allocation: " + E2sIpAllocation.valueOf(mIpAllocationMethod)
                + " Mode: " + mOperationMode
                + " IP: " + mLocalIpAddress
                + " Port: " + mLocalPort
                + " Mask: " + mSubnetMask
                + " Gateway: " + mGatewayIpAddress
                + " DNS: " + mDnsServerAddress
                + " Remote: " + mRemoteHostAddress
                + " Remote port: " + mRemoteHostPort
                + " Serial[Baud Rate: " + ((valBaudrate != null) ? valBaudrate.getDescription() : "n/a")
                + " Data Bits: " + ((valDataBits != null) ? valDataBits.getDescription() : "n/a")
                + " Parities: " + ((valParities != null) ? valParities.getDescription() : "n/a")
                + " Stop Bits: " + ((valStopBits != null) ? valStopBits.getDescription() : "n/a")
                + " Flow Control: " + ((valFlowControl != null) ? valFlowControl.getDescription() : "n/a")
                + " Number of antenna ports: " + mNumberOfAntennaPorts
                + "]";
    }

}
