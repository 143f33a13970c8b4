/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.route;

public class DriveRouteResult {
}
