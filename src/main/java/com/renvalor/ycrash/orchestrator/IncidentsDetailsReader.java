/*
 * Reads metadata and notes for many storage paths in parallel and returns one Searchable per path.
 * Paths containing the separator plus "hd", or "logs", are filtered out first. Each remaining path
 * becomes a job on a FastThreadExecutor limited to MAX_THREAD_COUNT threads. The executor is shut
 * down in finally whether reading succeeds or fails. Empty input or any failure outside a single
 * result returns null rather than a partial list.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentsDetailsReader {

	private static final Logger s_logger = LogManager.getLogger(IncidentsDetailsReader.class);
	private static int MAX_THREAD_COUNT = 50;

	public static List<Searchable> read(StoreMan storeMan, List<String> allStoragePaths, String dataType) {
		if(allStoragePaths == null || allStoragePaths.size() == 0){
			return null;
		}
		
		FastThreadExecutor executor = null;
		List<IncidentDetailReaderJob> jobs = new ArrayList<>();
		// With a "/" separator this builds "/hd", matched as a substring of each path.
		StringBuilder hd = new StringBuilder(storeMan.getStorageHandler().separator()).append("hd");
		try {
			
			// Heap dump and log paths are not read as incidents
			for (String storagePath : allStoragePaths) {
				if(storagePath.contains(hd) || storagePath.contains("logs")){
					continue;
				}
				jobs.add(new IncidentDetailReaderJob(storeMan, storagePath, dataType));
			}
			// For example, 8 jobs get 8 threads, while 120 jobs get 50 threads with room to queue
			// all 120.
			int threadCount = Math.min(jobs.size(), MAX_THREAD_COUNT);
			executor = new FastThreadExecutor("incident-details-reader", threadCount, 
					threadCount, jobs.size());
			List<JobResult> jobResults = executor.executeJobs(jobs);
			List<Searchable> searchables = new ArrayList<>(jobResults.size());
			for (JobResult jobResult : jobResults) {
				try {
					searchables.add((Searchable) jobResult.getResult());
				}catch (Exception e) {
					s_logger.error("Failed with exception : " + ExceptionUtil.getDetails(e));
				}
			}
			return searchables;
		} catch (Exception e) {
			s_logger.error("Failed to build searchable content: " + ExceptionUtil.getDetails(e));
		}finally {
			if(executor != null) {
				executor.shutdown();
			}
		}
		
		return null;
	}
	
	/**
	 * Runs once per storage path on an executor thread, sharing the StoreMan given to read.
	 */
	private static final class IncidentDetailReaderJob extends Job {
		private String storagePath;
		private String dataType;
		private StoreMan storeMan;

		private IncidentDetailReaderJob(StoreMan storeMan, String storagePath, String dataType) {
			this.storeMan = storeMan;
			this.storagePath = storagePath;
			this.dataType = dataType;
		}

		@Override
		public Object doWork() throws Exception {
			try {
				
				Searchable searchable = new Searchable(storagePath);
				
				// Remote calendar lookups only need the path, not metadata and notes
				if(!storeMan.isRemoteStorage() || !dataType.equals("calendar")){
					MetaData metaData = storeMan.readMetaData(storagePath);
					Notes notes = storeMan.readNotes(storagePath);
					searchable.setNotes(notes);
					searchable.setMetaData(metaData);
				}
	
				return searchable;

			} catch (Exception e) {
				s_logger.error("Failed to build searchable content: " + ExceptionUtil.getDetails(e));
			}
			// A failed read logs the error and returns null in place of a Searchable.
			return null;
		}
	}
}
