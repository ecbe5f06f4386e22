package com.jallavan.boot;

/** SKELETON */
public class JarClassLoader extends ClassLoader {
    public void closeJars() { }
    public void init(boolean b) { }
    public boolean isActive() { return false; }
}
