package net.ralmelor.aprssrvr;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;

/**
 * A client inside the program, such as the DPRS IGate or the GUI client.
 */
public abstract class InternalClientRcv
		extends ClientRcv
{
	/**
	 * One instance of each internal client type that createInternalClient makes, each made with
	 * the no-arg constructor: its getInternalClient is that type's factory.
	 */
	private static final InternalClientRcv[] factories = {new IGateClientRcv()};

	protected final ciPropMap props;


	public InternalClientRcv()
	{
		props = null;
	}


	public InternalClientRcv(ciPropMap props, String name)
	{
		this.props = props;
		this.name = name;
	}


	/**
	 * Makes the internal client for props' ClientType and starts it.
	 *
	 * @throws IllegalArgumentException when no internal client type takes props
	 */
	public static InternalClientRcv createInternalClient(ciPropMap props)
	{
		for (InternalClientRcv factory : factories)
		{
			InternalClientRcv client = factory.getInternalClient(props);
			if (client != null)
			{
				MiscTools.threadPerTaskExecSvc.execute(client);
				return client;
			}
		}
		throw new IllegalArgumentException("No internal client of type " + props.getProperty("ClientType"));
	}


	/**
	 * @return a new client of this type for props, or null when props ask for another type
	 */
	protected abstract InternalClientRcv getInternalClient(ciPropMap props);


	/**
	 * @return true when props' Class names this client's class
	 */
	protected boolean loadHelper(ciPropMap props)
	{
		return getClass().getName().equals(props.getProperty("Class"));
	}


	/**
	 * Logs the client in with the hub and starts its xmtThread.
	 *
	 * @param verified whether the hub takes the client's packets
	 * @param logincall the call it logs in as, or null to keep its name
	 */
	protected void setInternalClientLogin(boolean verified, CallsignSSID logincall)
	{
		this.verified = verified;
		if (logincall != null)
		{
			name = logincall.toString();
		}
		loggedIn();
	}
}
