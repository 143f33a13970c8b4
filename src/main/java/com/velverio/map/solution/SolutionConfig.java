/*
 * Holds process-wide settings in static fields. initSuc records the whole configuration at once
 * and marks it ready, and initFailed only drops the ready flag. The account, token, city code and
 * position are set one by one through their own setters. Every value starts at its Java default,
 * so the getters give null or 0 until it is set.
 */
package com.velverio.map.solution;

/**
 * Static store of the solution's configuration and of the signed-in account.
 */
public class SolutionConfig {
    private static boolean _initSuc = false;
    private static boolean _debug;
    private static String _name;
    private static String _org;
    private static String _ajax;
    private static String _host;
    private static int _port;
    private static String _beaconUUID;
    private static String _mapPath;
    private static String _clientId;
    private static String _clientSecret;
    private static String _cityCode;
    private static double _lat;
    private static double _lon;
    private static String _account;
    private static String _token;

    public static void initSuc(boolean debug, String name, String org, String ajax, String host, int port,
                               String beaconUUID, String mapPath, String clientId, String clientSecret) {
        _debug = debug;
        _name = name;
        _org = org;
        _ajax = ajax;
        _host = host;
        _port = port;
        _beaconUUID = beaconUUID;
        _mapPath = mapPath;
        _clientId = clientId;
        _clientSecret = clientSecret;
        // The flag is set last, after every value above is stored.
        _initSuc = true;
    }

    public static void initFailed() {
        // Values stored by an earlier initSuc stay in place; only the flag changes.
        _initSuc = false;
    }

    public static boolean isInitSuc() {
        return _initSuc;
    }

    public static void setLatLon(double lat, double lon) {
        _lat = lat;
        // Latitude and longitude are stored together, so a position is always replaced as a pair.
        _lon = lon;
    }

    public static double getLat() {
        return _lat;
    }

    public static double getLon() {
        return _lon;
    }

    public static void setCityCode(String cityCode) {
        _cityCode = cityCode;
    }

    public static String getCityCode() {
        return _cityCode;
    }

    public static void setAccount(String account) {
        _account = account;
    }

    public static void setToken(String token) {
        _token = token;
    }

    public static String getToken() {
        return _token;
    }
}
