package com.priveren.bp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.RecordInfo;

/**
 * Settings kept in shared preferences, unit conversion and the blood-pressure levels.
 */
public class Common {
    private static final String PREFS = "settings";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_UNIT = "unit";

    /**
     * Lower bounds of the levels optimal, normal, high normal and grades 1 to 3.
     */
    private static final int[] SYS_LEVELS = {0, 120, 130, 140, 160, 180};
    private static final int[] DIA_LEVELS = {0, 80, 85, 90, 100, 110};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFirstRunApp(Context context) {
        return prefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setIsNotFirstRunApp(Context context) {
        prefs(context).edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 1 mmHg is 0.133322 kPa; the result keeps one decimal, e.g. 120 gives 16.0.
     */
    public static float mmHgTokPa(int mmHg) {
        return Math.round(mmHg * 1.33322f) / 10f;
    }

    /**
     * AppContext.UNIT_MMHG unless the settings chose AppContext.UNIT_KPA.
     */
    public static String getUnitType(Context context) {
        return prefs(context).getString(KEY_UNIT, AppContext.UNIT_MMHG);
    }

    public static void setUnitType(Context context, String unit) {
        prefs(context).edit().putString(KEY_UNIT, unit).apply();
    }

    /**
     * Battery icon for a level in percent: 10 or less is low.
     */
    public static int getPowerResId(int level) {
        if (level <= 10) {
            return R.drawable.ico_power_0;
        } else if (level <= 40) {
            return R.drawable.ico_power_1;
        } else if (level <= 70) {
            return R.drawable.ico_power_2;
        }
        return R.drawable.ico_power_3;
    }

    /**
     * Level name of a record, from measure_result_level.
     */
    public static String getMeasureResultLevel(Context context, RecordInfo info) {
        return context.getResources().getStringArray(R.array.measure_result_level)[getLevel(info)];
    }

    /**
     * Needle angle for the level of a record: the dial's half circle has six 30 degree sectors,
     * and the needle points at the middle of its level's sector.
     */
    public static int getMeasureResultLevelAngle(RecordInfo info) {
        return getLevel(info) * 30 + 15;
    }

    /**
     * 0 optimal to 5 grade 3; the higher of the systolic and the diastolic level decides.
     */
    private static int getLevel(RecordInfo info) {
        int level = 0;
        for (int i = 0; i < SYS_LEVELS.length; i++) {
            if (info.Sys >= SYS_LEVELS[i] || info.Dia >= DIA_LEVELS[i]) {
                level = i;
            }
        }
        return level;
    }
}
