package net.ralmelor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The one class loader for the add-on jars that the program loads at run time.
 */
public final class AddonClassLoader
		extends URLClassLoader
{
	private static final AddonClassLoader classloader = new AddonClassLoader();


	private AddonClassLoader()
	{
		super(new URL[0], AddonClassLoader.class.getClassLoader());
	}


	public static AddonClassLoader getClassLoader()
	{
		return classloader;
	}


	/**
	 * Adds the jar and every jar that its manifest Class-Path names. A relative name is looked up in
	 * the folder that holds the program's jars, then in the working directory.
	 *
	 * @param jarname the jar's name or path
	 * @throws IOException when a jar is not there
	 */
	public void loadClassPathAndPackages(String jarname)
			throws IOException, URISyntaxException
	{
		Path jar = Path.of(AddonClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling(jarname);
		if (!Files.exists(jar))
		{
			jar = Path.of(jarname).toAbsolutePath();
		}
		addJar(jar);
		try (JarFile addon = new JarFile(jar.toFile()))
		{
			Manifest manifest = addon.getManifest();
			String classpath = manifest == null
			                   ? null
			                   : manifest.getMainAttributes().getValue("Class-Path");
			if (classpath != null)
			{
				for (String entry : classpath.trim().split("\\s+"))
				{
					addJar(jar.resolveSibling(entry));
				}
			}
		}
	}


	private void addJar(Path jar)
			throws IOException
	{
		if (!Files.isRegularFile(jar))
		{
			throw new FileNotFoundException("Add-on jar not found: " + jar);
		}
		addURL(jar.toUri().toURL());
	}
}
