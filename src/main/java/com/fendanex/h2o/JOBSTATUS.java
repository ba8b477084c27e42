/*
 * Job states that StH2OJob maps the H2O job status strings onto.
 */
package com.fendanex.h2o;

enum JOBSTATUS {
	RUNNING,
	DONE,
	FAILED,
	CANCELED;
}
