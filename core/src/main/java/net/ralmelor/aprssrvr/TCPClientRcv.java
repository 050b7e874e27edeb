package net.ralmelor.aprssrvr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;

/**
 * An APRS-IS client on a TCP connection: it gets the banner, logs in and gets the logresp, then
 * gets every packet that the hub passes, a line each, and a comment line after 20 seconds with
 * nothing sent.
 */
public class TCPClientRcv
		extends ClientRcv
{
	private static final Logger classlogger = Logger.getLogger(TCPClientRcv.class.getName());

	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;


	protected TCPClientRcv()
	{
	}


	public TCPClientRcv(Socket socket, InputStream in)
			throws IOException
	{
		open(socket, in);
	}


	/**
	 * Takes a new connection, with a new transmitter for it.
	 */
	protected void open(Socket socket, InputStream in)
			throws IOException
	{
		this.socket = socket;
		this.in = in;
		out = socket.getOutputStream();
		address = socket.getRemoteSocketAddress().toString();
		xmtThread = new TCPClientXmt();
	}


	@Override
	public String getLogText()
	{
		return name + " " + address;
	}


	@Override
	public void run()
	{
		try
		{
			sendLine("# " + SOFTWARE);
			String line = readLine();
			if (line == null || !login(line))
			{
				return;
			}
			// In the hub before the logresp, so that no packet after it is missed; the transmitter
			// sends nothing before it, as sendLine waits for this lock.
			synchronized (this)
			{
				loggedIn();
				sendLine("# logresp " + name + (verified ? " verified" : " unverified") + ", server "
				         + DupeProcessing.getServerCall());
			}
			classlogger.info(() -> "Logged in: " + getLogText() + (verified ? " verified" : " unverified"));
			while ((line = readLine()) != null)
			{
				receivedLine(line);
			}
		}
		catch (IOException ex)
		{
			classlogger.log(Level.FINE, getLogText(), ex);
		}
		finally
		{
			logout();
		}
	}


	/**
	 * Reads a login line, user CALL pass PASSCODE vers SOFTWARE VERSION, with an optional filter
	 * after it. The client is verified when the passcode is that of its call.
	 *
	 * @return false when the line is no login
	 */
	protected boolean login(String line)
	{
		String[] words = line.trim().split("\\s+");
		if (words.length < 2 || !words[0].equalsIgnoreCase("user"))
		{
			return false;
		}
		name = words[1];
		try
		{
			verified = words.length > 3 && words[2].equalsIgnoreCase("pass")
			           && Integer.parseInt(words[3]) == APRSISLogin.calcPasscode(CallsignSSID.parse(name));
		}
		catch (IllegalArgumentException ex)
		{
			// A malformed call or passcode logs in unverified.
			verified = false;
		}
		return true;
	}


	/**
	 * @return the next line, ended by LF, without its CR; null at the end of the connection
	 */
	protected String readLine()
			throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int inbyte; (inbyte = in.read()) != '\n';)
		{
			if (inbyte < 0)
			{
				return null;
			}
			if (inbyte != '\r')
			{
				line.append((char) inbyte);
			}
		}
		return line.toString();
	}


	/**
	 * Sends a line ended by CR LF.
	 *
	 * @return false when the connection has failed
	 */
	protected synchronized boolean sendLine(String line)
	{
		try
		{
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return true;
		}
		catch (IOException ex)
		{
			return false;
		}
	}


	/**
	 * Also closes the connection, which ends its reading.
	 */
	@Override
	protected void logout()
	{
		super.logout();
		try
		{
			socket.close();
		}
		catch (IOException ex)
		{
			classlogger.log(Level.FINE, "Closing", ex);
		}
	}


	private class TCPClientXmt
			extends ClientXmt
	{
		private TCPClientXmt()
		{
			super(TCPClientRcv.this);
		}


		/**
		 * After 20 seconds with nothing sent, sends a comment line.
		 */
		@Override
		public ClientPacket GetPacket()
		{
			ClientPacket packet = super.GetPacket();
			if (packet == null && !queue.isCleared() && sendLine("# " + SOFTWARE))
			{
				updateXmtdTotals(SOFTWARE.length() + 4, false, true);
			}
			return packet;
		}


		@Override
		protected boolean sendPacketToClient(ClientPacket packetOut)
		{
			String line = packetOut.toString();
			if (!sendLine(line))
			{
				return false;
			}
			updateXmtdTotals(line.length() + 2, true, true);
			return true;
		}
	}
}
