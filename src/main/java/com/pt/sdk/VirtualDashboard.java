/*
 * Holds the latest engine values as package-visible fields that VDbParser.parse assigns, and
 * counts updates per parameter id through updateStat. Callers copy all values with get() and read
 * arrival time and count with getStat(). reset() restores the starting values and clears the
 * statistics, so getStat returns null again until new data is parsed.
 */
package com.pt.sdk;

import java.util.Date;
import java.util.Hashtable;

public class VirtualDashboard {
	/**
	 * Values are copied here by get(); the fields hold immutable boxed numbers and strings, so
	 * later parsing never changes a snapshot already returned. As an inner class, each instance
	 * also keeps a reference to the dashboard that made it.
	 */
	public class Snapshot {
		public Integer bus;
		public Integer computedOdometer;
		public Integer computedEngineHours;

		// **** Vehicle/Device information
		public Integer gear;
		public Integer seatBelt;

		// **** Engine data
		public Integer engineRPM;
		public Integer engineSpeed;

		public Long oilPressure;
		public Long oilTemperature;
		public Long coolantTemperature;
		public Long intakeTemperature;
		public Long fuelTankTemperature;
		public Long intercoolerTemperature;
		public Long turboOilTemperature;
		public Long transmissionOilTemperature;

		public Long dtcNo;

		public Double ambientTemperature;
		public Double engineOdometer;
		public Long engineLoad;

		public Double oilLevelPercent;
		public Double coolantLevelPercent;
		public Double fuelLevelPercent;
		public Double fuelLevel2Percent;
		public Double defLevelPercent;

		public Double engineFuelRate;
		public Double engineFuelEconomy;

		public Double ambientPressure;
		public Double totalEngineHours;
		public Double totalEngineIdleTime;
		public Double totalPtoTime;
		public Double totalEngineIdleFuel;
		public Double totalFuelUsed;

		public String VIN;

		public Long brakePedal;
		public Double intakePressure;
		public Double retarderPercent;
	}

	/**
	 * Created only by updateStat, starting with count 1 and the current time.
	 */
	public class ParamStat {
		Date lastUpdated;
		Integer updateCount;

		public Date getLastUpdated() {
			return lastUpdated;
		}

		public Integer getUpdateCount() {
			return updateCount;
		}

		ParamStat() {
			lastUpdated = new Date();
			updateCount = 1;
		}
	}

	/**
	 * Keyed by the id passed to updateStat: 0, 1 or 2 for bus flags, gear and seatbelt, whose
	 * values sit in the id byte itself, and the full id byte, such as 0x81, for all other
	 * parameters.
	 */
	Hashtable<Integer, ParamStat> stats = new Hashtable<>(32);

	/**
	 * Low three bits of the id byte, so 0 to 7; the two flags below are bits 3 and 4, each 0 or 1.
	 */
	protected Integer bus = 0;
	protected Integer computedOdometer = 0;
	protected Integer computedEngineHours = 0;
	protected Integer gear = 0;
	protected Integer seatBelt = 0;
	/**
	 * Raw byte times 32, so a raw 50 gives 1600.
	 */
	protected Integer engineRPM = 0;
	protected Integer engineSpeed = 0;
	protected Long oilPressure = 0l;
	/**
	 * Temperatures here are the raw byte minus 40, so raw 0 gives -40 and raw 255 gives 215.
	 */
	protected Long oilTemperature = 0l;
	protected Long coolantTemperature = 0l;
	protected Long intakeTemperature = 0l;
	protected Long fuelTankTemperature = 0l;
	protected Long intercoolerTemperature = 0l;
	protected Long turboOilTemperature = 0l;
	protected Long transmissionOilTemperature = 0l;
	protected Long dtcNo = 0l;
	protected Double ambientTemperature = 0.0d;
	protected Double engineOdometer = 0.0d;
	protected Long engineLoad = 0L;
	protected Double oilLevelPercent = 0.0d;
	protected Double coolantLevelPercent = 0.0d;
	protected Double fuelLevelPercent = 0.0d;
	protected Double fuelLevel2Percent = 0.0d;
	protected Double defLevelPercent = 0.0d;
	protected Double engineFuelRate = 0.0d;
	protected Double engineFuelEconomy = 0.0d;
	protected Double ambientPressure = 0.0d;
	protected Double totalEngineHours = 0.0d;
	protected Double totalEngineIdleTime = 0.0d;
	protected Double totalPtoTime = 0.0d;
	protected Double totalEngineIdleFuel = 0.0d;
	protected Double totalFuelUsed = 0.0d;
	protected String VIN = "n/a";
	/**
	 * Bits 16 and 17 of the 32-bit value, so 0 to 3.
	 */
	protected Long brakePedal = 0L;
	protected Double intakePressure = 0.0d;
	/**
	 * Top byte of the same 32-bit value minus 125, so raw 200 gives 75.
	 */
	protected Double retarderPercent = 0.0d;

