package com.jallavan.gemini;

import com.jallavan.util.ProgressListener;

import java.util.List;
import java.util.Map;

/** SKELETON */
public class SubsearchLogic {
    public static void subsearch(List results, Map params, ProgressListener pl) { }
}
