package com.dorvivex.spammarshall.util;

import com.synametrics.commons.util.logging.LoggingFW;

import java.util.Vector;

/**
 * Objects from classes that implement ScheduledTask interface can register themselves with the scheduled
 * task manager. At a certain interval, the task manager makes a call to the classes to run the scheduled
 * tasks.
 */
public class ScheduledTaskManager
{
	private static final int SHORT_INTERVAL_MS	= 1000 * 60 * 10;
	private static final int LONG_INTERVAL_MS	= 1000 * 60 * 60;
	private Vector tasks;
	private static ScheduledTaskManager instance	= null;

	public ScheduledTaskManager()
	{
		super();
		tasks		= new Vector ( 10 );
		startTaskThread();
	}
	
	public static synchronized ScheduledTaskManager getInstance()
	{
		if ( instance == null )
		{
			instance	= new ScheduledTaskManager();
		}
		return instance;
	}
	
	/**
	 * The class that implements the Scheduled Task interface is registered. 
	 * @param aTask	The task to be run at each interval.
	 */
	public void register ( ScheduledTask aTask )
	{
		tasks.add ( aTask );
	}
	
	/**
	 * Remove a scheduled task that was previously registered.
	 */
	public void remove ( ScheduledTask aTask )
	{
		tasks.remove ( aTask );
	}
	
	/**
	 * Run all scheduled tasks immediately.
	 * @param finalRun passed to the scheduled task so that the task will know if the program is shutting
	 * down.
	 */
	public synchronized void runAllNow ( boolean finalRun )
	{
		if ( EngineStarter.shutdownInProgress && finalRun == false )
		{
			System.out.println ( "Skipping scheduled task as server is terminating" );
			return;
		}

		for ( int i = 0; i < tasks.size(); i++ )
		{
			try
			{
				ScheduledTask aTask	= (ScheduledTask)tasks.get ( i );
				aTask.runScheduledTask ( finalRun );
				LoggingFW.log ( 
					10000, 
					this,
					new StringBuffer()
					.append ( "Successfully ran a scheduled task for " )
					.append ( aTask.getScheduledTaskName() ).toString() );
			}
			catch ( Exception e )
			{
				LoggingFW.log 
				( 
					40000, 
					this, 
					new StringBuffer()
					.append ( "Error running scheduled task. " )
					.append ( e.getMessage() ).toString()
				);
			}
		}
	}
	
	private void startTaskThread()
	{
		Runnable task	= new Runnable() 
		{
			public void run()
			{
				while ( true )
				{
					try
					{
						if ( SpamMarshallConfig.getInstance().CURRENT_PROG == SpamMarshallConfig.PROG_WEB_MARSHALL )
						{
							Thread.sleep ( LONG_INTERVAL_MS );
						}
						else
						{
							Thread.sleep ( SHORT_INTERVAL_MS );
						}
					}
					catch ( InterruptedException ex )
					{
					}
					runAllNow ( false );
				}
			}
		};
		new Thread ( task ).start();
	}
}
