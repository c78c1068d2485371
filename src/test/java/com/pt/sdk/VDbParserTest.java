/*
 * Unit tests of VDbParser.pup, which decodes an engine report byte array into a VirtualDashboard
 * and returns, in order, the ids it read. The tests build reports with report() and check the
 * snapshot from get() and the per-id stats from getStat.
 */
package com.pt.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class VDbParserTest {
    VirtualDashboard d = new VirtualDashboard();

    /** An engine report: segment 0x92 (bit-extended 0x01 0x92), a length, then the parameters. */
    static byte[] report(int... params) {
        // params counts bytes, not parameters, and the length byte carries 0x80; for example
        // report(0x81, 0x02) gives 01 92 82 81 02.
        byte[] b = new byte[params.length + 3];
        b[0] = 0x01;
        b[1] = (byte) 0x92;
        b[2] = (byte) (0x80 | params.length);
        for (int i = 0; i < params.length; i++) b[i + 3] = (byte) params[i];
        return b;
    }

    @Test
    public void eachPayloadSize() {
        // The type bytes 0x1b, 0x25 and 0x41 come back as ids 0, 1 and 2, and each sized parameter
        // comes back as its own id. The raw values are 0x2580 = 9600 and 0x00003039 = 12345, which
        // give 27.0 and 1234.5.
        List<Integer> ids = VDbParser.pup(d, report(
                0x1b,                     // type 0: bus 3, computed odometer, computed engine hours
                0x25,                     // type 1: gear 5
                0x41,                     // type 2: seat belt 1
                0x81, 0x64,               // 1 byte: engine RPM 100 * 32
                0xa2, 0x25, 0x80,         // 2 bytes: ambient 9600 * 0.03125 - 273
                0xc0, 0x00, 0x00, 0x30, 0x39, // 4 bytes: odometer 12345 * 0.1
                0xe0, 0x03, 'V', 'I', 'N'));  // string
        assertEquals(Arrays.asList(0, 1, 2, 0x81, 0xa2, 0xc0, 0xe0), ids);
        VirtualDashboard.Snapshot s = d.get();
        assertEquals(Integer.valueOf(3), s.bus);
        assertEquals(Integer.valueOf(1), s.computedOdometer);
        assertEquals(Integer.valueOf(1), s.computedEngineHours);
        assertEquals(Integer.valueOf(5), s.gear);
        assertEquals(Integer.valueOf(1), s.seatBelt);
        assertEquals(Integer.valueOf(3200), s.engineRPM);
        assertEquals(27.0, s.ambientTemperature, 1e-9);
        assertEquals(1234.5, s.engineOdometer, 1e-9);
        assertEquals("VIN", s.VIN);
    }

    @Test
    public void segmentsAreReadByTheirLength() {
        byte[] known = report(0x81, 0x02);
        // Layout: segment 5 (85 82 81 7f), then the engine report, then a copy of the same four
        // segment-5 bytes. Only one 0x81 comes back and RPM is 2 * 32 = 64, so the 0x81 0x7f
        // inside segment 5, which would give 127 * 32 = 4064, is skipped both times.
        byte[] data = new byte[8 + known.length];
        data[0] = (byte) 0x85; // segment 5
        data[1] = (byte) 0x82; // length 2
        data[2] = (byte) 0x81; // would be engine RPM if read
        data[3] = (byte) 0x7f;
        System.arraycopy(known, 0, data, 4, known.length);
        System.arraycopy(data, 0, data, 4 + known.length, 4); // segment 5 again, after the parameters
        assertEquals(Arrays.asList(0x81), VDbParser.pup(d, data));
        assertEquals(Integer.valueOf(64), d.get().engineRPM);
    }

    @Test
    public void shortPayloadStopsTheParse() {
        // 0xa0 needs two bytes but only 0x10 remains, so the parse stops after RPM 1 * 32 = 32.
        // This leaves engineFuelRate at 0.0 and no stat for 0xa0.
        assertEquals(Arrays.asList(0x81), VDbParser.pup(d, report(0x81, 0x01, 0xa0, 0x10)));
        assertEquals(Integer.valueOf(32), d.get().engineRPM);
        assertEquals(0.0, d.get().engineFuelRate, 0);
        assertNull(d.getStat(0xa0));
    }

    @Test
    public void retarderAndBrakePacking() {
        // Retarder percent comes out as the first byte minus 125 (250 gives 125.0, 0 gives
        // -125.0), and brakePedal comes from the next byte. The second report raises the 0xc6
        // update count to 2.
        VDbParser.pup(d, report(0xc6, 250, 0x02, 0x00, 0x00));
        assertEquals(125.0, d.get().retarderPercent, 0);
        assertEquals(Long.valueOf(2), d.get().brakePedal);
        VDbParser.pup(d, report(0xc6, 0x00, 0x01, 0x00, 0x00));
        assertEquals(-125.0, d.get().retarderPercent, 0);
        assertEquals(Long.valueOf(1), d.get().brakePedal);
        assertEquals(Integer.valueOf(2), d.getStat(0xc6).getUpdateCount());
    }
}
