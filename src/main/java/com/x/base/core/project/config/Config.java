package com.x.base.core.project.config;

import java.io.File;
import java.net.InetAddress;

public class Config {

    private Config() {
    }

    /** The program's base directory: the directory it was started in. */
    public static File base() {
        // Depends on where the JVM was started; the test relies on this to run in its own
        // directory.
        return new File(System.getProperty("user.dir"));
    }

    /** This node's name, the machine's host name. */
    public static String node() throws Exception {
        // Throws when the local host name cannot be resolved.
        return InetAddress.getLocalHost().getHostName();
    }
}
