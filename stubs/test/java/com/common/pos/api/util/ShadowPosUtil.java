// Stand-in for libposutil, the terminal's own native library (the device), as a Robolectric shadow
// of PosUtil's native methods. Each records its call with its arguments in calls; a switch answers
// 0, a reading answers what a test put in reading; decodeRead hands on the barcode a test put in
// barcode, or else returns readError; vendor storage is kept in memory, by location.
package com.common.pos.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces PosUtil's native methods with static Java bodies whose effects land in shared static
 * fields, so they persist from one test to the next until reset runs. Every method goes through
 * call, which logs a string such as setColorLed(1, 2), with the arguments joined by a comma and a
 * space. The getters then return the single reading value, whatever their argument. decodeRead
 * copies barcode into the start of the caller's buffer and returns its length, and a second write
 * to one storage location replaces the first.
 */
@Implements(PosUtil.class)
public class ShadowPosUtil {

	public static final List<String> calls = new ArrayList<>();
	public static int reading;
	public static byte[] barcode;
	public static int readError = -2;
	private static final Map<Integer, String> storage = new HashMap<>();

	/** Forgets all calls, readings and storage, as a device that was just switched on. */
	public static void reset() {
		calls.clear();
		reading = 0;
		barcode = null;
		readError = -2;
		storage.clear();
	}

	private static int call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		calls.add(sb.append(')').toString());
		return 0;
	}

	private static int read(String name, Object... args) {
		call(name, args);
		return reading;
	}

	@Implementation protected static int setLanPower(int v) { return call("setLanPower", v); }
	@Implementation protected static int setLedPower(int v) { return call("setLedPower", v); }
	@Implementation protected static int setOTGPower(int v) { return call("setOTGPower", v); }
	@Implementation protected static int setSimRest(int v) { return call("setSimRest", v); }
	@Implementation protected static int setLedBright(int v) { return call("setLedBright", v); }
	@Implementation protected static int setColorLed(int on, int color) { return call("setColorLed", on, color); }
	@Implementation protected static int setLedLightJNI(int type, String value, int len) { return call("setLedLightJNI", type, value, len); }
	@Implementation protected static int getLedLightJNI(int type) { return read("getLedLightJNI", type); }
	@Implementation protected static int TPS988SetColorLedPower(int logo, int laser) { return call("TPS988SetColorLedPower", logo, laser); }
	@Implementation protected static int setMoneyBoxPower(int v) { return call("setMoneyBoxPower", v); }
	@Implementation protected static int setIRLed(int v) { return call("setIRLed", v); }
	@Implementation protected static int setSimPowerKey(int v) { return call("setSimPowerKey", v); }
	@Implementation protected static int setSimPower(int v) { return call("setSimPower", v); }
	@Implementation protected static int setMsrPower(int v) { return call("setMsrPower", v); }
	@Implementation protected static int getMsrPower2() { return read("getMsrPower2"); }
	@Implementation protected static int setFlushLedPower(int v) { return call("setFlushLedPower", v); }
	@Implementation protected static int setIdcardPower(int v) { return call("setIdcardPower", v); }
	@Implementation protected static int setRs485StatusJNI(int v, int delay) { return call("setRs485StatusJNI", v, delay); }
	@Implementation protected static int setWGD0(int v) { return call("setWGD0", v); }
	@Implementation protected static int setWGD1(int v) { return call("setWGD1", v); }
	@Implementation protected static int getWg26Status(long bit64) { return read("getWg26Status", bit64); }
	@Implementation protected static int getWg32Status(long bit64) { return read("getWg32Status", bit64); }
	@Implementation protected static int getWg34Status(long bit64) { return read("getWg34Status", bit64); }
	@Implementation protected static int setCameraPowerJNI(int v) { return call("setCameraPowerJNI", v); }
	@Implementation protected static int setRelayPower(int v) { return call("setRelayPower", v); }
	@Implementation protected static int setRelayPower2Qualcomm(int v) { return call("setRelayPower2Qualcomm", v); }
	@Implementation protected static int setRelayPower2RK(int v) { return call("setRelayPower2RK", v); }
	@Implementation protected static int setRelayPower2TPS967(int v) { return call("setRelayPower2TPS967", v); }
	@Implementation protected static int setEMC(int v) { return call("setEMC", v); }
	@Implementation protected static int getBellStatus() { return read("getBellStatus"); }
	@Implementation protected static int getPriximitySensorStatus(int type) { return read("getPriximitySensorStatus", type); }
	@Implementation protected static int setIRCameraPower(int v) { return call("setIRCameraPower", v); }
	@Implementation protected static int resetCameraIPC(int v) { return call("resetCameraIPC", v); }

	@Implementation
	protected static int specialWG(String data, int len, int width, int interval) {
		return call("specialWG", data, len, width, interval);
	}

	@Implementation
	protected static int decodeRead(int timeout, byte[] buffer) {
		call("decodeRead", timeout);
		if (barcode == null) {
			return readError;
		}
		System.arraycopy(barcode, 0, buffer, 0, barcode.length);
		return barcode.length;
	}

	@Implementation
	protected static int writeVendorStorage(String data, int len, int location) {
		storage.put(location, data);
		return call("writeVendorStorage", data, len, location);
	}

	@Implementation
	protected static String readVendorStorage(int location) {
		call("readVendorStorage", location);
		return storage.get(location);
	}
}
