/*
 * Static helpers that check and prepare column lists for model calls. They pair up columns,
 * compute which columns to ignore, check that a new frame's response and predictor columns match
 * the training frame's column types, and check predictor lists for graphs. The checks return 0 on
 * success; on failure they return 198 after printing an error through SFIToolkit, or pass along
 * the code from StH2OError.
 */
package com.fendanex.h2o.model;

import com.fendanex.h2o.StH2OError;
import com.fendanex.h2o.StH2OUtil;
import com.fendanex.h2o.frame.StH2OFrame;
import com.fendanex.h2o.frame.StH2OFrameUtil;
import com.fendanex.sfi.SFIToolkit;

import java.util.Arrays;
import java.util.HashSet;

public class StH2OModelUtil {
	
	/**
	 * Lists every unordered pair with i < j, so n columns give n(n-1)/2 pairs; for [a, b, c] the
	 * pairs are (a,b), (a,c) and (b,c), each formatted as a bracketed quoted pair and joined by
	 * commas inside outer brackets. Fewer than two columns yield "[]".
	 */
	public static String getPairedColumnList(String[] columns) {
    	int idx = 0;
        String newnames = "";
        newnames += "[";
        String[] cols = new String[2];
        for (int i=0; i<columns.length-1; i++) {
        	for (int j=i+1; j<columns.length; j++) {
        		// The two-slot array is reused for every pair, which works because each pair is
        		// formatted before it is overwritten.
        		cols[0] = columns[i];
        		cols[1] = columns[j];
        		if (idx==0) 
        			newnames += StH2OUtil.getQuotedListInBracket(cols, 2, ",");
        		else
        			newnames += "," + StH2OUtil.getQuotedListInBracket(cols, 2, ",");
        		idx++;
        	}
        }
        newnames += "]";
        return(newnames);	
	}

    /**
     * Set difference of all columns minus the response and predictors. For example, columns [y,
     * x1, x2, z] with response y and predictors "x1 x2" give "z". The result follows HashSet
     * order, not frame order, and duplicate names collapse.
     */
    public static String getIgnoreColumns(String[] columns, String response, String predictors) {
        HashSet<String> colAll = new HashSet<String>(Arrays.asList(columns));
        if (predictors != null)
            colAll.removeAll(Arrays.asList((response+" "+predictors).split(" ")));
        else
            colAll.removeAll(Arrays.asList(response.split(" ")));
        return(String.join(" ", colAll));
    }

    /**
     * The column must exist in frame1, since index1 is used without a check. Categorical columns
     * must be categorical in both frames, int and real count as compatible with each other, and
     * any other type must match exactly.
     */
    private static int checkColumnMatch(StH2OFrame frame1, StH2OFrame frame2, String column) {
        int index1 = StH2OFrameUtil.getColumnIndex(frame1.getColNames(), column);
        String type1 = frame1.getColTypes()[index1];
        int index2 = StH2OFrameUtil.getColumnIndex(frame2.getColNames(), column);
        if (index2 < 0) {
            return(StH2OError.varNotFoundinFrame(frame2.getId(), column));
        }
        String type2 = frame2.getColTypes()[index2];
        if (type1.equals("enum")) {
            if (!type1.equals(type2)) {
                SFIToolkit.errorln("variable types of {bf:" + column + "} are different in H2O frames {bf:" + frame1.getId() + "} and {bf:"+frame2.getId() + "}");
                return(198);
            }
        }
        else if (type1.equals("int") || type1.equals("real")) {
            if (!(type2.equals("int") || type2.equals("real"))) {
                SFIToolkit.errorln("variable types of {bf:" + column + "} are different in H2O frames {bf:" + frame1.getId() + "} and {bf:"+frame2.getId() + "}");
                return(198);
            }
        }
        else if (!type1.equals(type2)) {
            SFIToolkit.errorln("variable types of {bf:" + column + "} are different in H2O frames {bf:" + frame1.getId() + "} and {bf:"+frame2.getId() + "}");
            return(198);
        }
        return(0);
    }

    public static int validateFrame(StH2OParameters params, StH2OFrame newFrame, boolean prediction) {
        StH2OFrame trainFrame = params.getTrainingH2OFrame();
        String response = params.getResponseCol();
        String predictors = params.getPredictorCols();
        int rc = 0;
        // when not predicting, the new frame must also contain the response variable
        if (!prediction) {
            rc = checkColumnMatch(trainFrame, newFrame, response);
            if (rc > 0)
                return(rc);
        }
        // Predictors are checked in order, and the first mismatch's code is returned.
        String[] features = predictors.split(" ");
        for (int i=0; i<features.length; i++) {
            rc = checkColumnMatch(trainFrame, newFrame, features[i]);
            if (rc > 0) 
                return(rc);
        }
        return(0);
    }

    // check if all predictors exist and the given columns are among the predictors
    public static int validGraphFrame(StH2OFrame frame, String[] predictors, String[] columns) {
        int i;
        String[] colNames = frame.getColNames();
        for(i=0; i<predictors.length; i++) {
            if (StH2OFrameUtil.getColumnIndex(colNames, predictors[i]) < 0)
                return(StH2OError.varNotFoundinFrame(frame.getId(), predictors[i]));
        }
        if (columns != null) {
            for(i=0; i<columns.length; i++) {
                // These columns are checked against the predictor names, not against the frame.
                if (StH2OFrameUtil.getColumnIndex(predictors, columns[i]) < 0) {
                    SFIToolkit.errorln("variable {bf:" + columns[i]+"} is not one of the predictors");
                    return(198);
                }
            }
        }
        return(0);
    }

    // recursive function to calculate the factorial
    public static int factorial(int n) {
        // n must be non-negative, or the recursion never reaches 0; the int result is exact only
        // up to n = 12, since 13! exceeds the int range and wraps.
        if (n == 0)
            return 1;
        else
            return(n * factorial(n-1));
    }
}
