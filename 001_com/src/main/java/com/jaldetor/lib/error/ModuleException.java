/*
 * Checked exception type that adds no fields or messages; throwing methods must declare it.
 */
package com.jaldetor.lib.error;

public class ModuleException extends Exception {
}
