package com.alteno.gammapix;

// Native method names are bound by the GammaPixB library; each comment names the GammaPixInterface method it backs.
public class GammaPixLibraryObfuscated {

	/**
	 * The native side receives the files path before any other instance method can be called.
	 */
	public GammaPixLibraryObfuscated(String libraryFilesPath) {
		// Calling z here means every instance is set up natively as soon as it is constructed.
		z(libraryFilesPath);
	}

	// initializes the native library with the files path
	protected native void z(String libraryFilesPath);

	static {
		// This runs once, when the class first loads, before any native method (including the
		// static p()) is used. If the library cannot be found, UnsatisfiedLinkError is thrown and
		// the class is then unusable. Native linkage also depends on this class and package name,
		// so neither can be renamed freely.
		System.loadLibrary("GammaPixB");
	}

	// getVersion
	static public native String p();

	// Destroy
	public native void x();

	// getActionRequests
	public native int c();

	// clearActionRequests
	public native int v(int filter);

	// setActionRequests
	public native int b(int actionRequest);

	// getWidth
	public native int n();

	// getHeight
	public native int m();

	// configuration: setOption(boolean)
	public native int a(int option, boolean value);

	// setOption(int)
	public native int s(int option, int value);

	// setOption(float)
	public native int d(int option, float value);

	// setOption(String)
	public native int f(int option, String value);

	// initialize
	public native int g(String optionsFilePath);

	// remainingNumberOfStages
	public native int h();

	// initializeStage
	public native int j();

	// numberOfFrames
	public native int k();

	// readBackground
	public native int l();

	// process(int[])
	public native int q(int[] monochromeRGBA, int width);

	// process(byte[])
	public native int w(byte[] yuv, int width);

	// completeAnalysis
	public native int e();

	// getLicenseUrl
	public native String r();

	// getLicenseExpiry
	public native long t();

	// storeBackground
	public native int y();

	// saveStats
	public native int mm();

	// getStatus
	public native int u();

	// clearStatus
	public native int i();

	// getLicenseError
	public native int o();

	// getResults
	public native String aa();

	// fileRead
	public native String bb(String filePath);

	// fileWrite
	public native boolean cc(String filePath);

	// updateRegistration
	public native String dd(String updateFilesFolder,
			String productId, String deviceId, int[] platformIds);

	// updateResults
	public native String ee(String updateDefinitionsFilePath,
			String productId, String deviceId);

	// isAvailable
	public native boolean ff(int gammaPixOption);

	// throwError
	public native int gg(int errorValue);

	// triggerResult
	public native int hh(float rateMean,
			float rateStdDev, boolean patientPresent);

	// triggerFailure
	public native int ii(int errorValue);

	// getReflectionData
	public native String kk();

	// clearReflectionData
	public native void ll();
}
