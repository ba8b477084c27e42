/*
 * Converts between the string options a caller passes, H2O enum values, and the StH2O* holder
 * objects that carry model metrics. The string helpers build bracketed, quoted column lists and
 * pairs, work out which columns to ignore, and parse option strings written as key(value) for
 * folds and distributions. The metric methods come in local and remote pairs: the local ones read
 * in-process H2O ModelMetrics objects, and the remote ones read json-simple maps from a JSON
 * response. getModelMetric_local and getModelMetric_remote dispatch on the category string and
 * call the confusion-matrix, table and threshold helpers. In every table converter, "NaN" text and
 * cells that do not parse as numbers become Missing.getValue().
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.Missing;

import hex.ConfusionMatrix;
import hex.Model;
import hex.ModelMetrics;
import hex.ModelMetricsBinomial;
import hex.ModelMetricsMultinomial;
import hex.ModelMetricsRegression;
import hex.genmodel.utils.DistributionFamily;

import java.util.Arrays;
import java.util.HashSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import water.IcedWrapper;
import water.util.TwoDimTable;

/**
 * Stateless static helpers. The three constants are the first slot that getModelCategory returns
 * and the case labels that the getModelMetric_* switches match, so those strings must stay equal.
 */
public class StH2OModelUtil {
    final static public String MULTINOMIAL = "Multinomial";
    final static public String  BINOMIAL = "Binomial";
    final static public String REGRESSION="Regression";

    /**
     * Builds a bracketed, comma-plus-space list with each name wrapped in double quotes, for
     * example {"a","b"} gives ["a", "b"] and an empty array gives []. Names are inserted as they
     * are, with no escaping, and a null array throws NullPointerException on length.
     */
    public static String getColumnNameList(String[] colnames) {
        String newnames="";

        newnames += "[";

        for (int i=0; i< colnames.length; i++) {
            // Only the first element skips the leading ", " separator, so the list has no leading
            // comma.
            if (i==0) {
                newnames +="\"" + colnames[i]+"\"";
            }
            else {
                newnames +=", \"" + colnames[i]+"\"";
            }
        }
        newnames += "]";
        return newnames;
    }

    /**
     * Emits every unordered pair (i, j) with i < j, in input order, each formatted by
     * getColumnNameList and joined by a bare ",". For example, {"a","b","c"} gives [["a",
     * "b"],["a", "c"],["b", "c"]], and fewer than two columns give [].
     */
    public static String  getColumnPairList(String[] columns) {
        int idx=0;
        String newnames="";

        newnames += "[";

        // One two-slot array is reused for every pair. This works because getColumnNameList turns
        // its contents into a new string before the next iteration overwrites them.
        String[] cols=new String[2];
        for (int i=0; i< columns.length-1; i++) {
            for (int j =i+1; j< columns.length; j++ ) {
                cols[0]=columns[i];
                cols[1]=columns[j];
                // idx counts the pairs already written, so only the first pair is written without
                // a leading comma.
                if (idx==0) {
                    newnames += getColumnNameList(cols);
                }
                else {
                    newnames +="," + getColumnNameList(cols);
                }
                idx++;
            }
        }
        newnames += "]";
        return newnames;
    }

    /**
     * Returns the names that are neither the response nor one of the space-separated predictors,
     * joined by single spaces. For example, names {"y","x1","x2","id"}, response "y" and
     * predictors "x1 x2" give "id". A null predictors string removes only the response.
     */
    public static String  getIgnoreColumns(String[] names, String response, String predictors) {
        // Because a HashSet is used, duplicate names collapse to one, and the output order follows
        // the set's iteration rather than the order of names.
        HashSet<String> colAll = new HashSet<String>(Arrays.asList(names));

        if (predictors!=null) {
            // The response is joined to the predictors so that one split removes both. Repeated
            // spaces produce empty tokens, which remove nothing unless a column is named "".
            colAll.removeAll(Arrays.asList((response+" "+predictors).split(" ")));
        }
        else {
            colAll.removeAll(Arrays.asList((response).split(" ")));
        }
        return String.join(" ",colAll);
    }

