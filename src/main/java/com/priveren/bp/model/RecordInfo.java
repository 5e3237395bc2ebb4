/*
 * Holds one measurement record: a timestamp defaulting to creation time, formatted to whole
 * seconds and converted by DateUtil.dateToStamp, and four int readings defaulting to 0.
 */
package com.priveren.bp.model;

import com.priveren.bp.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordInfo {
    public int Index;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public long DateTime = DateUtil.dateToStamp(simpleDateFormat.format(new Date()));
    public int Sys = 0;
    public int Dia = 0;
    public int Pulse = 0;
    public int Ihb = 0;
}
