/*
 * Compile-time debug switch, fixed off, shared as a constant.
 */
package daltaria.binghan.com.pillowsdk.utils;

public class BuildCon {
    public static final boolean DEBUG = false ;
}
