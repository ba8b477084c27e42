/*
 * Holds the multinomial-classification metrics of one scored frame, and fills the confusion
 * matrix, class domain and hit-ratio array from a JSON metrics object. The scalar metrics only
 * have getters and setters. setConfusionMatrix reads the "cm" and "hit_ratio_table" entries of the
 * object it is given and stores what it finds through setCm, setDomain and setTop_hit. Those
 * fields keep their earlier values, null after construction, when the entries are absent.
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.Missing;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StH2OMultinomialMetric extends StH2OMetric
{
  private long        nobs;

  private double      mse;
  private double      rmse;
  private double      logloss;
  private double      mean_per_class_error;
  private double      auc;
  private double      aucpr;

  public StH2OMultinomialMetric()
  {
    nobs = 0;
    mse = 0.0;
    rmse = 0.0;
    logloss = 0.0;
    mean_per_class_error = 0.0;
    // AUC and AUCPR start as NaN rather than 0, so a value that was never set stays
    // distinguishable from a real score of zero.
    auc = Double.NaN;
    aucpr = Double.NaN;
    // cm, domain, top_hit and the two tables are not declared in this class, so they are inherited
    // from StH2OMetric; they stay null until a setter or setConfusionMatrix fills them.
    cm = null;
    domain = null;
    top_hit = null;
    auc_table = null;
    aucpr_table = null;
  }

  public long getNobs()
  {
    return nobs;
  }

  public void setNobs(long nobs)
  {
    this.nobs = nobs;
  }

  public double getMse()
  {
    return mse;
  }

  public void setMse(double mse)
  {
    this.mse = mse;
  }

  public double getRmse()
  {
    return rmse;
  }

  public void setRmse(double rmse)
  {
    this.rmse = rmse;
  }

  public double getLogloss()
  {
    return logloss;
  }

  public void setLogloss(double logloss)
  {
    this.logloss = logloss;
  }

  public double getMean_per_class_error()
  {
    return mean_per_class_error;
  }

  public void setMean_per_class_error(double mean_per_class_error)
  {
    this.mean_per_class_error = mean_per_class_error;
  }

  public double getAuc()
  {
    return auc;
  }

  public void setAuc(double auc)
  {
    this.auc = auc;
  }

  public double getAucpr()
  {
    return aucpr;
  }

  public void setAucpr(double aucpr)
  {
    this.aucpr = aucpr;
  }

  @Override
  public double[][] getCm()
  {
    return cm;
  }

  @Override
  public void setCm(double[][] cm)
  {
    this.cm = cm;
  }

  @Override
  public String[] getDomain()
  {
    return domain;
  }

  @Override
  public void setDomain(String[] domain)
  {
    this.domain = domain;
  }

  @Override
  public float[] getTop_hit()
  {
    return top_hit;
  }

  @Override
  public void setTop_hit(float[] top_hit)
  {
    this.top_hit = top_hit;
  }

  @Override
  public StH2OTwoDimTable getAuc_table()
  {
    return auc_table;
  }

  @Override
  public void setAuc_table(StH2OTwoDimTable auc_table)
  {
    this.auc_table = auc_table;
  }

  @Override
  public StH2OTwoDimTable getAucpr_table()
  {
    return aucpr_table;
  }

  @Override
  public void setAucpr_table(StH2OTwoDimTable aucpr_table)
  {
    this.aucpr_table = aucpr_table;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setConfusionMatrix(JSONObject joutput)
  {
    int nrows = 0;
    JSONArray jdata = null;
    JSONObject jcm = (JSONObject) joutput.get("cm");
    if (jcm != null) {
      JSONObject jtable = (JSONObject) jcm.get("table");
      if (jtable != null) {
        double[][] cellvalues = null;
        // rowcount includes the totals row, so with 3 classes it is 4 and the matrix allocated
        // below is 3 by 3.
        nrows = (int) ((Long) jtable.get("rowcount")).longValue();
        cellvalues = new double[nrows - 1][nrows - 1];
        jdata = (JSONArray) jtable.get("data");
        String tmp = null;
        // table data is stored column by column; the last row holds totals
        for (int j = 0; j < nrows - 1; j++) {
          JSONArray jcol = (JSONArray) jdata.get(j);
          // Stopping at size minus 1 drops each column's totals entry. Entry i of data column j is
          // stored in cellvalues[i][j], which turns the column-wise storage back into row-major
          // layout.
          for (int i = 0; i < jcol.size() - 1; i++) {
            tmp = jcol.get(i).toString();
            // Both the literal text "NaN" and any text that fails to parse as a double become the
            // value from Missing.getValue().
            if (tmp.equals("NaN")) {
              cellvalues[i][j] = Missing.getValue();
            } else {
              try {
                cellvalues[i][j] = Double.parseDouble(tmp);
              } catch (Exception e) {
                cellvalues[i][j] = Missing.getValue();
              }
            }
          }
        }
        setCm(cellvalues);
        JSONArray jcolumns = (JSONArray) jtable.get("columns");
        // Only the first size minus 2 column names are taken as class labels, so with 3 classes
        // and 5 columns the domain has 3 entries.
        String[] domains = new String[jcolumns.size() - 2];
        for (int j = 0; j < jcolumns.size() - 2; j++) {
          JSONObject jcol = (JSONObject) jcolumns.get(j);   
          domains[j] =  jcol.get("name").toString();
        }   
        setDomain(domains);   
      }
    }       
    JSONObject jhr = (JSONObject) joutput.get("hit_ratio_table");
    if (jhr != null) {
      jdata = (JSONArray) jhr.get("data");
      nrows = (int) ((Long) jhr.get("rowcount")).longValue();
      // Column 1 of the hit-ratio data holds the ratios. fhr is sized by rowcount but filled over
      // that column's length, and each value is cast from Double to float.
      JSONArray hr = (JSONArray) jdata.get(1);
      float[] fhr = new float[nrows]; 
      for (int i = 0; i < hr.size(); i++) {
        fhr[i] = (float) ((Double) hr.get(i)).doubleValue();
      }
      setTop_hit(fhr);
    }
  }
}
