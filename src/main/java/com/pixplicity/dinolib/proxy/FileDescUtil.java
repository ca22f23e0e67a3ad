package com.pixplicity.dinolib.proxy;

public class FileDescUtil {

    /**
     * Nothing to do: since API 21 the descriptor that VpnService.Builder.establish() returns is
     * non-blocking already.
     */
    public static void setNonblocking(int fd) {
    }
}