    // output [category type]
    public static String[] getModelCategory(String category) {
        // Case-sensitive match. Slot 0 gets one of the class constants and slot 1 a display label.
        // Any other text, such as "binomial", gives "Unknown" in both slots, and the
        // getModelMetric_* methods then return null for it. A null category throws
        // NullPointerException.
        String[] modelCat = new String[2];

        if (category.equals("Binomial")) {
            modelCat[0] = StH2OModelUtil.BINOMIAL;
            modelCat[1] = "Classification (Binomial)";
        } else if (category.equals("Multinomial")) {
            modelCat[0] = StH2OModelUtil.MULTINOMIAL;
            modelCat[1] = "Classification (Multinomial)";
        } else if (category.equals("Regression")) {
            modelCat[0] = StH2OModelUtil.REGRESSION;
            modelCat[1] = "Regression";
        } else {
            modelCat[0] = "Unknown";
            modelCat[1] = "Unknown";
        }
        return modelCat;
    }

    /**
     * Maps an H2O parameter name, with or without a leading underscore, to the short grid name
     * with its underscores removed, for example "_max_depth" to "maxdepth". Unlisted names return
     * null, and switching on a null string throws NullPointerException.
     */
    public  static  String getGridParameterName(String para) {
        String res=null;
        switch (para) {
            case "ntrees":
            case "_ntrees":
                res = "ntrees";
                break;
            case "max_depth":
            case "_max_depth":
                res = "maxdepth";
                break;
            case "min_rows":
            case  "_min_rows":
                res = "minrows";
                break;
            case "learn_rate":
            case  "_learn_rate":
                res = "learnrate";
                break;
            case "sample_rate":
            case  "_sample_rate":
                res = "samplerate";
                break;
            case "col_sample_rate":
            case  "_col_sample_rate":
                res = "colsamplerate";
                break;
        }
        return res;
    }

    /**
     * Case-sensitive keyword lookup. Any unlisted text, including "OneHot" in mixed case, falls
     * back to AUTO, and a null argument throws NullPointerException.
     */
    public static Model.Parameters.CategoricalEncodingScheme getCategoricalEncoding(String catencoder) {
        switch (catencoder) {
            case "binary":
                return  Model.Parameters.CategoricalEncodingScheme.Binary;
            case "enum":
                return  Model.Parameters.CategoricalEncodingScheme.Enum;
            case "enumlimited":
                return  Model.Parameters.CategoricalEncodingScheme.EnumLimited;
            case "eigen":
                return  Model.Parameters.CategoricalEncodingScheme.Eigen;
            case "label":
                return  Model.Parameters.CategoricalEncodingScheme.LabelEncoder;
            case "onehot":
                return  Model.Parameters.CategoricalEncodingScheme.OneHotExplicit;
            case "sortbyresponse":
                return  Model.Parameters.CategoricalEncodingScheme.SortByResponse;
            default:
                return  Model.Parameters.CategoricalEncodingScheme.AUTO;
        }
    }

    // output [n, strategy, cluster]
    public static String[] parseFold(String foldopts){
        // Each key takes the text between the first "(" and the first ")" after the key's first
        // occurrence (for n, its first occurrence outside parentheses), e.g. "n(5)
        // strategy(modulo)" gives ["5", "modulo", null]. A key that is absent leaves its slot null.
        String[] foldSpecs= new String[3];
        // Finds the first "n" that is not inside parentheses. When the nearest "(" before the
        // position comes later than the nearest ")", the letter sits inside a value and is
        // skipped.
        int pos= foldopts.indexOf("n");
        // Example: in "strategy(random) n(10)", the "n" of "random" has "(" as its latest
        // parenthesis, so the search moves on to the standalone n and yields "10".
        while (pos>=0 && foldopts.lastIndexOf("(", pos) > foldopts.lastIndexOf(")", pos)) {
            pos= foldopts.indexOf("n", pos+1);
        }
        if (pos>=0) {
            // The value is whatever lies between the first "(" and the first ")" after the key. If
            // no ")" follows, substring receives -1 as its end and throws
            // StringIndexOutOfBoundsException.
            int pos1 = foldopts.indexOf("(", pos);
            int pos2 = foldopts.indexOf(")", pos);
            foldSpecs[0] = foldopts.substring(pos1+1,  pos2);
        }
        else {
            foldSpecs[0] = null;
        }
        // Unlike n, strategy and cluster take their plain first occurrence, with no check for
        // parentheses.
        pos= foldopts.indexOf("strategy");
        if (pos>=0) {
            int pos1 = foldopts.indexOf("(", pos);
            int pos2 = foldopts.indexOf(")", pos);
            foldSpecs[1] = foldopts.substring(pos1+1,  pos2);
        }
        else {
            foldSpecs[1] =null;
        }
        pos= foldopts.indexOf("cluster");
        if (pos>=0) {
            int pos1 = foldopts.indexOf("(", pos);
            int pos2 = foldopts.indexOf(")", pos);
            foldSpecs[2] = foldopts.substring(pos1+1,  pos2);
        }
        else {
            foldSpecs[2]=null;
        }
        return foldSpecs;
    }

