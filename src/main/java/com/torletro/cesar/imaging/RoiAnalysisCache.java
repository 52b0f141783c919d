package com.torletro.cesar.imaging;

import com.torletro.cesar.timeline.RoiAnalysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Ken Burns analysis of each photo, so a file is analysed once.
 */
public final class RoiAnalysisCache {

    private static final Map<String, RoiAnalysis.Result> cache = new HashMap<String, RoiAnalysis.Result>();

    private RoiAnalysisCache() {
    }

    public static synchronized RoiAnalysis.Result getAnalysis(String path) {
        RoiAnalysis.Result result = cache.get(path);
        if (result == null) {
            result = RoiAnalysis.analyze(path);
            if (result != null)
                cache.put(path, result);
        }
        return result;
    }
}
