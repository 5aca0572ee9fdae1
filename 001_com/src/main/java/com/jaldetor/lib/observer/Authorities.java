/*
 * Holds the authority strings of the unified, barcode, RFID and customer local state providers as
 * shared constants, so callers can build content URIs from a single place.
 */
package com.jaldetor.lib.observer;

public class Authorities {
	public static final String LOCAL_UNIFIED_PROVIDER_AUTHORITIES = "com.jaldetor.app.unified.LocalStateProvider";
	public static final String LOCAL_BARCODE_PROVIDER_AUTHORITIES = "com.jaldetor.app.barcode.LocalStateProvider";
	public static final String LOCAL_RFID_PROVIDER_AUTHORITIES = "com.jaldetor.app.rfid.LocalStateProvider";
	public static final String LOCAL_CUSTOMER_PROVIDER_AUTHORITIES = "com.jaldetor.app.customer.LocalStateProvider";
}