    VirtualDashboard() {
    }
    public void refresh(){
    }

	/**
	 * Chained assignment gives every field in a group the same zero object; because the wrapper is
	 * immutable and each update replaces the reference, the fields never affect one another.
	 */
	protected void reset() {
		computedEngineHours = computedOdometer = engineSpeed = engineRPM = seatBelt = gear = bus = 0;
		intercoolerTemperature = fuelTankTemperature = intakeTemperature = coolantTemperature = oilTemperature = oilPressure = 0l;
		brakePedal = engineLoad = dtcNo = transmissionOilTemperature = turboOilTemperature = 0l;
		retarderPercent = defLevelPercent = fuelLevel2Percent = fuelLevelPercent = coolantLevelPercent = oilLevelPercent = engineOdometer = ambientTemperature = 0.0d;
		ambientPressure = totalEngineIdleTime = totalEngineHours = intakePressure = engineFuelEconomy = engineFuelRate = 0.0d;
		VIN = "n/a";
		totalFuelUsed = totalEngineIdleFuel = totalPtoTime = 0.0d;

		stats.clear();
	}

	/**
	 * The first update of an id stores a new ParamStat; later ones refresh the time and add one,
	 * so three gear updates leave key 1 with count 3.
	 */
	protected void updateStat(int paramId) {
		if (stats.containsKey(paramId)) {
			stats.get(paramId).lastUpdated = new Date();
			stats.get(paramId).updateCount++;
		} else {
			stats.put(paramId, new ParamStat());
		}
	}

	/**
	 * Null for any id not updated since construction or the last reset.
	 */
	public ParamStat getStat(int pId) {
		if (stats.containsKey(pId))
			return stats.get(pId);

		return null;
	}

	public Snapshot get() {
		Snapshot ds = new Snapshot();

		ds.bus = this.bus;
		ds.computedOdometer = this.computedOdometer;
		ds.computedEngineHours = this.computedEngineHours;

		ds.gear = this.gear;
		ds.seatBelt = this.seatBelt;

		ds.brakePedal = this.brakePedal;
		ds.retarderPercent = this.retarderPercent;

		ds.engineRPM = this.engineRPM;
		ds.engineSpeed = this.engineSpeed;
		ds.oilPressure = this.oilPressure;
		ds.oilTemperature = this.oilTemperature;
		ds.coolantTemperature = this.coolantTemperature;
		ds.intakeTemperature = this.intakeTemperature;
		ds.intakePressure = this.intakePressure;
		ds.fuelTankTemperature = this.fuelTankTemperature;
		ds.intercoolerTemperature = this.intercoolerTemperature;
		ds.turboOilTemperature = this.turboOilTemperature;
		ds.transmissionOilTemperature = this.transmissionOilTemperature;
		ds.dtcNo = this.dtcNo;
		ds.ambientTemperature = this.ambientTemperature;
		ds.engineOdometer = this.engineOdometer;
		ds.engineLoad = this.engineLoad;
		ds.oilLevelPercent = this.oilLevelPercent;
		ds.coolantLevelPercent = this.coolantLevelPercent;
		ds.fuelLevelPercent = this.fuelLevelPercent;
		ds.fuelLevel2Percent = this.fuelLevel2Percent;
		ds.defLevelPercent = this.defLevelPercent;
		ds.engineFuelRate = this.engineFuelRate;
		ds.engineFuelEconomy = this.engineFuelEconomy;
		ds.ambientPressure = this.ambientPressure;
		ds.totalEngineHours = this.totalEngineHours;
		ds.totalEngineIdleTime = this.totalEngineIdleTime;
		ds.totalPtoTime = this.totalPtoTime;
		ds.totalEngineIdleFuel = this.totalEngineIdleFuel;
		ds.totalFuelUsed = this.totalFuelUsed;
		ds.VIN = new String(this.VIN);

		return ds;
	}
}
