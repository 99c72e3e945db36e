/*
 * Checks that PosUtil's device calls reach its native methods, replaced here by the ShadowPosUtil
 * shadow, with the expected names and arguments, and that the native answers come back. Each test
 * first resets the shadow. It then sets reading, barcode or readError to choose what the device
 * answers and compares the recorded calls in order. The last test sends the Wiegand input
 * broadcast through the Robolectric application and its main looper.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PosUtilDeviceTest {

	@Before
	public void switchOn() {
		// The shadow keeps its calls and storage in static fields, so they are cleared here to
		// stop one test's calls from showing up in the next.
		ShadowPosUtil.reset();
	}

	private static void assertCalls(String... expected) {
		// Compares the whole list in order, so an extra or missing native call fails too; called
		// with no arguments it checks that nothing reached the device.
		assertEquals(Arrays.asList(expected), ShadowPosUtil.calls);
	}

	@Test
	public void switchesReachTheDevice() {
		// The shadow answers 0 to every switch, so the sum stays 0 while PosUtil hands the native
		// answers straight back.
		int answers = PosUtil.setLanPower(1) + PosUtil.setLedPower(1) + PosUtil.setOTGPower(2)
				+ PosUtil.setSimRest(1) + PosUtil.setLedBright(2) + PosUtil.setColorLed(1, 3)
				+ PosUtil.TPS988SetColorLedPower(1, 0) + PosUtil.setMoneyBoxPower(1) + PosUtil.setIRLed(0)
				+ PosUtil.setSimPowerKey(1) + PosUtil.setSimPower(0) + PosUtil.setMsrPower(1)
				+ PosUtil.setFlushLedPower(1) + PosUtil.setIdcardPower(1) + PosUtil.setWGD0(1)
				+ PosUtil.setWGD1(0) + PosUtil.setRelayPower(1) + PosUtil.setRelayPower2Qualcomm(0)
				+ PosUtil.setIRCameraPower(1) + PosUtil.resetCameraIPC(0) + PosUtil.setEMC(1);
		assertEquals(0, answers);
		// Set only after the switches, so the one read call, getMsrPower2, answers 1 and shows the
		// value is passed through rather than fixed.
		ShadowPosUtil.reading = 1;
		assertEquals(1, PosUtil.getMsrPower2());
		assertCalls("setLanPower(1)", "setLedPower(1)", "setOTGPower(2)", "setSimRest(1)", "setLedBright(2)",
				"setColorLed(1, 3)", "TPS988SetColorLedPower(1, 0)", "setMoneyBoxPower(1)", "setIRLed(0)",
				"setSimPowerKey(1)", "setSimPower(0)", "setMsrPower(1)", "setFlushLedPower(1)", "setIdcardPower(1)",
				"setWGD0(1)", "setWGD1(0)", "setRelayPower(1)", "setRelayPower2Qualcomm(0)", "setIRCameraPower(1)",
				"resetCameraIPC(0)", "setEMC(1)", "getMsrPower2()");
	}

	@Test
	public void bellIsTheEmcLine() {
		ShadowPosUtil.reading = 1;
		// setBell is expected to go out as setEMC with the same value, while the bell state comes
		// from its own native read.
		assertEquals(0, PosUtil.setBell(1));
		assertEquals(1, PosUtil.getBellStatus());
		assertCalls("setEMC(1)", "getBellStatus()");
	}

	@Test
	public void rs485DelayIsSentInMicroseconds() {
		PosUtil.setRs485Status(1);
		PosUtil.setRs485Status(0, 20);
		// The one-argument form is expected to send 100000, and a delay of 20 becomes 20000, so
		// the delay argument is multiplied by 1000 on its way down.
		assertCalls("setRs485StatusJNI(1, 100000)", "setRs485StatusJNI(0, 20000)");
	}

	@Test
	public void wiegandFrameChecksAreTheDevicesAnswer() {
		ShadowPosUtil.reading = 1;
		// 0x2AAAAAA is recorded in decimal as 44739242; 1L << 33 (8589934592) shows that bits
		// above 32 reach the device unchanged.
		assertEquals(1, PosUtil.getWg26Status(0x2AAAAAAL));
		ShadowPosUtil.reading = 0;
		assertEquals(0, PosUtil.getWg32Status(5L) + PosUtil.getWg34Status(1L << 33));
		assertCalls("getWg26Status(44739242)", "getWg32Status(5)", "getWg34Status(8589934592)");
	}

	@Test
	public void wiegandOutputSendsValidFramesOnly() {
		// "0110" goes down with its length 4; the one-argument form is expected to fill in width
		// 100 and interval 2000; 128 digits at width 500 and interval 5000 is still accepted.
		assertEquals(0, PosUtil.sendSpecialWG("0110", 50, 10));
		assertEquals(0, PosUtil.sendSpecialWG("1"));
		String longest = new String(new char[128]).replace('\0', '1');
		assertEquals(0, PosUtil.sendSpecialWG(longest, 500, 5000));
		assertCalls("specialWG(0110, 4, 50, 10)", "specialWG(1, 1, 100, 2000)",
				"specialWG(" + longest + ", 128, 500, 5000)");
		ShadowPosUtil.calls.clear();
		// Each of these is expected to give -2 without any native call: null, empty, 129 digits, a
		// digit other than 0 or 1, a width of 0 or 501, or an interval of 0 or 5001.
		assertEquals(-2, PosUtil.sendSpecialWG(null));
		assertEquals(-2, PosUtil.sendSpecialWG(""));
		assertEquals(-2, PosUtil.sendSpecialWG(longest + "0"));
		assertEquals(-2, PosUtil.sendSpecialWG("0120"));
		assertEquals(-2, PosUtil.sendSpecialWG("01", 0, 10));
		assertEquals(-2, PosUtil.sendSpecialWG("01", 501, 10));
		assertEquals(-2, PosUtil.sendSpecialWG("01", 1, 0));
		assertEquals(-2, PosUtil.sendSpecialWG("01", 1, 5001));
		assertCalls();
	}

	@Test
	public void proximitySensorReadsItsType() {
		ShadowPosUtil.reading = 1;
		// The no-argument form is expected to read type 0, and the 400b variant passes its type to
		// the same native read.
		assertEquals(1, PosUtil.getPriximitySensorStatus());
		PosUtil.getPriximitySensorStatus(2);
		PosUtil.getPriximitySensorStatus400b(3);
		assertCalls("getPriximitySensorStatus(0)", "getPriximitySensorStatus(2)", "getPriximitySensorStatus(3)");
	}

	@Test
	public void barcodeIsDecodedAsUtf8() throws Exception {
		// The bytes include multi-byte UTF-8 characters, so the text only matches if PosUtil
		// decodes the returned length as UTF-8; decodeRead records only the timeout.
		ShadowPosUtil.barcode = "6901234567892 条码".getBytes("UTF-8");
		assertEquals("6901234567892 条码", PosUtil.barcode_scaner(3000));
		assertCalls("decodeRead(3000)");
	}

	@Test
	public void barcodeFailuresThrow() {
		// With no barcode the shadow returns readError, whose default of -2 is expected to surface
		// as "Read Timeout", while -1 surfaces as "Read Error".
		assertScanFails("Read Timeout");
		ShadowPosUtil.readError = -1;
		assertScanFails("Read Error");
	}

	private static void assertScanFails(String message) {
		try {
			PosUtil.barcode_scaner(100);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void vendorStorageKeepsDataByLocation() {
		assertEquals(0, PosUtil.write_VendorStorage("SN12345", 1));
		assertEquals(0, PosUtil.write_VendorStorage("mac=00:11:22", 2));
		assertEquals("SN12345", PosUtil.read_VendorStorage(1));
		assertEquals("mac=00:11:22", PosUtil.read_VendorStorage(2));
	}

	@Test
	public void vendorStorageRefusesAndHidesBadData() {
		// A null or 513-character string is expected to be refused with -1 before any native call.
		char[] big = new char[513];
		Arrays.fill(big, 'a');
		assertEquals(-1, PosUtil.write_VendorStorage(null, 1));
		assertEquals(-1, PosUtil.write_VendorStorage(new String(big), 1));
		assertCalls();
		// A location never written gives null from the shadow's map.
		assertNull(PosUtil.read_VendorStorage(3));
		PosUtil.write_VendorStorage("null", 4);
		PosUtil.write_VendorStorage("NULL", 5);
		PosUtil.write_VendorStorage("caf\u00e9", 6);
		// The text "null" or "NULL", and text with a non-ASCII character, are each expected to
		// read back as null.
		assertNull(PosUtil.read_VendorStorage(4));
		assertNull(PosUtil.read_VendorStorage(5));
		assertNull(PosUtil.read_VendorStorage(6));
	}

	@Test
	public void wiegandInputReachesTheListenerWhileRegistered() {
		List<byte[]> heard = new ArrayList<>();
		// The listener is handed over first; broadcasts are only heard between register and
		// unregister.
		PosUtil posUtil = new PosUtil(RuntimeEnvironment.getApplication());
		posUtil.getWiegandInput(heard::add);
		posUtil.registerBroadcastWiegandInput();
		byte[] card = {0x12, 0x34, 0x56};
		sendWiegand(card);
		// The application does not yet hold the permission, so the receiver is expected to require
		// it of senders, and the first broadcast is dropped.
		assertEquals("a sender without the permission is not heard", 0, heard.size());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.common.pos.permission.WIEGANDINPUT");
		sendWiegand(card);
		assertEquals(1, heard.size());
		assertArrayEquals(card, heard.get(0));

		// After unregistering, a broadcast is not heard, and registering again restores delivery.
		posUtil.unRegisterBroadcastWiegandInput();
		sendWiegand(card);
		assertEquals(1, heard.size());

		posUtil.registerBroadcastWiegandInput();
		sendWiegand(card);
		assertEquals(2, heard.size());
	}

	private static void sendWiegand(byte[] data) {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent("com.android.action.WIEGANDINPUT").putExtra("data", data));
		// Broadcast delivery is queued on the main looper, so it is run here before the caller
		// checks what was heard.
		ShadowLooper.idleMainLooper();
	}
}
