/*
 * Holds one entity's type, build number, version, resource name and destination, all set once by
 * the constructor; toString formats every field except the destination.
 */
package com.dorvivex.spammarshall.util;

/**
 * Represents an entity that may be a part of Spam Marshall.
 */
class SMEntity
{
	int buildNumber, entityType;
	String version, resourceName;
	String destination;

	/**
	 * Arguments are stored without checks, so a null version or resource name later prints as
	 * "null".
	 */
	SMEntity ( int tEntityType, int tBuildNumber, String tVersion, String tResourceName, String tDestination )
	{
		entityType		= tEntityType;
		buildNumber		= tBuildNumber;
		version			= tVersion;
		resourceName	= tResourceName;
		destination		= tDestination;
	}
	
	public String toString()
	{
		return new StringBuffer().append ( "Entity Type = " ).append ( entityType )
			.append ( ", build = " ).append ( buildNumber )
			.append ( ", version = " ).append ( version )
			.append ( ", resource = " ).append ( resourceName )
			.toString();
	}
}
