package net.ralmelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A property map whose keys ignore case. A value is kept as text, or as a String[] set with
 * setProperties; the typed getters parse the text and give the default when the key is absent.
 */
public final class ciPropMap
{
	private final Map<String, Object> props = new ConcurrentHashMap<>();


	private static String ciKey(String key)
	{
		return key.toLowerCase(Locale.ROOT);
	}


	/**
	 * Reads the java.util.Properties XML form.
	 */
	public void loadFromXML(InputStream in)
			throws IOException
	{
		Properties fileprops = new Properties();
		fileprops.loadFromXML(in);
		fileprops.forEach((key, value) -> setProperty(key.toString(), value));
	}


	/**
	 * Keeps the value as text; a null value removes the key.
	 */
	public void setProperty(String key, Object value)
	{
		if (value == null)
		{
			props.remove(ciKey(key));
			return;
		}
		props.put(ciKey(key), value.toString());
	}


	public void setProperties(String key, String[] values)
	{
		props.put(ciKey(key), values);
	}


	/**
	 * @return the values set with setProperties, or none when the key is absent
	 */
	public String[] getProperties(String key)
	{
		return (String[]) props.getOrDefault(ciKey(key), new String[0]);
	}


	public String getProperty(String key)
	{
		return (String) props.get(ciKey(key));
	}


	public String getProperty(String key, String defaultValue)
	{
		String value = getProperty(key);
		return value == null
		       ? defaultValue
		       : value;
	}


	public int getProperty(String key, int defaultValue)
	{
		String value = getProperty(key);
		return value == null
		       ? defaultValue
		       : Integer.parseInt(value.trim());
	}


	public boolean getProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		return value == null
		       ? defaultValue
		       : Boolean.parseBoolean(value.trim());
	}


	public boolean containsKey(String key)
	{
		return props.containsKey(ciKey(key));
	}


	public boolean isEmpty()
	{
		return props.isEmpty();
	}
}
