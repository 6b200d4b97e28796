/*
 * Wraps another GammaPixInterface and forwards every call to it with the arguments unchanged,
 * writing a debug line to logcat for most calls after the wrapped call returns. Because the line
 * is written only after the delegate returns, an exception from the delegate propagates with no
 * log line. Status codes are named through GammaPixError.fromID, option ids through
 * GammaPixOption.toString and license codes through GammaPixLicenseError.fromID. Sizes, counts and
 * the frame result are logged as raw numbers. The wrapper holds no state besides the delegate and
 * returns each result as received, so wrapping a GammaPixLibrary does not change what callers get
 * back.
 */
package com.alteno.gammapix;

import android.util.Log;

public class GammaPixInterfaceLogger implements GammaPixInterface {
    /**
     * Set once in the constructor and never replaced. A null delegate is not checked here, so the
     * first forwarded call would throw NullPointerException.
     */
    private final GammaPixInterface mGammapix;

    public GammaPixInterfaceLogger(GammaPixInterface gammapix) {
        mGammapix = gammapix;
    }

    @Override
    public void Destroy() {
        // Destroy is forwarded first and logged afterwards, so the line appears only once the
        // delegate's Destroy has returned.
        mGammapix.Destroy();
        writeToLogCat("void Destroy()");
    }

