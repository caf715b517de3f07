package com.dorvivex.spammarshall.util;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Registrar
{
	private final String activationUrl	= "http://www.activation.example/ActivateProgram.do?serialKey=";

	public static String getLicFile()
	{
		return TGlob.unGarber ( "s`c.drmdbhk/fhemnb" );
	}

	/**
	 * Registers a serial number with the activation server and then saves the response in the license file.
	 *
	 * @param tSerialNumber				The serial number to be sent.
	 * @param proxyHost					The name of the proxy server.
	 * @param proxyPort					The port attached to the proxy server.
	 * @param proxyUid					The user id associated with the proxy.
	 * @param proxyPwd					The password associated with the proxy.
	 * @param failureReason				Receives the reason if the registration fails.
	 * @return							boolean status, <i>true</i> if registration is successful, <i>false</i> otherwise.
	 */
	public boolean register ( String tSerialNumber, String proxyHost, String proxyPort,
		String proxyUid, String proxyPwd, StringBuffer failureReason )
	{
		String urlStr = 
			new StringBuffer()
			.append ( activationUrl )
			.append ( tSerialNumber )
			.toString();

		HttpAgent agent		= new HttpAgent ( proxyHost, proxyPort, proxyUid, proxyPwd );
		String reply		= null;
		try
		{
			reply			= agent.fetchHtml ( urlStr );
		}
		catch ( SynametricsException ex1 )
		{
			failureReason.append (
				"Unable to contact Spam Marshall's web server. If you are behind a " +
				"firewall and use a proxy server to go out, make sure the proxy values " +
				"are correctly specified. If the problem persist contact Spam Marshall " +
				"technical support");
			return false;
		}
		finally
		{
			agent.disconnect();
		}
		LoggingFW.log 
		( 
			10000, 
			this, 
			new StringBuffer ()
			.append ( "Reply from spammarshall web server: " )
			.append ( TGlob.LINE_SEP )
			.append ( reply ).toString()
		);

		try
		{
			//
			// If the serial number was successfully processed, the reply would contain the
			// entries, "SerialNumber", "CompanyName" and "ExpirationDate"
			Properties prop	= new Properties();
			prop.load ( TGlob.strToInputStream ( reply ) );

			String status	= prop.getProperty ( "Status" );
			if ( "Error".equals ( status ) )
			{
				String reason	= prop.getProperty ( "Reason" );
				failureReason.append ( reason );
				return false;
			}

			//
			// The SerialNumber, CompanyName and expiration date are stored in the clear.
			String serialNumber	= prop.getProperty ( "SerialNumber" );
			String companyName	= prop.getProperty ( "CompanyName" );
			String expDate		= prop.getProperty ( "ExpirationDate" );
			if 
			( 
				serialNumber == null 
				|| companyName == null 
				|| expDate == null 
				|| serialNumber.toLowerCase().startsWith ( "error" )
			)
			{
				failureReason.append (
					"Invalid companyName, serial Number or expiration sent from the " +
					"server. Please try to register. If the problem persist contact " +
					"Spam Marshall technical support");
				return false;
			}

			Properties tobeSaved	= new Properties();
			tobeSaved.put ( "SerialNumber"		, serialNumber );
			tobeSaved.put ( "CompanyName"		, companyName );
			tobeSaved.put ( "ExpirationDate"	, expDate );

			FileOutputStream fos	= new FileOutputStream ( getLicFile() );
			tobeSaved.store ( fos, "Registration file for Spam Marshall." );

			fos.flush();
			fos.close();
			return true;
		}
		catch ( IOException ex )
		{
			LoggingFW.log ( 30000, this, ex.getMessage() );
			failureReason.append ( ex.getMessage() );
			return false;
		}
	}
}
