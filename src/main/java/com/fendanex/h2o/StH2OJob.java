/*
 * Tracks one asynchronous H2O job from the reply that started it until the job ends. The
 * constructor finds the job object in that reply and records its key, destination key, status,
 * progress and warnings. poll then requests /3/Jobs/{key} once a second, refreshing the same
 * fields through getJobInfo. It stops when the job is done, fails or is canceled, or when Stata's
 * polling reports a nonzero code. On failure poll returns a nonzero code, may ask the server to
 * cancel the job, and may leave a short message for getException.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OJob {
	
	/**
	 * Delay in milliseconds between status requests in poll.
	 */
	private static final int pollingIntervalInMillis = 1000;
	
	// H2O root connection
	private StH2OCluster stcluster;

	/**
	 * Latest reply from H2O; poll replaces it on each request.
	 */
	private JSONObject jobReply;

	// status of the job
	private JOBSTATUS status;

	// returned from jobReply
	private String jobKey;

	// return from jobReply
	private String destKey;

	// returned from jobReply
	private String warnings;

	// returned from conn
	private float progress;

	// returned from conn
	private String debugException;
	
	//error message
	private String exception;
	
	/**
	 * Result of the last poll: 0 after construction, and 198 or the pollnow code on failure.
	 */
	private int rc;

	public StH2OJob(StH2OCluster stcluster, JSONObject jobReply)
	{
		this.stcluster = stcluster;

		this.jobReply = jobReply;

		destKey = null;

		JSONObject job = null;

		// Replies come in three shapes: a "jobs" array whose first element is used, a single "job"
		// object, or the job object itself.
		JSONArray jobs = (JSONArray) jobReply.get("jobs");
		
		if (jobs == null) {	
			
			job = (JSONObject) jobReply.get("job");

			if (job == null) {
				job = jobReply;
			}
		} else {
			job = (JSONObject) jobs.get(0);
		}

		// dest must be present; its name is the key of the object the job creates, returned by
		// getDestKey.
		JSONObject dest = (JSONObject) job.get("dest");

		destKey = (String) dest.get("name");

		getJobInfo(job);
		
		rc = 0;
		exception = null;
	}
	
	public String getDestKey()
	{
		return destKey;
	}
	
	public String getException()
	{
		return exception;
	}

	public int poll()
	{
		// This local rc only receives the SFIToolkit.pollnow code; the outcome is kept in this.rc.
		int rc = 0;
		int pollCount = 0;

		// pollCount is always 0 at this point, so the header prints whenever showprogress is on.
		if (pollCount == 0 && stcluster.isShowprogress()) {
			StH2OUtil.textln("");
			StH2OUtil.text("Progress (%): 0 ");
		}

		boolean jobDone = false;
		JSONObject job = null;

		while (!jobDone) {
			// get job status
			jobReply = stcluster.stconn.doH2ORequest("/3/Jobs/" + jobKey, "GET", null, null);

			// job is not responding
			if (jobReply == null) {
				// A null reply stops the loop with 198 before any parsing.
				status = JOBSTATUS.FAILED;
				debugException = "job failed due to failing to connect to the H2O cluster";
				this.rc = 198;
				break;
			}

			try {
				JSONArray jobs = (JSONArray) jobReply.get("jobs");
				
				if (jobs == null) {
					job = (JSONObject) jobReply.get("job");
				} else {
					job = (JSONObject) jobs.get(0);
				}

				getJobInfo(job);

				if (status == JOBSTATUS.DONE) {
					// job done
					if (stcluster.isShowprogress()) {
						StH2OUtil.textln("100");
					}

					jobDone = true;
					this.rc = 0;
					break;
				} else if (status == JOBSTATUS.CANCELED) {
					// canceled
					status = JOBSTATUS.CANCELED;
					debugException = "job canceled";
					this.rc = 198;
					break;
				} else if(status != JOBSTATUS.RUNNING) {
					status = JOBSTATUS.FAILED;
					debugException = "job failed";
					this.rc = 198;
					break;
				} else {
					// running
					if (stcluster.isShowprogress() && (int) (progress * 1000.0) < 1000 && (int) (progress * 1000.0) > 0) {
						StH2OUtil.text((int) (progress * 1000.0) / 10.0 + " ");
					}
					pollCount++;		
				}
			} catch (Exception ioe) {
				// failed
				status = JOBSTATUS.FAILED;
				debugException = "job failed";
				this.rc = 198;
				break;
			}

			try {
				Thread.sleep(pollingIntervalInMillis);
			} catch (InterruptedException ie) {
				status = JOBSTATUS.CANCELED;
				debugException = "job canceled";
				this.rc = 198;
				break;
			}

			// listen to Stata's break key
			rc = SFIToolkit.pollnow();

			// A nonzero pollnow code stops polling and becomes the return value.
			if (rc != 0) {
				status = JOBSTATUS.FAILED;
				debugException = "job failed due to Stata polling";
				this.rc = rc;
				break;
			}
		}

		if(this.rc > 0)
		{
			StH2OUtil.newline();
			// The other failures set 198, so a code of 1 can only come from pollnow, and the job
			// is then canceled on the server.
			if(this.rc == 1)
			{
				// rc = 1 means break key is invoked to interrupt the computation			
				if(cancelJob() > 0)
				{
					StH2OUtil.newline();
					SFIToolkit.errorDebug("failed to cancel the job");
				}
			}
			else
			{
				SFIToolkit.errorDebug(debugException + "\n");
				// job holds the last object parsed, so its stacktrace comes from the most recent
				// successful reply.
				if (job != null && job.get("stacktrace") != null) {
					String except = job.get("stacktrace").toString();
					String excepts[] = except.split("\n");
					SFIToolkit.errorDebug(except);
					// With c(debug) off, the text after the last colon of the first stack-trace
					// line becomes the user message, but only if it ends in a period, which is
					// dropped. For example, "java.lang.IllegalArgumentException: Bad input." gives
					// "Bad input".
					if (Macro.getGlobal("c(debug)") != null && Macro.getGlobal("c(debug)").equals("off")) {
						int pos = excepts[0].lastIndexOf(":");
						boolean valid = pos >= 0;
						valid &= (excepts[0].length() > pos + 1);
						if (valid) {
							String err = excepts[0].substring(pos + 1).trim();
							if(err.endsWith("."))
								exception = err.substring(0, err.length() - 1);
						}
					}
				}
			}
			// Only positive codes are returned; otherwise poll returns 0.
			return this.rc;
		}	
		
		return 0;
	}

	/**
	 * Overwrites jobKey, warnings, debugException, progress and status from one job object. key,
	 * progress and status must be present, and progress must be a Double.
	 */
	private void getJobInfo(JSONObject job)
	{
		// get job key
		JSONObject key = (JSONObject) job.get("key");
		jobKey = (String) key.get("name");

		// get warnings
		JSONArray warns = (JSONArray) job.get("warnings");

		// Warnings are joined with no separator and printed on every call that sees them, so each
		// poll prints them again.
		if (warns != null) {
			warnings = "";
			for (int i = 0; i < warns.size(); i++) {
				warnings += ((String) warns.get(i));
			}

			StH2OUtil.textln("\nWarning: " + warnings);
		}

		// get exception
		debugException = (String) job.get("exception");

		// get progress
		progress = (float) ((Double) job.get("progress")).doubleValue();

		// get status
		String jstatus = (String) job.get("status");
		status = getStatus(jstatus);
	}

	/**
	 * H2O's spelling "CANCELLED" maps to CANCELED, and any unrecognized string is treated as
	 * RUNNING, so poll keeps waiting.
	 */
	private JOBSTATUS getStatus(String jstatus)
	{
		if (jstatus.equals("RUNNING")) {
			return JOBSTATUS.RUNNING;
		} else if (jstatus.equals("DONE")) {
			return JOBSTATUS.DONE;
		} else if (jstatus.equals("FAILED")) {
			return JOBSTATUS.FAILED;
		} else if (jstatus.equals("CANCELLED")) {
			return JOBSTATUS.CANCELED;
		}

		return JOBSTATUS.RUNNING;
	}
	
	/**
	 * Sends POST /3/Jobs/{key}/cancel. It returns 198 only when that request gets no reply, and
	 * returns 0 otherwise or when no job key is known.
	 */
	private int cancelJob()
	{
		// cancel running job if any
		if (jobKey != null) {
			JSONObject jobObject = stcluster.stconn.doH2ORequest("/3/Jobs/" + jobKey + "/cancel", "POST", null, null);

			if (jobObject == null) {
				return 198;
			}
		}
		
		return 0;
	}
}
