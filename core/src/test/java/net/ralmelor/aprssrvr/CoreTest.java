/*
 * Tests the hub, logins, the IGate, the APRS, status and WebSocket ports, the upstream dialer and
 * the sharing of a radio link. TestClient joins the hub with no connection, and its transmitter
 * queues the text of each packet it is sent. A test checks for a packet by polling that queue with
 * a timeout: a packet must arrive within 5 seconds, and nothing more within a few hundred
 * milliseconds. init sets the server call once before any test runs. Most sockets bind port 0, so
 * the system picks a free port.
 */
package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.ciPropMap;

class CoreTest
{
	/**
	 * A client in the hub that keeps what it is sent.
	 */
	static class TestClient
			extends InternalClientRcv
	{
		/**
		 * Packets the hub handed to this client, in order; a poll with a timeout makes a missing
		 * packet fail the test instead of hanging it.
		 */
		final BlockingQueue<String> sent = new LinkedBlockingQueue<>();


		TestClient(boolean verified)
		{
			super(new ciPropMap(), "TEST");
			// Set before setInternalClientLogin, whose loggedIn starts xmtThread. The add on an
			// unbounded queue returns true, so every send counts as a success.
			xmtThread = new ClientXmt(this)
			{
				@Override
				protected boolean sendPacketToClient(ClientPacket packetOut)
				{
					return sent.add(packetOut.toString());
				}
			};
			// A null logincall keeps the name TEST; verified decides whether the hub takes this
			// client's packets.
			setInternalClientLogin(verified, null);
		}


		@Override
		protected InternalClientRcv getInternalClient(ciPropMap props)
		{
			// Never acts as a factory: only the factories array is asked for internal clients.
			return null;
		}


		@Override
		public String getLogText()
		{
			return name;
		}


		/**
		 * Nothing to read: tests feed lines through receivedLine directly.
		 */
		@Override
		public void run()
		{
		}
	}


	@BeforeAll
	static void init()
	{
		ciPropMap props = new ciPropMap();
		// The tests expect this call back as N0CALL in q constructs, logresp lines and the
		// upstream login.
		props.setProperty("ServerCall", "n0call");
		DupeProcessing.init(props);
	}


	@Test
	void passcodeIgnoresSSID()
	{
		// The passcode ignores the SSID and letter case, so both give 13023, the verified passcode
		// that later tests use.
		assertEquals(13023, APRSISLogin.calcPasscode(CallsignSSID.parse("N0CALL")));
		assertEquals(13023, APRSISLogin.calcPasscode(CallsignSSID.parse("n0call-10")));
	}


	@Test
	void malformedCallsAreErrors()
	{
		assertEquals("KJ4ABC-7", CallsignSSID.parse(" kj4abc-7 ").toString());
		// Each of these must throw; the call itself is the message, naming the case that failed.
		for (String call : new String[]{null, "", "N0CALL-", "N0 CALL", "N0CALL-123", "N0CALL*"})
			assertThrows(IllegalArgumentException.class, () -> CallsignSSID.parse(call), call);
	}


	@Test
	void hubPassesPacketToOthersNotBack() throws Exception
	{
		TestClient from = new TestClient(true);
		TestClient other = new TestClient(false);
		// from is verified, so the hub takes its packet and appends qAC,N0CALL. other gets it even
		// though it is unverified, and from never gets its own packet back.
		from.receivedLine("KJ4ABC>APRS:>hello");
		assertEquals("KJ4ABC>APRS,qAC,N0CALL:>hello", other.sent.poll(5, TimeUnit.SECONDS));
		assertNull(from.sent.poll(200, TimeUnit.MILLISECONDS));
		from.logout();
		other.logout();
	}


	/**
	 * Opens a radio link on TCP to a ServerSocket, with props' other settings.
	 *
	 * @return the radio's end of the link
	 */
	static Socket radioLink(ciPropMap props) throws Exception
	{
		// The interface dials this listener as a TCP client; closing the listener leaves the
		// accepted socket open.
		try (ServerSocket radiolistener = new ServerSocket(0))
		{
			props.setProperty("InterfaceType", "TCP");
			props.setProperty("SerialIPAddress", "localhost");
			props.setProperty("SerialIPPort", radiolistener.getLocalPort());
			// A name from the port number registers each link separately, as a second put under
			// one name would replace the first.
			props.setProperty("IntfName", "Radio" + radiolistener.getLocalPort());
			SerialIntf.createSerialInterface(props);
			Socket radio = radiolistener.accept();
			radio.setSoTimeout(5000);
			return radio;
		}
	}


