/*
 * Checked exception that declares nothing, leaving just the implicit no-argument constructor.
 */
package com.jaldetor.lib.exception;

public class TransportException extends Exception {
}
