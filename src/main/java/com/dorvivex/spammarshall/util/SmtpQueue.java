package com.dorvivex.spammarshall.util;

import com.dorvivex.spammarshall.rulesengine.EmlFileNameFilter;
import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.SequenceGenerator;
import com.synametrics.commons.util.TGlob;
import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Outbound emails are written to a queue directory and sent by a background thread.
 * The emails sent to the queue are all in RFC822 form. 
 * To append an email to be sent to the recipients embedded in the email, call:
 * SmtpQueue.getInstance().pushInQueue ( SynametricsMail.getRfc822String(msg), null )
 * To append an email to be sent to a recipient other than what is embedded in the email, call
 * SmtpQueue.getInstance().pushInQueue ( SynametricsMail.getRfc822String(msg), "recipient@mail.example" )
 */
public class SmtpQueue
{
	public static final String			queueDirName	= "OutboundMailQueue";
	private HashMap queueTrackRecords;
	private static SmtpQueue instance					= null;

	private SmtpQueue()
	{
		LoggingFW.log
		(
			20000, 
			this, 
			new StringBuffer()
			.append ( "SMTP retry Interval = " )
			.append ( SpamMarshallConfig.getInstance().getSmtpRetryInterval() )
			.append ( ", retry count = " )
			.append ( SpamMarshallConfig.getInstance().getSmtpRetryCount() )
			.toString()
		);
		
		File queueDir	= new File ( queueDirName );
		if ( !queueDir.exists() )
		{
			if ( !queueDir.mkdir() )
			{
				LoggingFW.log 
				( 
					40000, 
					this, 
					"Unable to create Outbound Queue Directory. Will not be able to send any out bound email messages."
				);
			}
		}
		queueTrackRecords	= new HashMap();
		startQueueThread();
	}
	
	public static synchronized SmtpQueue getInstance()
	{
		if ( instance == null )
		{
			instance	= new SmtpQueue();
		}
		return instance;
	}
	
	/**
	 * Returns the number of mails in the queue.
	 * @return the number of queued email files, 0 if the queue directory cannot be read.
	 */
	public int getQueueLength()
	{
		File qDir	= new File ( queueDirName );
		File[] emailFiles	= qDir.listFiles ( new EmlFileNameFilter() );
		if ( emailFiles != null )
		{
			return ( emailFiles.length );
		}
		return 0;
	}
	
	public static void main ( String[] args )
	{
		try
		{
			String fContent	= TGlob.getFileContents ( queueDirName + "/" + "Sample.txt" );
			SmtpQueue.getInstance().pushInQueue ( fContent, null );
			TGlob.prompt ( "Hit ENTER to exit", "" );
			System.exit ( 0 );
		}
		catch ( IOException ex )
		{
		}
	}

	/**
	 * Pushes an email into the Queue.
	 * @param rawEmail	The email in RFC822 form.
	 * @param sendTo	The recipient to send to, or null/empty to use the recipients in the email.
	 */
	public void pushInQueue ( String rawEmail, String sendTo )
	{
		/*
		 * We will first check if an email needs to be sent to multiple recipients. If so we will split it into
		 * separate emails and then write them into the queue. If the recipient is specified then we will not
		 * check for multiple recipients on "TO" list.
		 */
		
		SynametricsMail tMail	= new SynametricsMail();
		MimeMessage msg			= tMail.createMimeMessage ( rawEmail );
		
		try
		{
			Address[] allTo	= SynametricsMail.strToAddress ( msg.getHeader ( "X-SMRecipient" ) );
			if ( allTo == null )
			{
				allTo	= msg.getAllRecipients();
			}
			msg.setRecipients ( Message.RecipientType.CC, (Address[])null );
			msg.setRecipients ( Message.RecipientType.BCC, (Address[])null );
			
			if ( sendTo != null && sendTo.trim().length() > 0 )
			{
				// This email is to be sent to a particular recipient.
				msg.setRecipients ( Message.RecipientType.TO, sendTo );
				writeToQueue ( SynametricsMail.getRfc822String ( msg ) );
			}
			else
			{
				if ( allTo == null )
				{
					return;
				}
				for ( int i = 0; i < allTo.length; i++ )
				{
					msg.setRecipient ( Message.RecipientType.TO, allTo[ i ] );
					writeToQueue ( SynametricsMail.getRfc822String ( msg ) );
				}
			}
		}
		catch ( MessagingException ex )
		{
			LoggingFW.log ( 30000, this, ex.getMessage(), ex );
		}
	}
	