	/**
	 * Starts an IGate on a radio link.
	 *
	 * @return the radio's end of the link
	 */
	static Socket igate(boolean parseD74, String directcalls) throws Exception
	{
		ciPropMap props = new ciPropMap();
		Socket radio = radioLink(props);
		// radioLink has already filled props, so the same map carries the link's IntfName and the
		// IGate settings.
		props.setProperty("ClientType", "IGate");
		props.setProperty("StationCall", "N0CALL-10");
		props.setProperty("PositInterval", 0);
		props.setProperty("parseD74", parseD74);
		props.setProperties("DirectCallPaths", new String[]{directcalls});
		InternalClientRcv.createInternalClient(props);
		return radio;
	}


	static void send(Socket socket, String text) throws Exception
	{
		socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
	}


	@Test
	void dprsCRC()
	{
		// The CRC of this packet text, the same value the $$CRC prefix carries in the routing test
		// below.
		assertEquals("24B8", IGateClientRcv.crc("KJ4ABC-7>API282,DSTAR*:!3345.38N/08423.20W>/Test"));
	}


	@Test
	void parseD74GatesPlainLinesOnlyWhenTrue() throws Exception
	{
		// One IGate per value, each with its own link, and each sent a line with no $$CRC prefix.
		// Only the parseD74 true IGate gates it, with qAR,N0CALL-10; the line from the false one
		// must not arrive within 300 ms.
		TestClient client = new TestClient(false);
		for (boolean parseD74 : new boolean[]{false, true})
			send(igate(parseD74, ""), "W1AW>APRS:>" + parseD74 + "\r");
		assertEquals("W1AW>APRS,qAR,N0CALL-10:>true", client.sent.poll(5, TimeUnit.SECONDS));
		assertNull(client.sent.poll(300, TimeUnit.MILLISECONDS));
		client.logout();
	}