    /**
     * Case-sensitive. Any text other than the three names returns AUTO, and null throws
     * NullPointerException.
     */
    public static Model.Parameters.FoldAssignmentScheme getFoldAssignment(String foldassign) {
        switch (foldassign) {
            case "modulo":
                return  Model.Parameters.FoldAssignmentScheme.Modulo;
            case "random":
                return  Model.Parameters.FoldAssignmentScheme.Random;
            case "stratified":
                return  Model.Parameters.FoldAssignmentScheme.Stratified;
            default:
                return  Model.Parameters.FoldAssignmentScheme.AUTO;
        }
    }

    /**
     * Case-sensitive lookup over the listed family names. Anything else, including an empty
     * string, gives DistributionFamily.AUTO.
     */
    public static DistributionFamily getDistribution(String distribution) {
        switch (distribution) {
            case "bernoulli":
                return DistributionFamily.bernoulli;
            case "gamma":
                return DistributionFamily.gamma;
            case "gaussian":
                return DistributionFamily. gaussian;
            case "huber":
                return DistributionFamily.huber;
            case "laplace":
                return DistributionFamily.laplace;
            case "modified_huber":
                return DistributionFamily.modified_huber;
            case "multinomial":
                return DistributionFamily.multinomial;
            case "ordinal":
                return DistributionFamily.ordinal;
            case "poisson":
                return DistributionFamily.poisson;
            case "quantile":
                return DistributionFamily.quantile;
            case "quasibinomial":
                return DistributionFamily.quasibinomial;
            case "tweedie":
                return DistributionFamily.tweedie;
            default:
                return DistributionFamily.AUTO;
        }
    }

    // output [distristring - alpha/power]
    // distribution
    // tweedie_power
    // quantile_alpha
    // huber_alpha
    public static String[] parseDistribution(String distopts) {
        // Slot 0 is the text before the first space and slot 1 is the value in parentheses after
        // "alpha" or "power". For example, "tweedie tweedie_power(1.5)" gives ["tweedie","1.5"]
        // and "gaussian" gives ["gaussian", null].
        String[] dist= new String[2];
        // Trimming first keeps a leading space from producing an empty distribution name at index
        // 0.
        distopts=distopts.trim();
        int pos = distopts.indexOf(" ");
        if(pos>=0) {
            dist[0]=distopts.substring(0,pos);
            String opts=distopts.substring(pos+1);

            pos= opts.indexOf("alpha");
            if (pos>=0) {
                int pos1 = opts.indexOf("(", pos);
                int pos2 = opts.indexOf(")", pos);
                dist[1] = opts.substring(pos1+1,  pos2);
            }
            else {
                dist[1] = null;
            }

            // "power" is checked after "alpha", so when both appear the power value overwrites the
            // alpha value in slot 1.
            pos= opts.indexOf("power");
            if (pos>=0) {
                int pos1 = opts.indexOf("(", pos);
                int pos2 = opts.indexOf(")", pos);
                dist[1] = opts.substring(pos1+1,  pos2);
            }
        }
        else {
            dist[0]=distopts;
            dist[1]=null;
        }
        return dist;
    }


