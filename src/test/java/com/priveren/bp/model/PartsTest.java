/*
 * Runs three parts with no screen around them under Robolectric. AlarmPreference turns its alert
 * Uri into a summary. The app's FileProvider authority serves a file written under the external
 * pictures directory. RecordManage and DeviceManage report totals, last times and deletes straight
 * from storage. Each test builds its own inputs.
 */
package com.priveren.bp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.priveren.bp.AppContext;
import com.priveren.bp.R;
import com.priveren.bp.deskclock.AlarmPreference;
import com.priveren.bp.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The parts no screen hosts, used directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void alarmSummaryIsTheAlertsTitleOrSilent() {
        Context context = AppContext.getInstance();
        AlarmPreference preference = new AlarmPreference(context, Robolectric.buildAttributeSet().build());
        preference.setAlert(null);
        // With no alert the summary falls back to the silent string resource.
        assertEquals(context.getString(R.string.silent_alarm_summary), preference.getSummary().toString());
        // The host has the sound file: its player knows it.
        Uri alert = Uri.fromFile(new File(context.getFilesDir(), "bell.ogg"));
        // MediaInfo(1000, 0) registers a one-second clip with no preparation delay for that Uri;
        // the summary is then just the file's name, not its path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alert), new ShadowMediaPlayer.MediaInfo(1000, 0));
        preference.setAlert(alert);
        assertEquals("bell.ogg", preference.getSummary().toString());
        assertEquals(alert, preference.getAlert());
    }

    @Test
    public void theFileProviderServesTheAppsPictures() throws Exception {
        Context context = AppContext.getInstance();
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // getUriForFile only succeeds if the provider's configured paths cover the external
        // pictures directory, so this line also checks that setup.
        Uri uri = FileProvider.getUriForFile(context, AppContext.PROVIDER_AUTHORITY, file);
        assertEquals(AppContext.PROVIDER_AUTHORITY, uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // available() reports the three bytes written above, so the resolver reached the same
            // file.
            assertEquals(3, in.available());
        }
    }

    @Test
    public void recordTotalsAndLastTimeAndDeviceDelete() {
        RecordManage records = AppContext.getInstance().getRecordManage();
        // Count and last time come back as strings, empty for a user with no records.
        assertEquals("", records.getTotalCount(7));
        assertEquals("", records.getLastTime(7));
        RecordInfo older = new RecordInfo();
        older.DateTime = DateUtil.dateToStamp("2026-01-02 08:30:00");
        RecordInfo newer = new RecordInfo();
        newer.DateTime = DateUtil.dateToStamp("2026-03-04 09:45:00");
        // The newer record is added first, so the last-time check proves the latest stamp wins
        // over the latest insert, shown to the minute.
        records.AddRecord(7, newer);
        records.AddRecord(7, older);
        // A record for another user must not raise this user's total of two.
        records.AddRecord(8, new RecordInfo());
        assertEquals("2", records.getTotalCount(7));
        assertEquals("2026-03-04 09:45", records.getLastTime(7));

        DeviceManage devices = AppContext.getInstance().getDeviceManage();
        DeviceInfo device = new DeviceInfo();
        device.Mac = "C0:FF:EE:29:41:01";
        devices.AddDevice(device);
        // DeleteDevice takes no argument, and afterwards query returns null.
        devices.DeleteDevice();
        assertNull(devices.query());
    }
}
