/*
 * Checks that settings strings and flow control names turn into PureJavaComm's constants,
 * including spacing, upper case and a rejected name.
 */
package net.ralmelor.pjcintf;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import purejavacomm.SerialPort;

class PJCSerialIntfTest
{
	@Test
	void serialSettingsAndFlowControl()
	{
		assertArrayEquals(new int[]{9600, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE},
		                  PJCSerialIntf.serialSettings("9600,8,1,n"));
		// Spaces and an upper-case parity letter still parse, because each part is trimmed and
		// parity is lowercased before lookup.
		assertArrayEquals(new int[]{4800, 7, SerialPort.STOPBITS_1_5, SerialPort.PARITY_EVEN},
		                  PJCSerialIntf.serialSettings("4800, 7, 1.5, E"));
		assertArrayEquals(new int[]{19200, 8, SerialPort.STOPBITS_2, SerialPort.PARITY_SPACE},
		                  PJCSerialIntf.serialSettings("19200,8,2,s"));
		assertEquals(SerialPort.FLOWCONTROL_NONE, PJCSerialIntf.flowControl("none"));
		assertEquals(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT, PJCSerialIntf.flowControl("RTSCTS"));
		assertEquals(SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT, PJCSerialIntf.flowControl("xonxoff"));
		// An unknown name must throw rather than fall back to no flow control.
		assertThrows(IllegalArgumentException.class, () -> PJCSerialIntf.flowControl("hardware"));
	}
}
