package net.ralmelor.aprssrvr;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.ciPropMap;

/**
 * The server's hub: every packet that a client hands in goes to the transmitter of every other
 * logged-in client. The worker fixes History -1 and DupeCheckDisable true, so no history is kept
 * and no duplicate is dropped.
 */
public final class DupeProcessing
{
	/**
	 * The transmitters of the logged-in clients.
	 */
	static final Set<ClientRcv.ClientXmt> clients = ConcurrentHashMap.newKeySet();

	private static volatile String servercall;


	private DupeProcessing()
	{
	}


	/**
	 * @param props ServerCall: the server's call, for logins, q-constructs and the upstream link
	 */
	public static void init(ciPropMap props)
	{
		servercall = CallsignSSID.parse(props.getProperty("ServerCall")).toString();
	}


	static String getServerCall()
	{
		return servercall;
	}


	static void process(ClientRcv.ClientPacket packet, ClientRcv from)
	{
		for (ClientRcv.ClientXmt xmt : clients)
		{
			if (xmt.client != from)
			{
				xmt.queue.offer(packet);
			}
		}
	}
}
