/*
 * Writes every log line to standard output with a fixed prefix.
 */
package com.velverio.map.utils;

public class LogManager {
    public static void amLog(String msg) {
        System.out.println("amLog: " + msg);
    }
}
