/*
 * Delivers reports to dashboard list item views through a two-level in-memory cache and two pools
 * of AsyncTasks. One pool fetches reports through ReportManager.fetchReport; the other loads
 * stored copies through fetchCacheReport. Each pool runs at most four tasks and parks the rest in
 * a waiting deque. A finishing task removes itself and starts the newest waiter. A request for a
 * bookmark already queued or running only retargets that task's view. Results go into the hard
 * cache and reach a view only if its id still equals the report's id.
 */
package com.dorrivan.android.dasboard.viewer.model.user;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.report.OMReport;
import com.dorrivan.android.dasboard.viewer.view.OMDashboardListItemView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class ReportDownloader 
{
	/**
	 * At most four fetch tasks run at once; a fifth request waits in waitingToViewTaskQueue.
	 */
	private static final int QUEUE_CAPACITY = 4;
	private static final int CACHE_QUEUE_CAPACITY = 4;

	private LinkedBlockingDeque<ReportToViewDownloaderTask> downloadingToViewQueue = new LinkedBlockingDeque<ReportToViewDownloaderTask>();
	/**
	 * Tasks are added with addFirst and taken with pollFirst, so the most recent request is
	 * started next.
	 */
	private LinkedBlockingDeque<ReportToViewDownloaderTask> waitingToViewTaskQueue = new LinkedBlockingDeque<ReportToViewDownloaderTask>();

	private LinkedBlockingDeque<ReportCacheTask> downloadingCacheQueue = new LinkedBlockingDeque<ReportCacheTask>();
	private LinkedBlockingDeque<ReportCacheTask> waitingCacheTaskQueue = new LinkedBlockingDeque<ReportCacheTask>();
	
	
	private static ReportDownloader instance = null;
	
	public static ReportDownloader getInstance() 
	{
		if (instance==null) 
		{
			instance = new ReportDownloader();
		}
		return instance;
	}
	
	
	/**
	 * Does nothing unless all three ids are non-null. If the cache has an unexpired report, it is
	 * set on the view at once and nothing runs in the background; otherwise
	 * forceDownloadReportToView picks a task.
	 */
	public synchronized void downloadReportToView( OMDashboardListItemView db_view, String name, String bookmark_id, String rsid ) {

		if( name != null && bookmark_id != null && rsid != null )
		{
			// First check the cache
			OMReport temp_report = getReportFromCache( bookmark_id  );
			
			if( temp_report == null || OMReport.hasReportCacheExpired( bookmark_id ) )
			{
				forceDownloadReportToView(db_view, name, bookmark_id, rsid);
			}
			else
			{
				if( db_view != null )
				{
					db_view.setReport( temp_report );
				}
			}
		}
				
	}
	
	private synchronized void forceDownloadReportToView( OMDashboardListItemView db_view, String name, String bookmark_id, String rsid ) 
	{
		if( name != null && bookmark_id != null && rsid != null )
		{
			// A locally stored report is loaded by a ReportCacheTask, which itself queues a fresh
			// fetch when the copy has expired. Otherwise the report is fetched directly.
			if( OMReport.isReportCached(bookmark_id) )
			{
				
				ReportCacheTask task = new ReportCacheTask( db_view, name, bookmark_id, rsid );
				queueCacheTask(task);
			}
			else
			{
				ReportToViewDownloaderTask task = new ReportToViewDownloaderTask( db_view, name, bookmark_id, rsid );
				queueToViewTask(task);
			}
			
		}
	}
	
	/**
	 * With fewer than four running tasks, a request matching a running bookmark only hands that
	 * task the new view; otherwise it starts a new task. With four running, it merges into a
	 * waiting task for the same bookmark or is parked. For example, if four are running and "b7"
	 * already waits, the waiting "b7" task just receives the new view.
	 */
	private synchronized void queueToViewTask( ReportToViewDownloaderTask task ) {
		if( downloadingToViewQueue.size() < QUEUE_CAPACITY )
		{
			if( !replaceToViewTaskDownloading( task.bookmark_id, task.db_view_ref ) )
			{	
				downloadingToViewQueue.addFirst(task);
				// An AsyncTask can execute only once, so every request builds a new task object.
				task.execute();
			}
			
		}
		else
		{
			if( !replaceToViewTaskWait( task.bookmark_id, task.db_view_ref  ) )
			{
				waitingToViewTaskQueue.addFirst(task);
			}
		}
	}
	
	private synchronized void queueCacheTask( ReportCacheTask task ) {
		if( downloadingCacheQueue.size() < CACHE_QUEUE_CAPACITY )
		{
			if( !replaceCacheDownloading( task.bookmark_id, task.db_view_ref  ) )
			{	
				downloadingCacheQueue.addFirst(task);
				task.execute();
			}
			
		}
		else
		{
			if( !replaceCacheTaskWait( task.bookmark_id, task.db_view_ref  ) )
			{
				waitingCacheTaskQueue.addFirst(task);
			}
		}
	}

	/**
	 * Matches on bookmark id. A null reference keeps the task's current view. Returning true tells
	 * the caller the request was merged and no task should be added.
	 */
	private synchronized boolean replaceToViewTaskWait( String report_id, SoftReference<OMDashboardListItemView> db_view_ref ) 
	{
		for (ReportToViewDownloaderTask task : waitingToViewTaskQueue ) { 
			if (task.bookmark_id.equals( report_id ) )
			{
				if( db_view_ref != null )
				{
					task.db_view_ref = db_view_ref;
				}
				return true;
			}
		}
		return false;
	}
	
	private synchronized boolean replaceCacheTaskWait( String report_id, SoftReference<OMDashboardListItemView> db_view_ref ) 
	{
		for (ReportCacheTask task : waitingCacheTaskQueue ) { 
			if (task.bookmark_id.equals( report_id ) )
			{
				if( db_view_ref != null )
				{
					task.db_view_ref = db_view_ref;
				}
				return true;
			}
		}
		return false;
	}
	
	private synchronized boolean replaceToViewTaskDownloading( String report_id, SoftReference<OMDashboardListItemView> db_view_ref ) 
	{
		for (ReportToViewDownloaderTask task : downloadingToViewQueue ) { 
			if (task.bookmark_id.equals( report_id ) )
			{
				if( db_view_ref != null )
				{
					task.db_view_ref = db_view_ref;		
				}
				return true;
			}
		}
		return false;
	}
	
	private synchronized boolean replaceCacheDownloading( String report_id, SoftReference<OMDashboardListItemView> db_view_ref ) 
	{
		for (ReportCacheTask task : downloadingCacheQueue ) { 
			if (task.bookmark_id.equals( report_id ) )
			{
				if( db_view_ref != null )
				{
					task.db_view_ref = db_view_ref;
				}
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Checks only running fetch tasks; waiting ones and cache loads are not counted.
	 */
	public synchronized boolean reportIsDownloadingToView( String report_id )
	{
		for (ReportToViewDownloaderTask task : downloadingToViewQueue ) { 
			if (task.bookmark_id.equals( report_id ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Container class for an asynchronous download task and all of the required components
	 */
	class ReportToViewDownloaderTask extends AsyncTask<Void, Void, OMReport>
	{
		/**
		 * A soft reference, so a pending task does not keep a list item view alive; get can return
		 * null once it is collected.
		 */
		private SoftReference<OMDashboardListItemView> db_view_ref = null;		
		private String name;
		private String bookmark_id;
		private String rsid ;
		
		public ReportToViewDownloaderTask ( OMDashboardListItemView db_view, String rep_name, String book_id, String rep_rsid )
		{
			this.name 	  = rep_name;
			this.bookmark_id		  = book_id;
			this.rsid = rep_rsid;
			
			if( db_view != null )
			{
				db_view_ref = new SoftReference<OMDashboardListItemView>(db_view);
			}
		}

		@Override
		protected OMReport doInBackground(Void... params) 
		{
			OMReport report = null;

			try
			{
				// An OMException leaves report null, so onPostExecute neither caches nor delivers
				// anything.
				report = ReportManager.getInstance().fetchReport( this.name, this.bookmark_id, this.rsid );
			}
			catch(OMException e)
			{

			}
			
			

			return report;
		}
		
		@Override
		protected void onPostExecute( OMReport report ) 
		{
			// Runs on the UI thread. The task removes itself before promoting a waiter, which
			// keeps the running count at four or fewer.
			synchronized( downloadingToViewQueue )
			{
				downloadingToViewQueue.remove(this);
			}
			
			synchronized( waitingToViewTaskQueue )
			{
				if (waitingToViewTaskQueue.size() != 0) 
				{ // If there are any items waiting, execute this new one
					ReportToViewDownloaderTask next = waitingToViewTaskQueue.pollFirst();
					downloadingToViewQueue.addFirst(next);
					next.execute();
				}
			}
			
			// A cancelled task or a null result is neither cached nor shown.
			if (!isCancelled() && report != null) 
			{
				//Add report to cache
				addReportToCache(report.getId(), report);
				
				if( db_view_ref != null )
				{
					
					OMDashboardListItemView dashboard_view = db_view_ref.get();
	
					try
					{
						//Check if the dashboard listitem view ID is the same as the retrieved report
						// If they are the same then the dashboard is updated with the retrieved report. 
						String db_rep_id = dashboard_view.getmId();
						// A recycled view may now show another report, so it gets this one only
						// when the ids match. If the view was collected, the call throws and the
						// catch drops delivery; the report stays cached.
						String rep_id = report.getId();
						
						if( dashboard_view != null && db_rep_id.equals( rep_id )  )
						{
							dashboard_view.setReport( report );
						}
					}
					catch( Exception e )
					{

					}
				}
			}
		}
	}
	
	/**
	 * Container class for an asynchronous download task and all of the required components
	 */
	class ReportCacheTask extends AsyncTask<Void, Void, OMReport>
	{
		private SoftReference<OMDashboardListItemView> db_view_ref = null;
		private String name;
		private String bookmark_id;
		private String rsid ;
		
		public ReportCacheTask ( OMDashboardListItemView db_view, String rep_name, String book_id, String rep_rsid )
		{
			this.name 	  = rep_name;
			this.bookmark_id		  = book_id;
			this.rsid = rep_rsid;
			
			if( db_view != null )
			{
				db_view_ref = new SoftReference<OMDashboardListItemView>(db_view);
			}
		}

		@Override
		protected OMReport doInBackground(Void... params) 
		{				
			return ReportManager.getInstance().fetchCacheReport( this.name, this.bookmark_id, this.rsid );
		}
		
		@Override
		protected void onPostExecute( OMReport report ) 
		{
			synchronized( downloadingCacheQueue )
			{
				downloadingCacheQueue.remove(this);
			}
			
			synchronized( waitingCacheTaskQueue )
			{
				if (waitingCacheTaskQueue.size() != 0) 
				{ // If there are any items waiting, execute this new one
					ReportCacheTask next = waitingCacheTaskQueue.pollFirst();
					downloadingCacheQueue.addFirst(next);
					next.execute();
				}
			}
			
			// The id is also required here because it is both the cache key and the value compared
			// with the view's id.
			if (!isCancelled() && report != null && report.getId() != null) 
			{
				//Add report to cache
				addReportToCache(report.getId(), report);
				
				if( db_view_ref != null )
				{
					
					OMDashboardListItemView dashboard_view = db_view_ref.get();
					
					// An expired stored copy still goes to the view below, and a fresh fetch for
					// the same view is queued. The view shows the stored report first and the
					// fetched one when it arrives.
					if( OMReport.hasReportCacheExpired( bookmark_id ) )
					{
						//Queue up new download task to get report
						ReportToViewDownloaderTask task = new ReportToViewDownloaderTask(dashboard_view, name, bookmark_id, rsid);
						queueToViewTask(task);
						
					
					}
					
					try
					{
						//Check if the dashboard listitem view ID is the same as the retrieved report
						// If they are the same then the dashboard is updated with the retrieved report. 
						String db_rep_id = dashboard_view.getmId();
						String rep_id = report.getId();
						
						if( dashboard_view != null && db_rep_id.equals( rep_id ) )
						{
							dashboard_view.setReport( report );
						}
					}
					catch( Exception e )
					{

					}
				}
				
			}
		}
	}
	

	public synchronized void login()
	{
		
	}

	
	/**
	 * outState is not read. Waiting fetch tasks are dropped, and running ones are cancelled and
	 * removed here, because a cancelled AsyncTask gets onCancelled instead of onPostExecute and
	 * would never remove itself. Iterators over LinkedBlockingDeque are weakly consistent, so
	 * removing during the loop does not throw. Cache-load tasks are left running.
	 */
	public void saveTasks( Bundle outState )
	{
		synchronized( waitingToViewTaskQueue )
		{
			for (ReportToViewDownloaderTask task : waitingToViewTaskQueue ) { 
				waitingToViewTaskQueue.remove( task );
			}
		}
		
		synchronized ( downloadingToViewQueue ) 
		{
			for (ReportToViewDownloaderTask task : downloadingToViewQueue ) { 
				task.cancel( true );
				downloadingToViewQueue.remove( task );
			}
		}
	}
	
	public void restoreTasks( Bundle savedInstanceState ) {
		
	}
	
	
	//LARGE LRU REPORT CACHE ==========================================================================
	private static final int HARD_CACHE_CAPACITY = 15;
	
	/**
	 * Holds reports pushed out of the hard cache; the garbage collector may clear them at any
	 * time.
	 */
	private static final ConcurrentHashMap<String, SoftReference<OMReport>> 
			sSoftReportCache = new ConcurrentHashMap<String, SoftReference<OMReport>>(7);
	
	/**
	 * Inserts only into the hard cache; the put may push the least recently used entry into the
	 * soft map.
	 */
	private void addReportToCache( String report_id, OMReport report ) 
	{
		if( report != null )
		{
			synchronized( sHardReportCache ) 
			{
				sHardReportCache.put(report_id, report);
			}
		}
	}
	
	public void removeReportFromCache( String report_id )
	{
		if( report_id != null )
		{
			synchronized( sHardReportCache )
			{
				sHardReportCache.remove( report_id );
			}
			synchronized( sSoftReportCache )
			{
				sSoftReportCache.remove( report_id );
			}
		}
	}
	
	/**
	 * Searches the hard cache first, moving a hit to the most recently used end. Then it searches
	 * the soft map, removing an entry whose report was collected. Returns null when neither holds
	 * the id.
	 */
	private OMReport getReportFromCache( String report_id ) 
	{
        synchronized( sHardReportCache ) 
        {
            final OMReport report = sHardReportCache.get(report_id);
            if (report != null) 
            {
                // Found report in (strong) hard cache
                // Move element to the most recently used position
                sHardReportCache.remove(report_id);
                sHardReportCache.put(report_id, report);
                return report;
            }
        }
        
        SoftReference<OMReport> reference = sSoftReportCache.get( report_id );
        
        if (reference != null) 
        {
            final OMReport report = reference.get();
            
            if (report != null) 
            {
                // Report found in soft cache
                return report;
            } 
            else 
            {
                // Soft reference has been Garbage Collected
            	sSoftReportCache.remove( report_id );
            }
        }

        return null;
    }
	
	/**
	 * An access-ordered LinkedHashMap (third argument true) with initial capacity 7, from 15 / 2
	 * in integer arithmetic. After each put, a sixteenth entry causes the least recently used one
	 * to be moved to the soft map and dropped, so at most 15 stay.
	 */
	private final HashMap<String, OMReport> sHardReportCache =
	        new LinkedHashMap<String, OMReport>(HARD_CACHE_CAPACITY / 2, 0.75f, true) 
	{
	    @Override
	    protected boolean removeEldestEntry(Map.Entry<String, OMReport> eldest) 
	    {
	        if (size() > HARD_CACHE_CAPACITY) 
	        {
	            // Entries push-out of hard reference cache are transferred to soft reference cache
	            sSoftReportCache.put( eldest.getKey(), new SoftReference<OMReport>( eldest.getValue() ) );
	            return true;
	        } 
	        else
	            return false;
	    }
	};
	
	
	/**
	 * Called from OMUser.purgeCache when loginUser sees credentials that differ from the last
	 * user; it empties both cache levels.
	 */
	public void purgeCache()
	{
		sHardReportCache.clear();
		sSoftReportCache.clear();
	}

}
