/*
 * Defines command constants and byte frames exchanged with a device, builds the set-time frame
 * from the current clock, and checks and extracts received frames. Frames built here have a 0x00
 * lead byte, a length byte counting only the payload, the payload, and a last byte holding the low
 * 8 bits of the sum of all earlier bytes; verifyCRC expects the same layout, taking a frame to be
 * the length byte plus 3 bytes long.
 */
package com.priveren.bp.model;

import java.util.Calendar;

public class CMD {

    public enum TYPE{
        NONE,
        DEVICE_CONNECT,
        DEVICE_DISCONNECT,
        DEVICE_ID,
        DEVICE_STATUS,
        DEVICE_POWER,
        DEVICE_TIME_GET,
        DEVICE_TIME_SET,
        DEVICE_ERROR,
        MEASURE_START,
        MEASURE_STARTING,
        MEASURE_STOP,
        MEASURE_DONE
    }

    public static final byte[] CS_ACK = new byte[]{0x02, 0x01, 0x01, 0x04};
    public static final byte[] CS_NAK = new byte[]{0x02, 0x01, 0x00, 0x03};

    public static final byte[] CS_TEST = new byte[]{0x00, 0x01, 0x00, 0x01};

    public static final byte[] CS_CONN = new byte[]{0x03, 0x02, 0x03, 0x02, 0x0A};

    public static final byte[] CS_DISCONN = new byte[]{0x03, 0x02, 0x03, 0x00, 0x08};

    public static final byte[] CS_START = new byte[]{0x00, 0x02, 0x03, 0x40, 0x45};

    public static final byte[] CS_STOP = new byte[]{0x00, 0x02, 0x03, 0x44, 0x49};

    public static final byte CR_ID = 0x01;
    public static final byte[] CG_ID = new byte[]{0x01, 0x01, 0x00, 0x02};

    public static final byte CR_STATUS = 0x06;
    public static final byte[] CG_STATUS = new byte[]{0x01, 0x01, 0x01, 0x03};

    public static final byte CR_POWER = 0x05;
    public static final byte[] CG_POWER = new byte[]{0x01, 0x01, 0x02, 0x04};

    public static final byte CR_TIME = 0x08;
    public static final byte[] CG_TIME = new byte[]{0x01, 0x01, 0x03, 0x05};

    public static final byte[] CR_ACK = new byte[]{0x00, 0x01, 0x01, 0x02};

    public static final byte[] CR_NAK = new byte[]{0x00, 0x01, 0x00, 0x01};

    public static final byte CR_ERROR = 0x02;
    public static final int CR_ERROR_LEN = 4;

    public static final byte CR_MEASURE = 0x03;
    public static final int CR_MEASURE_LEN = 6;

    public static final byte CR_MEASURE_DONE = 0x04;
    public static final int CR_MEASURE_DONE_LEN = 9;

    public static final byte CR_RSRV = 0x07;

    public static final int CR_POWER_LEN = 4;
    public static final int CR_TIME_LEN = 9;


    public static byte[] CS_TIME() {
        Calendar date = Calendar.getInstance();
        // Only the offset from 2000 is stored in one byte; Calendar.MONTH is zero-based, hence the
        // +1 below.
        int year = date.get(Calendar.YEAR)-2000;
        int month = date.get(Calendar.MONTH)+1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);

        BPDU respond = new BPDU();
        respond.Add((byte)0x04); //SET TIME
        respond.Add((byte)year);
        respond.Add((byte)month);
        respond.Add((byte)day);
        respond.Add((byte)hour);
        respond.Add((byte)minute);
        respond.Add((byte)second);

        // Count is taken before any header byte is added, so it is the 7 payload bytes; inserting
        // 0x00 at index 0 next pushes it to index 1, giving a 10-byte frame once the checksum is
        // added.
        respond.Insert(0, (byte)respond.Count());
        respond.Insert(0, (byte)0x00);
        // The checksum is computed after both header bytes are in place, so it covers them too.
        respond.Add((byte)calculationCRC(respond));

        return respond.ToArray();
    }

    private static int calculationCRC(BPDU pdu){
        int sum = 0;
        for(int i=0; i<pdu.Count(); i++){
            // Masking with 0xFF adds each byte unsigned, so 0x80 counts as 128, not -128; bytes
            // 0x02, 0x01, 0x01 sum to 0x04.
            sum += (pdu.Peek(i) & 0xFF);
        }
        return sum & 0xFF;
    }

    // Takes one complete frame (length byte at index 1, checksum last) off the front of data
    public static BPDU verifyCRC(BPDU data){
        int data_len = data.Count();
        if (data_len > 1) {
            // Index 1 holds the payload length; the lead byte, length byte and checksum make the
            // frame 3 longer, e.g. length 2 means 5 bytes.
            int cur_len = (data.Peek(1) & 0xFF) + 3;
            // A partial frame, like a bad checksum below, returns null and leaves data untouched,
            // so more bytes can be appended and checked again.
            if (data_len >= cur_len){
                int sum = 0;
                for (int i = 0; i < cur_len-1; i++) {
                    sum += (data.Peek(i) & 0xFF);
                }
                sum = sum & 0xFF;
                if (sum == (data.Peek(cur_len-1)&0xFF)) {
                    BPDU respond = new BPDU();
                    for(int i = 0; i<cur_len; i++){
                        // Removes the frame from the front of data, so any bytes after it stay for
                        // the next call.
                        respond.Add(data.Minus());
                    }
                    return respond;
                }
            }
        }
        return null;
    }
}
