package lanvatia;

import go.Seq;

public abstract class Lanvatia {
	static {
		// Seq must initialize first so the native library is loaded before the native _init call.
		Seq.touch();
		_init();
	}

	private Lanvatia() {
	} // uninstantiable

	// Empty; calling it makes sure the static initializer has run
	public static void touch() {
	}

	private static native void _init();

	public static native void start(java.lang.String configJson, long fd) throws Exception;

	public static native void startWithBypass(java.lang.String configJson, long fd, boolean safeDialerMode) throws Exception;

	public static native void stop();

	public static native boolean probe();

}
