/*
 * Checks Common's pressure bands, needle angle, kPa conversion and battery icons, and DateUtil's
 * weekday, birthday and timestamp helpers. Each is called directly with chosen values, and the
 * assertions fix the boundaries the screens rely on.
 */
package com.priveren.bp.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.model.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens rest on: pressure levels and their needle angle, kPa, battery icons and
 * dates.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /**
     * Builds a record with only Sys and Dia set and returns its level text.
     */
    private static String level(int sys, int dia) {
        RecordInfo record = new RecordInfo();
        record.Sys = sys;
        record.Dia = dia;
        return Common.getMeasureResultLevel(AppContext.getInstance(), record);
    }

    @Test
    public void levelBandsTakeTheHigherOfTheTwoPressures() {
        // Each band is chosen by whichever reading is worse. For example, 121/110 is "Grade 3"
        // because a diastolic of 110 is Grade 3, although a systolic of 121 alone is only Normal.
        assertEquals("Optimal", level(119, 79));
        assertEquals("Normal", level(120, 60));
        assertEquals("Normal", level(100, 80));
        assertEquals("High normal", level(139, 70));
        assertEquals("High normal", level(110, 85));
        assertEquals("Grade 1", level(140, 89));
        assertEquals("Grade 1", level(100, 99));
        assertEquals("Grade 2", level(179, 100));
        assertEquals("Grade 3", level(180, 60));
        assertEquals("Grade 3", level(121, 110));
        RecordInfo record = new RecordInfo();
        record.Sys = 100;
        record.Dia = 70;
        // The needle angle grows with the level: 100/70 points at 15 and 200/70 at 165.
        assertEquals(15, Common.getMeasureResultLevelAngle(record));
        record.Sys = 200;
        assertEquals(165, Common.getMeasureResultLevelAngle(record));
    }

    @Test
    public void unitsAndBatteryIcons() {
        Context context = AppContext.getInstance();
        assertEquals(AppContext.UNIT_MMHG, Common.getUnitType(context));
        // The kPa values are checked with zero tolerance, so they must match exactly.
        assertEquals(16.0f, Common.mmHgTokPa(120), 0f);
        assertEquals(11.2f, Common.mmHgTokPa(84), 0f);
        // The battery icon boundaries: up to 10 uses icon 0, 11 to 40 icon 1, up to 70 icon 2 and
        // 71 or more icon 3.
        assertEquals(R.drawable.ico_power_0, Common.getPowerResId(10));
        assertEquals(R.drawable.ico_power_1, Common.getPowerResId(11));
        assertEquals(R.drawable.ico_power_1, Common.getPowerResId(40));
        assertEquals(R.drawable.ico_power_2, Common.getPowerResId(70));
        assertEquals(R.drawable.ico_power_3, Common.getPowerResId(71));
    }

    @Test
    public void datesAndWeekdays() {
        // Monday counts as 1 and Sunday as 7.
        assertEquals(1, DateUtil.dayForWeek("2026-12-14"));
        assertEquals(7, DateUtil.dayForWeek("2026-12-20"));
        assertEquals(6, DateUtil.dayForWeek("2027-01-02"));
        assertEquals("1985-03-07", DateUtil.getBirthday(1985, 3, 7));
        long stamp = DateUtil.dateToStamp("2026-02-28 23:59:58");
        assertEquals("2026-02-28 23:59:58", DateUtil.stampToDate(stamp, "yyyy-MM-dd HH:mm:ss"));
        // A string that cannot be parsed gives a timestamp of 0, not an exception.
        assertEquals(0, DateUtil.dateToStamp("not a date"));
    }
}
