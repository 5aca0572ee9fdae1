/*
 * Describes one remote device found over USB serial, USB, BLE, Bluetooth SPP, Wi-Fi service
 * discovery or Wi-Fi P2P, as an Android Parcelable. Each factory method sets the type, name and
 * address, fills the one transport handle that fits that type, and leaves the status at
 * STATUS_INVALID. parseFrom decodes a length-prefixed byte record into a Detail, and setDetail
 * attaches that Detail and derives an idle or busy status from its barcode and RFID states.
 * writeToParcel and the Parcel constructor read and write fields by position, so their orders must
 * match exactly. The nested UsbDevice, WifiDevice and Detail types each carry their own parcel
 * form.
 */
package com.jaldetor.lib.remote.type;

import android.bluetooth.BluetoothDevice;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class RemoteDevice implements Parcelable  {
  @SuppressWarnings("unused")
  private static final String logTag = "RemoteDevice";

  @SuppressWarnings("unused")
  private static final boolean DEBUG = false;

  /**
   * Transport codes held in type. TYPE_INVALID_DEVICE is what the no-argument constructor sets.
   */
  public static final int TYPE_INVALID_DEVICE = -1;
  public static final int TYPE_USB_SERIAL_DEVICE = 0;
  public static final int TYPE_USB_DEVICE = 1;
  public static final int TYPE_BLE_DEVICE = 2;
  public static final int TYPE_BT_SPP_DEVICE = 3;
  public static final int TYPE_WIFI_DEVICE = 4;
  public static final int TYPE_WIFI_P2P_DEVICE = 5;

  /**
   * The status stays STATUS_INVALID until setDetail runs, which then picks IDLE or BUSY.
   */
  public static final int STATUS_INVALID = -1;
  public static final int STATUS_IDLE = 0;
  public static final int STATUS_BUSY = 1;

  /**
   * Tells which handle field below is meaningful. The factories fill one handle each; a Wi-Fi
   * device also gets a WifiDevice derived from its service info.
   */
  private int type;

  private String name;
  /**
   * The content depends on the type. USB types hold a "0xVVVV:0xPPPP" id pair, Bluetooth types the
   * device address, Wi-Fi the resolved host address, and P2P the peer address.
   */
  private String address;

  /**
   * Shared by TYPE_USB_SERIAL_DEVICE and TYPE_USB_DEVICE.
   */
  private UsbDevice usbDevice;
  /**
   * Only the Parcel constructor and setSerialSpeed assign this field, so it is 0 on a freshly
   * built device.
   */
  private int serialSpeed;

  private BluetoothDevice btDevice;

  private NsdServiceInfo wifiDeviceInfo;
  /**
   * Host address and port copied out of wifiDeviceInfo.
   */
  private WifiDevice wifiDevice;

  private WifiP2pDevice wifiP2pDevice;

  /**
   * Null until setDetail runs or a parcel carries one in. The Detail-based getters fall back to
   * defaults while it is null.
   */
  private Detail detail;

  private int status;

  /**
   * Stores every argument exactly as given. Unlike the nine-argument form, this one takes
   * wifiDevice as passed and does not derive it from wifiDeviceInfo.
   */
  public RemoteDevice(int type, String name, String address,
                      UsbDevice usbDevice,
                      BluetoothDevice btDevice,
                      NsdServiceInfo wifiDeviceInfo,
                      WifiDevice wifiDevice,
                      WifiP2pDevice wifiP2pDevice,
                      Detail detail,
                      int status) {
    this.type = type;
    this.name = name;
    this.address = address;

    this.usbDevice = usbDevice;
    this.btDevice = btDevice;

    this.wifiDeviceInfo = wifiDeviceInfo;
    this.wifiDevice = wifiDevice;

    this.wifiP2pDevice = wifiP2pDevice;

    this.detail = detail;
    this.status = status;
  }

  /**
   * A blank device: invalid type and status, and every reference null.
   */
  public RemoteDevice() {
    this(
        RemoteDevice.TYPE_INVALID_DEVICE,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        RemoteDevice.STATUS_INVALID);
  }

  /**
   * Derives wifiDevice from wifiDeviceInfo instead of taking it as an argument. makeBleDevice,
   * makeBtSppDevice and makeWifiDevice build through this constructor.
   */
  public RemoteDevice(int type, String name, String address,
                      UsbDevice usbDevice,
                      BluetoothDevice btDevice,
                      NsdServiceInfo wifiDeviceInfo,
                      WifiP2pDevice wifiP2pDevice,
                      Detail detail,
                      int status) {
    this.type = type;
    this.name = name;
    this.address = address;

    this.usbDevice = usbDevice;
    this.btDevice = btDevice;

    WifiDevice wifiDevice = null;
    if (wifiDeviceInfo != null) {
      // Needs a resolved service that carries a host. When wifiDeviceInfo is null, wifiDevice
      // stays null.
      wifiDevice = new WifiDevice(wifiDeviceInfo.getHost().getHostAddress(), wifiDeviceInfo.getPort());
    }

    this.wifiDeviceInfo = wifiDeviceInfo;
    this.wifiDevice = wifiDevice;

    this.wifiP2pDevice = wifiP2pDevice;

    this.detail = detail;
    this.status = status;
  }

  /**
   * Reads fields in the exact order writeToParcel writes them. A field added to or moved in one
   * method must be changed the same way in the other.
   */
  public RemoteDevice(Parcel source) {
    this.type = source.readInt();
    this.name = source.readString();
    this.address = source.readString();

    // Each readParcelable call gets the class loader of the nested type so the matching CREATOR
    // can be found.
    this.usbDevice = source.readParcelable(UsbDevice.class.getClassLoader());
    this.serialSpeed = source.readInt();

    this.btDevice = source.readParcelable(BluetoothDevice.class.getClassLoader());

    this.wifiDeviceInfo = source.readParcelable(NsdServiceInfo.class.getClassLoader());
    this.wifiDevice = source.readParcelable(WifiDevice.class.getClassLoader());
    this.wifiP2pDevice = source.readParcelable(WifiP2pDevice.class.getClassLoader());

    this.detail = source.readParcelable(Detail.class.getClassLoader());
    this.status = source.readInt();
  }

  public static RemoteDevice makeSerialDevice(UsbDevice usbDevice) {
    // Formats the ids as zero-padded uppercase hex with a minimum width of four digits. For
    // example, vendor 4660 and product 43981 give "0x1234:0xABCD". Locale.US keeps the digits
    // ASCII.
    String address =
        String.format(Locale.US, "0x%04X:0x%04X", usbDevice.mVendorId, usbDevice.mProductId);
    return new RemoteDevice(
        TYPE_USB_SERIAL_DEVICE,
        usbDevice.mName,
        address,
        usbDevice,
        null,
        null,
        null,
        null,
        null,
        STATUS_INVALID);
  }

  public static RemoteDevice makeUsbDevice(UsbDevice usbDevice) {
    String address =
        String.format(Locale.US, "0x%04X:0x%04X", usbDevice.mVendorId, usbDevice.mProductId);
    return new RemoteDevice(
        TYPE_USB_DEVICE,
        usbDevice.mName,
        address,
        usbDevice,
        null,
        null,
        null,
        null,
        null,
        STATUS_INVALID);
  }

  /**
   * The BLE and SPP factories differ only in the type code. Both keep the BluetoothDevice as the
   * handle and use its own name and address.
   */
  public static RemoteDevice makeBleDevice(BluetoothDevice btDevice) {
    return new RemoteDevice(
        TYPE_BLE_DEVICE,
        btDevice.getName(),
        btDevice.getAddress(),
        null,
        btDevice,
        null,
        null,
        null,
        STATUS_INVALID);
  }

  public static RemoteDevice makeBtSppDevice(BluetoothDevice btDevice) {
    return new RemoteDevice(
        TYPE_BT_SPP_DEVICE,
        btDevice.getName(),
        btDevice.getAddress(),
        null,
        btDevice,
        null,
        null,
        null,
        STATUS_INVALID);
  }

  /**
   * Because this goes through the nine-argument constructor, wifiDevice is filled from the same
   * host and port.
   */
  public static RemoteDevice makeWifiDevice(NsdServiceInfo wifiDeviceInfo) {
    return new RemoteDevice(
        TYPE_WIFI_DEVICE,
        wifiDeviceInfo.getServiceName(),
        wifiDeviceInfo.getHost().getHostAddress(),
        null,
        null,
        wifiDeviceInfo,
        null,
        null,
        STATUS_INVALID);
  }

  /**
   * No WifiDevice is derived here; the raw WifiP2pDevice is the only handle.
   */
  public static RemoteDevice makeWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
    return new RemoteDevice(
        TYPE_WIFI_P2P_DEVICE,
        wifiP2pDevice.deviceName,
        wifiP2pDevice.deviceAddress,
        null,
        null,
        null,
        null,
        wifiP2pDevice,
        null,
        STATUS_INVALID);
  }

  /**
   * Decodes seven fields in a fixed order: vendor, model, hardware, software, barcode module, RFID
   * module and library version. It returns null if the whole record or any field fails its length
   * check, so a caller never gets a partly filled Detail.
   */
  public static Detail parseFrom(byte[] detail) {
    // The first byte must equal the total record length, including itself. Bytes are signed, so a
    // record longer than 127 bytes can never pass.
    if (detail == null || detail.length == 0 || detail.length != detail[0]) {
      return null;
    }

    // Each field is a length byte followed by (length - 1) characters and one skipped byte.
    int start;

    Detail parse = new Detail();

    // Worked example: if detail[1] is 4, the vendor text is bytes 2 to 4 (three characters), byte
    // 5 is skipped, and the next field starts at 1 + 1 + 4 = 6.
    start = 1;
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    // The bytes are decoded with the platform default charset.
    parse.mVendor = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    // Moves past the length byte, the text and the one skipped byte. The same step repeats after
    // every field.
    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mModel = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mHardware = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mSoftware = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mBarcodeModule = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mRfidModule = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    start = start + 1 + detail[start];
    if (!isFieldInRange(detail, start)) {
      return null;
    }
    parse.mLibraryVersion = new String(Arrays.copyOfRange(detail, start + 1, start + detail[start]));

    // Bytes after the seventh field are ignored. mAddress, mMacAddress, mDeviceName and both
    // status fields keep their defaults.
    return parse;
  }

  /**
   * A length byte below 1 fails, and values of 128 or more read as negative. This keeps start
   * always moving forward and keeps copyOfRange from getting an end before its start. start +
   * length may equal the array length, so the trailing skipped byte of the last field can be
   * missing.
   */
  private static boolean isFieldInRange(byte[] detail, int start) {
    return start >= 0 && start < detail.length
        && detail[start] >= 1
        && start + detail[start] <= detail.length;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public UsbDevice getUsbDevice() {
    return usbDevice;
  }

  public void setUsbDevice(UsbDevice usbDevice) {
    this.usbDevice = usbDevice;
  }

  public int getSerialSpeed() {
    return serialSpeed;
  }

  public void setSerialSpeed(int serialSpeed) {
    this.serialSpeed = serialSpeed;
  }

  public BluetoothDevice getBtDevice() {
    return btDevice;
  }

  public void setBtDevice(BluetoothDevice btDevice) {
    this.btDevice = btDevice;
  }

  public NsdServiceInfo getWifiDeviceInfo() {
    return wifiDeviceInfo;
  }

  public void setWifiDeviceInfo(NsdServiceInfo wifiDeviceInfo) {
    this.wifiDeviceInfo = wifiDeviceInfo;
  }

  public WifiDevice getWifiDevice() {
    return wifiDevice;
  }

  public void setWifiDevice(WifiDevice wifiDevice) {
    this.wifiDevice = wifiDevice;
  }

  public WifiP2pDevice getWifiP2pDevice() {
    return wifiP2pDevice;
  }

  public void setWifiP2pDevice(WifiP2pDevice wifiP2pDevice) {
    this.wifiP2pDevice = wifiP2pDevice;
  }

  public int getStatus() {
    return status;
  }

  /**
   * These getters return null when no Detail is attached, so callers can query a device before its
   * info has arrived.
   */
  public String getDeviceName() {
    return detail != null ? detail.mDeviceName : null;
  }

  public String getVendor() {
    return detail != null ? detail.mVendor : null;
  }

  public String getModel() {
    return detail != null ? detail.mModel : null;
  }

  public String getHardware() {
    return detail != null ? detail.mHardware : null;
  }

  public String getSoftware() {
    return detail != null ? detail.mSoftware : null;
  }

  public String getBarcodeModule() {
    return detail != null ? detail.mBarcodeModule : null;
  }

  public String getRfidModule() {
    return detail != null ? detail.mRfidModule : null;
  }

  /**
   * With no Detail attached, both status getters report STATE_NOT_AVAILABLE.
   */
  public int getBarcodeStatus() {
    return detail != null ? detail.mBarcodeStatus : RemoteStatus.STATE_NOT_AVAILABLE;
  }

  public int getRfidStatus() {
    return detail != null ? detail.mRfidStatus : RemoteStatus.STATE_NOT_AVAILABLE;
  }

  /**
   * The detail argument must not be null, because its statuses are read right away. The device is
   * idle only when both barcode and RFID are STATE_IDLE. For example, barcode STATE_IDLE with RFID
   * STATE_NOT_AVAILABLE gives STATUS_BUSY. This method is the only place after construction where
   * status changes.
   */
  public void setDetail(Detail detail) {
    this.detail = detail;

    this.status = (this.detail.mBarcodeStatus == RemoteStatus.STATE_IDLE &&
        this.detail.mRfidStatus == RemoteStatus.STATE_IDLE)
        ? STATUS_IDLE : STATUS_BUSY;
  }

  public Detail getDetail() {
    return detail;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Null handles are written as null markers and come back as null. The order must match the
   * Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeString(name);
    dest.writeString(address);
    dest.writeParcelable(usbDevice, 0);
    dest.writeInt(serialSpeed);
    dest.writeParcelable(btDevice, 0);
    dest.writeParcelable(wifiDeviceInfo, 0);
    dest.writeParcelable(wifiDevice, 0);
    dest.writeParcelable(wifiP2pDevice, 0);
    dest.writeParcelable(detail, 0);
    dest.writeInt(status);
  }

  /**
   * Android calls this to rebuild a RemoteDevice from a parcel through the Parcel constructor.
   */
  public static final Creator<RemoteDevice> CREATOR =
      new Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel source) {
          return new RemoteDevice(source);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
          return new RemoteDevice[size];
        }
      };

  /**
   * Identifies a USB device by name and numeric vendor and product ids. Its parcel order is name,
   * vendor id, product id.
   */
  public static class UsbDevice implements Parcelable {
    public String mName;
    public int mVendorId;
    public int mProductId;

    public UsbDevice(String name, int vendorId, int productId) {
      this.mName = name;
      this.mVendorId = vendorId;
      this.mProductId = productId;
    }

    public UsbDevice(Parcel source) {
      this.mName = source.readString();
      this.mVendorId = source.readInt();
      this.mProductId = source.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mName);
      dest.writeInt(mVendorId);
      dest.writeInt(mProductId);
    }

    public static final Creator<UsbDevice> CREATOR =
        new Creator<UsbDevice>() {
          @Override
          public UsbDevice createFromParcel(Parcel source) {
            return new UsbDevice(source);
          }

          @Override
          public UsbDevice[] newArray(int size) {
            return new UsbDevice[size];
          }
        };
  }

  /**
   * A network endpoint: a host address string plus a port, parcelled in that order.
   */
  public static class WifiDevice implements Parcelable {
    public String mAddress;
    public int mPort;

    public WifiDevice(String address, int port) {
      mAddress = address;
      mPort = port;
    }

    public WifiDevice(Parcel source) {
      mAddress = source.readString();
      mPort = source.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mAddress);
      dest.writeInt(mPort);
    }

    public static final Creator<WifiDevice> CREATOR =
        new Creator<WifiDevice>() {
          @Override
          public WifiDevice createFromParcel(Parcel source) {
            return new WifiDevice(source);
          }

          @Override
          public WifiDevice[] newArray(int size) {
            return new WifiDevice[size];
          }
        };
  }

  /**
   * Device information reported by the remote side. parseFrom fills only the seven text fields
   * from vendor through library version; the first three fields and both statuses must be set
   * directly.
   */
  public static class Detail implements Parcelable {
    public String mAddress;
    public String mMacAddress;
    public String mDeviceName;
    public String mVendor;
    public String mModel;
    public String mHardware;
    public String mSoftware;
    public String mBarcodeModule;
    public String mRfidModule;
    public String mLibraryVersion;
    /**
     * Both statuses start as not available, which makes setDetail give STATUS_BUSY unless both are
     * set to STATE_IDLE.
     */
    public int mBarcodeStatus = RemoteStatus.STATE_NOT_AVAILABLE;
    public int mRfidStatus = RemoteStatus.STATE_NOT_AVAILABLE;

    public Detail() {
    }

    public Detail(Parcel source) {
      this.mAddress = source.readString();
      this.mMacAddress = source.readString();
      this.mDeviceName = source.readString();
      this.mVendor = source.readString();
      this.mModel = source.readString();
      this.mHardware = source.readString();
      this.mSoftware = source.readString();
      this.mBarcodeModule = source.readString();
      this.mRfidModule = source.readString();
      this.mLibraryVersion = source.readString();
      this.mBarcodeStatus = source.readInt();
      this.mRfidStatus = source.readInt();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(mAddress);
      dest.writeString(mMacAddress);
      dest.writeString(mDeviceName);
      dest.writeString(mVendor);
      dest.writeString(mModel);
      dest.writeString(mHardware);
      dest.writeString(mSoftware);
      dest.writeString(mBarcodeModule);
      dest.writeString(mRfidModule);
      dest.writeString(mLibraryVersion);
      dest.writeInt(mBarcodeStatus);
      dest.writeInt(mRfidStatus);
    }

    public static final Parcelable.Creator<Detail> CREATOR =
        new Parcelable.Creator<Detail>() {
          public Detail createFromParcel(Parcel source) {
            return new Detail(source);
          }
          public Detail[] newArray(int size) {
            return new Detail[size];
          }
        };

    /**
     * Builds a one-line dump of all twelve fields for logging.
     */
    @Override
    public String toString() {
      return "address: " + mAddress +
          " MAC address: " + mMacAddress +
          " name: + " + mDeviceName +
          " vendor: " + mVendor +
          " model: " + mModel +
          " h/w: " + mHardware +
          " s/w: " + mSoftware +
          " barcode: " + mBarcodeModule +
          " rfid: " + mRfidModule +
          " library: " + mLibraryVersion +
          " barcode status: " + mBarcodeStatus +
          " rfid status: " + mRfidStatus;
    }
  }
}
