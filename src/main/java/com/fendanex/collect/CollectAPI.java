/*
 * Declares static native entry points, implemented outside Java, for tables in a collection. They
 * cover change tracking, button labels, the list of collections and the current one, and
 * dimensions and levels with their label pairs. They also cover export targets, per-target styles,
 * layouts with their command text, and other matched tables.
 */
package com.fendanex.collect;

public class CollectAPI {
    public static native boolean isChanged();
    public static native boolean isExportable(String table);
    public static native void resetChanged();

    public static native String[][] getTablesButtonLabels();

    public static native String[] getCollections();
    public static native String getCurrent();

    public static native String[] getDimensions(String table);
    public static native String[][] getDimLabelPairs(String table);
    public static native String[] getLevels(String table, String dim);
    public static native String[][] getLevLabelPairs(String table, String dim);

    public static native String[] getExportTargets();
    public static native Style[] getStyles(String table, String target);
    public static native void setStyles(String table, String target, Style[] style);
    public static native Layout getLayout(String table);
    public static native String getLayoutCommand(String table);
    public static native void setLayout(String table, Layout l);
    public static native String[] getAlsoMatched(String table);

}
