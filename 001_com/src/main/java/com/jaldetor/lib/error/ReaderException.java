/*
 * Checked exception with no state of its own, so it must be caught or declared.
 */
package com.jaldetor.lib.error;

public class ReaderException extends Exception {
}