    @Override
    public int getActionRequests() {
        int result = mGammapix.getActionRequests();
        // A code with no GammaPixError constant makes fromID return null, and string concatenation
        // then logs the word null instead of the number.
        writeToLogCat("getActionRequests() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int clearActionRequests(int filter) {
        int result = mGammapix.clearActionRequests(filter);
        writeToLogCat("clearActionRequests(" + filter + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setActionRequests(int actionRequest) {
        int result = mGammapix.setActionRequests(actionRequest);
        writeToLogCat("setActionRequests(" + actionRequest + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getWidth() {
        int result = mGammapix.getWidth();
        // Width, height, stage count and frame count are logged as plain numbers because they are
        // not status codes.
        writeToLogCat("getWidth() returned " + result);
        return result;
    }

    @Override
    public int getHeight() {
        int result = mGammapix.getHeight();
        writeToLogCat("getHeight() returned " + result);
        return result;
    }

    @Override
    public int setOption(int option, boolean value) {
        int result = mGammapix.setOption(option, value);
        // GammaPixOption.toString turns the option id into text. The int, float and String
        // overloads below repeat this pattern and differ only in the type of value.
        writeToLogCat("setOption(" + GammaPixOption.toString(option) + ", " + value + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, int value) {
        int result = mGammapix.setOption(option, value);
        writeToLogCat("setOption(" + GammaPixOption.toString(option) + ", " + value + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, float value) {
        int result = mGammapix.setOption(option, value);
        writeToLogCat("setOption(" + GammaPixOption.toString(option) + ", " + value + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, String value) {
        int result = mGammapix.setOption(option, value);
        // The String value is concatenated as is, so a null value logs as null and any other value
        // appears in full in the log.
        writeToLogCat("setOption(" + GammaPixOption.toString(option) + ", " + value + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int initialize(String optionsFilePath) {
        int result = mGammapix.initialize(optionsFilePath);
        writeToLogCat("initialize(" + optionsFilePath + ") returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int remainingNumberOfStages() {
        int result = mGammapix.remainingNumberOfStages();
        writeToLogCat("remainingNumberOfStages() returned " + result);
        return result;
    }

    @Override
    public int initializeStage() {
        int result = mGammapix.initializeStage();
        writeToLogCat("initializeStage() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int numberOfFrames() {
        int result = mGammapix.numberOfFrames();
        writeToLogCat("numberOfFrames() returned " + result);
        return result;
    }

    @Override
    public int readBackground() {
        int result = mGammapix.readBackground();
        writeToLogCat("readBackground() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int process(int[] monochromeRGBA, int width) {
        int result = mGammapix.process(monochromeRGBA, width);
        // The message is fixed text naming the parameters. Neither the array contents nor the
        // width are written, and the result is logged as a raw number rather than through
        // GammaPixError.fromID.
        writeToLogCat("process(int[] data, int stride) returned " + result);
        return result;
    }

    @Override
    public int process(byte[] yuv, int width) {
        int result = mGammapix.process(yuv, width);
        return result;
    }

    @Override
    public int completeAnalysis() {
        int result = mGammapix.completeAnalysis();
        writeToLogCat("completeAnalysis() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public String getLicenseUrl() {
        String result = mGammapix.getLicenseUrl();
        writeToLogCat("getLicenseUrl() returned " + result);
        return result;
    }

    @Override
    public long getLicenseExpiry() {
        long result = mGammapix.getLicenseExpiry();
        writeToLogCat("getLicenseExpiry() returned " + result);
        return result;
    }

    @Override
    public int storeBackground() {
        int result = mGammapix.storeBackground();
        writeToLogCat("storeBackground() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int saveStats() {
        int result = mGammapix.saveStats();
        writeToLogCat("saveStats() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getStatus() {
        int result = mGammapix.getStatus();
        writeToLogCat("getStatus() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int clearStatus() {
        int result = mGammapix.clearStatus();
        writeToLogCat("clearStatus() returned " + GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getLicenseError() {
        int result = mGammapix.getLicenseError();
        // License codes are looked up in their own table, GammaPixLicenseError, because they are
        // numbered separately from GammaPixError. For example, code 4 here is NOW_AFTER_END_DATE,
        // not SYSTEM_ALREADY_INITIALIZED.
        writeToLogCat("getLicenseError() returned " + Utilities.toString(GammaPixLicenseError.fromID(result)));
        return result;
    }

    @Override
    public String getResults() {
        String result = mGammapix.getResults();
        // The whole result string is logged, so long result text produces equally long log lines.
        writeToLogCat("getResults() returned " + result);
        return result;
    }

    @Override
    public String fileRead(String filePath) {
        String result = mGammapix.fileRead(filePath);
        // Logs the returned string; filePath itself is not written.
        writeToLogCat("fileRead(String filePath) returned " + result);
        return result;
    }

    @Override
    public boolean fileWrite(String filePath) {
        boolean result = mGammapix.fileWrite(filePath);
        writeToLogCat("fileWrite(" + filePath + ") returned " + result);
        return result;
    }

    @Override
    public String updateRegistration(String updateFolderPath,
                                     String productId, String deviceId, int[] platformIds) {
        String result = mGammapix.updateRegistration(updateFolderPath,
                productId, deviceId, platformIds);
        // The message is fixed text naming parameters. None of the argument values, including the
        // platformIds array, are written; only the returned string is.
        writeToLogCat("updateRegistration(String newLicenseFilePath, String manufacturer, String model, String cameraIds) returned " + result);
        return result;
    }

    @Override
    public String updateResults(String updateDefinitionsFilePath,
                                String productId, String deviceId) {
        String result = mGammapix.updateResults(updateDefinitionsFilePath,
                productId, deviceId);
        // Only updateDefinitionsFilePath is included. productId and deviceId are forwarded but
        // left out of the message.
        writeToLogCat("updateResults(" + updateDefinitionsFilePath + ") returned " + result);
        return result;
    }

    @Override
    public boolean isAvailable(int gammaPixOption) {
        boolean result = mGammapix.isAvailable(gammaPixOption);
        writeToLogCat("isAvailable(" + GammaPixOption.toString(gammaPixOption) + ") returned " + result);
        return result;
    }

    @Override
    public int throwError(int errorValue) {
        int result = mGammapix.throwError(errorValue);
        // throwError, triggerResult and triggerFailure log their int result as a number rather
        // than through GammaPixError.fromID.
        writeToLogCat("throwError(" + errorValue + ") returned " + result);
        return result;
    }

    @Override
    public int triggerResult(float rateMean, float rateStdDev, boolean patientPresent) {
        int result = mGammapix.triggerResult(rateMean, rateStdDev, patientPresent);
        writeToLogCat("triggerResult(" + rateMean + ", " + rateStdDev + ", " + patientPresent + ") returned " + result);
        return result;
    }

    @Override
    public int triggerFailure(int errorValue) {
        int result = mGammapix.triggerFailure(errorValue);
        writeToLogCat("triggerFailure(" + errorValue + ") returned " + result);
        return result;
    }

    @Override
    public String getReflectionData() {
        String result = mGammapix.getReflectionData();
        writeToLogCat("getReflectionData() returned " + result);
        return result;
    }

    @Override
    public void clearReflectionData() {
        mGammapix.clearReflectionData();
    }

    /**
     * Package-private helper shared by the logging methods, writing at debug level under the tag
     * GammaPixInterfaceLogger. Each caller builds its message before Log.d runs, so the
     * concatenation cost is paid even when debug output is filtered out.
     */
    void writeToLogCat(String message) {
        Log.d("GammaPixInterfaceLogger", message);
    }
}
