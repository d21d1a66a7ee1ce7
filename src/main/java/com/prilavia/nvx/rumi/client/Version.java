/*
 * Reports fixed version data for one component, building release and full version strings from its
 * major, minor and build parts; run as a program, it prints these as build properties or as a
 * component string.
 */
package com.prilavia.nvx.rumi.client;

public class Version
{
	public final String getComponentName()
	{
		return "nvx-rumi-client";
	}
	public final int getMajorVersion()
	{
		return 4;
	}
	public final String getMinorVersion()
	{
		return "0";
	}
	public final int getBuildNumber()
	{
		return 460;
	}
	public final String getReleaseVersion()
	{
		return getMajorVersion() + "." + getMinorVersion();
	}
	public final String getFullVersion()
	{
		// With the values shown this yields "4.0.460".
		return getReleaseVersion() + "." + getBuildNumber();
	}
	public final String getComponentString()
	{
		// For example "nvx-rumi-client v4.0 (build 460)".
		return getComponentName() + " v" + getReleaseVersion() + " (build " + getBuildNumber() + ")";
	}
	public final String getComponentStringShort()
	{
		return getComponentName() + "-" + getFullVersion();
	}
	public Version()
	{
	}

	public Version (String args[])
	{
		// Allows no arguments or exactly one -forbuild in any letter case; anything else throws.
		if (args.length != 0 && (args.length != 1 || args[0].compareToIgnoreCase("-forbuild") != 0))
			throw new RuntimeException("[Incorrect usage] Usage: Version [-forbuild]");

		// -forbuild prints build properties instead of the component string
		if (args.length == 1)
		{
			System.out.println("build.version=" + getFullVersion());
			System.out.println("build.releaseversion=" + getReleaseVersion());
		}
		else
			System.out.println(getComponentString());
	}

	public static void main(String args[])
	{
		// All output comes from the constructor.
		new Version(args);
	}
}
