/*
 * Checks the PosUtil calls that depend on the terminal model or on device files, using a folder
 * named by the POSUTIL_DEVICE environment variable as the device. model writes ro.internal.model
 * into that folder's build.prop, and write and read touch files under it, such as sys/class/gpio.
 * Before each test, freshDevice resets the shadow and empties the folder, so a model or file never
 * carries over. Tests then compare the recorded native calls and the file contents.
 */
package com.common.pos.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model and the device files live in the device folder that the getprop and su stand-ins use. */
@RunWith(RobolectricTestRunner.class)
public class PosUtilShellTest {

	/**
	 * With the variable unset, new File(null) throws during class setup and every test fails.
	 */
	private static final Path DEVICE = new File(System.getenv("POSUTIL_DEVICE")).toPath();

	@Before
	public void freshDevice() throws IOException {
		ShadowPosUtil.reset();
		try (Stream<Path> files = Files.walk(DEVICE)) {
			// Reverse order puts deeper paths before their parents, so files are deleted before
			// their folders; the root itself is kept.
			files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(DEVICE)).forEach(f -> f.toFile().delete());
		}
	}

	private static void model(String model) throws IOException {
		write("build.prop", "ro.build.id=1\nro.internal.model=" + model + "\n");
	}

	private static void write(String path, String text) throws IOException {
		Path file = DEVICE.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
	}

	private static String read(String path) throws IOException {
		// trim drops the trailing newline, so a value written as "1\n" compares as "1".
		return new String(Files.readAllBytes(DEVICE.resolve(path))).trim();
	}

	private static void assertCalls(String... expected) {
		assertEquals(Arrays.asList(expected), ShadowPosUtil.calls);
	}

	@Test
	public void relayFollowsTheModel() throws IOException {
		// The model is read again on each call: TPS967 is expected to route to
		// setRelayPower2TPS967, and TPS950 to setRelayPower2RK.
		model("TPS967");
		PosUtil.setRelayPower1(1);
		model("TPS950");
		PosUtil.setRelayPower1(0);
		assertCalls("setRelayPower2TPS967(1)", "setRelayPower2RK(0)");
	}

	@Test
	public void cameraPowerFollowsKeyAndModel() throws IOException {
		model("TPS401B");
		// For TPS401B, key 0 is expected to become resetCameraIPC(1); for TPS950, key 0 goes to
		// setCameraPowerJNI and key 1 to setIRCameraPower; key 2 gives -1 with no call.
		assertEquals(0, PosUtil.setCameraPower(0, 1));
		model("TPS950");
		PosUtil.setCameraPower(0, 0);
		PosUtil.setCameraPower(1, 1);
		assertCalls("resetCameraIPC(1)", "setCameraPowerJNI(0)", "setIRCameraPower(1)");
		ShadowPosUtil.calls.clear();
		assertEquals(-1, PosUtil.setCameraPower(2, 1));
		assertCalls();
	}

	@Test
	public void ledLightIsSetByModel() throws IOException {
		model("TPS980P");
		// The value is expected to go down as text with its length: 200 on TPS980P gives type 1,
		// "200", 3, and 0 on TPS950 gives type 0, "0", 1.
		assertEquals(0, PosUtil.setLedLight(200));
		model("TPS950");
		PosUtil.setLedLight(0);
		assertCalls("setLedLightJNI(1, 200, 3)", "setLedLightJNI(0, 0, 1)");
		ShadowPosUtil.calls.clear();

		// TPS465 and TPS985 are expected to write the brightness files instead of calling the
		// device; 256 and -1 leave the file at 128.
		write("sys/class/backlight/rk28_bl_sub/brightness", "0");
		write("sys/class/backlight/led-brightness/brightness", "0");
		model("TPS465");
		assertEquals(-1, PosUtil.setLedLight(128));
		assertEquals("128", read("sys/class/backlight/rk28_bl_sub/brightness"));
		assertEquals(-1, PosUtil.setLedLight(256));
		assertEquals(-1, PosUtil.setLedLight(-1));
		assertEquals("128", read("sys/class/backlight/rk28_bl_sub/brightness"));
		model("TPS985");
		assertEquals(-1, PosUtil.setLedLight(255));
		assertEquals("255", read("sys/class/backlight/led-brightness/brightness"));
		assertCalls();
	}

	@Test
	public void ledLightIsReadByModel() throws IOException {
		ShadowPosUtil.reading = 77;
		model("TPS980P");
		// Both native models pass the reading of 77 straight through, asking for type 1 on TPS980P
		// and type 0 on TPS950.
		assertEquals(77, PosUtil.getLedLight());
		model("TPS950");
		assertEquals(77, PosUtil.getLedLight());
		assertCalls("getLedLightJNI(1)", "getLedLightJNI(0)");

		model("TPS465");
		// On file-based models, a missing file or text that is not a number gives -1, while "42\n"
		// reads as 42.
		assertEquals(-1, PosUtil.getLedLight());
		write("sys/class/backlight/rk28_bl_sub/brightness", "42\n");
		assertEquals(42, PosUtil.getLedLight());
		model("TPS985");
		write("sys/class/backlight/led-brightness/brightness", "bright\n");
		assertEquals(-1, PosUtil.getLedLight());
	}

	@Test
	public void statusComesFromGpioAndDoorFiles() throws IOException {
		write("sys/class/gpio/gpio153/value", "1\n");
		write("sys/class/gpio/gpio84/value", "0\n");
		// Type 1 reads gpio153 and type 4 reads gpio84, after setting each pin's direction to in;
		// export ends up holding the last pin, 84.
		assertEquals("1", PosUtil.getStatus985(1));
		assertEquals("in", read("sys/class/gpio/gpio153/direction"));
		assertEquals("0", PosUtil.getStatus985(4));
		assertEquals("in", read("sys/class/gpio/gpio84/direction"));
		assertEquals("84", read("sys/class/gpio/export"));

		// Type 2 takes only the first line of door_status; type 3 reads door_open and gives null
		// until that file exists; type 5 gives null.
		write("sys/class/telpoio/door_status", "1\nclosed\n");
		assertEquals("1", PosUtil.getStatus985(2));
		assertNull(PosUtil.getStatus985(3));
		write("sys/class/telpoio/door_open", "0\n");
		assertEquals("0", PosUtil.getStatus985(3));
		assertNull(PosUtil.getStatus985(5));
	}

	@Test
	public void microwaveSensorPowerDrivesGpio144() throws IOException {
		// With the gpio144 folder present, 1 exports the pin, sets it to out and drives it to 1,
		// while 2 drives it to 0.
		Files.createDirectories(DEVICE.resolve("sys/class/gpio/gpio144"));
		PosUtil.microwavePowerControl(1);
		assertEquals("144", read("sys/class/gpio/export"));
		assertEquals("out", read("sys/class/gpio/gpio144/direction"));
		assertEquals("1", read("sys/class/gpio/gpio144/value"));
		PosUtil.microwavePowerControl(2);
		assertEquals("0", read("sys/class/gpio/gpio144/value"));
	}
}
