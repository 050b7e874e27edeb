package net.ralmelor.aprs;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's call with its optional SSID, upper-cased: CALL or CALL-SSID.
 */
public final class CallsignSSID
{
	private static final Pattern callssid = Pattern.compile("([A-Z0-9]{1,9})(-[A-Z0-9]{1,2})?");

	private final String callsign;
	private final String text;


	private CallsignSSID(String callsign, String text)
	{
		this.callsign = callsign;
		this.text = text;
	}


	/**
	 * @param text CALL or CALL-SSID
	 * @return the call, upper-cased
	 * @throws IllegalArgumentException when the call is missing or malformed
	 */
	public static CallsignSSID parse(String text)
	{
		Matcher matcher = callssid.matcher(text == null
		                                   ? ""
		                                   : text.trim().toUpperCase(Locale.ROOT));
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Missing or malformed callsign: " + text);
		}
		return new CallsignSSID(matcher.group(1), matcher.group());
	}


	/**
	 * @return the call without its SSID
	 */
	public String getCallsign()
	{
		return callsign;
	}


	@Override
	public String toString()
	{
		return text;
	}
}
