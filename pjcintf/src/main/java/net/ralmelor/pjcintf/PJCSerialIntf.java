package net.ralmelor.pjcintf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.ciPropMap;
import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.SerialPort;

/**
 * The serial port link (InterfaceType serial), through PureJavaComm. SerialPortName is the port's
 * full path; SerialSettings is speed,data bits,stop bits,parity, the parity n, o, e, m or s;
 * SerialFlowCtrl is none, rtscts or xonxoff.
 */
public class PJCSerialIntf
		extends SerialIntf
{
	public PJCSerialIntf(ciPropMap props)
			throws Exception
	{
		this(open(props));
	}


	private PJCSerialIntf(SerialPort port)
			throws IOException
	{
		super(port.getInputStream(), port.getOutputStream());
	}


	private static SerialPort open(ciPropMap props)
			throws Exception
	{
		int[] settings = serialSettings(props.getProperty("SerialSettings"));
		int flowcontrol = flowControl(props.getProperty("SerialFlowCtrl", "none"));
		SerialPort port;
		try
		{
			port = (SerialPort) CommPortIdentifier.getPortIdentifier(props.getProperty("SerialPortName"))
					.open("eldavex", 2000);
		}
		catch (NoSuchPortException ex)
		{
			throw new FileNotFoundException("No serial port " + props.getProperty("SerialPortName"));
		}
		port.setSerialPortParams(settings[0], settings[1], settings[2], settings[3]);
		port.setFlowControlMode(flowcontrol);
		return port;
	}


	/**
	 * @return the speed, data bits, stop bits and parity, as SerialPort's values
	 */
	static int[] serialSettings(String settings)
	{
		String[] values = settings.split(",");
		return new int[]{Integer.parseInt(values[0].trim()),
		                 Integer.parseInt(values[1].trim()),
		                 List.of("1", "2", "1.5").indexOf(values[2].trim()) + SerialPort.STOPBITS_1,
		                 "noems".indexOf(values[3].trim().toLowerCase(Locale.ROOT))};
	}


	static int flowControl(String flowctrl)
	{
		switch (flowctrl.trim().toLowerCase(Locale.ROOT))
		{
			case "none":
				return SerialPort.FLOWCONTROL_NONE;
			case "rtscts":
				return SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
			case "xonxoff":
				return SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
			default:
				throw new IllegalArgumentException("SerialFlowCtrl " + flowctrl);
		}
	}
}
