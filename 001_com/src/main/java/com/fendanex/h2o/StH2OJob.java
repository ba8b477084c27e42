/*
 * Follows one H2O job until it ends and turns the outcome into a Stata-style return code. The job
 * is either a water.Job in this JVM, read directly, or a remote job re-fetched through the
 * cluster's REST connection. The remote constructor seeds the job key, destination, warnings,
 * progress and status from the reply that started the job. poll() then checks about once a second,
 * printing percentage progress when the cluster shows progress, and stops on success, failure,
 * cancellation, thread interruption or a nonzero SFIToolkit.pollnow(). A failure prints the stored
 * message and returns 198.
 */
package com.fendanex.h2o;

import com.fendanex.h2o.server.StH2OCluster;
import com.fendanex.sfi.SFIToolkit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.Job;

public class StH2OJob {
	private static final int pollingIntervalInMillis = 1000;
	private StH2OCluster stcluster;
	private JSONObject jobReply;

	private Job jobServer;
	private JOBSTATUS status;
	private String jobKey;
	private String destKey;
	private String warnings;
	private float progress;
	private String exception;
	/**
	 * Code poll() returns: 0, or 198 once a failure or cancellation is recorded; the post-loop
	 * checks and the final return both read this field.
	 */
	private int rc;

	/**
	 * Handles three reply shapes: a "jobs" array (its first entry is used), a "job" object, or the
	 * reply as the job itself. The chosen job must hold a dest object with a name, or this
	 * constructor throws.
	 */
	public StH2OJob(StH2OCluster stcluster, JSONObject jobReply) {
		this.stcluster = stcluster;
		this.jobReply = jobReply;
		this.jobServer = null;
		this.destKey = null;
		JSONObject job = null;
		JSONArray jobs = (JSONArray) jobReply.get("jobs");
		if (jobs == null) {
			job = (JSONObject) jobReply.get("job");
			if (job == null)
				job = jobReply;
		} else
			job = (JSONObject) jobs.get(0);
		JSONObject dest = (JSONObject) job.get("dest");
		this.destKey = (String) dest.get("name");

		getJobInfo_remote(job);
		this.rc = 0;
	}

	/**
	 * For a job in this JVM; poll() reads status, progress and warnings straight from the Job, so
	 * jobKey and destKey stay null.
	 */
	public StH2OJob(StH2OCluster stcluster, Job jobServer) {
		this.jobServer = jobServer;
		this.stcluster = stcluster;
		this.jobReply = null;
		this.jobKey = null;
		this.destKey = null;
		this.warnings = null;
		this.progress = 0.0f;
		this.exception = null;
		this.rc = 0;
	}

