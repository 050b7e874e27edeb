package net.ralmelor.aprssrvr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * The link to an upstream APRS-IS server, logged in as the server call: every packet that the hub
 * passes and that did not come from upstream goes up, and every packet from upstream goes to the
 * hub, as the worker fixes Bidirectional true. When the link fails or ends, the dialer waits a few
 * seconds and dials the next server of UpstreamServers, going round the list.
 */
public class UpstreamDialer
		extends TCPClientRcv
{
	private static final Logger classlogger = Logger.getLogger(UpstreamDialer.class.getName());

	private static final int redialseconds = 5;

	private final String[] servers;


	/**
	 * Returns at once; the dialer works on a thread of its own.
	 *
	 * @param props UpstreamServers: host:port, separated by commas or spaces
	 */
	public UpstreamDialer(ciPropMap props)
	{
		servers = props.getProperty("UpstreamServers").trim().split("[,\\s]+");
		verified = true;
		MiscTools.threadPerTaskExecSvc.execute(this);
	}


	@Override
	public void run()
	{
		for (int next = 0;; next = (next + 1) % servers.length)
		{
			int colon = servers[next].lastIndexOf(':');
			try (Socket link = new Socket(servers[next].substring(0, colon),
			                              Integer.parseInt(servers[next].substring(colon + 1))))
			{
				open(link, new BufferedInputStream(link.getInputStream()));
				name = DupeProcessing.getServerCall();
				// In the hub before the login, so that no packet after it is missed; the transmitter
				// sends nothing before it, as sendLine waits for this lock. The banner and the
				// logresp are comment lines, which the reading below skips.
				synchronized (this)
				{
					loggedIn();
					sendLine("user " + name + " pass " + APRSISLogin.calcPasscode(CallsignSSID.parse(name)) + " vers "
					         + SOFTWARE);
				}
				classlogger.info(() -> "Upstream link: " + getLogText());
				for (String line; (line = readLine()) != null;)
				{
					receivedLine(line);
				}
			}
			catch (IOException | RuntimeException ex)
			{
				classlogger.log(Level.WARNING, "Upstream " + servers[next], ex);
			}
			if (xmtThread != null)
			{
				logout();
			}
			try
			{
				TimeUnit.SECONDS.sleep(redialseconds);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}
}
