/*
 * Declares the callbacks a model object must provide. Because it extends Handler.Callback, every
 * implementation must also handle Android Message objects through handleMessage. The methods
 * accept reading results, upgrade stages, progress and countdown values, and error reports from
 * readings and from the state machine. No implementation is shown, so nothing here fixes an order
 * of calls.
 */
package com.alteno.gammapix;

import android.os.Handler;

import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;

public interface GammaPixModel extends Handler.Callback {

    public void addResults(Result results);

    public void setUpgradeStage(int program, int stage);

    public void updateDatabase();

    public void upgradeSettings();

    public void upgradeDatabase();

    public void setStageText(int program, int textID);

    public void setPrewarmProgressBar(int minutes);

    public void setProgressBar(int seconds);

    public void showErrorResults(ResultPresented result);

    public void setCountdown(int seconds);

    /**
     * Receives both error kinds of a failed reading together in one call.
     */
    public void handleReadingError(
            GammaPixError gammaPixError,
            GammaPixLicenseError licenseError);

    public void handleStateMachineError(
            String command,
            StateImpl originatingState,
            Event eventImplOfCause);

    public void deactivateDevice();

    public void setNewCalibration(ArrayList<LicenseUpdateResult> cameraUpdate);

    public void showResults(long id);

    public String getName();
}
