package net.ralmelor.serintf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * The link to a radio, registered under its IntfName. Each input stream gets every byte read from
 * the link from then on, and -1 once the link ends; each output stream writes to the link.
 */
public class SerialIntf
{
	private static final Logger classlogger = Logger.getLogger(SerialIntf.class.getName());

	/**
	 * The serial port add-on, in PJCIntf.jar.
	 */
	private static final String serialaddon = "net.ralmelor.pjcintf.PJCSerialIntf";

	private static final byte[] endoflink = new byte[0];

	private static final Map<String, SerialIntf> interfaces = new ConcurrentHashMap<>();

	private final InputStream linkin;
	private final OutputStream linkout;
	private final Set<SerialInputStream> readers = ConcurrentHashMap.newKeySet();


	protected SerialIntf(InputStream linkin, OutputStream linkout)
	{
		this.linkin = linkin;
		this.linkout = linkout;
	}


	/**
	 * Opens the link: InterfaceType TCP connects to SerialIPAddress:SerialIPPort; serial opens the
	 * port through the add-on that AddonClassLoader has loaded. Each of TCPPorts gets a listener
	 * whose connections share the link.
	 */
	public static SerialIntf createSerialInterface(ciPropMap props)
			throws Exception
	{
		SerialIntf intf;
		if ("TCP".equalsIgnoreCase(props.getProperty("InterfaceType")))
		{
			Socket socket = new Socket(props.getProperty("SerialIPAddress"), props.getProperty("SerialIPPort", -1));
			intf = new SerialIntf(socket.getInputStream(), socket.getOutputStream());
		}
		else
		{
			try
			{
				intf = (SerialIntf) Class.forName(serialaddon, true, AddonClassLoader.getClassLoader())
						.getConstructor(ciPropMap.class)
						.newInstance(props);
			}
			catch (InvocationTargetException ex)
			{
				throw ex.getCause() instanceof Exception cause
				      ? cause
				      : ex;
			}
		}
		MiscTools.threadPerTaskExecSvc.execute(intf::readLink);
		for (String port : props.getProperties("TCPPorts"))
		{
			ServerSocket server = new ServerSocket(Integer.parseInt(port.trim()));
			MiscTools.threadPerTaskExecSvc.execute(() -> intf.share(server));
		}
		interfaces.put(props.getProperty("IntfName"), intf);
		return intf;
	}


	public static SerialIntf getInterface(String intfname)
	{
		return interfaces.get(intfname);
	}


	public SerialInputStream getInputStream()
	{
		SerialInputStream sis = new SerialInputStream();
		readers.add(sis);
		return sis;
	}


	private void readLink()
	{
		byte[] buffer = new byte[4096];
		try
		{
			for (int count; (count = linkin.read(buffer)) >= 0;)
			{
				byte[] chunk = Arrays.copyOf(buffer, count);
				readers.forEach(sis -> sis.chunks.offer(chunk));
			}
		}
		catch (IOException ex)
		{
			classlogger.log(Level.WARNING, "Reading the link", ex);
		}
		readers.forEach(sis -> sis.chunks.offer(endoflink));
	}


	/**
	 * Each connection shares the link: it gets every byte read from the link, and what it sends
	 * goes to the link.
	 */
	private void share(ServerSocket server)
	{
		try
		{
			while (true)
			{
				Socket socket = server.accept();
				SerialInputStream sis = getInputStream();
				MiscTools.threadPerTaskExecSvc.execute(() ->
				{
					try (socket)
					{
						sis.transferTo(socket.getOutputStream());
					}
					catch (IOException ex)
					{
						classlogger.log(Level.FINE, "Sharing the link", ex);
					}
				});
				MiscTools.threadPerTaskExecSvc.execute(() ->
				{
					try (socket; sis)
					{
						socket.getInputStream().transferTo(sis.getOutputStream());
					}
					catch (IOException ex)
					{
						classlogger.log(Level.FINE, "Sharing the link", ex);
					}
				});
			}
		}
		catch (IOException ex)
		{
			classlogger.log(Level.SEVERE, "Port " + server.getLocalPort(), ex);
		}
	}


	public class SerialInputStream
			extends InputStream
	{
		private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
		private byte[] chunk = new byte[0];
		private int next = 0;


		@Override
		public int read()
				throws IOException
		{
			while (next == chunk.length)
			{
				if (chunk == endoflink)
				{
					return -1;
				}
				try
				{
					chunk = chunks.take();
					next = 0;
				}
				catch (InterruptedException ex)
				{
					throw new InterruptedIOException();
				}
			}
			return chunk[next++] & 0xFF;
		}


		/**
		 * Waits for the first byte only, then gives what has come with it.
		 */
		@Override
		public int read(byte[] b, int off, int len)
				throws IOException
		{
			if (len == 0)
			{
				return 0;
			}
			int first = read();
			if (first < 0)
			{
				return -1;
			}
			b[off] = (byte) first;
			int count = Math.min(len - 1, chunk.length - next);
			System.arraycopy(chunk, next, b, off + 1, count);
			next += count;
			return count + 1;
		}


		/**
		 * Stops getting the link's bytes; a waiting read gives -1.
		 */
		@Override
		public void close()
		{
			readers.remove(this);
			chunks.offer(endoflink);
		}


		public SerialOutputStream getOutputStream()
		{
			return new SerialOutputStream();
		}


		public class SerialOutputStream
				extends OutputStream
		{
			@Override
			public void write(int b)
					throws IOException
			{
				write(new byte[]{(byte) b}, 0, 1);
			}


			@Override
			public void write(byte[] b, int off, int len)
					throws IOException
			{
				synchronized (linkout)
				{
					linkout.write(b, off, len);
				}
			}


			@Override
			public void flush()
					throws IOException
			{
				linkout.flush();
			}
		}
	}
}
