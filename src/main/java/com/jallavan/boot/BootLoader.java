package com.jallavan.boot;

/** SKELETON */
public class BootLoader {
    public static String getLibraryPath() { return "lib"; }
}