	public int poll() {
		// Holds only the latest pollnow() result; the code returned comes from the field this.rc.
		int rc = 0;

		int pollCount = 0;
		// pollCount is still 0 here, so this prints the opening "0% " whenever progress display
		// is on.
		if (pollCount == 0 && stcluster.isShowprogress()) {
			StH2OUtil.text("0% ");
		}
		if (jobServer != null) {
			// A DONE status inside the loop just continues and lets isRunning() end it.
			while (jobServer.isRunning()) {
				try {
					Thread.sleep(pollingIntervalInMillis);
				} catch (InterruptedException ie) {
					this.status = JOBSTATUS.CANCELED;
					this.progress = jobServer.progress();
					this.exception = "job canceled";
					this.rc = 198;
					break;
				}

				rc = SFIToolkit.pollnow();
				if (rc != 0) {
					this.status = JOBSTATUS.FAILED;
					this.progress = jobServer.progress();
					this.exception = "job failed due to Stata polling";
					this.rc = 198;
					break;
				}

				// Rebuilt on each pass, so the field keeps the latest warnings joined with no
				// separator.
				String warns[] = jobServer.warns();
				if (warns != null) {
					warnings = "";
					for (int i = 0; i < warns.length; i++)
						warnings += warns[i];
				}

				JOBSTATUS jstatus = getStatus_local(jobServer);
				if (jstatus == JOBSTATUS.DONE) {
					this.rc = 0;
					continue;
				} else if (jstatus == JOBSTATUS.CANCELED) {
					this.status = JOBSTATUS.CANCELED;
					this.progress = jobServer.progress();
					this.exception = "job canceled";
					this.rc = 198;
					break;
				} else if (jstatus == JOBSTATUS.RUNNING) {
					this.progress = jobServer.progress();
					// Progress is a fraction scaled to tenths of a percent and truncated: 0.4567
					// becomes 456 and prints "45.6% ". Values truncating to 0 or reaching 1000
					// print nothing, leaving "100%" as the closing mark.
					if (stcluster.isShowprogress()
							&& (int) (this.progress * 1000.0) < 1000
							&& (int) (this.progress * 1000.0) > 0)
						StH2OUtil.text((int) (this.progress * 1000.0)
								/ 10.0 + "% ");
					pollCount++;
				} else {
					this.status = JOBSTATUS.FAILED;
					this.progress = jobServer.progress();
					this.exception = "job failed";
					this.rc = 198;
					break;
				}
			}

			// isRunning() going false does not say whether the job succeeded, so the status is
			// read once more.
			if (this.rc == 0) {
				JOBSTATUS jstatus = getStatus_local(jobServer);
				if (jstatus == JOBSTATUS.CANCELED) {
					this.status = JOBSTATUS.CANCELED;
					this.progress = jobServer.progress();
					this.exception = "job canceled";
					this.rc = 198;
				} else if (jstatus == JOBSTATUS.FAILED) {
					this.status = JOBSTATUS.FAILED;
					this.progress = jobServer.progress();
					this.exception = "job failed";
					this.rc = 198;
				}
			}

			if (this.rc == 0 && stcluster.isShowprogress())
				StH2OUtil.textln("100%");
		} else {
			// Each pass re-fetches the job by key from /3/Jobs and lets getJobInfo_remote
			// overwrite the state. The status is checked before sleeping, so a finished job
			// returns without waiting.
			boolean job_done = false;
			while (!job_done) {
				jobReply = stcluster.stconn.doH2ORequest("/3/Jobs/" + jobKey,
						"GET", null, null);
				if (jobReply == null) {
					this.status = JOBSTATUS.FAILED;
					this.exception = "job failed due to failing to connect to the H2O cluster";
					this.rc = 198;
					break;
				}
				JSONObject job;

				try {
					JSONArray jobs = (JSONArray) jobReply.get("jobs");
					job = null;
					if (jobs == null)
						job = (JSONObject) jobReply.get("job");
					else
						job = (JSONObject) jobs.get(0);
					getJobInfo_remote(job);

					if (status == JOBSTATUS.DONE) {
						if (stcluster.isShowprogress()) {
							StH2OUtil.textln("100%");
						}
						job_done = true;
						this.rc = 0;
						break;
					} else if (status == JOBSTATUS.CANCELED) {
						this.status = JOBSTATUS.CANCELED;
						this.exception = "job canceled";
						this.rc = 198;
						break;
					} else if (status != JOBSTATUS.RUNNING) {
						this.status = JOBSTATUS.FAILED;
						this.exception = "job failed";
						this.rc = 198;
						break;
					} else {
						if (stcluster.isShowprogress()
								&& (int) (this.progress * 1000.0) < 1000
								&& (int) (this.progress * 1000.0) > 0)
							StH2OUtil.text((int) (this.progress * 1000.0)
									/ 10.0 + "% ");
						pollCount++;
					}
				} catch (Exception ioe) {
					// A missing key, a field of the wrong JSON type or a null status string all
					// end here as a plain failure.
					this.status = JOBSTATUS.FAILED;
					this.exception = "job failed";
					this.rc = 198;
					break;
				}

				try {
					Thread.sleep(pollingIntervalInMillis);
				} catch (InterruptedException ie) {
					this.status = JOBSTATUS.CANCELED;
					this.exception = "job canceled";
					this.rc = 198;
					break;
				}

				rc = SFIToolkit.pollnow();
				if (rc != 0) {
					this.status = JOBSTATUS.FAILED;
					this.exception = "job failed due to Stata polling";
					this.rc = 198;
					break;
				}
			}
		}

		// Remote failures print the fixed strings set above, not the server's exception text.
		if (this.rc > 0) {
			SFIToolkit.errorln(this.exception);
			return this.rc;
		} else {
			return 0;
		}
	}

	/**
	 * Copies key.name, warnings, exception, progress and status from one job object. Warnings
	 * print at once, so every poll that still sees them prints them again. progress must arrive as
	 * a JSON double.
	 */
	private void getJobInfo_remote(JSONObject job) {
		JSONObject key = (JSONObject) job.get("key");
		this.jobKey = (String) key.get("name");

		JSONArray warns = (JSONArray) job.get("warnings");
		if (warns != null) {
			this.warnings = "";
			for (int i = 0; i < warns.size(); i++)
				this.warnings += (String) warns.get(i);
			StH2OUtil.textln("Warning: " + this.warnings);
		}

		this.exception = (String) job.get("exception");

		this.progress = (float) ((Double) (job
				.get("progress"))).doubleValue();

		this.status = getStatus_remote((String) job.get("status"));
	}

	public String getDestKey() {
		return this.destKey;
	}

	/**
	 * Maps the server spelling CANCELLED to CANCELED; any unknown status counts as RUNNING, so
	 * polling continues.
	 */
	private JOBSTATUS getStatus_remote(String jstatus) {
		if (jstatus.equals("RUNNING"))
			return JOBSTATUS.RUNNING;
		else if (jstatus.equals("DONE"))
			return JOBSTATUS.DONE;
		else if (jstatus.equals("FAILED"))
			return JOBSTATUS.FAILED;
		else if (jstatus.equals("CANCELLED"))
			return JOBSTATUS.CANCELED;
		else
			return JOBSTATUS.RUNNING;
	}

	/**
	 * Statuses other than RUNNING, SUCCEEDED and FAILED are split by stop_requested(): a requested
	 * stop is CANCELED, otherwise the job stays RUNNING.
	 */
	private JOBSTATUS getStatus_local(Job jobServer) {
		Job.JobStatus status = jobServer.getStatus();
		if (status == Job.JobStatus.RUNNING)
			return JOBSTATUS.RUNNING;
		else if (status == Job.JobStatus.SUCCEEDED)
			return JOBSTATUS.DONE;
		else if (status == Job.JobStatus.FAILED)
			return JOBSTATUS.FAILED;
		else {
			if (jobServer.stop_requested())
				return JOBSTATUS.CANCELED;
			else
				return JOBSTATUS.RUNNING;
		}
	}
}
