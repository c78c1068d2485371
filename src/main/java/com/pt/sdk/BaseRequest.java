package com.pt.sdk;

import androidx.annotation.NonNull;

/**
 * Request frame whose type is one of the three-letter codes below and whose parameters are
 * single-character keys.
 */
public class BaseRequest extends ControlFrame {
	/**
	 * Every request code starts with R; the matching response code in BaseResponse swaps it for S,
	 * as RIF to SIF.
	 */
	public static enum Type {
		DIAGS_START("RDS"),
		DIAGS_DUMP("RDD"),
		GET_DEV_INFO("RIF"),
		GET_VEH_INFO("RVI"),
		EVENT("REV"),
		GET_DEVICE("RGD"),
		SET_SYS_VAR("RSV"),
		GET_SYS_VAR("RGV"),
		FT_END("RFE"),
		SET_SPN("RSS"),
		SPN_DATA_EVENT("RSD"),
		FT_START("RFS"),
		GET_DTC("RDG"),
		CLEAR_DTC("RDC"),
		CLEAR_STORED_EVENTS("REC"),
		GET_STORED_EVENTS_COUNT("REN"),
		RETRIEVE_STORED_EVENTS("RER"),
		STORED_EVENTS("RES"),
		CONFIG_VDASH("RVD"),
		EVENT_VDASH("RVE");

		String mVal;

		Type(String type) {
			mVal = type;
		}

		public String value() {
			return mVal;
		}
	}

	/**
	 * Keys are case sensitive: "D" is the date and "d" is the SPN event data.
	 */
	public static enum Key {
		FILECMD("C"),//diags_file command (start/stop/emergency/manual)
		DATE("D"),//dd/mm/yyyy*
		EVENT("E"),//device's event id
		FN("F"),//firmware version
		GEOLOC("G"),
		ENG_HOURS("H"),//engine hours *
		FID("I"),//file id
		SEQ("N"),//file index
		ODO("O"),//odometer reading
		REQ_VERSION("Q"),//request version
		RPM("R"),//revs per min
		TIME("T"),//local HH:MM:SS
		VELO("V"),//velocity in kph
		SV_TAG("X"),//system's sysvar tag
		SV_VAL("Y"),//sysvars's value
		SIZE("Z"),//size in bytes
		ENGINE_AGE("a"),//hours/miles
		CAN_DATA("c"),
		SPN_EVENT_DATA("d"),
		VDASH_ENABLE("f"),//virtual dashboard (1/0)
		ENGINE_DATA("g"),//engine fe/fc
		LIVE_EVENT("l"),//revs<->gear(even 38,54))/aux/gear/cruise/clutch/brake/throttle 1/2 signals(even 44/46)
		SPN_EVENT_NUM("n"),
		OBD2("o"),//mil/dtc number
		PAYLOAD("p"),//payload
		SPN_EVENT_DEF("s"),
		fus("u");

		String mVal;

		Key(String type) {
			mVal = type;
		}

		public String value() {
			return mVal;
		}
	}

	public BaseRequest(@NonNull ControlFrame cf) {
		super(cf);
	}

	/**
	 * Every new request carries its version under "Q"; a frame built from an incoming ControlFrame
	 * keeps whatever keys it arrived with.
	 */
	protected BaseRequest(Type type, @NonNull Integer ver) {
		super(type.value());
		getKV().put(Key.REQ_VERSION.value(), ver.toString());
	}

	public String getValue(Key k) {
		return this.mParams.get(k.value());
	}

	public Boolean containsKey(Key k) {
		return this.mParams.containsKey(k.value());
	}

	/**
	 * A missing or empty "Q" reads as version 0; a non-numeric value throws NumberFormatException.
	 */
	public Integer getVersion() {
		String ver = getKV().get(Key.REQ_VERSION.value());
		if (ver != null && !ver.isEmpty()) {
			return Integer.valueOf(ver);
		} else {
			return 0;
		}
	}

	/**
	 * Dropping "Q" makes getVersion report 0 for this request.
	 */
	public BaseRequest enableLegacy() {
		//just remove, that means use default
		getKV().remove(Key.REQ_VERSION.value());
		return this;
	}
}
