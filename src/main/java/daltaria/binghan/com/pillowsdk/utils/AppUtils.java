package daltaria.binghan.com.pillowsdk.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getPkgName(Context context) {
        return context.getPackageName();
    }

    /**
     * Two lower-case hex characters per byte, so a 20-byte page gives 40 characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC and gives its milliseconds; 0 when it does not parse.
     */
    public static long getDateTimestampLong(String date) {
        try {
            return utcFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The inverse of getDateTimestampLong: milliseconds to "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String getDateStr(long timestamp) {
        return utcFormat().format(new Date(timestamp));
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
