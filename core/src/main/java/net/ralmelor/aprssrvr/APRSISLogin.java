package net.ralmelor.aprssrvr;

import net.ralmelor.aprs.CallsignSSID;

public final class APRSISLogin
{
	private APRSISLogin()
	{
	}


	/**
	 * The APRS-IS passcode of a call: the SSID is ignored.
	 *
	 * @param call the call
	 * @return the passcode, 0 to 32767
	 */
	public static int calcPasscode(CallsignSSID call)
	{
		String callsign = call.getCallsign();
		int hash = 0x73e2;
		for (int i = 0; i < callsign.length(); i += 2)
		{
			hash ^= callsign.charAt(i) << 8;
			if (i + 1 < callsign.length())
			{
				hash ^= callsign.charAt(i + 1);
			}
		}
		return hash & 0x7fff;
	}
}
