package net.ralmelor.aprssrvr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * A port the server listens on, on NICAddress, or on every address without one, at NICPort.
 * PortType TCP is an APRS-IS port: each connection is a client that logs in.
 */
public class PortListener
{
	private static final Logger classlogger = Logger.getLogger(PortListener.class.getName());

	/**
	 * Every port the server listens on, for the status page.
	 */
	static final List<PortListener> listeners = new CopyOnWriteArrayList<>();

	protected final ciPropMap props;
	protected final ServerSocket server;


	protected PortListener(ciPropMap props)
			throws IOException
	{
		this.props = props;
		String address = props.getProperty("NICAddress");
		server = new ServerSocket(props.getProperty("NICPort", -1), 50, address == null
		                                                                ? null
		                                                                : InetAddress.getByName(address));
	}


	/**
	 * Opens the port for props' PortType, TCP or Status, and starts taking connections.
	 */
	public static PortListener createListener(ciPropMap props)
			throws IOException
	{
		PortListener listener = "Status".equalsIgnoreCase(props.getProperty("PortType"))
		                        ? new StatusListenerPort(props)
		                        : new PortListener(props);
		listeners.add(listener);
		MiscTools.threadPerTaskExecSvc.execute(listener::listen);
		return listener;
	}


	private void listen()
	{
		try
		{
			while (true)
			{
				Socket socket = server.accept();
				MiscTools.threadPerTaskExecSvc.execute(() -> accepted(socket));
			}
		}
		catch (IOException ex)
		{
			classlogger.log(Level.SEVERE, "Port " + server.getLocalPort(), ex);
		}
	}


	/**
	 * Runs the APRS-IS session of one connection.
	 */
	protected void accepted(Socket socket)
	{
		try
		{
			new TCPClientRcv(socket, new BufferedInputStream(socket.getInputStream())).run();
		}
		catch (IOException ex)
		{
			classlogger.log(Level.FINE, "Connection", ex);
		}
	}
}
