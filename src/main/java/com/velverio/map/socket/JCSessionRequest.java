/*
 * Builds the request messages a session sends. Each nested class fills public fields in its
 * constructor, and getRequest passes the object to JSONTool's single-object converter to produce a
 * string. Enum constants are stored as their names, so JCUser is one of DBase, Map or Location and
 * JCOperate names the operation. Database requests name a JCTABLE and carry rows or conditions as
 * org.json arrays. Location requests carry signal readings as IRA entries, and map requests carry
 * an object mask and id.
 */
package com.velverio.map.socket;

import com.velverio.map.utils.JSONTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCSessionRequest {
    /**
     * Converts through toString, which for these enums is the constant name, so JCOPERATE.Token
     * becomes "Token"; a null argument throws NullPointerException.
     */
    private static String _str(Object o) { return (o.toString());}

    /**
     * Renaming a constant changes the string sent in every request that uses it.
     */
    public enum JCUSER {
        DBase, Map, Location
    }

    public enum JCOPERATE {
        Token, Add, Delete, Modify, Query, RSSI, Acceleration, Close
    }

    public enum JCTABLE {
        Profile, Image, Layers, LayerClass, Feature, PathPoints, PathEdges
    }

    public enum JCOBJECT {
        Cursor, Label, MapCursor, MapLabel, MapParents
    }

    public static class JCSessionRequestToken implements JSONTool.JSONObjectImp {
        public String JCOperate;
        public String JCUser;
        public String JCToken;
        /**
         * Token requests name the user they are for and carry the token string.
         */
        public JCSessionRequestToken(JCUSER mUser, String mToken) {
            JCOperate = _str(JCOPERATE.Token);
            JCUser = _str(mUser);
            JCToken = mToken;
        }
    }
    public static class JCSessionRequestClose implements JSONTool.JSONObjectImp {
        public String JCOperate;
        public String JCUser;
        /**
         * Takes no arguments and always addresses the DBase user.
         */
        public JCSessionRequestClose() {
            JCOperate = _str(JCOPERATE.Close);
            JCUser = _str(JCUSER.DBase);
        }
    }
    public static class JCSessionRequestMapParents implements JSONTool.JSONObjectImp {
        public String JCOperate;
        public String JCUser;
        public String JCObject;
        public long JCObjMask;
        public long JCObjId;
        /**
         * A query on the Map user for the MapParents object identified by mask and id.
         */
        public JCSessionRequestMapParents(long mObjMask, long mObjId) {
            JCOperate = _str(JCOPERATE.Query);
            JCUser = _str(JCUSER.Map);
            JCObject = _str(JCOBJECT.MapParents);
            JCObjMask = mObjMask;
            JCObjId = mObjId;
        }
    }
    public static class JCSessionRequestTarget implements JSONTool.JSONObjectImp {
        public String JCUser;
        public String JCOperate;
        public long JCObjMask;
        public long JCObjId;
        public String JCObject;
        /**
         * Same shape as the map-parents query, but asks for the MapCursor object.
         */
        public JCSessionRequestTarget(long mObjMask, long mObjId) {
            JCUser = _str(JCUSER.Map);
            JCOperate = _str(JCOPERATE.Query);
            JCObject = _str(JCOBJECT.MapCursor);
            JCObjMask = mObjMask;
            JCObjId = mObjId;
        }
    }
    public static class JCSessionRequestLocationFirst implements JSONTool.JSONObjectImp {
        public String JCUser;
        public String JCOperate;
        public List<IRA> JCArray;
        public String JCUUID;
        /**
         * The first location request has only the UUID and the readings, with no earlier position.
         */
        public JCSessionRequestLocationFirst(String Uuid, List<IRA> mIRA) {
            JCUser = _str(JCUSER.Location);
            JCOperate = _str(JCOPERATE.RSSI);
            JCUUID = Uuid;
            JCArray = mIRA;
        }
    }
    public static class JCSessionRequestLocation implements JSONTool.JSONObjectImp {
        public String JCUser;
        public String JCOperate;
        public long JCMapMask;
        public long JCObjMask;
        public long JCObjId;
        public String JCUUID;
        public double JCX;
        public double JCY;
        public double JCZ;
        public List<IRA> JCArray;
        /**
         * Later requests copy the masks, the id and x, y, z from the previous location result, so
         * oldMapPos must not be null.
         */
        public JCSessionRequestLocation(String Uuid, List<IRA> mIRA, JCSessionResult.JCSessionResultLocation oldMapPos) {
            JCUser = _str(JCUSER.Location);
            JCOperate = _str(JCOPERATE.RSSI);
            JCMapMask = oldMapPos.JCMapMask;
            JCObjMask = oldMapPos.JCObjMask;
            JCObjId = oldMapPos.JCObjId;
            JCUUID = Uuid;
            JCX = oldMapPos.JCX;
            JCY = oldMapPos.JCY;
            JCZ = oldMapPos.JCZ;
            JCArray = mIRA;
        }
    }
    public static class IRA implements JSONTool.JSONObjectImp {
        public long JCObjId;
        public int JCRSSI;
        public double JCAccuracy;
        public IRA(long Major, long Minor, int RSSI, double Accuracy) {
            // Packs Major above Minor into one id: Major 3 and Minor 5 give 3 * 65536 + 5 =
            // 196613. A Minor above 65535 sets bits that overlap the shifted Major.
            JCObjId = (Major << 16) | Minor;
            JCRSSI = RSSI;
            JCAccuracy = Accuracy;
        }
    }
    public static class JCSessionRequestQueryTable implements JSONTool.JSONObjectImp {
        public long JCObjMask;
        public long JCObjId;
        public String JCUser;
        public String JCOperate;
        public String JCTable;
        public JSONArray JCArray;
        public JSONArray JCSelectSet;
        public JCSessionRequestQueryTable(long mObjMask, long mObjId, JCTABLE mTable, String[] mColumns, JCParameters[] mParams) {
            JCObjMask = 0;
            JCObjId = 0;
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Query);
            JCTable = _str(mTable);
            JCObjMask = mObjMask;
            JCObjId = mObjId;
            JCArray = new JSONArray();
            // A null parameter or column array yields an empty JSON array rather than a missing
            // field.
            if (mParams != null) {
                for (JCParameters m : mParams) {
                    try {
                        // A parameter whose getJson throws JSONException is skipped, and the rest
                        // are still added.
                        JCArray.put(m.getJson());
                    }catch (JSONException e) {}
                }
            }
            JCSelectSet = new JSONArray();
            if (mColumns != null) {
                for (String m : mColumns)
                    JCSelectSet.put(m);
            }
        }
    }
    public static class JCSessionRequestInsertTable implements JSONTool.JSONObjectImp {
        public long JCObjMask;
        public long JCObjId;
        public String JCUser;
        public String JCOperate;
        public String JCTable;
        public JSONArray JCArray;
        public JCSessionRequestInsertTable(long mObjMask, long mObjId, JCTABLE mTable, JSONArray mParams) {
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Add);
            JCTable = _str(mTable);
            // Only Feature requests carry the mask and id; all other tables send 0 for both.
            if (JCTABLE.Feature == mTable) {
                JCObjMask = mObjMask;
                JCObjId = mObjId;
            }
            else {
                JCObjMask = 0;
                JCObjId = 0;
            }
            // The caller's array reference is stored as given.
            JCArray = mParams;
        }
    }
    public static class JCSessionRequestUpdateTable implements JSONTool.JSONObjectImp {
        public long JCObjMask;
        public long JCObjId;
        public String JCUser;
        public String JCOperate;
        public String JCTable;
        public JSONArray JCArray;
        public JSONObject JCUpdateSet;
        public JCSessionRequestUpdateTable(long mObjMask, long mObjId, JCTABLE mTable, JSONObject mWhere, JSONObject mUpdateSet) {
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Modify);
            JCTable = _str(mTable);
            if (JCTABLE.Feature == mTable) {
                JCObjMask = mObjMask;
                JCObjId = mObjId;
            }
            else {
                JCObjMask = 0;
                JCObjId = 0;
            }
            JCArray = new JSONArray();
            // The where object becomes the only element of JCArray, and the new values are sent
            // separately in JCUpdateSet.
            JCArray.put(mWhere);
            JCUpdateSet = mUpdateSet;
        }
    }
    public static class JCSessionRequestDeleteTable implements JSONTool.JSONObjectImp {
        public long JCObjMask;
        public long JCObjId;
        public String JCUser;
        public String JCOperate;
        public String JCTable;
        public JSONArray JCArray;
        public JCSessionRequestDeleteTable(long mObjMask, long mObjId, JCTABLE mTable, JSONObject mWhere) {
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Delete);
            JCTable = _str(mTable);
            if (JCTABLE.Feature == mTable) {
                JCObjMask = mObjMask;
                JCObjId = mObjId;
            }
            else {
                JCObjMask = 0;
                JCObjId = 0;
            }
            JCArray = new JSONArray();
            // Deletes match rows by the single where object, like the update request but with no
            // update set.
            JCArray.put(mWhere);
        }
    }
    public static class JCSessionRequestProfile implements JSONTool.JSONObjectImp {
        public long JCObjMask;
        public long JCObjId;
        public String JCUser;
        public String JCOperate;
        public String JCTable;
        public List<JSONTool.JSONObjectImp> JCArray;
        /**
         * A non-static inner class, so each PIDS needs an enclosing JCSessionRequestProfile
         * instance.
         */
        public class PIDS implements JSONTool.JSONObjectImp {
            public long JCObjMask;
            public long JCObjId;
            public PIDS(long mObjMask, long mObjId) {
                JCObjMask = mObjMask;
                JCObjId = mObjId;
            }
        }
        /**
         * This form puts the mask and id on the request itself and leaves JCArray empty.
         */
        public JCSessionRequestProfile(boolean bMapInfo, long mObjMask, long mObjId) {
            JCObjMask = mObjMask;
            JCObjId = mObjId;
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Query);
            JCTable = _str(JCTABLE.Profile);
            JCArray = new ArrayList<>();
        }
        public JCSessionRequestProfile(long mObjMask, long mObjId) {
            // This form zeroes the top-level mask and id and sends them instead as the one PIDS
            // entry in JCArray.
            JCObjMask = 0;
            JCObjId = 0;
            JCUser = _str(JCUSER.DBase);
            JCOperate = _str(JCOPERATE.Query);
            JCTable = _str(JCTABLE.Profile);
            JCArray = new ArrayList<>();
            JCArray.add(new PIDS(mObjMask, mObjId));
        }
    }

    /**
     * Serialization is left to JSONTool; each request class only has to implement JSONObjectImp.
     */
    public static String getRequest(JSONTool.JSONObjectImp request) {
        return JSONTool.convertSingleObjectToJson(request);
    }
}
