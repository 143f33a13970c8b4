/*
 * Receives the result of one AjaxAPI upload, matched to its request by the caller's tag.
 */
package com.velverio.map.ajax.base;

public interface AjaxRequestListener {
    /**
     * Called on the main thread with the reply body, or null when the request failed.
     */
    void onAjaxResult(Object tag, String reply);
}
