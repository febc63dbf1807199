/*
 * Moves bytes of target memory over a serial port to a monitor program on the target, using the
 * gnu.io serial API. Properties choose the port and baud rate, and startSession opens the port and
 * wraps its streams, which every read and write then uses. readMemory and writeMemory split a
 * request into chunks of at most 63 MAUs. Each chunk is sent as a one-byte header and a four-byte
 * big-endian address, and the monitor must echo the header back. The MAU size is worked out from
 * the first transfer and cleared at the start and end of each session.
 */
package com.ti.transport.target.impl;

import com.ti.transport.target.ITargetCommTransport;
import com.ti.transport.target.ITargetMemoryAccess;
import com.ti.transport.target.TargetCommException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JavaToGTIUartMonitor implements ITargetCommTransport,
		ITargetMemoryAccess {

	/**
	 * Both streams stay null until startSession opens the port, so reads and writes need a started
	 * session.
	 */
	private DataOutputStream out = null;
	private DataInputStream in = null;
	private SerialPort serialPort = null;
	private String deviceName = "";
	/**
	 * Used until a "Baud Rate" property is set.
	 */
	private int baudRate = 9600;
	
	public static final String PROP_COM_PORT = "COM Port";
    public static final String PROP_BAUD_RATE = "Baud Rate";
    
    /**
     * Top bit of every read/write header.
     */
    public static final byte RW_CMD_HEADER_TYPE = (byte)0x80;
    public static final byte RESERVED_CMD_HEADER_TYPE = (byte)0x00;
    
    /**
     * Bit 0x40 marks a read; a write leaves it clear.
     */
    public static final byte READ_CMD = (byte)0x40;
    public static final byte WRITE_CMD = (byte)0x00;   
    
    /**
     * Zero means not yet derived for the current session.
     */
    private byte fMAUSizeInBytes = 0;
    // The MAU size is derived from the first transfer of a session and cached until the session ends.
    private byte getMAUSizeInBytes(int MAUcount, int bufSize){
    	// Integer division rounds down: a 10-byte buffer for 4 MAUs gives 2.
    	if(fMAUSizeInBytes == 0)
    		fMAUSizeInBytes = (byte)(bufSize/MAUcount);
    	return fMAUSizeInBytes;
    }
	public static ITargetCommTransport NewInstance() {
		return new JavaToGTIUartMonitor();
	}

	private String generateSerialErrorMsg() {
	      return "**Error**: Serial Communication failed at port: "
	              + this.deviceName + ", baud rate:" + this.baudRate + "!\n\n "
	              + "To use serial monitor, please ensure the following prerequisites are satisfied:\n 1.\t"
	              + "Make sure the cable is plugged into both the target and the host on the right COM port.\n "
	              + "2.\tMake sure a compatible target side serial monitor is loaded and running on the target device. ";
    }
    private TargetCommException generateSerialErrorException() {
        return new TargetCommException(generateSerialErrorMsg());
    }

	@Override
	public void setProperty(String propertyName, String propertyValue)
			throws TargetCommException {
        System.out.println("set: " + propertyName + " : " + propertyValue);
        if (propertyName.equals(PROP_COM_PORT)) {
            this.deviceName = propertyValue;
            System.out.println("set DeviceName to " + this.deviceName);
        }
        else if (propertyName.equals(PROP_BAUD_RATE)) {
            // A value that is not a number throws NumberFormatException, which is not a
            // TargetCommException.
            baudRate = Integer.parseInt(propertyValue);
        }
        else {
            System.out.println("unrecognized property");
        }

	}

	@Override
	public void startSession() throws TargetCommException {
		CommPortIdentifier  portIdentifier ;
		SerialPort openedPort = null;
        System.out.println("TransportUART: startSession - " + this.deviceName);
        fMAUSizeInBytes = 0;
        try {
            CommPortIdentifier.getPortIdentifiers();
            // An unknown port name throws here and ends in the catch below.
            portIdentifier = CommPortIdentifier.getPortIdentifier(deviceName);

            // The port is opened under this class's name, waiting up to 2000 ms if another owner
            // holds it.
            serialPort = openedPort = (SerialPort)portIdentifier.open( getClass().getName(), 2000);
            serialPort.setSerialPortParams(this.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // Reads block for at most 1000 ms, which bounds waits for replies and ends the loop in
            // clearInStream.
            serialPort.enableReceiveTimeout(1000);

            out = new DataOutputStream (serialPort.getOutputStream());
            in = new DataInputStream (serialPort.getInputStream());
            System.out.println("Successful start: " + deviceName + " at "+ baudRate);
        }
        catch (Exception e) {
            System.out.println("TransportUART: startSession failed: " + deviceName + " - " + e);
            // A port that opened but could not be set up is closed here; stopSession has nothing to close.
            if (openedPort != null) {
                openedPort.close();
                serialPort = null;
            }
            // The cause is only printed; the thrown exception carries the generic setup message.
            throw generateSerialErrorException();
        }
        
	}
	
	@Override
	public ITargetMemoryAccess createMemoryAccessInstance(String cpuIdentifier)
			throws TargetCommException {
		// One object serves every CPU identifier, so memory access shares this session's port and
		// streams.
		return this;
	}

	@Override
	public void stopSession() throws TargetCommException {
		System.out.println("trying to close serial port");
        // Cleared so the next session works out the MAU size again.
        fMAUSizeInBytes = 0;
        if (serialPort != null) {
            try {
                out.close();
                in.close();
            } catch (IOException e) {
            	System.out.println("Exception closing serial port: " + e);
            }
            serialPort.close();
            System.out.println("closed serial port");
        }
	}

	// Header byte: header type bit, read/write bit and the MAU count in the low six bits.
	private byte constructRWCmdHeader(long transferSize, byte RW){
		// Counts from 1 to 63 fit in the six low bits; checked only when assertions are on.
		assert(transferSize > 0 && transferSize<0x40);
    	// Example: a read of 5 MAUs gives 0x80 | 0x40 | 5 = 0xC5.
    	return (byte) (RW_CMD_HEADER_TYPE | RW | transferSize);
	}
	private long readMemoryChunk(long address, long MAUCount, byte[] data, byte MAUSizeInBytes) throws TargetCommException {
		// Chunks hold at most 63 MAUs: a request for 100 MAUs goes as 63, then 37.
		byte MAUToBeProcessed = (byte) ((MAUCount < 0x40)?MAUCount:0x3F);
		byte cmd = constructRWCmdHeader(MAUToBeProcessed,READ_CMD);
		try {
			out.writeByte(cmd);
			out.writeInt((int)address);
			out.flush();
		} catch (Exception e) {
			System.out.println("write of readMemory failed");
            throw generateSerialErrorException();
		}

		try {
			byte header = in.readByte();
            if (header != cmd)
                throw new Exception(
                        "Malformed response cmd packet, received header = "
                                + Integer.toHexString(header)
                                + "; request cmd = "
                                + Integer.toHexString(cmd));

			int curTransferSize = MAUToBeProcessed*MAUSizeInBytes;
            for (int i = 0; i < curTransferSize; i++) {
                byte b = in.readByte();
                // The MAUs still to read sit at the end of the buffer. With 100 two-byte MAUs in
                // 200 bytes, the second chunk (37 left) starts at 200 - 74 = 126.
                data[(int)(data.length - (MAUCount*MAUSizeInBytes))+i] = b;
            }
		} catch (Exception e) {
			System.out.println("read of readMemory failed");
			// Drops leftover bytes so they are not read as the header of the next reply.
			clearInStream();
            throw generateSerialErrorException();
		}
        // The caller loops until this reaches zero.
        return MAUCount - MAUToBeProcessed;
	}
	@Override
	public void readMemory(long address, long page, long MAUcount, byte[] data)
			throws TargetCommException {
		assert(MAUcount>0);
		
		long MAUsLeft = MAUcount;
		while(MAUsLeft>0){
			// The address moves on by the MAUs already done: with 100 requested and 37 left, it is
			// address + 63.
			MAUsLeft = readMemoryChunk(address + MAUcount - MAUsLeft, MAUsLeft, data, getMAUSizeInBytes((int) MAUcount, data.length));
		}
		
	}

	private long writeMemoryChunk(long address, long MAUCount, byte[] data, byte MAUSizeInBytes) throws TargetCommException {
		byte MAUToBeProcessed = (byte) ((MAUCount < 0x40)?MAUCount:0x3F);
		byte cmd = constructRWCmdHeader(MAUToBeProcessed,WRITE_CMD);
		
		try {
			out.writeByte(cmd);
			out.writeInt((int)address);
			
			int curTransferSize = MAUToBeProcessed*MAUSizeInBytes;
            for (int i = 0; i < curTransferSize; i++) {
                // Same offset rule as readMemoryChunk: remaining data lies at the end of the
                // buffer.
                out.writeByte(data[(int)(data.length - (MAUCount*MAUSizeInBytes))+i]);
            }
			out.flush();
		} catch (Exception e) {
			System.out.println("write of writeMemory failed");
			clearInStream();
            throw generateSerialErrorException();
		}

		try {
			// A write gets only the echoed header back, with no data after it.
			byte header = in.readByte();
            if (header != cmd)
                throw new Exception(
                        "Malformed response cmd packet, received header = "
                                + Integer.toHexString(header)
                                + "; request cmd = "
                                + Integer.toHexString(cmd));

		} catch (Exception e) {
			System.out.println("read of writeMemory failed");
            throw generateSerialErrorException();
		}
        return MAUCount - MAUToBeProcessed;
	}
	
	@Override
	public void writeMemory(long address, long page, long MAUcount, byte[] data)
			throws TargetCommException {
		assert(MAUcount>0);
		
		long MAUsLeft = MAUcount;
		while(MAUsLeft>0){
			// Chunks are sent one after another, each waiting for its echo before the next.
			MAUsLeft = writeMemoryChunk(address + MAUcount - MAUsLeft, MAUsLeft, data, getMAUSizeInBytes((int) MAUcount, data.length));
		}		
	}

	// Discards pending input until the receive timeout or another read error ends it.
	private void clearInStream() {
        // Each pass drops one byte. Only an IOException, such as the end-of-stream error after a
        // receive timeout, ends the loop.
        while (true) {
            try {
                in.readByte();
            } catch (IOException e) {
                break;
            }
        }
    }

}
