/*
 * Implements GammaPixInterface by forwarding each call, with its arguments unchanged, to one
 * native method of a held native-binding object, and returns that method's result as is. The only
 * state is that object, created in the constructor. Creating it first initializes its class, whose
 * static block loads the GammaPixB native library, so a load failure surfaces as an
 * UnsatisfiedLinkError from the constructor or from getVersion. No code here checks or translates
 * the int codes: callers decode them with GammaPixError, or wrap this class in
 * GammaPixInterfaceLogger to have them logged.
 */
package com.alteno.gammapix;

public class GammaPixLibrary implements GammaPixInterface {

    /**
     * Final and assigned once, so each GammaPixLibrary keeps exactly one native-binding object for
     * its whole lifetime, including after Destroy.
     */
    private final GammaPixLibraryObfuscated mGammaPixLibrary;

    public GammaPixLibrary(String libraryFilesPath) {
        // libraryFilesPath is passed straight to the native-binding constructor. The Java side
        // does no null or existence check on it.
        mGammaPixLibrary = new GammaPixLibraryObfuscated(libraryFilesPath);
    }

    /**
     * Static, so it can be called before any instance exists. Doing so still loads the native
     * library through the bound class's static initializer.
     */
    public static String getVersion() {
        return GammaPixLibraryObfuscated.p();
    }

    @Override
    public void Destroy() {
        // After Destroy, the field still refers to the same native-binding object, and nothing
        // here stops later calls from reaching it.
        mGammaPixLibrary.x();
    }

    @Override
    public int getActionRequests() {
        return mGammaPixLibrary.c();
    }

    @Override
    public int clearActionRequests(int filter) {
        return mGammaPixLibrary.v(filter);
    }

    @Override
    public int setActionRequests(int actionRequest) {
        return mGammaPixLibrary.b(actionRequest);
    }

    @Override
    public int getWidth() {
        return mGammaPixLibrary.n();
    }

    @Override
    public int getHeight() {
        return mGammaPixLibrary.m();
    }

    @Override
    public int setOption(int option, boolean value) {
        // Each setOption overload goes to a different native entry, so the Java type of value
        // decides which native method receives it.
        return mGammaPixLibrary.a(option, value);
    }

    @Override
    public int setOption(int option, int value) {
        return mGammaPixLibrary.s(option, value);
    }

    @Override
    public int setOption(int option, float value) {
        return mGammaPixLibrary.d(option, value);
    }

    @Override
    public int setOption(int option, String value) {
        return mGammaPixLibrary.f(option, value);
    }

    @Override
    public int initialize(String optionsFilePath) {
        return mGammaPixLibrary.g(optionsFilePath);
    }

    @Override
    public int remainingNumberOfStages() {
        return mGammaPixLibrary.h();
    }

    @Override
    public int initializeStage() {
        return mGammaPixLibrary.j();
    }

    @Override
    public int numberOfFrames() {
        return mGammaPixLibrary.k();
    }

    @Override
    public int readBackground() {
        return mGammaPixLibrary.l();
    }

    @Override
    public int process(int[] monochromeRGBA, int width) {
        // The int[] and byte[] frame overloads likewise reach separate native entries. Both pass
        // the array reference and width straight through, with no size check here.
        return mGammaPixLibrary.q(monochromeRGBA, width);
    }

    @Override
    public int process(byte[] yuv, int width) {
        return mGammaPixLibrary.w(yuv, width);
    }

    @Override
    public int completeAnalysis() {
        return mGammaPixLibrary.e();
    }

    @Override
    public String getLicenseUrl() {
        return mGammaPixLibrary.r();
    }

    @Override
    public long getLicenseExpiry() {
        return mGammaPixLibrary.t();
    }

    @Override
    public int storeBackground() {
        return mGammaPixLibrary.y();
    }

    @Override
    public int saveStats() {
        return mGammaPixLibrary.mm();
    }

    @Override
    public int getStatus() {
        return mGammaPixLibrary.u();
    }

    @Override
    public int clearStatus() {
        return mGammaPixLibrary.i();
    }

    @Override
    public int getLicenseError() {
        return mGammaPixLibrary.o();
    }

    @Override
    public String getResults() {
        return mGammaPixLibrary.aa();
    }

    @Override
    public String fileRead(String filePath) {
        return mGammaPixLibrary.bb(filePath);
    }

    @Override
    public boolean fileWrite(String filePath) {
        return mGammaPixLibrary.cc(filePath);
    }

    @Override
    public String updateRegistration(String updateFolderPath,
                                     String productId, String deviceId, int[] platformIds) {
        return mGammaPixLibrary.dd(updateFolderPath,
                productId, deviceId, platformIds);
    }

    @Override
    public String updateResults(String updateDefinitionsFilePath,
                                String productId, String deviceId) {
        return mGammaPixLibrary.ee(updateDefinitionsFilePath,
                productId, deviceId);
    }

    @Override
    public boolean isAvailable(int gammaPixOption) {
        return mGammaPixLibrary.ff(gammaPixOption);
    }

    @Override
    public int throwError(int errorValue) {
        return mGammaPixLibrary.gg(errorValue);
    }

    @Override
    public int triggerResult(float rateMean, float rateStdDev, boolean patientPresent) {
        return mGammaPixLibrary.hh(rateMean, rateStdDev, patientPresent);
    }

    @Override
    public int triggerFailure(int errorValue) {
        return mGammaPixLibrary.ii(errorValue);
    }

    @Override
    public String getReflectionData() {
        return mGammaPixLibrary.kk();
    }

    @Override
    public void clearReflectionData() {
        mGammaPixLibrary.ll();
    }
}
