/*
 * Checks CMD's frame helpers on BPDU buffers built from byte arrays. verifyCRC must cut exactly
 * one valid frame off the front and leave the rest in place. When the sum or the length is wrong
 * it must return null and keep the buffer whole. CS_TIME must build a ten-byte frame that
 * verifyCRC accepts.
 */
package com.priveren.bp.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;

/**
 * The frame rules: the checksum check that takes one frame off the front, and the set-time frame.
 */
public class CMDTest {

    /**
     * Joins the parts in order into one buffer, so a frame can be followed by stray bytes.
     */
    private static BPDU bytes(byte[]... parts) {
        BPDU pdu = new BPDU();
        for (byte[] part : parts) {
            pdu.AddRange(part);
        }
        return pdu;
    }

    @Test
    public void verifyCRCTakesOneWholeFrameAndLeavesTheRest() {
        BPDU data = bytes(CMD.CR_ACK, new byte[]{0x05, 0x01});
        // verifyCRC takes the frame out of data itself, so after the call only the two trailing
        // bytes remain.
        assertArrayEquals(CMD.CR_ACK, CMD.verifyCRC(data).ToArray());
        assertArrayEquals(new byte[]{0x05, 0x01}, data.ToArray());
    }

    @Test
    public void verifyCRCRefusesABadSumOrAShortFrameAndKeepsTheBytes() {
        BPDU bad = bytes(new byte[]{0x05, 0x01, 0x50, 0x00});
        assertNull(CMD.verifyCRC(bad));
        assertEquals(4, bad.Count());
        BPDU shortFrame = bytes(new byte[]{0x08, 0x06, 0x1A, 0x0C});
        assertNull(CMD.verifyCRC(shortFrame));
        assertEquals(4, shortFrame.Count());
        assertNull(CMD.verifyCRC(bytes(new byte[]{0x00})));
    }

    @Test
    public void setTimeFrameCarriesTheLocalDateAndAValidSum() {
        Calendar now = Calendar.getInstance();
        byte[] frame = CMD.CS_TIME();
        assertEquals(10, frame.length);
        assertArrayEquals(new byte[]{0x00, 0x07, 0x04}, new byte[]{frame[0], frame[1], frame[2]});
        assertEquals(now.get(Calendar.YEAR) - 2000, frame[3]);
        // Calendar.MONTH counts from zero, so in March it is 2 and the frame must hold 3.
        assertEquals(now.get(Calendar.MONTH) + 1, frame[4]);
        assertArrayEquals(frame, CMD.verifyCRC(bytes(frame)).ToArray());
    }
}
