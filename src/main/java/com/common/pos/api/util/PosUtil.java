/*
 * Exposes device hardware controls, and most of them are static native calls into the "posutil"
 * library that the static initializer loads. Most static methods are synchronized on the class, so
 * these hardware calls run one at a time. Several wrappers run "getprop ro.internal.model" through
 * ShellUtils on every call and use the result to choose a native variant, a sysfs path or a
 * separate camera call. Instance state serves two features. One is a Wiegand broadcast receiver
 * that passes byte arrays to a listener. The other is an IR-adjust session that opens a serial
 * port, starts a reader thread, sends a command after a delay and reports parsed reply frames
 * through a callback.
 */
package com.common.pos.api.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.telpo.tps550.api.serial.Serial;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PosUtil {

	/**
	 * Left null by the no-arg constructor; only the Wiegand register and unregister methods read
	 * it.
	 */
	private Context mContext;// 上下文

	public PosUtil() {
	}

	public PosUtil(Context context) {
		mContext = context;
	}

	//获取wiegand监听
	public void getWiegandInput(WiegandInputListener wiegand) {
		// The receiver reads this field each time a broadcast arrives, so it can be set before or
		// after registration, and setting null silences delivery.
		wiegandInputListener = wiegand;
	}
	
	public static synchronized native int setLanPower(int bPoweron); //PoE供电控制
	
	/**
	 * LED照明灯
	 * @param value 0或1
	 * @return
	 */
	public static synchronized native int setLedPower(int value);
	/**
	 * 
	 * @param value 1或2
	 * @return
	 */
	public static synchronized native int setOTGPower(int value);
	/**
	 * 
	 * @param value 1或2
	 * @return
	 */
	public static synchronized native int setSimRest(int value);
	/**
	 * 
	 * @param value 1或2
	 * @return
	 */
	public static synchronized native int setLedBright(int value);

	public static synchronized native int setColorLed(int on, int color);

	/**
	 * backlight brightness control
	 */
	@Deprecated
	private static synchronized native int setBackLightJNI(int type, String value, int len);

	/**
	 * Values outside 0..255 return -1 without touching hardware. The value goes to native code as
	 * decimal text plus its length, so 128 becomes "128" with length 3, and type 1 is used only
	 * for two model strings.
	 */
	private static synchronized int setBackLight(int value) {
		if (value >= 0 && value <= 255) {
			String valueStr = value + "";
			String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
			if("TPS980P".equals(info)||"TPS985".equals(info)) {
			    return setBackLightJNI(1, valueStr, valueStr.length());
			} else {
			    return setBackLightJNI(0, valueStr, valueStr.length());
				}
		} else {
		return -1;
		}
	}

	private static synchronized native int setLedLightJNI(int type, String value, int len);

	public static synchronized int setLedLight(int value) {
		if (value >= 0 && value <= 255) {
			String valueStr = value + "";
			String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
			if("TPS980P".equals(info)) {
			    return setLedLightJNI(1, valueStr, valueStr.length());
			}else if("TPS465".equals(info)||"TPS467".equals(info)||"TPS468".equals(info)||"TPS469".equals(info)) {
			    ShellUtils.execCommand("echo "+value+" > /sys/class/backlight/rk28_bl_sub/brightness",true);
			}else if("TPS985".equals(info)){
			    ShellUtils.execCommand("echo "+value+" > /sys/class/backlight/led-brightness/brightness",true);
			}else {
			    return setLedLightJNI(0, valueStr, valueStr.length());
				}
		} 
		return -1;
	}

	/**
	 * backlight power control
	 * @return int 0 - 255, other invalid
	 */
	@Deprecated
	private static synchronized native int getBackLightJNI(int type);

	/**
	 * Uses the same model test as setBackLight, so a read uses the same native type as the
	 * matching write.
	 */
	private static synchronized int getBackLight() {
		String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
		if("TPS980P".equals(info)||"TPS985".equals(info)) {
		    return getBackLightJNI(1);
		} else {
		    return getBackLightJNI(0);
			}
	}

	private static synchronized native int getLedLightJNI(int type);

	/**
	 * The sysfs branches parse the shell output with Integer.valueOf, and any exception there,
	 * such as non-numeric output, returns -1.
	 */
	public static synchronized int getLedLight() {
		String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
		if("TPS980P".equals(info)) {
		    return getLedLightJNI(1);
		}else if("TPS465".equals(info)||"TPS467".equals(info)||"TPS468".equals(info)||"TPS469".equals(info)) {
		    try {
			return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/rk28_bl_sub/brightness",true).successMsg);
		    } catch (Exception e) {
		    e.printStackTrace();
		    return -1;
			}
		}else if("TPS985".equals(info)) {
		    try {
			return Integer.valueOf(ShellUtils.execCommand("cat /sys/class/backlight/led-brightness/brightness",true).successMsg);
		    } catch (Exception e) {
		    e.printStackTrace();
		    return -1;
		}
		}else {
		return getLedLightJNI(0);
			}
	}

	public static synchronized native int TPS988SetColorLedPower(int logo, int laser);

	public static synchronized native int setMoneyBoxPower(int status);

	public static synchronized native int setIRLed(int status);

	public static synchronized native int setSimPowerKey(int status);

	public static synchronized native int setSimPower(int value);

	public static synchronized native int setMsrPower(int bPoweron);

	public static synchronized native int getMsrPower2();

	public static synchronized native int setFlushLedPower(int bPoweron);

	/**
	 * 启动系统读卡
	 * 
	 * @return 0 : 成功启动设备
	 * ~0 ：启动失败
	 */
	public static synchronized native int setIdcardPower(int value);
	
	/**
	 * Types 1 and 4 export a GPIO, set it as input and read its value as root on every call. Types
	 * 2 and 3 return the first line of a status file, or null if it cannot be read. Any other type
	 * returns null.
	 */
	public static synchronized String getStatus985(int type) {
		if (type == 1) { 
			ShellUtils.execCommand("echo 153 > /sys/class/gpio/export", true);
			ShellUtils.execCommand("echo in > /sys/class/gpio/gpio153/direction", true);
			return ShellUtils.execCommand("cat /sys/class/gpio/gpio153/value", true).successMsg;

		} else if (type == 2||type==3) {
			FileReader fr = null;
			BufferedReader br = null;
			String status = null;
			try {
				if (type == 2) {
					fr = new FileReader("sys/class/telpoio/door_status");
				} else if(type==3) {
					fr = new FileReader("sys/class/telpoio/door_open");
				}
				br = new BufferedReader(fr);
				status = br.readLine();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return status;
		} else if (type == 4) { 
			ShellUtils.execCommand("echo 84 > /sys/class/gpio/export", true);
			ShellUtils.execCommand("echo in > /sys/class/gpio/gpio84/direction", true);
			return ShellUtils.execCommand("cat /sys/class/gpio/gpio84/value", true).successMsg;

		}
		return null;
	}
	
	/**
	 * The GPIO is exported and set as an output on every call; 1 drives it to 1, and any other
	 * value writes 0.
	 */
	public static synchronized void microwavePowerControl(int value) {
		    ShellUtils.execCommand("echo 144 > /sys/class/gpio/export", true);
			ShellUtils.execCommand("echo out > /sys/class/gpio/gpio144/direction", true);
			if(value==1) {
				ShellUtils.execCommand("echo 1 > /sys/class/gpio/gpio144/value", true);
			}else {
				ShellUtils.execCommand("echo 0 > /sys/class/gpio/gpio144/value", true);
			}
		}
	

	//发送485调用
	public static synchronized int setRs485Status(int bPoweron) {
		// Same as the two-argument form with send_delay 100, which reaches native code as 100000.
		return setRs485StatusJNI(bPoweron, 100 * 1000);
	}

	private static synchronized native int setRs485StatusJNI(int bPoweron, int send_delay);

	/**
	 * The delay is multiplied by 1000 before the native call, so 5 is passed as 5000. Inputs above
	 * 2147483 overflow the int product.
	 */
	public static synchronized int setRs485Status(int bPoweron, int send_delay) {
		return setRs485StatusJNI(bPoweron, send_delay * 1000);
	}

	public static synchronized native int setWGD0(int bPoweron);

	public static synchronized native int setWGD1(int bPoweron);

	//wiegand
	private WiegandInputListener wiegandInputListener = null;
	/**
	 * The filter and the receiver are both non-null only while a registration is active.
	 */
	private IntentFilter mIntentFilter = null;
	private WiegandInputReceiver wiegandInputReceiver = null;// 广播接收者

	//初始化广播
	public void registerBroadcastWiegandInput() {
		// Needs the Context constructor, since mContext is used here. The guard stops a second
		// registration while a receiver is active. Only senders that hold the permission, such as
		// the system, are heard, so other apps cannot forge card reads.
		if (mIntentFilter == null || wiegandInputReceiver == null) {
			mIntentFilter = new IntentFilter("com.android.action.WIEGANDINPUT");
			wiegandInputReceiver = new WiegandInputReceiver();
			mContext.registerReceiver(wiegandInputReceiver, mIntentFilter, "com.common.pos.permission.WIEGANDINPUT", null);
		}
	}
	//销毁广播
	public void unRegisterBroadcastWiegandInput() {
		if (mIntentFilter != null && wiegandInputReceiver != null) {
			mContext.unregisterReceiver(wiegandInputReceiver);
			// Only the receiver is cleared, and that alone lets the next register call pass its
			// guard.
			wiegandInputReceiver = null;
		}
	}

	/**
	 * An inner class, not a static one, so onReceive can read the enclosing instance's current
	 * listener.
	 */
	private class WiegandInputReceiver extends BroadcastReceiver {

		// 广播接收者
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.android.action.WIEGANDINPUT")) {
				// A broadcast without a "data" byte array is dropped, and so is any broadcast that
				// arrives while no listener is set.
				byte[] data = intent.getExtras().getByteArray("data");
				if (data != null)
					if (wiegandInputListener!=null) wiegandInputListener.wiegandInput(data);
			}
		}
	}

	public interface WiegandInputListener{
		 void wiegandInput(byte[] data);
	}


	public static synchronized native int getWg26Status(long bit64);//返回是否是正确的输入  1 输入正确  0输入错误

	public static synchronized native int getWg32Status(long bit64);//返回是否是正确的输入  1 输入正确  0输入错误  

	public static synchronized native int getWg34Status(long bit64);//返回是否是正确的输入  1 输入正确  0输入错误  

	/**
	 * Key 0 goes to the model-dependent camera path, key 1 to the IR camera, and any other key
	 * returns -1.
	 */
	public static synchronized int setCameraPower(int key, int value) {
		if (key == 0) {
			return setCameraPower(value);
		} else if (key == 1) {
			return setIRCameraPower(value);
		} else {
			return -1;
		}
	}

	static {
		// Runs once, when the class is first initialized, before any native method can be called.
		// If the library cannot be found, the class fails to initialize.
		System.loadLibrary("posutil");
	}

	//用来检查机器型号,401调用另一个接口
	private static synchronized native int setCameraPowerJNI(int value);

	/**
	 * One model string is routed to resetCameraIPC, and every other model uses the native camera
	 * call.
	 */
	public static synchronized int setCameraPower(int value) {
		String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
		if("TPS401B".equals(info)) {
		    return resetCameraIPC(value);
		}else {
		    return setCameraPowerJNI(value);
		}
	}

	public static synchronized native int setRelayPower(int value);

	public static synchronized native int setRelayPower2Qualcomm(int value);

	/**
	 *
	 * @param value
	 * @return
	 */
	public static synchronized int setRelayPower1(int value) {
		// The model string chooses between the two private native relay variants.
		String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
		if("TPS967".equals(info)) {
		    return setRelayPower2TPS967(value);
		}else {
		    return setRelayPower2RK(value);
		}
	}

	private static synchronized native int setRelayPower2RK(int value);

	private static synchronized native int setRelayPower2TPS967(int value);

	/**
	 * An alias that returns setEMC's result unchanged.
	 */
	public static synchronized int setBell(int bPoweron) {
		return setEMC(bPoweron);
	}

	public static synchronized native int setEMC(int bPoweron);

	/**
	 * Returns -2 when data is null, its length is outside 1..128, pulse_width is outside 1..500,
	 * pulse_interval is outside 1..5000, or any character is not '0' or '1'. For example, "0101"
	 * with 100 and 2000 passes and calls specialWG("0101", 4, 100, 2000).
	 */
	public static synchronized int sendSpecialWG(String data, int pulse_width, int pulse_interval) {//pulse_width --> us   // pulse_interval --> ms
		if (data == null) {
			return -2;
		}
		int data_len = data.length();
		if (data_len > 128 || data_len < 1 || pulse_width > 500 || pulse_width < 1 || pulse_interval > 5000
				|| pulse_interval < 1) {
			return -2;
		} else if (isBin(data) == false) {
			return -2;
		} else {
			return specialWG(data, data_len, pulse_width, pulse_interval);
		}
	}

	public static synchronized int sendSpecialWG(String data) {
		// Uses the defaults 100 and 2000, so any binary string of 1..128 characters is accepted.
		return sendSpecialWG(data, 100, 2000);
	}

	public static synchronized native int getBellStatus();//返回 0 是高，		1是低

	public static synchronized int getPriximitySensorStatus() {//返回 0 是远，		1是近
		return getPriximitySensorStatus(0);
	}

	public static synchronized native int getPriximitySensorStatus(int Type);//返回 0 是远，		1是近

	/**
	 * Forwards the type unchanged to the native overload.
	 */
	public static synchronized int getPriximitySensorStatus400b(int Type) {
		return getPriximitySensorStatus(Type);
	}

	public static synchronized native int setIRCameraPower(int value);

	/**
	 * 内部摄像机上电 400 RK3288
     * @param value 1或者0
     * @return
	 */
	public static synchronized native int resetCameraIPC(int value);

	private static synchronized native int specialWG(String data, int data_len, int pulse_width, int pulse_interval);

	/**
	 * An empty string returns true, but sendSpecialWG rejects empty input before it gets here.
	 */
	private static boolean isBin(String data) {
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == '1' || data.charAt(i) == '0') {
			} else {
				return false;
			}
		}
		return true;
	}

	private static synchronized native String readVendorStorage(int location);

	private static synchronized native int writeVendorStorage(String data, int len, int location);

	//barcode_scaner,timeout = ms
	public static synchronized String barcode_scaner(int timeout) throws Exception {
		// The native read fills up to this 2048-byte buffer and returns the byte count. -2 is
		// reported as a timeout, any other negative value as a read error, and a count of 0 yields
		// an empty string.
		byte[] buffer = new byte[2048];
		int len = decodeRead(timeout, buffer);
		if (len < 0) {
			if (len == -2) {
				throw new Exception("Read Timeout");
			} else {
				throw new Exception("Read Error");
			}
		} else {
			// Only the first len bytes are decoded, as UTF-8.
			return new String(buffer, 0, len, "UTF-8");
		}
	}

	private static native int decodeRead(int timeout, byte[] buffer);

	/**
	 * 根据地址读取配置
	 * 
	 * @param location
	 * @return null ：读取失败，或者不存在相应地址的配置信息。
	 * 非null ：读取成功
	 */
	public static synchronized String read_VendorStorage(int location) {
		// A native null is returned as is.
		String read_data = readVendorStorage(location);
		if (read_data == null) {
			return read_data;
		} else if (read_data.equals("null") || read_data.equals("NULL")) {
			return null;
		} else {
			// If any character lies above 127, the whole result becomes null, so only ASCII
			// content is returned.
			for (int i = 0; i < read_data.length(); i++) {
				int tmp = read_data.charAt(i);
				if (tmp < 0 || tmp > 127) {
					read_data = null;
					break;
				}
			}
			return read_data;
		}
	}

	/**
	 * 根据地址，写入配置内容，可以进行替换修改
	 * 
	 * @param data
	 * @param location
	 * @return 0 ：成功写入，
	 * 非0 ：写入失败
	 */
	public static synchronized int write_VendorStorage(String data, int location) {
		// A null value returns -1, and so does text whose encoding under the platform default
		// charset exceeds 512 bytes; neither reaches native code.
		if (data == null) {
			return -1;
		} else if (data.getBytes().length > 512) {
			return -1;
		} else {
			return writeVendorStorage(data, data.length(), location);
		}
	}

	/**
	 * Shared by startAdjustIR, stopAdjustIR and the reader thread; stopAdjustIR closes these and
	 * sets them back to null.
	 */
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private Serial serial = null;


	//Non-blocking processing of this call,
	//and then the asynchronous result is passed through the callback
	public void startAdjustIR(AdjustIrCallback callback,int time){
		// One model string selects /dev/ttyS4, and all others use /dev/ttyS0.
		String info =ShellUtils.execCommand("getprop ro.internal.model", false).successMsg;
		String device="";
		if("TPS455".equals(info)) {
			device="/dev/ttyS4";
		}else if("TPS980P".equals(info)){
			device="/dev/ttyS0";
		}else {
			device="/dev/ttyS0";
		}
		startAdjustIR(device,callback,time);
    }
	public void startAdjustIR(String device, AdjustIrCallback callback,int time) {
		try {
			// A callback is stored only if none is held, so a second start keeps the first
			// callback until stopAdjustIR clears it.
			if(this.callback==null)this.callback=callback;
			// The port is opened at 115200 baud only once. Later calls reuse the open streams and
			// the same reader thread, until stopAdjustIR releases them.
			if (serial == null) serial = new Serial(device, 115200, 0);
			if (mOutputStream == null)mOutputStream = serial.getOutputStream();
			if (mInputStream == null) mInputStream = serial.getInputStream();
			if (readThread==null){
				readThread = new ReadThread();
				readThread.start();
			}
			// A non-negative time starts a thread that sleeps that many milliseconds and then
			// writes the command bytes. A negative time opens the port without sending anything.
			// If stopAdjustIR runs during the sleep, the write fails and the exception is only
			// printed.
			if (time>=0){
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(time);
							mOutputStream.write(Utils.toBytes("53353541"));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    //停止链接串口，释放相关资源
	public void stopAdjustIR() {
		try {
            // Cleared first, so any frame parsed while teardown runs reports to no one.
            callback = null;
			if (readThread!=null) {readThread.interrupt();readThread=null;}
			if (mOutputStream != null) {mOutputStream.close();mOutputStream=null;}
			if (mInputStream != null) {mInputStream.close();mInputStream=null;}
			if (serial != null){serial.close();serial=null;}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public interface AdjustIrCallback{

		/**
		 * 发送数据后，正在校准返回的结果
		 */
        void adjusting();
		/**
		 * 发送数据后，校准成功返回的结果
		 */
		void adjustSuccess();

		/**
		 * 发送数据后，校准失败返回的结果
		 */
		void adjustFail();
	}
	private AdjustIrCallback callback;
	private ReadThread readThread;

	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Runs until interrupted or the stream ends. Each read takes at most 64 bytes and is
			// appended as hex text, so a frame may be split across several reads.
			while (isInterrupted()==false) {
				try {
					int bytes = 0;
					byte[] buffer = new byte[64];
					if (mInputStream!= null) {
						// If the stream is null, bytes stays 0, so an empty chunk is processed and
						// the loop goes on.
						bytes = mInputStream.read(buffer);
					}
					if (bytes < 0) break;// end of stream
					// Trims to the bytes actually read, so a 7-byte read becomes a 7-byte array
					// and 14 hex characters.
					buffer= Arrays.copyOfRange(buffer,0,bytes);
					// A chunk that holds any zero byte is discarded whole and never reaches the
					// buffer.
					if (isContainZero(buffer)==false){
						adjustIRBuffer.append(Utils.toHexString(buffer));
						// The full buffered text is rescanned after each appended chunk.
						checkResult(adjustIRBuffer.toString());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null and empty arrays both return false.
	 */
	private boolean isContainZero(byte[] temp) {
		if (temp!=null){
			for(int i=0;i<temp.length;i++){
				if(temp[i]==0){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Holds the hex text not yet consumed as a frame; only the reader thread touches it, through
	 * checkResult.
	 */
	private StringBuffer adjustIRBuffer = new StringBuffer();
	/**
	 * Scans the accumulated hex text for 14-character frames that start with "53" on a byte
	 * boundary, so a "53" at an odd offset, across two bytes, is skipped. A frame is only
	 * examined once all 14 characters have arrived; otherwise the loop stops and the partial text
	 * stays buffered for the next read.
	 */
	private void checkResult(String temp){
		if (temp==null)return;
		while (temp.contains("53")){
			int start=temp.indexOf("53");
			while (start%2==1) start=temp.indexOf("53",start+1);
			// When no even-offset "53" remains, indexOf returns -1, and -1 % 2 is -1 in Java, so
			// the inner loop stops and this test breaks. The frame also needs index start+13 to
			// exist: for text of length 20, a start of 6 passes, because 19 < 20.
			if (start<0 || start+13>= temp.length()) break;
			String sub=temp.substring(start,start+14);
			if ("53FF36FF36FF41".equals(sub)){
				Log.d("tagg","adjusting ...");
				if (callback!=null) callback.adjusting();
			}else if("53FF4FFF4BFF41".equals(sub)){
				Log.d("tagg","adjust success ...");
				if (callback!=null) callback.adjustSuccess();
			}else if("53FF4EFF4FFF41".equals(sub)){
				Log.d("tagg","adjust failed ...");
				if (callback!=null) callback.adjustFail();
			}
			// The buffer is replaced by the text after the frame. Anything before the frame, and
			// the frame itself, is dropped whether or not it matched one of the three known
			// frames, and the outer loop then scans the remainder.
			adjustIRBuffer.setLength(0);
			temp=temp.substring(start+14,temp.length());
			adjustIRBuffer.append(temp);
		}
	}
}
