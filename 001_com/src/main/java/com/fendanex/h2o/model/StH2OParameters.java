/*
 * Provides buildParms, which in this class returns null instead of a parameter map.
 */
package com.fendanex.h2o.model;

import java.util.Map;

public class StH2OParameters {
	
	public Map<String,Object> buildParms ( ) {
		return null;
	}
	
}
