package com.pt.sdk;

import androidx.annotation.NonNull;

/**
 * Response frame; a status under "S" is required, with SC_OK as 0 and SC_ERR as 1.
 */
public class BaseResponse extends ControlFrame{

	public static final int SC_OK=0;
	public static final int SC_ERR=1;

	public static enum Type{
		DIAGS_START("SDS"),
		DIAG_DUMP("SDD"),

		SIF("SIF"),//Sysinfo
		GET_VEH_INFO("SVI"),
		EVENT_ACK("SEV"),
		STORED_EVENT_ACK("SES"),
		CLEAR_STORED_EVENTS("SEC"),
		GET_STORED_EVENTS_COUNT("SEN"),
		RETRIEVE_STORED_EVENTS("SER"),
		SGS("SGS"),//get device info

		DEVICE_ANS("SGD"),//Response to get device

		SET_SYS_VAR("SSV"),
		GET_SYS_VAR("SGV"),
		FT_END("SFE"),
		FT_START("SFS"),
		SET_SPN("SSS"),
		SPN_DATA_EVENT("SSD"),//SPN event
		GET_DTC("SDG"),
		CLEAR_DTC("SDC"),
		CONFIG_VDASH("SVD"),
		EVENT_VDASH("SVE");

		String mVal;

		Type(String Response) {
			mVal = Response;
		}

		public String value() {
			return mVal;
		}
	}

	/**
	 * SPN_EVENT_NUM and EVENT_NUM both map to "n", so they read the same parameter.
	 */
	public static enum Key{
		BLE_VI("B"),//BLE FW VI
		DATE("D"),//dd/mm/yyyy*
		EVENT("E"),//EVENT
		FN("F"),//firmware version
		GEOLOC("G"),
		ENG_HOURS("H"),//engine hours *
		IMEI("I"),//IMEI
		SERIAL("L"),//serial number
		MAIN_VI("M"),//Main FW VI
		SEQ("N"),//file index (missing)
		ODO("O"),//odometer reading
		PRODUCT("P"),//product number
		RESP_VERSION("Q"),//response version
		RPM("R"),//revs per min
		STATUS("S"),//status code
		TIME("T"),//local HH:MM:SS
		UNIQUE_ID("U"),
		VELO("V"),//velocity in kph
		SV_TAG("X"),//system's sysvar tag
		SV_VAL("Y"),//sysvars's value
		SIZE("Z"),//size in bytes
		ENGINE_AGE("a"),//hours/miles
		VEHICLE_BUS("b"),//SAE/ISO/CAN
		DTC("e"),
		ENGINE_DATA("g"),//engine fe/fc
		EVENTS_COUNT("h"),
		LIVE_EVENT("l"),//revs<->gear(even 38,54))/aux/gear/cruise/clutch/brake/throttle 1/2 signals(even 44/46)
		SPN_EVENT_NUM("n"),
		EVENT_NUM("n"),
		OBD2("o"),
		VIN("v");

		String mVal;

		Key(String field) {
			mVal = field;
		}

		public String value() {
			return mVal;
		}
	}

	/**
	 * Status and version are stored as decimal strings, so a status of 1 becomes "1".
	 */
	protected BaseResponse(@NonNull Type type, @NonNull Integer status, @NonNull Integer ver) {
		super(type.value());
		this.mParams.put(Key.STATUS.value(), status.toString());
		this.mParams.put(Key.RESP_VERSION.value(), ver.toString());
	}

	/**
	 * Rejects a frame with no "S" key so that getStatus can always find a value.
	 */
	public BaseResponse(@NonNull ControlFrame cf) {
		super(cf);
		if (cf.getKV().get(Key.STATUS.value()) == null) {
			throw new IllegalArgumentException("Status code not found!");
		}
	}

	public String getValue(Key k) {
		return this.mParams.get(k.value());
	}

	/**
	 * Throws NumberFormatException if the stored status is empty or not a number.
	 */
	public Integer getStatus() {
		return Integer.valueOf(getValue(Key.STATUS));
	}

	/**
	 * A missing or empty "Q" reads as version 0.
	 */
	public Integer getVersion() {
		String ver = getKV().get(Key.RESP_VERSION.value());
		if (ver != null && !ver.isEmpty()) {
			return Integer.valueOf(ver);
		} else {
			return 0;
		}
	}

	public Boolean containsKey(Key k) {
		return this.mParams.containsKey(k.value());
	}

}
