/*
 * Callback interfaces for a session: the outer one reports the session starting, exceptions and
 * the integer result of token verification, while each nested interface receives one kind of
 * response.
 */
package com.velverio.map.socket;

import java.util.List;

public interface JCSessionListener {
    void onSessionStart();
    void onException(Exception e);
    interface JCLocationListener {
        void onLocationResp(JCSessionResult.JCSessionResultLocation retLocation);
    }
    interface JCTargetListener {
        void onTargetResp(JCSessionResult.JCSessionResultTarget retTarget);
    }
    interface JCQueryTableListener {
        /**
         * Query and insert responses arrive as raw strings paired with the table they concern,
         * unlike the parsed result objects of the other callbacks.
         */
        void onQueryTableResp(JCSessionRequest.JCTABLE table, String retQueryTable);
    }
    interface JCInsertTableListener {
        void onInsertTableResp(JCSessionRequest.JCTABLE table, String retResult);
    }
    interface JCProfileListener {
        void onProfileResp(JCSessionResult.JCSessionResultProfile retProfile);
    }
    interface JCSubProfileListener {
        void onSubProfileResp(List<JCSessionResult.JCSessionResultProfile> retSubProfile);
    }
    interface JCBaseImgListener {
        void onBaseImgResp(JCSessionResult.JCSessionResultBaseImg retBaseImg);
    }
    interface JCMapParentsListener {
        void onMapParentsResp(JCSessionResult.JCSessionResultMapParents retMapParents);
    }
    void onTokenVerify(int Result);
}
