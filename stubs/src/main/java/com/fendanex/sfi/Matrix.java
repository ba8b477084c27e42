/*
 * Stand-in for the host program's API (com.fendanex.sfi): matrices with row and column names
 * and equations. Rows and columns are 0-based. Plain matrices live in the plain store; the
 * commands "return matrix" and "ereturn matrix" move them into r() and e().
 */
package com.fendanex.sfi;

import java.util.Arrays;

public class Matrix
{
    static final Stores<Matrix> matrices = new Stores<>();

    final int rows;
    final int cols;
    final double[] values;
    final String[] rowNames;
    final String[] colNames;
    final String[] rowEqs;
    final String[] colEqs;

    private Matrix(int rows, int cols, double init)
    {
        this.rows = rows;
        this.cols = cols;
        values = new double[rows * cols];
        Arrays.fill(values, init);
        rowNames = new String[rows];
        colNames = new String[cols];
        rowEqs = new String[rows];
        colEqs = new String[cols];
        for (int i = 0; i < rows; i++) rowNames[i] = "r" + (i + 1);
        for (int j = 0; j < cols; j++) colNames[j] = "c" + (j + 1);
        Arrays.fill(rowEqs, "");
        Arrays.fill(colEqs, "");
    }

    /** Creates the matrix, replacing one of the same name. */
    public static synchronized int createMatrix(String name, int nrows, int ncols, double init)
    {
        if (nrows < 1 || ncols < 1) return 198;
        matrices.of(name).put(Stores.keyOf(name), new Matrix(nrows, ncols, init));
        return 0;
    }

    /** Names may carry an equation, "eq:name". */
    public static synchronized int setMatrixColNames(String name, String[] names)
    {
        Matrix m = find(name);
        if (m == null) return 111;
        return setNames(names, m.colNames, m.colEqs);
    }

    public static synchronized int setMatrixRowNames(String name, String[] names)
    {
        Matrix m = find(name);
        if (m == null) return 111;
        return setNames(names, m.rowNames, m.rowEqs);
    }

    public static synchronized int storeMatrixAt(String name, int row, int col, double value)
    {
        Matrix m = find(name);
        if (m == null) return 111;
        if (row < 0 || row >= m.rows || col < 0 || col >= m.cols) return 503;
        m.values[row * m.cols + col] = value;
        return 0;
    }

    /** The elements row by row; null when there is no such matrix. */
    public static synchronized double[] getMatrix(String name)
    {
        Matrix m = find(name);
        return m == null ? null : m.values.clone();
    }

    static Matrix find(String name)
    {
        return matrices.of(name).get(Stores.keyOf(name));
    }

    private static int setNames(String[] names, String[] to, String[] eqs)
    {
        if (names.length != to.length) return 503;
        for (int i = 0; i < names.length; i++) {
            int colon = names[i].indexOf(':');
            eqs[i] = colon < 0 ? "" : names[i].substring(0, colon);
            to[i] = names[i].substring(colon + 1);
        }
        return 0;
    }
}
