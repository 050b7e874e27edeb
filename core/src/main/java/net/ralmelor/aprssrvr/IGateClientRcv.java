package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.TimedSet;
import net.ralmelor.util.ciPropMap;

/**
 * The DPRS IGate on a D-STAR radio (ClientType IGate), logged in verified as StationCall. It gates
 * the packets that the radio hears to the hub, sends messages for stations heard on RF to the
 * radio, and beacons its position. The worker fixes PacketInterface DPRS, RFTransmit true and
 * DontSendPositsToRF true: DPRS lines both ways, and nothing but messages to RF.
 */
public class IGateClientRcv
		extends InternalClientRcv
{
	private static final Logger classlogger = Logger.getLogger(IGateClientRcv.class.getName());

	/**
	 * The destination, from the experimental range, of the packets that the IGate makes.
	 */
	static final String TOCALL = "APZELD";

	/**
	 * The first beacon waits this long, so that the upstream link, which setup starts after the
	 * IGate, has logged in to take it.
	 */
	private static final int firstbeaconseconds = 10;

	private SerialIntf.SerialInputStream sis;
	private OutputStream radio;
	private boolean parseD74;
	private int maxlocaldigis;
	private String beacon;

	/**
	 * The stations heard on RF in the last 30 minutes, and the DirectCallPaths calls.
	 */
	private final Set<String> heard = new TimedSet<>(30, TimeUnit.MINUTES);
	private final Set<String> directcalls = new HashSet<>();


	IGateClientRcv()
	{
	}


	private IGateClientRcv(ciPropMap props)
	{
		super(props, "IGate");
		CallsignSSID stationcall = CallsignSSID.parse(props.getProperty("StationCall"));
		sis = SerialIntf.getInterface(props.getProperty("IntfName")).getInputStream();
		radio = sis.getOutputStream();
		parseD74 = props.getProperty("parseD74", false);
		maxlocaldigis = props.getProperty("MaxLocalDigis", 1);
		for (String calls : props.getProperties("DirectCallPaths"))
		{
			Arrays.stream(calls.toUpperCase(Locale.ROOT).split("[,\\s]+"))
					.filter(call -> !call.isEmpty())
					.forEach(directcalls::add);
		}
		// PositInterval 0 means no beacons, and so does a missing position.
		if (props.getProperty("PositInterval", 30) > 0 && props.containsKey("Latitude")
		    && props.containsKey("Longitude"))
		{
			beacon = beaconText(props);
		}
		xmtThread = new IGateXmt();
		setInternalClientLogin(true, stationcall);
	}


	@Override
	protected InternalClientRcv getInternalClient(ciPropMap props)
	{
		return "IGate".equalsIgnoreCase(props.getProperty("ClientType")) || loadHelper(props)
		       ? new IGateClientRcv(props)
		       : null;
	}


	@Override
	public String getLogText()
	{
		return name + " IGate";
	}


	/**
	 * Starts the beacons, then gates each line that the radio sends, ended by CR or LF.
	 */
	@Override
	public void run()
	{
		if (beacon != null)
		{
			MiscTools.threadPerTaskExecSvc.execute(this::sendBeacons);
		}
		try
		{
			StringBuilder line = new StringBuilder();
			for (int inbyte; (inbyte = sis.read()) != -1;)
			{
				if (inbyte != '\r' && inbyte != '\n')
				{
					line.append((char) inbyte);
				}
				else if (line.length() > 0)
				{
					gate(line.toString());
					line.setLength(0);
				}
			}
		}
		catch (IOException ex)
		{
			classlogger.log(Level.WARNING, "Reading the radio", ex);
		}
	}


	/**
	 * Hands a packet heard on RF to the hub, with qAR and StationCall after its path: a DPRS line
	 * whose CRC matches, or with parseD74 a plain TNC2 line. Its source counts as heard on RF when
	 * its path holds at most MaxLocalDigis used digipeaters.
	 */
	void gate(String line)
	{
		String tnc2 = line;
		if (line.startsWith("$$CRC"))
		{
			tnc2 = line.substring(line.indexOf(',') + 1);
			if (line.indexOf(',') != 9 || !line.substring(5, 9).equalsIgnoreCase(crc(tnc2)))
			{
				return;
			}
		}
		else if (!parseD74)
		{
			return;
		}
		ClientPacket packet = ClientPacket.parse(tnc2);
		if (packet == null)
		{
			return;
		}
		if (packet.usedDigis() <= maxlocaldigis)
		{
			heard.add(packet.source());
		}
		DupeProcessing.process(packet.withQ("qAR", name), this);
	}


	/**
	 * @return the DPRS CRC of a packet: CRC-CCITT as in the D-STAR header, over the packet and its
	 * CR, as 4 upper-case hex digits
	 */
	static String crc(String tnc2)
	{
		int crc = 0xFFFF;
		for (char c : (tnc2 + '\r').toCharArray())
		{
			crc ^= c & 0xFF;
			for (int bit = 0; bit < 8; bit++)
			{
				crc = (crc & 1) != 0
				      ? (crc >>> 1) ^ 0x8408
				      : crc >>> 1;
			}
		}
		return String.format("%04X", ~crc & 0xFFFF);
	}


	/**
	 * @return StationCall's position packet: Latitude and Longitude in decimal degrees, negative
	 * for south and west, the Symbol's table and code around the longitude, then the Comment
	 */
	static String beaconText(ciPropMap props)
	{
		String symbol = props.getProperty("Symbol");
		return CallsignSSID.parse(props.getProperty("StationCall")) + ">" + TOCALL + ",TCPIP*:!"
		       + position(Double.parseDouble(props.getProperty("Latitude")), 2, 'N', 'S') + symbol.charAt(0)
		       + position(Double.parseDouble(props.getProperty("Longitude")), 3, 'E', 'W') + symbol.charAt(1)
		       + props.getProperty("Comment", "");
	}


	/**
	 * @return degrees and minutes, DDMM.mm or DDDMM.mm, and the hemisphere
	 */
	private static String position(double degrees, int width, char positive, char negative)
	{
		long hundredths = Math.round(Math.abs(degrees) * 6000);
		return String.format(Locale.ROOT, "%0" + width + "d%05.2f%c", hundredths / 6000, hundredths % 6000 / 100.0,
		                     degrees < 0
		                     ? negative
		                     : positive);
	}


	/**
	 * Sends the beacon to the hub, not to RF, at start and every PositInterval minutes.
	 */
	private void sendBeacons()
	{
		try
		{
			TimeUnit.SECONDS.sleep(firstbeaconseconds);
			while (true)
			{
				receivedLine(beacon);
				TimeUnit.MINUTES.sleep(props.getProperty("PositInterval", 30));
			}
		}
		catch (InterruptedException ex)
		{
			classlogger.log(Level.FINE, "Beacons", ex);
		}
	}


	private class IGateXmt
			extends ClientXmt
	{
		private IGateXmt()
		{
			super(IGateClientRcv.this);
		}


		/**
		 * Writes a message for a station heard on RF or named in DirectCallPaths to the radio, as a
		 * DPRS line in third-party form; nothing else goes to RF.
		 *
		 * @return false when the radio link has failed
		 */
		@Override
		protected boolean sendPacketToClient(ClientPacket packetOut)
		{
			String payload = packetOut.payload;
			if (payload.length() < 11 || payload.charAt(0) != ':' || payload.charAt(10) != ':')
			{
				return true;
			}
			String addressee = payload.substring(1, 10).trim().toUpperCase(Locale.ROOT);
			if (!heard.contains(addressee) && !directcalls.contains(addressee))
			{
				return true;
			}
			String thirdparty = name + ">" + TOCALL + ":}" + packetOut.source() + ">" + packetOut.destPath()[0]
			                    + ",TCPIP," + name + "*:" + payload;
			byte[] line = ("$$CRC" + crc(thirdparty) + "," + thirdparty + "\r").getBytes(StandardCharsets.ISO_8859_1);
			try
			{
				radio.write(line);
				radio.flush();
			}
			catch (IOException ex)
			{
				classlogger.log(Level.WARNING, "Writing to the radio", ex);
				return false;
			}
			updateXmtdTotals(line.length, true, true);
			return true;
		}
	}
}
