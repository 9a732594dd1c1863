/*
 * Initializes FileModel and PillowModel with the application context taken from the given context,
 * only on the first call; the static flag is cleared at once, so later calls do nothing.
 */
package daltaria.binghan.com.pillowsdk.entity;

import android.app.Application;
import android.content.Context;

import daltaria.binghan.com.pillowsdk.model.FileModel;
import daltaria.binghan.com.pillowsdk.model.PillowModel;

class PillowUtils {
    private static boolean isFirst = true;
    static void init(Context context) {
        if(isFirst) {
            isFirst = false;
            FileModel.init((Application) context.getApplicationContext());
            PillowModel.init((Application) context.getApplicationContext());
        }
    }
}
