/*
 * Both methods pass NO_WRAP to android.util.Base64, so encoded text never contains line breaks.
 */
package txke.tools;

/**
 * Base64 编解码，由 android.util.Base64 完成。不换行（NO_WRAP），因为结果要放进 HTTP 头。
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/**
	 * 输入不是合法的 Base64 时抛出 IllegalArgumentException。
	 */
	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
	}
}
