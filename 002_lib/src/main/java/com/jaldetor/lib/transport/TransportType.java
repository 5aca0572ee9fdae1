/*
 * Integer codes for the kind of transport, returned from Transport.getType.
 */
package com.jaldetor.lib.transport;

public final class TransportType {
	public static final int TYPE_DEFAULT  = 0x00;
	public static final int TYPE_CSI      = 0x01;
}
