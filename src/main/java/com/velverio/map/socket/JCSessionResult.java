/*
 * Namespace for the result types, each a public static nested class. Only the location result
 * declares fields, all of them public so a parser can set them directly.
 */
package com.velverio.map.socket;

/**
 * Parsed session responses, one type per response kind of JCSessionListener.
 */
public class JCSessionResult {
    public static class JCSessionResultLocation {
        public long JCMapMask;
        public long JCObjMask;
        public long JCObjId;
        public double JCX;
        public double JCY;
        public double JCZ;
    }

    public static class JCSessionResultTarget {
    }

    public static class JCSessionResultProfile {
    }

    public static class JCSessionResultBaseImg {
    }

    public static class JCSessionResultMapParents {
    }
}
