/*
 * Takes the engine-data hex string from a request or a response and turns it into bytes. A null or
 * empty value throws IllegalArgumentException.
 */
package com.pt.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class VirtualDashboardParam {
	// Engine report converted to byte []
	public final byte engReport[];

	public VirtualDashboardParam(@NonNull BaseRequest request) {
		String ed = request.getValue(BaseRequest.Key.ENGINE_DATA);

		if (TextUtils.isEmpty(ed))
			throw new IllegalArgumentException("no engine data found!");

		engReport = hs2hb(ed);
	}

	public VirtualDashboardParam(@NonNull BaseResponse response) {
		String ed = response.getValue(BaseResponse.Key.ENGINE_DATA);

		if (TextUtils.isEmpty(ed))
			throw new IllegalArgumentException("no engine data found!");

		engReport = hs2hb(ed);
	}

	/**
	 * Each pair of hex digits becomes one byte, so "1f80" gives 0x1f, 0x80. Non-hex pairs make
	 * parseInt throw, and an odd length makes the last substring throw.
	 */
	static protected byte[] hs2hb(String hs) {
		final byte[] out = new byte[hs.length() / 2];
		int k = 0;

		for (int i = 0; i < hs.length(); i += 2) {
			int h = Integer.parseInt(hs.substring(i, i + 2), 16);
			out[k++] = (byte) h;
		}

		return out;
	}
}
