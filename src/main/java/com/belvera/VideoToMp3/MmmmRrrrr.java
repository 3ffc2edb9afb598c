/*
 * Loads the native library "mm_rr" via ReLinker when the class is first used, and exposes two
 * native methods.
 */
package com.belvera.VideoToMp3;

public class MmmmRrrrr {

    static {
        com.getkeepsafe.relinker.ReLinker.force().recursively().loadLibrary(MainApp.appContext, "mm_rr");
    }

    public native void setDs(String ds);

    public native boolean hAS();
}
