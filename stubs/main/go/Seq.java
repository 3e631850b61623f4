// Stand-in for go.Seq, gomobile's runtime: touch() loads libgojni, which holds Lanvatia's natives
// (here the stand-in of stubs/native/lanvatia.c).
package go;

public abstract class Seq {
	static {
		System.loadLibrary("gojni");
	}

	private Seq() {
	}

	public static void touch() {
	}
}