	@Test
	void onlyMessagesForHeardOrDirectCallsGoToRF() throws Exception
	{
		// Direct calls are separated by a comma and a space.
		Socket radio = igate(false, "W2ABC, N0CALL-7");
		TestClient client = new TestClient(true);
		// A DPRS line heard from KJ4ABC-7 with a matching CRC. Waiting until it reaches the hub
		// makes KJ4ABC-7 count as heard before the messages go in.
		send(radio, "$$CRC24B8,KJ4ABC-7>API282,DSTAR*:!3345.38N/08423.20W>/Test\r");
		assertNotNull(client.sent.poll(5, TimeUnit.SECONDS));
		// Of these four packets, the message to unheard W9XYZ and the position must stay off RF.
		// The message to heard KJ4ABC-7 and the one to the direct call N0CALL-7 must go to RF.
		client.receivedLine("N0CALL>APRS::W9XYZ    :not heard");
		client.receivedLine("N0CALL>APRS:!3345.38N/08423.20W>posit");
		client.receivedLine("N0CALL>APRS::KJ4ABC-7 :heard{1");
		client.receivedLine("N0CALL>APRS::N0CALL-7 :direct");
		BufferedReader rf = new BufferedReader(new InputStreamReader(radio.getInputStream(), StandardCharsets.ISO_8859_1));
		for (String text : new String[]{"KJ4ABC-7 :heard{1", "N0CALL-7 :direct"})
		{
			// The third-party form expected on RF: the station call and APZELD, then } and the
			// packet with path TCPIP,N0CALL-10*, prefixed by $$CRC of that text.
			String thirdparty = "N0CALL-10>APZELD:}N0CALL>APRS,TCPIP,N0CALL-10*::" + text;
			assertEquals("$$CRC" + IGateClientRcv.crc(thirdparty) + "," + thirdparty, rf.readLine());
		}
		// A shorter timeout, because a third line must not come.
		radio.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, rf::readLine);
		client.logout();
	}


	@Test
	void beaconText()
	{
		ciPropMap props = new ciPropMap();
		props.setProperty("StationCall", "N0CALL-10");
		props.setProperty("Symbol", "D&");
		props.setProperty("Latitude", "33.7563");
		props.setProperty("Longitude", "-84.3867");
		props.setProperty("Comment", "D-STAR");
		// 33.7563 is 33 degrees and 0.7563×60 = 45.378 minutes, so 3345.38N; -84.3867 gives 23.202
		// minutes, so 08423.20W. Symbol D& puts the table D before the longitude and & after it.
		assertEquals("N0CALL-10>APZELD,TCPIP*:!3345.38ND08423.20W&D-STAR", IGateClientRcv.beaconText(props));
		props.setProperty("Latitude", "-33.99999");
		props.setProperty("Longitude", "151.25");
		props.setProperty("Comment", null);
		// -33.99999 gives 59.9994 minutes, which rounds to 60.00 and carries to 3400.00S; with
		// Comment null, nothing follows the symbol.
		assertEquals("N0CALL-10>APZELD,TCPIP*:!3400.00SD15115.00E&", IGateClientRcv.beaconText(props));
	}


	@Test
	void aprsPortPassesOnlyVerifiedPacketsAndKeepsQConstructs() throws Exception
	{
		ciPropMap props = new ciPropMap();
		props.setProperty("PortType", "TCP");
		props.setProperty("NICPort", 0);
		PortListener port = PortListener.createListener(props);
		TestClient client = new TestClient(false);
		// With -1 the login is unverified, and with 13023 it is verified. Each session sends a
		// comment line, a plain packet and one that already has qAR. Only the verified session's
		// packets arrive: the plain one with qAC,N0CALL appended, the qAR one unchanged.
		for (String pass : new String[]{"-1", "13023"})
		{
			Socket socket = new Socket("localhost", port.server.getLocalPort());
			socket.setSoTimeout(5000);
			BufferedReader fromserver = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// The banner is # and SOFTWARE.
			assertEquals("# eldavex 1.0", fromserver.readLine());
			send(socket, "user N0CALL pass " + pass + " vers test 1\r\n");
			assertEquals("# logresp N0CALL " + (pass.equals("-1") ? "un" : "") + "verified, server N0CALL", fromserver.readLine());
			send(socket, "# comment>x:y\r\nN0CALL>APRS:>" + pass + "\r\nN0CALL>APRS,TCPIP*,qAR,W1AW:>kept\r\n");
		}
		assertEquals("N0CALL>APRS,qAC,N0CALL:>13023", client.sent.poll(5, TimeUnit.SECONDS));
		assertEquals("N0CALL>APRS,TCPIP*,qAR,W1AW:>kept", client.sent.poll(5, TimeUnit.SECONDS));
		assertNull(client.sent.poll(300, TimeUnit.MILLISECONDS));
		client.logout();
	}


	static int statusPort() throws Exception
	{
		ciPropMap props = new ciPropMap();
		props.setProperty("PortType", "Status");
		props.setProperty("NICAddress", "127.0.0.1");
		props.setProperty("NICPort", 0);
		return PortListener.createListener(props).server.getLocalPort();
	}


	/**
	 * Returns the whole reply: the status port closes the connection after each answer.
	 */
	static String http(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			send(socket, request);
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}


	@Test
	void statusPageSaysStartingUntilInitialized() throws Exception
	{
		int port = statusPort();
		// initialized is static and shared by every status port. The page texts come from the
		// internal XSL.
		StatusListenerPort.initialized = false;
		assertTrue(http(port, "GET / HTTP/1.0\r\n\r\n").contains("Still starting"));
		StatusListenerPort.initialized = true;
		String page = http(port, "GET / HTTP/1.0\r\n\r\n");
		assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("Running"), page);
		assertTrue(http(port, "GET /detail HTTP/1.0\r\n\r\n").contains("Bytes sent"));
		assertTrue(http(port, "GET /x HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404"));
	}


	@Test
	void postPassesPacketsOfVerifiedLoginsOnly() throws Exception
	{
		int port = statusPort();
		TestClient client = new TestClient(false);
		for (String pass : new String[]{"-1", "13023"})
		{
			// The body is ASCII, so its length in chars is its length in bytes. The lowercase
			// content-length still matches, as the header map ignores case.
			String body = "user N0CALL pass " + pass + " vers test 1\r\nN0CALL>APRS:>" + pass + "\r\n";
			assertTrue(http(port, "POST / HTTP/1.1\r\ncontent-length: " + body.length() + "\r\n\r\n" + body)
					           .startsWith(pass.equals("-1") ? "HTTP/1.1 403" : "HTTP/1.1 200"));
		}
		assertEquals("N0CALL>APRS,qAC,N0CALL:>13023", client.sent.poll(5, TimeUnit.SECONDS));
		assertNull(client.sent.poll(300, TimeUnit.MILLISECONDS));
		client.logout();
	}


	/**
	 * Reads one server frame: 0x81 is FIN with the text opcode. Server frames are unmasked, and
	 * these payloads are under 126 bytes, so the length is one byte.
	 */
	static String frame(DataInputStream in) throws Exception
	{
		assertEquals(0x81, in.readUnsignedByte());
		byte[] payload = new byte[in.readUnsignedByte()];
		in.readFully(payload);
		return new String(payload, StandardCharsets.ISO_8859_1);
	}


	@Test
	void webSocketHandshakeAndFrames() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", statusPort()))
		{
			socket.setSoTimeout(5000);
			// The server's answer must be the base64 SHA-1 of this key with the WebSocket GUID
			// appended.
			send(socket, "GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
			             + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n");
			DataInputStream in = new DataInputStream(socket.getInputStream());
			StringBuilder handshake = new StringBuilder();
			while (handshake.indexOf("\r\n\r\n") < 0)
				handshake.append((char) in.readUnsignedByte());
			assertTrue(handshake.toString().contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
			assertEquals("# eldavex 1.0", frame(in));
			byte[] login = "user N0CALL pass 13023 vers ws 1".getBytes(StandardCharsets.ISO_8859_1);
			byte[] mask = {1, 2, 3, 4};
			ByteArrayOutputStream masked = new ByteArrayOutputStream();
			masked.write(0x81);
			// 0x80 sets the mask bit that client frames carry; the 32-byte login needs only one
			// length byte.
			masked.write(0x80 | login.length);
			masked.writeBytes(mask);
			for (int i = 0; i < login.length; i++)
				masked.write(login[i] ^ mask[i % 4]);
			socket.getOutputStream().write(masked.toByteArray());
			assertEquals("# logresp N0CALL verified, server N0CALL", frame(in));
		}
	}


	@Test
	void upstreamDialsTheNextServerAfterAFailedOne() throws Exception
	{
		// The port is bound and then freed, so dialing it is refused and the first server fails.
		int closedport;
		try (ServerSocket closed = new ServerSocket(0))
		{
			closedport = closed.getLocalPort();
		}
		try (ServerSocket upstream = new ServerSocket(0))
		{
			// Allows for the failed dial, the 5-second redial wait and the dial to the second
			// server.
			upstream.setSoTimeout(15000);
			ciPropMap props = new ciPropMap();
			props.setProperty("UpstreamServers", "localhost:" + closedport + ", localhost:" + upstream.getLocalPort());
			new UpstreamDialer(props);
			try (Socket link = upstream.accept())
			{
				link.setSoTimeout(5000);
				assertEquals("user N0CALL pass 13023 vers eldavex 1.0",
				             new BufferedReader(new InputStreamReader(link.getInputStream())).readLine());
			}
		}
	}


	@Test
	void tcpPortsShareTheLinkBothWays() throws Exception
	{
		ciPropMap props = new ciPropMap();
		// A free port is picked and released so that createSerialInterface can listen on it as a
		// TCPPorts entry.
		try (ServerSocket free = new ServerSocket(0))
		{
			props.setProperties("TCPPorts", new String[]{String.valueOf(free.getLocalPort())});
		}
		Socket radio = radioLink(props);
		try (Socket shared = new Socket("localhost", Integer.parseInt(props.getProperties("TCPPorts")[0])))
		{
			shared.setSoTimeout(5000);
			// Bytes from the shared connection go to the radio, and the radio's bytes come back to
			// the shared connection.
			send(shared, "up");
			assertEquals("up", new String(radio.getInputStream().readNBytes(2), StandardCharsets.ISO_8859_1));
			send(radio, "down");
			assertEquals("down", new String(shared.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1));
		}
	}
}