    // get confusion matrix from ModelMetricsBinomial and ModelMetricsMultinomial in local mode
    public static void getConfusionMatrix_local(StH2OMetric stmm, ModelMetrics h2omm) {
        // Copies the confusion cells, the class labels and the top-k hit ratios from the
        // in-process metrics into the holder. Binomial and multinomial metrics share this one
        // path.
        ConfusionMatrix confmat = h2omm.cm();
        double[][] cellvalues= confmat._cm;
        String[] domain=confmat._domain;

        stmm.setCm(cellvalues);
        stmm.setDomain(domain);

        // hit ratio
        float[] hr = h2omm.hr();
        stmm.setTop_hit(hr);
    }

    // get confusion matrix from ModelMetricsBinomial and ModelMetricsMultinomial in remote mode
    public static int getConfusionMatrix_remote(StH2OMetric stmm, JSONObject joutput) {
        // Reads cm.table from the JSON output. Its data array is column-major: each data entry is
        // one column, and within it each element is one row. This explains why element i of entry
        // j is stored at cellvalues[i][j].
        int nrows =0;
        JSONArray jdata=null;

        JSONObject jcm = (JSONObject) joutput.get("cm");
        if (jcm!=null) {
            JSONObject jtable = (JSONObject) jcm.get("table");
            if (jtable!=null) {
                double[][] cellvalues = null;
                // json-simple parses integer JSON numbers as Long, hence the two-step cast.
                nrows = (int) (long) jtable.get("rowcount");
                // With K classes the table has K+1 rows, the last being the totals row, and K+2
                // columns, which adds the error and rate columns. For example, 2 classes give
                // rowcount 3 and a 2x2 matrix.
                cellvalues = new double[nrows - 1][nrows - 1]; //skip confusion matrix row /column for Total

                jdata = (JSONArray) jtable.get("data");
                String tmp = null;
                // The outer bound of rowcount-1 takes only the K class columns. The inner bound of
                // size-1 drops the totals row from each column.
                for (int j = 0; j < nrows - 1; j++) {
                    JSONArray jrow = (JSONArray) jdata.get(j);
                    for (int i = 0; i < jrow.size() - 1; i++) {
                        tmp = jrow.get(i).toString();
                        // "NaN" text and any value that fails to parse are stored as
                        // Missing.getValue(), so no NaN reaches the holder.
                        if (tmp.equals("NaN")) {
                            cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                        } else {
                            try {
                                cellvalues[i][j] = Double.parseDouble(tmp);
                            } catch (Exception e) {
                                cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                            }
                        }
                    }
                }

                stmm.setCm(cellvalues);

                // extract domain name
                JSONArray jcolumns= (JSONArray) jtable.get("columns");
                // The last two column names belong to the error and rate columns, so the remaining
                // names are the class labels, in matrix order.
                String[] domains = new String[jcolumns.size()-2]; //skip last two columns
                for (int j=0; j<jcolumns.size()-2; j++) {
                    JSONObject jcol = (JSONObject) jcolumns.get(j);
                    domains[j]=jcol.get("name").toString();
                }
                stmm.setDomain(domains);
            }
        }

        // hit ratio
        JSONObject jhr = (JSONObject) joutput.get("hit_ratio_table");
        if (jhr!=null) {
            jdata = (JSONArray) jhr.get("data");
            nrows = (int) (long) jhr.get("rowcount");
            // Data entry 1 is the second column of the hit-ratio table, which holds the ratios.
            // The array is sized by rowcount and filled from that column.
            JSONArray hr = (JSONArray) jdata.get(1);

            float[] fhr = new float[nrows];
            for (int i = 0; i < hr.size(); i++) {
                // Each element must be a Double: a Long or a string would throw ClassCastException
                // here.
                fhr[i] = (float) (double)((Double) hr.get(i));
            }
            stmm.setTop_hit(fhr);
        }
        // The result is always 0, whether or not either table was present.
        return 0;
    }

