package com.fendanex.plugins.imports;

public class ImportDelimitedUtil {

    /**
     * Number of worker threads: the cap from the caller, at most the number of cores, at least 1.
     * A result of 1 selects the single-threaded path.
     */
    public static int getProcs(int maxProcs) {
        int procs = Math.min(maxProcs, Runtime.getRuntime().availableProcessors());
        return Math.max(1, procs);
    }
}
