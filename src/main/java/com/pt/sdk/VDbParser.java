package com.pt.sdk;

import com.pt.TLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VDbParser {
	private static boolean DEBUG = true;
	public final static String TAG = "PT";

	// Reads a field made of 7-bit groups, most significant first; the byte with the high bit set ends the field
	public static long getBitextField(ByteBuffer bb) {
		byte b;
		long x = 0;
		int stop = 0;
		while (stop == 0) {
			if (!bb.hasRemaining())
				return -1; // data underflow

			b = bb.get();
			// Only bit 7 is kept, so stop is 0x80 on the closing byte and 0 otherwise. Example:
			// bytes 0x01 0x92 give (1 << 7) + 0x12 = 0x92.
			stop = b & 0x80;
			b &= 0x7f;
			// b is already masked to 0..127 here, so the widening cannot sign-extend. There is no
			// length cap; more than nine 7-bit groups shift the high bits out of the long.
			x = (x << 7) + b;
		}

		return x;
	}

	/**
	 * Reads parameters until the buffer's limit, which pup sets to the end of the segment.
	 * The top three bits of the id byte pick the payload size: 0-2 carry the value in the id
	 * itself, 4 one byte, 5 two, 6 four, 7 a length-prefixed string.
	 */
	protected static void parse(VirtualDashboard d, ByteBuffer bb, ArrayList<Integer> updated) {
		int pId;
		int pLen;
		int pVal;

		while (bb.hasRemaining()) {
			pId = bb.get() & 0xff; // get param id
			pLen = pId >> 5; // type
			if (DEBUG) TLog.d(TAG, "Engine param type/subtype: 0x" + Integer.toHexString(pId) + "/0x"
					+ Integer.toHexString(pLen));

			switch (pLen) {
			case 0:
				d.bus = pId & 0x7; // Bus
				d.computedOdometer = (pId >> 3) & 0x1; // Computed odometer flag
				d.computedEngineHours = (pId >> 4) & 0x1; // Computed engine hours flag

				// Types 0-2 record stats under the type number (0, 1, 2), not under the full id
				// byte.
				d.updateStat(pLen);
                updated.add(pLen);
                break;
			case 1: // gear
				d.gear = pId & 0x1f;
				d.updateStat(pLen);
				updated.add(pLen);
				break;
			case 2: // seatbelt
				d.seatBelt = pId & 0x1f;
				d.updateStat(pLen);
                updated.add(pLen);
                break;
			case 4:
				// A short payload ends the whole parse, leaving the earlier parameters applied.
				if (bb.remaining() < 1)
					return; // data underflow
				pVal = bb.get() & 0xff;
				switch (pId) {
				case 0x80:
					d.engineSpeed = pVal; // Engine speed
					break;
				case 0x81:
					// Example: a raw 100 gives 3200.
					d.engineRPM = pVal * 32; // Engine RPM
					break;
				case 0x82:
					d.dtcNo = (long) pVal; // DTC number
					break;
				case 0x83:
					d.oilPressure = (long) (4 * pVal); // Engine oil pressure
					break;
				case 0x84:
					d.oilLevelPercent = (0.4 * pVal); // Engine oil level (percent)
					break;
				case 0x85:
					// An offset of 40 maps raw 0 to -40 and raw 255 to 215.
					d.oilTemperature = (pVal - 40L); // Engine oil temperature
					break;
				case 0x86:
					d.coolantLevelPercent = (0.4 * pVal); // Engine coolant level (percent)
					break;
				case 0x87:
					d.coolantTemperature = (pVal - 40L); // Engine coolant temperature
					break;
				case 0x88:
					d.fuelLevelPercent = (0.4 * pVal); // Fuel level (percent)
					break;
				case 0x89:
					d.defLevelPercent = (0.4 * pVal); // DEF level (percent)
					break;
				case 0x8a:
					d.engineLoad = (long) pVal; // Engine load
					break;
				case 0x8b:
					d.ambientPressure = (pVal / 2.0); // Ambient air pressure
					break;
				case 0x8c:
					d.intakeTemperature = (pVal - 40L); // Engine intake temp
					break;
				case 0x8d:
					d.fuelTankTemperature = (pVal - 40L); // Fuel tank temp
					break;
				case 0x8e:
					d.intercoolerTemperature = (pVal - 40L); // Engine intercooler temperature
					break;
				case 0x8f:
					d.turboOilTemperature = (pVal - 40L); // Turbo oil temperature
					break;
				case 0x90:
					d.transmissionOilTemperature = (pVal - 40L); // Transmission oil temperature
					break;
				case 0x91:
					d.fuelLevel2Percent = (0.4 * pVal); // Fuel Level #2
					break;
				case 0x92:
					d.intakePressure = (2 * (double) pVal); // Engine Intake Pressure
					break;

				default:
					break;
				}

				// An unknown id of this size is still counted and reported as updated, even though
				// no field changes.
				d.updateStat(pId);
                updated.add(pId);
                break;
			case 5:
				if (bb.remaining() < 2)
					return; // data underflow
				// Masked to 0..65535 so a value above 0x7fff is not read as negative.
				int pVal16 = bb.getShort() & 0xffff;
				double pValD = pVal16;

				switch (pId) {
				case 0xa0:
					d.engineFuelRate = (pValD * 0.05); // Engine fuel rate
					break;
				case 0xa1:
					d.engineFuelEconomy = (pValD / 512); // Engine fuel economy
					break;
				case 0xa2:
					// Example: raw 9600 gives 9600 * 0.03125 - 273 = 27.
					d.ambientTemperature = ((pValD * 0.03125) - 273); // Engine ambient air temperature
					break;
				default:
					break;
				}

                d.updateStat(pId);
                updated.add(pId);
                break;
			case 6:
				if (bb.remaining() < 4)
					return; // data underflow
				// getInt is signed, so a value with the top bit set becomes a negative long.
				long pValLong = bb.getInt();

				switch (pId) {
				case 0xc0:
					d.engineOdometer = (pValLong * 0.1); // Engine odometer
					break;
				case 0xc1:
					d.totalEngineHours = (pValLong * 0.05); // Engine hours
					break;
				case 0xc2:
					d.totalEngineIdleTime = (pValLong * 0.05); // Engine idle hours
					break;
				case 0xc3:
					d.totalPtoTime = (pValLong * 0.05); // PTO hours
					break;
				case 0xc4:
					d.totalEngineIdleFuel = (pValLong * 0.5); // Engine idle fuel used
					break;
				case 0xc5:
					d.totalFuelUsed = (pValLong * 0.5); // Engine fuel used
					break;
				case 0xc6:
                    // The top byte is taken unsigned, so raw 0..250 gives -125..+125.
                    d.retarderPercent = ((double) ((pValLong >> 24) & 0xff)) - 125; // Retarder percentage -- bits 24-31
                    d.brakePedal = (pValLong >> 16) & 3; // Brake Pedal Status -- bits 16, 17
					break;

				default:
					break;
				}

                d.updateStat(pId);
                updated.add(pId);
                break;
			case 7:
				if (bb.remaining() < 1)
					return; // data underflow
				int sLen = bb.get() & 0xff;

				final byte data[] = new byte[sLen];
				// A string shorter than sLen leaves its tail as zero bytes and ends the buffer.
				for (int i = 0; i < sLen && bb.hasRemaining(); i++) {
					data[i] = bb.get();
				}
				switch (pId) {
				case 0xe0:
					d.VIN = new String(data); // Vehicle Identification
												// Number (VIN)
					break;
				default:
					break;
				}

                d.updateStat(pId);
                updated.add(pId);
                break;

			default:
				break;
			}
		}
	}

	// Decodes the segments of an engine report and returns the ids of the updated parameters
	protected static List<Integer> pup(VirtualDashboard d, byte[] data) {
		int rptId;
		int rptLen;

		final ArrayList<Integer> updated = new ArrayList<>();
		final ByteBuffer bb = ByteBuffer.wrap(data);

		do {
			rptId = (int) getBitextField(bb);
			// Read for every segment; the parameter segment and unknown segments end by it.
			rptLen = (int) getBitextField(bb);
			// An out-of-range length ends the segment at the end of the data, so the loop stops.
			int segEnd = (rptLen < 0 || rptLen > bb.remaining()) ? bb.limit() : bb.position() + rptLen;

			switch (rptId) {
			case -1:
				return updated;
			case 0x01:
				long event = getBitextField(bb);
				if (DEBUG) TLog.d(TAG, "Event: 0x" + Integer.toHexString((int) event));

				break;
			case 0x92:
				bb.limit(segEnd);
				parse(d, bb, updated);
				bb.limit(data.length);
				bb.position(segEnd);
				break;
			default:
				if (DEBUG) TLog.w(TAG, "SegmentId 0x" + Long.toHexString(rptId) + " not decoded");
				bb.position(segEnd); // Skip bytes if segmentId not recognized
				break;
			}
		} while (bb.hasRemaining());

		return Collections.unmodifiableList(updated);
	}

}
