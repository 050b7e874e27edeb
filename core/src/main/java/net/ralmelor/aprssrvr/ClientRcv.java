package net.ralmelor.aprssrvr;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ResetableBlockingQueue;

/**
 * One client of the server: what it hands in goes to the hub (DupeProcessing), and its xmtThread
 * gets every packet that the hub passes from the other clients. The worker fixes FullFeed true for
 * every client, so no client has a filter. Lines are kept as ISO-8859-1 text, so that every byte
 * passes unchanged.
 */
public abstract class ClientRcv
		implements Runnable
{
	/**
	 * The software and its version, as the banner and the upstream login name them.
	 */
	static final String SOFTWARE = "eldavex 1.0";

	protected ClientXmt xmtThread;

	/**
	 * The client's name or login call, and its address, as the detail page shows them.
	 */
	protected String name;
	protected String address = "internal";
	protected volatile boolean verified = false;


	/**
	 * @return the connection's call and address, for log lines
	 */
	public abstract String getLogText();


	/**
	 * Puts the client's transmitter in the hub and starts it.
	 */
	protected void loggedIn()
	{
		DupeProcessing.clients.add(xmtThread);
		MiscTools.threadPerTaskExecSvc.execute(xmtThread);
	}


	/**
	 * Takes the client's transmitter out of the hub; its queue shuts, so its thread ends.
	 */
	protected void logout()
	{
		DupeProcessing.clients.remove(xmtThread);
		xmtThread.queue.shutdown();
	}


	/**
	 * Hands a packet line of a verified client to the hub, with qAC and the server call after its
	 * path when it has no q-construct. An unverified client's lines go nowhere.
	 */
	protected void receivedLine(String line)
	{
		ClientPacket packet = ClientPacket.parse(line);
		if (verified && packet != null)
		{
			DupeProcessing.process(packet.withQ("qAC", DupeProcessing.getServerCall()), this);
		}
	}


	/**
	 * A packet in TNC2 form, SRC>DEST,PATH:payload.
	 */
	public static final class ClientPacket
	{
		final String header;
		final String payload;


		private ClientPacket(String header, String payload)
		{
			this.header = header;
			this.payload = payload;
		}


		/**
		 * @return the packet, or null when the line is a comment or holds no packet
		 */
		static ClientPacket parse(String line)
		{
			int gt = line.indexOf('>');
			int colon = line.indexOf(':');
			return line.startsWith("#") || gt < 1 || colon < gt
			       ? null
			       : new ClientPacket(line.substring(0, colon), line.substring(colon + 1));
		}


		String source()
		{
			return header.substring(0, header.indexOf('>'));
		}


		/**
		 * @return the destination, then the path
		 */
		String[] destPath()
		{
			return header.substring(header.indexOf('>') + 1).split(",");
		}


		/**
		 * @return the number of path elements up to the last used one, marked with '*'
		 */
		int usedDigis()
		{
			String[] destpath = destPath();
			int used = 0;
			for (int i = 1; i < destpath.length; i++)
			{
				if (destpath[i].endsWith("*"))
				{
					used = i;
				}
			}
			return used;
		}


		/**
		 * @return the packet with the q-construct and call after its path, unless it has a
		 * q-construct already
		 */
		ClientPacket withQ(String qconstruct, String call)
		{
			for (String element : destPath())
			{
				if (element.length() == 3 && element.startsWith("qA"))
				{
					return this;
				}
			}
			return new ClientPacket(header + "," + qconstruct + "," + call, payload);
		}


		public byte[] getTNC2Bytes()
		{
			return toString().getBytes(StandardCharsets.ISO_8859_1);
		}


		@Override
		public String toString()
		{
			return header + ":" + payload;
		}
	}


	/**
	 * Sends a client what the hub passes to it.
	 */
	public abstract static class ClientXmt
			implements Runnable
	{
		protected final ClientRcv client;
		final ResetableBlockingQueue<ClientPacket> queue = new ResetableBlockingQueue<>();
		volatile long packets = 0;
		volatile long bytes = 0;


		public ClientXmt(ClientRcv client)
		{
			this.client = client;
		}


		/**
		 * @return the next packet, or null when none came within 20 seconds or the client has
		 * left
		 */
		public ClientPacket GetPacket()
		{
			try
			{
				return queue.poll(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{
				return null;
			}
		}


		/**
		 * @return false when the client can take no more, which logs it out
		 */
		protected abstract boolean sendPacketToClient(ClientPacket packetOut);


		/**
		 * Counts what was sent, for the detail page.
		 *
		 * @param count the bytes sent
		 * @param addpacket whether it was a packet
		 * @param addbytes whether its bytes count
		 */
		public void updateXmtdTotals(int count, boolean addpacket, boolean addbytes)
		{
			if (addpacket)
			{
				packets++;
			}
			if (addbytes)
			{
				bytes += count;
			}
		}


		@Override
		public void run()
		{
			while (!queue.isCleared())
			{
				ClientPacket packet = GetPacket();
				if (packet != null && !sendPacketToClient(packet))
				{
					client.logout();
				}
			}
		}
	}
}
