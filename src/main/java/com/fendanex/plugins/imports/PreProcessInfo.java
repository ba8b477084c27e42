package com.fendanex.plugins.imports;

/**
 * What the pre-scan of the file found, per imported column (0-based).
 */
public class PreProcessInfo {

    /** the first row (or the variable-name row) holds the variable names */
    public boolean useFirstRowVars;

    private final int[] types;      // 1 string, 2 numeric, 3 forced string, 4 forced numeric
    private final int[] sizes;      // strings: maximum width in UTF-8 bytes; numerics: storage code 1 to 5
    private final int[] avgSizes;   // average string width in UTF-8 bytes

    PreProcessInfo(boolean useFirstRowVars, int[] types, int[] sizes, int[] avgSizes) {
        this.useFirstRowVars = useFirstRowVars;
        this.types = types;
        this.sizes = sizes;
        this.avgSizes = avgSizes;
    }

    public int getColCount() {
        return types.length;
    }

    /**
     * A column past the last one found is reported as a string column, so the store into its
     * missing variable fails and the caller rescans the file.
     */
    public int getTargetTypeAt(int col0) {
        return col0 < types.length ? types[col0] : 1;
    }

    public int getStTypeSzAt(int col0) {
        return col0 < sizes.length ? sizes[col0] : 0;
    }

    public int getStTypeSzAtAvg(int col0) {
        return col0 < avgSizes.length ? avgSizes[col0] : 0;
    }
}