    // get threshold scores:  tns, fns, fps, tps
    public static StH2OTwoDimTable getThresholdScore_local(ModelMetrics h2omm) {
        // Builds one row per threshold: for index i, the threshold _ths[i] and the true-negative,
        // false-negative, false-positive and true-positive counts at that same index. Counts are
        // stored as doubles, while the type labels say long.
        double[] ths=h2omm.auc_obj()._ths;
        int nrows = ths.length;

        StH2OTwoDimTable sttdt= new StH2OTwoDimTable();
        // The header spelling is kept the same as in getThresholdScore_remote, which uses these
        // exact strings to find JSON columns.
        String[] colheaders={"Threshhold","tns", "fns", "fps", "tps"};
        String[] coltypes={"double","long","long", "long", "long"};
        double[][] cellvalues=null;
        int ncols = 5;
        cellvalues= new double[nrows][ncols];

        sttdt.setColHeaders(colheaders);
        sttdt.setColTypes(coltypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);

        for (int i=0; i< nrows; i++) {
            cellvalues[i][0]=ths[i];
            cellvalues[i][1]=h2omm.auc_obj().tn(i);
            cellvalues[i][2]=h2omm.auc_obj().fn(i);
            cellvalues[i][3]=h2omm.auc_obj().fp(i);
            cellvalues[i][4]=h2omm.auc_obj().tp(i);
        }
        sttdt.setCellValues(cellvalues);

        return sttdt;
    }

