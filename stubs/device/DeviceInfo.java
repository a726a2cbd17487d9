package device;

/**
 * 替身：代替引擎调用的手机无线信息库（网络、信号、小区信息），只返回 "--" 之类的固定值。
 * Stand-in for the phone radio-information library; it reads no radio, it returns plain values.
 */
public class DeviceInfo {

	public static void collect(int a, int b, int c, int d, int e, String ipAddr) {
	}

	public static String getNetworkInfo() {
		return "--";
	}

	public static String getSignalInfo() {
		return "--";
	}

	public static String getCellInfo() {
		return "--";
	}
}
