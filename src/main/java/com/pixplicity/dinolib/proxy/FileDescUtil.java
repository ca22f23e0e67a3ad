package com.pixplicity.dinolib.proxy;

public class FileDescUtil {

    static {
        // Loads the native code behind setNonblocking once, when this class is first initialized,
        // so it is in place before any call.
        System.loadLibrary("nativecore");
    }


    public static native void setNonblocking(int fd);
}
