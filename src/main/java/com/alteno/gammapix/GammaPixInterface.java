/*
 * Declares the GammaPix operations using only ints, longs, booleans and Strings. GammaPixLibrary
 * forwards them to native code, and GammaPixInterfaceLogger can wrap any implementation with
 * logging. The logger reads most int results as GammaPixError codes, reads getLicenseError through
 * GammaPixLicenseError, and treats sizes, counts and stage numbers as plain numbers.
 */
package com.alteno.gammapix;

public interface GammaPixInterface {
    public void Destroy();

    public int getActionRequests();

    public int clearActionRequests(int filter);

    public int setActionRequests(int actionRequest);

    public int getWidth();

    public int getHeight();

    /**
     * The static type of value picks the overload: setOption(opt, 2) takes the int form and
     * setOption(opt, 2f) the float form. A double such as 2.0 matches none of them and does not
     * compile.
     */
    public int setOption(int option, boolean value);

    public int setOption(int option, int value);

    public int setOption(int option, float value);

    public int setOption(int option, String value);

    public int initialize(String optionsFilePath);

    public int remainingNumberOfStages();

    public int initializeStage();

    public int numberOfFrames();

    public int readBackground();

    public int process(int[] monochromeRGBA, int width);

    public int process(byte[] yuv, int width);

    public int completeAnalysis();

    public String getLicenseUrl();

    public long getLicenseExpiry();

    public int storeBackground();

    public int saveStats();

    public int getStatus();

    public int clearStatus();

    public int getLicenseError();

    public String getResults();

    public String fileRead(String filePath);

    public boolean fileWrite(String filePath);

    public String updateRegistration(String updateFolderPath,
                                     String productId, String deviceId, int[] platformIds);

    public String updateResults(String updateDefinitionsFilePath,
                                String productId, String deviceId);

    public boolean isAvailable(int gammaPixOption);

    public int throwError(int errorValue);

    public int triggerResult(float rateMean,
                             float rateStdDev, boolean patientPresent);

    public int triggerFailure(int errorValue);

    public String getReflectionData();

    public void clearReflectionData();
}
