/*
 * Ringtone picker preference that holds the chosen alarm sound URI and shows that sound's title as
 * its summary. The framework reads the current value through onRestoreRingtone and writes the
 * user's pick through onSaveRingtone. That call goes through setAlert, so storing the URI and
 * refreshing the summary happen together.
 */
package com.priveren.bp.deskclock;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

import com.priveren.bp.R;

public class AlarmPreference extends RingtonePreference {
    
    private Uri mAlert;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    public Uri getAlert() {
        return mAlert;
    }

    @Override
    protected Uri onRestoreRingtone() {
        // A default-ringtone URI is replaced by the URI of the sound currently set as the alarm
        // default.
        if (RingtoneManager.isDefault(mAlert)) {
            return RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
        }
        return mAlert;
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setAlert(ringtoneUri);
    }
    
    public void setAlert(Uri alert) {
        mAlert = alert;
        // A null URI, or one for which RingtoneManager returns no Ringtone, falls through to the
        // silent summary.
        if (mAlert != null) {
            Ringtone r = RingtoneManager.getRingtone(getContext(), mAlert);
            if (r != null) {
                setSummary(r.getTitle(getContext()));
                return;
            }
        }
        setSummary(R.string.silent_alarm_summary);
    }

}