    public static StH2OTwoDimTable getThresholdScore_remote(JSONObject joutput) {
        JSONObject jcm = (JSONObject) joutput.get("thresholds_and_metric_scores");
        // A missing thresholds_and_metric_scores table gives null instead of an empty table.
        if(jcm==null) return null;

        StH2OTwoDimTable sttdt = new StH2OTwoDimTable();
        String[] colheaders = {"Threshhold", "tns", "fns", "fps", "tps"};
        String[] coltypes = {"double", "long", "long", "long", "long"};
        int[] colindex = new int[5];

        double[][] cellvalues = null;
        int ncols = 0;
        int nrows = 0;

        JSONArray jcolumns = (JSONArray) jcm.get("columns");

        nrows = (int) (long) jcm.get("rowcount");
        ncols = 5;
        cellvalues = new double[nrows][ncols];

        //find the column index
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < jcolumns.size(); j++) {
                JSONObject jobj = (JSONObject) jcolumns.get(j);
                String colname = (String) jobj.get("name");
                if (colname.equals(colheaders[i])) {
                    colindex[i] = j;
                    break;
                }
            }
        }

        sttdt.setColHeaders(colheaders);
        sttdt.setColTypes(coltypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);

        JSONArray jdata=(JSONArray) jcm.get("data");
        String tmp=null;
        for (int j=0; j<5; j++){
            // The data here is column-major as well: jdata.get(colindex[j]) is one whole column,
            // and its elements fill row i of output column j.
            JSONArray jrow=(JSONArray) jdata.get(colindex[j]);
            for (int i=0; i<jrow.size();i++) {
                tmp = jrow.get(i).toString();
                if (tmp.equals("NaN")) {
                    cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                }
                else {
                    try {
                        cellvalues[i][j] = Double.parseDouble(tmp);
                    }
                    catch (Exception e) {
                        cellvalues[i][j] =com.fendanex.sfi.Missing.getValue();
                    }
                }
            }
        }
        sttdt.setCellValues(cellvalues);
        return sttdt;
    }

    //convert water.util.TwoDimTable object to StH2OTwoDimTable object
    public static StH2OTwoDimTable getTwoDimTable_local(TwoDimTable h2otdt){
        // Converts an in-process TwoDimTable. The column formats become the column types, and each
        // cell is read through its string form. Text cells and "NaN" therefore become
        // Missing.getValue(), while numeric cells keep their value.
        StH2OTwoDimTable sttdt= new StH2OTwoDimTable();
        String[] rowheaders=h2otdt.getRowHeaders();
        String[] colheaders=h2otdt.getColHeaders();
        String[] coltypes=h2otdt.getColFormats();

        double[][] cellvalues=null;
        int ncols = colheaders.length;
        int nrows = rowheaders.length;

        sttdt.setColHeaders(colheaders);
        sttdt.setColTypes(coltypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);

        cellvalues= new double[nrows][ncols];
        IcedWrapper[][] cellv=h2otdt.getCellValues();
        String tmp=null;

        for (int i=0; i< nrows; i++) {
            for (int j=0; j<ncols; j++)  {
                // Calling toString on a null cell would throw NullPointerException here.
                tmp=cellv[i][j].toString();
                if (tmp.equals("NaN")) {
                    cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                }
                else {
                    try {
                        cellvalues[i][j] = Double.parseDouble(tmp);
                    }
                    catch (Exception e) {
                        cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                    }
                }
            }
        }
        sttdt.setRowHeaders(rowheaders);
        sttdt.setCellValues(cellvalues);


        return sttdt;
    }

    //convert JSONObject table to StH2OTwoDimTable object
    public static StH2OTwoDimTable getTwoDimTable_remote(JSONObject joutput, String tablename){
        // A null tablename treats joutput itself as the table. A named table that is absent
        // returns null.
        JSONObject jcm=null;
        if (tablename!=null) {
            jcm = (JSONObject) joutput.get(tablename);
        }
        else {
            jcm = joutput;
        }

        if(jcm==null) return null;

        StH2OTwoDimTable sttdt= new StH2OTwoDimTable();
        String[] rowheaders=null;
        String[] colheaders=null;
        String[] coltypes=null;
        double[][] cellvalues=null;

        int ncols = 0;
        int nrows = 0;
        boolean rowheader;

        JSONArray jcolumns=(JSONArray) jcm.get("columns");

        nrows = (int) (long)jcm.get("rowcount");
        rowheaders = new String[nrows];

        JSONArray jdata=(JSONArray) jcm.get("data");
        rowheader=false;
        // The first data entry is the first column, so at least one column is required. Empty data
        // throws IndexOutOfBoundsException.
        JSONArray jrow=(JSONArray)jdata.get(0);

         // check the first row
        for (int i=0; i<jrow.size(); i++) {
            try {
                Double.parseDouble(jrow.get(i).toString());
            }
            catch (Exception e){
                // may have row header
                rowheaders[i]=(String) jrow.get(i);
                if (!rowheaders[i].equals("")) {
                    rowheader=true;
                }
                else { //the first column has no title so it is likely to have row header
                    JSONObject jcol0=(JSONObject)jcolumns.get(0);
                    String col0=(String) jcol0.get("name");
                    if (col0.equals("")) {
                        rowheader=true;
                    }
                    else {
                        rowheader=false;
                    }
                }
                break;
            }
        }

        // Example: columns named "" and "mean" with data [["avg","sd"],[1.0,2.0]] give row headers
        // {"avg","sd"}, ncols 1 and cells [[1.0],[2.0]]. In this mode column 0 is dropped and the
        // other headers shift left by one.
        if (rowheader) {
            ncols= jcolumns.size()-1;
            colheaders= new String[ncols];
            coltypes= new String[ncols];
            cellvalues= new double[nrows][ncols];

            for (int j=1; j<jcolumns.size(); j++) {
                JSONObject jobj=(JSONObject)jcolumns.get(j);
                // Header text is taken from the column's description field, not its name. The type
                // comes from the type field.
                colheaders[j-1]=(String) jobj.get("description");
                coltypes[j-1]=(String) jobj.get("type");
            }
        }
        else {
            ncols= jcolumns.size();
            colheaders= new String[ncols];
            coltypes= new String[ncols];
            cellvalues= new double[nrows][ncols];

            for (int j=0; j<jcolumns.size(); j++) {
                JSONObject jobj=(JSONObject)jcolumns.get(j);
                colheaders[j]=(String)jobj.get("description");
                coltypes[j]=(String)jobj.get("type");
            }
        }

        sttdt.setColHeaders(colheaders);
        sttdt.setColTypes(coltypes);
        sttdt.setNcols(ncols);
        sttdt.setNrows(nrows);

        int k=0;
        String tmp=null;
        for (int j=0; j<jdata.size();j++) {
            jrow = (JSONArray) jdata.get(j);
            if (j==0) { // first column holds the row headers when present
                for (int i=0; i<jrow.size(); i++) {
                    if (rowheader) {
                        rowheaders[i]=(String)jrow.get(i);
                    }
                    else {
                        tmp = jrow.get(i).toString();
                        if (tmp.equals("NaN")) {
                            cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                        } else {
                            try {
                                cellvalues[i][j] = Double.parseDouble(tmp);
                            } catch (Exception e) {
                                cellvalues[i][j] = com.fendanex.sfi.Missing.getValue();
                            }
                        }
                    }
                }
            }
            else {
                for (int i=0; i<jrow.size(); i++) {
                    if (rowheader) {
                        // When row headers were detected, data column j maps to output column j-1,
                        // matching the header shift above.
                        k=j-1;
                    }
                    else {
                        k=j;
                    }
                    tmp = jrow.get(i).toString();
                    if (tmp.equals("NaN")) {
                        cellvalues[i][k] = com.fendanex.sfi.Missing.getValue();
                    }
                    else {
                        try {
                            cellvalues[i][k] = Double.parseDouble(tmp);
                        } catch (Exception e) {
                            cellvalues[i][k] = com.fendanex.sfi.Missing.getValue();
                        }
                    }
                }
            }
        }

        // Row headers are set only when detected, so otherwise the holder keeps whatever row
        // headers it had by default.
        if (rowheader) {
            sttdt.setRowHeaders(rowheaders);
        }
        sttdt.setCellValues(cellvalues);
        return sttdt;
    }

    /**
     * Keeps finite values and maps NaN to Missing.getValue().
     */
    private static double getMetricValue(double val) {
        if (Double.isNaN(val)) {
            return com.fendanex.sfi.Missing.getValue();
        }
        return val;
    }

    /**
     * Parses the object's string form. A null object, such as an absent JSON key, makes toString
     * throw, and the catch turns that into Missing.getValue(), as it does for unparseable text and
     * NaN.
     */
    private static double getMetricValue(Object obj) {
        try {
            double val= Double.parseDouble(obj.toString());
            if (!Double.isNaN(val)) {
                return val;
            }
            else {
                return com.fendanex.sfi.Missing.getValue();
            }
        }
        catch (Exception e){
            return com.fendanex.sfi.Missing.getValue();
        }
    }

    /**
     * Dispatches on the category constant. h2omm must be the matching metrics subclass, or the
     * cast throws ClassCastException, and any other category returns null. Binomial also fills the
     * confusion matrix, gains/lift and threshold tables, multinomial fills only the confusion
     * matrix, and regression fills only scalars.
     */
    public static StH2OMetric getModelMetric_local(ModelMetrics h2omm, String modelCategory) {

        switch(modelCategory) {
            case StH2OModelUtil.BINOMIAL:
                ModelMetricsBinomial h2obmm=(ModelMetricsBinomial)h2omm;
                StH2OBinomialMetric stbmm= new StH2OBinomialMetric();

                stbmm.setNobs(h2obmm._nobs);
                stbmm.setMse(h2obmm.mse()); //Mean Squared Error
                stbmm.setRmse(h2obmm.rmse());// Root Mean Squared Error
                // Only logloss, and rmsle below, pass through getMetricValue, so those are the
                // only scalars whose NaN becomes missing. The other scalars are passed through
                // unchanged.
                stbmm.setLogloss(getMetricValue(h2obmm._logloss)); //Logloss
                stbmm.setMean_per_class_error(h2obmm._mean_per_class_error);// Mean Per-Class Error

                stbmm.setAuc(h2obmm.auc());// AUC
                stbmm.setAucpr(h2obmm.aucpr()); // pr_auc
                stbmm.setGini(h2obmm.auc_obj()._gini); //Gini

                //confusion matrix
                getConfusionMatrix_local(stbmm,h2omm);

                //gains lift
                StH2OTwoDimTable stgainlift =getTwoDimTable_local(h2obmm.gainsLift().createTwoDimTable());
                stbmm.setGainslift(stgainlift);

                //threshold score
                StH2OTwoDimTable stthresh=getThresholdScore_local(h2obmm);
                stbmm.setThreshmetric(stthresh);

                return stbmm;
            case StH2OModelUtil.MULTINOMIAL:
                ModelMetricsMultinomial h2ommm=(ModelMetricsMultinomial)h2omm;
                StH2OMultinomialMetric stmmm= new StH2OMultinomialMetric();

                stmmm.setNobs(h2ommm._nobs);
                stmmm.setMse(h2ommm.mse()); //Mean Squared Error
                stmmm.setRmse(h2ommm.rmse());// Root Mean Squared Error
                stmmm.setLogloss(getMetricValue(h2ommm._logloss)); //Logloss
                stmmm.setMean_per_class_error(h2ommm._mean_per_class_error);// Mean Per-Class Error

                //confusion matrix
                getConfusionMatrix_local(stmmm,h2omm);

                return (stmmm);
            case StH2OModelUtil.REGRESSION:
                ModelMetricsRegression h2ormm=(ModelMetricsRegression)h2omm;
                StH2ORegressionMetric strmm= new StH2ORegressionMetric();

                strmm.setNobs(h2ormm._nobs);
                strmm.setMse(h2ormm.mse()); //Mean Squared Error
                strmm.setRmse(h2ormm.rmse());// Root Mean Squared Error
                strmm.setR2(h2ormm.r2()); // r2
                strmm.setMean_residual_deviance(h2ormm._mean_residual_deviance);
                strmm.setMae(h2ormm.mae());
                strmm.setRmsle(getMetricValue(h2ormm.rmsle()));
                return strmm;
            default:
                break;
        }
        return(null);
    }

    /**
     * Mirrors getModelMetric_local but reads JSON keys. Scalars other than logloss and rmsle are
     * cast directly, so a value of another JSON type throws ClassCastException, while logloss and
     * rmsle tolerate absence and text.
     */
    public static StH2OMetric getModelMetric_remote(JSONObject jmm, String modelCategory) {

        switch(modelCategory) {
            case StH2OModelUtil.BINOMIAL:
                StH2OBinomialMetric stbmm= new StH2OBinomialMetric();

                // nobs arrives as a Long because json-simple parses integer values that way.
                stbmm.setNobs((Long)jmm.get("nobs"));
                stbmm.setMse((Double) jmm.get("MSE")); //Mean Squared Error
                stbmm.setRmse((Double)jmm.get("RMSE"));// Root Mean Squared Error
                stbmm.setLogloss(getMetricValue(jmm.get("logloss"))); //Logloss
                stbmm.setMean_per_class_error((Double)jmm.get("mean_per_class_error"));// Mean Per-Class Error

                stbmm.setAuc((Double)jmm.get("AUC"));// AUC
                stbmm.setAucpr((Double)jmm.get("pr_auc")); // pr_auc
                stbmm.setGini((Double)jmm.get("Gini")); //Gini

                //confusion matrix
                getConfusionMatrix_remote(stbmm,jmm); // get all information from "cm" and "hit_ratio_table"

                //gains lift
                StH2OTwoDimTable stgainlift =getTwoDimTable_remote(jmm, "gains_lift_table");
                stbmm.setGainslift(stgainlift);

                //threshold score
                StH2OTwoDimTable stthresh=getThresholdScore_remote(jmm);

                stbmm.setThreshmetric(stthresh);
                return (stbmm);
            case StH2OModelUtil.MULTINOMIAL:
                StH2OMultinomialMetric stmmm= new StH2OMultinomialMetric();

                stmmm.setNobs((Long)jmm.get("nobs"));
                stmmm.setMse((Double) jmm.get("MSE")); //Mean Squared Error
                stmmm.setRmse((Double)jmm.get("RMSE"));// Root Mean Squared Error
                stmmm.setLogloss(getMetricValue(jmm.get("logloss"))); //Logloss
                stmmm.setMean_per_class_error((Double)jmm.get("mean_per_class_error"));// Mean Per-Class Error

                //confusion matrix
                getConfusionMatrix_remote(stmmm,jmm);
                return (stmmm);
            case StH2OModelUtil.REGRESSION:
                StH2ORegressionMetric strmm= new StH2ORegressionMetric();

                strmm.setNobs((Long) jmm.get("nobs"));
                strmm.setMse((Double)jmm.get("MSE")); //Mean Squared Error
                strmm.setRmse((Double)jmm.get("RMSE"));// Root Mean Squared Error
                strmm.setR2((Double)jmm.get("r2")); // r2
                strmm.setMean_residual_deviance((Double)jmm.get("mean_residual_deviance"));
                strmm.setMae((Double)jmm.get("mae"));
                strmm.setRmsle(getMetricValue(jmm.get("rmsle")));
                return strmm;
            default:
                break;
        }
        return(null);
    }
}
