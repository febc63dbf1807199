/*
 * Callers shown set the port and baud properties, start a session, get memory access for a CPU,
 * then stop the session.
 */
package com.ti.transport.target;

public interface ITargetCommTransport {

	void setProperty(String propertyName, String propertyValue) throws TargetCommException;

	void startSession() throws TargetCommException;

	ITargetMemoryAccess createMemoryAccessInstance(String cpuIdentifier) throws TargetCommException;

	void stopSession() throws TargetCommException;
}
