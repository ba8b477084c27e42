/*
 * Resolves which frame and sample type a post-estimation command works on, and publishes that
 * choice to macros and scalars. Static current_* fields carry the last chosen type, frame and
 * label across instances. getPostest fills an instance's type, frame and label from explicit
 * options, or from that shared state and the stored estimation results, and storePostest then
 * writes them out. resetCurrent returns the shared state to DEFAULT, so the next resolution falls
 * back to what the estimation results hold, and queryPostest reports that fallback choice as text.
 */
package com.fendanex.h2o.model;

import com.fendanex.sfi.Macro;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.Scalar;

public class StH2OPostest
{
  public static enum PostestType
  {
    DEFAULT  (0),
    TRAIN    (1),
    VALID    (2),
    CV       (3),
    TEST     (4),
    NOTEST   (5),
    GENERIC  (6),
    TESTFRAME (7);

    /**
     * This is the number that storePostest writes to the postest_type scalar.
     */
    public int value;

    PostestType(int value) {
      this.value = value;
    }	
  }

  /**
   * These fields are shared by all instances and read by getPostest, storePostest, checkFrameLabel
   * and queryPostest.
   */
  public static PostestType current_type = PostestType.DEFAULT;
  public static String current_frame = null;
  public static String current_framelabel = null;

  private PostestType type = PostestType.DEFAULT;
  private String frame = null;
  private String framelabel = null;

  public PostestType getType()
  {
    return type;
  }

  public void setType(PostestType type)
  {
    this.type = type;
  }

  public String getFrame()
  {
    return frame;
  }

  public void setFrame(String frame)
  {
    this.frame = frame;
  }

  public String getFramelabel()
  {
    return framelabel;
  }

  public void setFramelabel(String framelabel)
  {
    this.framelabel = framelabel;
  }

  public static void resetCurrent()
  {
    current_type = PostestType.DEFAULT;
    current_frame = null;
    current_framelabel = null;
  }

  /**
   * Options are checked in a fixed order: explicit frame, test frame, train, valid, cv, test, then
   * any current frame, then the shared current_type. With no options and DEFAULT state, CV is
   * chosen if a fold count or cv variable exists, else the validation frame if one is stored, else
   * the training frame. The CV branches never set a frame, and when no branch applies the fields
   * keep their previous values.
   */
  public void getPostest(boolean train, boolean valid, boolean cv, boolean test, String testframe, String frame, String framelabel)
  {
     if (frame != null) {
       type = PostestType.GENERIC;
       this.frame = frame;
       this.framelabel = framelabel;
    } else if (testframe != null ) {
      type = PostestType.TESTFRAME;
      this.frame = testframe;
      this.framelabel = framelabel;
    } else if ( train ) {
      type = PostestType.TRAIN;
      this.frame = Macro.getGlobal("e(train_frame)");
      this.framelabel = framelabel;
    } else if ( valid ) {
      type = PostestType.VALID;
      this.frame = Macro.getGlobal("e(valid_frame)");
      this.framelabel = framelabel;
    } else if ( cv ) {
      type = PostestType.CV;
    } else if ( test ) {
      type = PostestType.TEST;
      // TEST takes its frame from the shared current_frame rather than from a result macro.
      this.frame = current_frame; 
      this.framelabel = framelabel;
    } else if ( current_frame != null ) {
      type = current_type;
      this.frame = current_frame; 
      this.framelabel = framelabel;
    } else if ( current_type == PostestType.DEFAULT ) {
      if ( Scalar.getValue("e(n_cvfolds)") != null ||  Macro.getGlobal("e(cv_varname)") != null ) {
        type = PostestType.CV;
      } else if (Macro.getGlobal("e(valid_frame)") != null) {
        this.frame = Macro.getGlobal("e(valid_frame)");
        type = PostestType.VALID;
        this.framelabel = framelabel;
      } else {
        this.frame = Macro.getGlobal("e(train_frame)");
        type = PostestType.TRAIN;
        this.framelabel = framelabel;
      }
    } else if ( current_type == PostestType.CV ) {
      type = PostestType.CV;
    } else if ( current_type == PostestType.TRAIN ) {
      this.frame = Macro.getGlobal("e(train_frame)");
      type = PostestType.TRAIN;
      this.framelabel = framelabel;
    } else if ( current_type == PostestType.VALID ) {
      this.frame = Macro.getGlobal("e(valid_frame)");
      type = PostestType.VALID;
      this.framelabel = framelabel;
    }
  }

  public void storePostest()
  {
    Scalar.setValue("postest_type", type.value, 2, 2);
    if (frame != null)
      Macro.setGlobal("postest_frame", frame, 2, 2);
    if (framelabel != null) {
      Macro.setGlobal("postest_label", framelabel, 2, 2);
    } else if ( current_framelabel != null && type == current_type ) {
      Macro.setGlobal("postest_label", current_framelabel, 2, 2);
    }
  }

  public int checkFrameLabel(String framelabel)
  {
    // Prints an error and returns 198 when a label is given for cross-validated results whose
    // shared type is DEFAULT or CV; otherwise it returns 0.
    if (type == PostestType.CV && framelabel != null &&
        ( current_type == PostestType.DEFAULT || current_type == PostestType.CV )
      ) {
      SFIToolkit.errorln("option {bf:framelabel()} not allowed when cross-validation is performed");
      return 198;
    }
    return 0;
  }

  public static void queryPostest()
  {
    String sframe = null;
    String stype = "train";
    // This follows the same fallback as getPostest, but the types map to the strings "train",
    // "valid", "cv", "test" or "notest", and CV leaves the frame null. GENERIC and TESTFRAME fall
    // through to the training frame.
    if ( current_type == PostestType.DEFAULT ) {
       if ( Scalar.getValue("e(n_cvfolds)") != null ||  Macro.getGlobal("e(cv_varname)") != null ) {
         stype = "cv";
       } else if (Macro.getGlobal("e(valid_frame)") != null) {
         sframe = Macro.getGlobal("e(valid_frame)");
         stype = "valid";
       } else {
         sframe = Macro.getGlobal("e(train_frame)");
         stype = "train";
       } 
    } else if ( current_type == PostestType.CV ) {
       stype = "cv";
    } else if ( current_type == PostestType.TRAIN ) {
      sframe = Macro.getGlobal("e(train_frame)");
      stype = "train";
    } else if ( current_type == PostestType.VALID ) {
      sframe = Macro.getGlobal("e(valid_frame)");
      stype = "valid";
    } else if ( current_type == PostestType.TEST ) {
      sframe = current_frame;
      stype = "test";
    } else if ( current_type == PostestType.NOTEST ) {
      sframe = current_frame;
      stype = "notest";
    } else {
      sframe = Macro.getGlobal("e(train_frame)");
      stype = "train";
    }

    // return results from sreturn
    SFIToolkit.executeCommand("sreturn clear", false);
    Macro.setGlobal("postest_frame", sframe, 6);
    Macro.setGlobal("postest_type", stype, 6);
  }
}
