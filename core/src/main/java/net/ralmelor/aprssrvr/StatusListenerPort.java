package net.ralmelor.aprssrvr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * The status port (PortType Status). GET / answers the status page and GET /detail the client
 * list: the server's status XML through the internal XSL, as the worker fixes XSLName and
 * DetailXSLName "internal". The worker fixes HTTPClient true: a POST of a login line and packet
 * lines hands the packets of a verified login to the hub, and a GET with Upgrade: websocket runs
 * an APRS-IS session in WebSocket text frames.
 */
public class StatusListenerPort
		extends PortListener
{
	private static final Logger classlogger = Logger.getLogger(StatusListenerPort.class.getName());

	/**
	 * Set once setup has created every listener and client; until then the status page says that
	 * the server is starting.
	 */
	public static volatile boolean initialized = false;


	StatusListenerPort(ciPropMap props)
			throws IOException
	{
		super(props);
	}


	@Override
	protected void accepted(Socket socket)
	{
		try (socket)
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			TCPClientRcv http = new TCPClientRcv(socket, in);
			String[] request = http.readLine().split(" ");
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String line; !(line = http.readLine()).isEmpty();)
			{
				headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
			}
			if ("websocket".equalsIgnoreCase(headers.get("Upgrade")))
			{
				out.write(MiscTools.getUTF8Bytes("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
				                                 + "Connection: Upgrade\r\nSec-WebSocket-Accept: "
				                                 + acceptKey(headers.get("Sec-WebSocket-Key")) + "\r\n\r\n"));
				new WebSocketClientRcv(socket, in).run();
			}
			else if (request[0].equals("POST"))
			{
				String[] lines = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))),
				                            StandardCharsets.ISO_8859_1).split("\r?\n");
				boolean verified = http.login(lines[0]) && http.verified;
				for (int i = 1; verified && i < lines.length; i++)
				{
					http.receivedLine(lines[i]);
				}
				answer(out, verified
				            ? "200 OK"
				            : "403 Forbidden", "");
			}
			else if (request[1].equals("/") || request[1].equals("/detail"))
			{
				answer(out, "200 OK", page(request[1].equals("/")
				                           ? "status.xsl"
				                           : "detail.xsl"));
			}
			else
			{
				answer(out, "404 Not Found", "Not found");
			}
		}
		catch (IOException | RuntimeException | GeneralSecurityException | TransformerException ex)
		{
			classlogger.log(Level.FINE, "Status port", ex);
		}
	}


	private static void answer(OutputStream out, String status, String body)
			throws IOException
	{
		byte[] content = MiscTools.getUTF8Bytes(body);
		out.write(MiscTools.getUTF8Bytes("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=UTF-8\r\n"
		                                 + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n"));
		out.write(content);
	}


	/**
	 * @return Sec-WebSocket-Accept for a Sec-WebSocket-Key (RFC 6455)
	 */
	static String acceptKey(String key)
			throws GeneralSecurityException
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
				MiscTools.getUTF8Bytes(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
	}


	/**
	 * @return the status XML through the internal XSL of that name
	 */
	private static String page(String xsl)
			throws TransformerException
	{
		StringWriter page = new StringWriter();
		TransformerFactory.newInstance()
				.newTransformer(new StreamSource(StatusListenerPort.class.getResourceAsStream(xsl)))
				.transform(new StreamSource(new StringReader(statusXML())), new StreamResult(page));
		return page.toString();
	}


	/**
	 * @return the server call, whether setup has finished, each port and each logged-in client
	 */
	static String statusXML()
	{
		StringBuilder xml = new StringBuilder("<status servercall=\"" + escape(DupeProcessing.getServerCall())
		                                      + "\" initialized=\"" + initialized + "\">");
		for (PortListener port : listeners)
		{
			xml.append("<port number=\"").append(port.server.getLocalPort())
					.append("\" address=\"").append(port.server.getInetAddress().getHostAddress())
					.append("\" type=\"").append(escape(port.props.getProperty("PortType")))
					.append("\" description=\"").append(escape(port.props.getProperty("Description", "")))
					.append("\"/>");
		}
		for (ClientRcv.ClientXmt xmt : DupeProcessing.clients)
		{
			xml.append("<client name=\"").append(escape(xmt.client.name))
					.append("\" address=\"").append(escape(xmt.client.address))
					.append("\" verified=\"").append(xmt.client.verified)
					.append("\" packets=\"").append(xmt.packets)
					.append("\" bytes=\"").append(xmt.bytes)
					.append("\"/>");
		}
		return xml.append("</status>").toString();
	}


	private static String escape(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}


	/**
	 * An APRS-IS session in WebSocket text frames (RFC 6455), a line a frame.
	 */
	private static class WebSocketClientRcv
			extends TCPClientRcv
	{
		private WebSocketClientRcv(Socket socket, InputStream in)
				throws IOException
		{
			super(socket, in);
		}


		/**
		 * @return the text of the next text frame; null after a close frame, which is answered
		 */
		@Override
		protected String readLine()
				throws IOException
		{
			DataInputStream frames = new DataInputStream(in);
			while (true)
			{
				int opcode = frames.readUnsignedByte() & 0x0F;
				int length = frames.readUnsignedByte() & 0x7F;
				byte[] payload = new byte[length == 126
				                          ? frames.readUnsignedShort()
				                          : length == 127
				                            ? (int) frames.readLong()
				                            : length];
				byte[] mask = new byte[4];
				frames.readFully(mask);
				frames.readFully(payload);
				for (int i = 0; i < payload.length; i++)
				{
					payload[i] ^= mask[i % 4];
				}
				if (opcode == 8)
				{
					sendFrame(8, payload);
					return null;
				}
				if (opcode == 1)
				{
					return new String(payload, StandardCharsets.ISO_8859_1).trim();
				}
			}
		}


		@Override
		protected boolean sendLine(String line)
		{
			return sendFrame(1, line.getBytes(StandardCharsets.ISO_8859_1));
		}


		/**
		 * Sends an unmasked frame.
		 *
		 * @return false when the connection has failed
		 */
		private synchronized boolean sendFrame(int opcode, byte[] payload)
		{
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0x80 | opcode);
			if (payload.length < 126)
			{
				frame.write(payload.length);
			}
			else
			{
				frame.write(126);
				frame.write(payload.length >> 8);
				frame.write(payload.length);
			}
			frame.writeBytes(payload);
			try
			{
				out.write(frame.toByteArray());
				return true;
			}
			catch (IOException ex)
			{
				return false;
			}
		}
	}
}
