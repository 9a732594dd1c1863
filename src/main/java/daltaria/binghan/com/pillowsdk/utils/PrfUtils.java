/*
 * Stores and reads string values in one private SharedPreferences file held statically for all
 * callers. init must run first to open the file; until then get returns null and set does nothing.
 * exit drops the held references so a later init opens the file again.
 */
package daltaria.binghan.com.pillowsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrfUtils {

    private static final String TAG = "PrfUtils" ;
    private static final String pfx = "PrfUtils" ;
    private static SharedPreferences mPref = null ;
    private static SharedPreferences.Editor mEdit = null ;

    public static final String KEY_PILLOW_NAME      =   pfx + ".KEY_PILLOW_NAME" ;
    public static final String KEY_PILLOW_MY_ADDR   =   pfx + ".KEY_PILLOW_MY_ADDR" ;
    public static final String KEY_TEMP_PILLOW_ADDR   =   pfx + ".KEY_TEMP_PILLOW_ADDR" ;
    public static final String KEY_PILLOW_AUTH      = pfx + ".KEY_PILLOW_AUTH";

    public static void init(Context context) {
        if (null == mPref) {
            final String prefname = AppUtils.getPkgName(context) ;
            mPref = context.getSharedPreferences(prefname, Context.MODE_PRIVATE);
        }
    }

    public static String get(final String key) {
        // A missing key yields an empty string, while null means init has not run.
        if (null != mPref) {
            return mPref.getString(key, "");
        }
        return null ;
    }

    public static void set(final String key, final String val) {
        if (null != mPref) {
            mEdit = mPref.edit() ;
            mEdit.putString(key, val) ;
            // commit writes synchronously, before set returns.
            mEdit.commit();
        }
    }

    public static void exit() {
        mEdit = null ;
        mPref = null ;
    }
}
