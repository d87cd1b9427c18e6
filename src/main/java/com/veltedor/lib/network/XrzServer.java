/*
 * Holds a mutable, public static base path for server requests.
 */
package com.veltedor.lib.network;

/**
 * 服务器地址
 */
public class XrzServer {
    public static String Servletpath = "http://www.vendor-server.example/ota";
}
