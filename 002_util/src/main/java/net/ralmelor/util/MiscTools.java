package net.ralmelor.util;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MiscTools
{
	/**
	 * Gives each task a thread of its own, so that the endless loops handed to it never wait for
	 * one another. The threads are daemons and do not keep the program alive.
	 */
	public static final ExecutorService threadPerTaskExecSvc = Executors.newCachedThreadPool(task ->
	{
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});


	private MiscTools()
	{
	}


	public static byte[] getUTF8Bytes(String str)
	{
		return str.getBytes(StandardCharsets.UTF_8);
	}


	public static String getUTF8(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
