/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