	private void writeToQueue ( String rawEmail )
	{
		int nextId			= SequenceGenerator.getInstance().nextNumber ( "SmtpQueue" );
		String fileName		= new StringBuffer().append ( nextId )
			.append ( "-" )
			.append ( System.currentTimeMillis() )
			.append ( ".eml" ).toString();
		File emailFile		= new File ( new StringBuffer().append ( queueDirName ).append ( "/" ).append ( fileName ).toString() );
		// Written under a name the queue thread skips, then renamed, so a half-written mail is never sent.
		File tempFile		= new File ( emailFile.getPath() + "_temp" );
		TGlob.saveToFile ( tempFile, rawEmail );
		tempFile.renameTo ( emailFile );
		
		// Persist the updated sequence number.
		SequenceGenerator.getInstance().save();
	}
	
	/**
	 * Sends the emails in the queue and if successful, removes them.
	 */
	private void processQueue()
	{
		File qDir		= new File ( queueDirName );
		File[] emailFiles	= qDir.listFiles ( new EmlFileNameFilter() );
		if ( emailFiles == null )
		{
			return;
		}
		for ( int i = 0; i < emailFiles.length; i++ )
		{
			QueueTrackRecord aRecord	= (QueueTrackRecord)queueTrackRecords.get ( emailFiles[i].getName() );
			if 
			( 
				aRecord == null || 
				aRecord.lastChecked <= System.currentTimeMillis() - ( SpamMarshallConfig.getInstance().getSmtpRetryInterval() * 60000 )
			)
			{
				if ( aRecord == null )
				{
					aRecord	= new QueueTrackRecord();
				}
				
				if ( aRecord.attemptNumber > SpamMarshallConfig.getInstance().getSmtpRetryCount() )
				{
					// Delete the file and continue.
					emailFiles[i].delete();
					continue;
				}
					
				try
				{
					String rawEmail	= TGlob.getFileContents ( emailFiles[i] );
					LoggingFW.log 
					( 
						10000,
						this, 
						new StringBuffer()
						.append ( "About to send email in file: " )
						.append ( emailFiles[i].getName() )
						.toString()
					);
					SynametricsMail.sendMessage ( SpamMarshallConfig.getInstance().getSmtpHost(), rawEmail, true );
					LoggingFW.log 
					( 
						10000,
						this, 
						new StringBuffer()
						.append ( "Mail was sent successfully for file: " )
						.append ( emailFiles[i].getName() )
						.toString()
					);
					emailFiles[i].delete();
					queueTrackRecords.remove ( emailFiles[i].getName() );
					continue;
				}
				catch ( IOException ex )
				{
					LoggingFW.log ( 40000, this, ex.getMessage() );
				}
				catch ( SynametricsException ex )
				{
					LoggingFW.log 
					( 
						30000, 
						this, 
						new StringBuffer()
						.append ( "Could not send email embedded in file: " )
						.append ( emailFiles[i] )
						.append ( ". This is attempt number " )
						.append ( aRecord.attemptNumber )
						.append ( ". Message: " )
						.append ( ex.getMessage() )
						.toString() 
					);
				}
				catch ( Exception e )
				{
					LoggingFW.log 
					( 
						30000, 
						this, 
						new StringBuffer()
						.append ( "Could not send email embedded in file: " )
						.append ( emailFiles[i] )
						.append ( ". This is attempt number " )
						.append ( aRecord.attemptNumber )
						.append ( ". Message: " )
						.append ( e.getMessage() )
						.toString() 
					);
				}
				
				// Update the queue track record.
				aRecord.attemptNumber++;
				aRecord.fileName	= emailFiles[i].getName();
				aRecord.lastChecked	= System.currentTimeMillis();
				queueTrackRecords.put ( aRecord.fileName, aRecord );
			}
		}
	}

	private void startQueueThread()
	{
		Runnable task	= new Runnable()
		{
			public void run()
			{
				LoggingFW.log 
				( 
					20000, 
					this, 
					"SMTP Queue thread successfully started"
				);
				while ( true )
				{
					processQueue();
					try
					{
						Thread.currentThread().sleep ( 60 * 1000 );	// Check the queue every 60 secs
					}
					catch ( InterruptedException ex )
					{
					}
				}
			}
		};
		new Thread ( task ).start();
	}
}
