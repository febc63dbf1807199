/*
 * Moves MAUcount addressable units between target memory at an address and page and the caller's
 * byte array.
 */
package com.ti.transport.target;

public interface ITargetMemoryAccess {

	void readMemory(long address, long page, long MAUcount, byte[] data) throws TargetCommException;

	void writeMemory(long address, long page, long MAUcount, byte[] data) throws TargetCommException;
}
