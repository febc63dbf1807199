/*
 * Checked exception carrying only a message, declared by every transport and memory-access method.
 */
package com.ti.transport.target;

public class TargetCommException extends Exception {

	public TargetCommException(String message) {
		super(message);
	}
}
