package com.alteno.gammapix;

/**
 * A factory that creates a singleton for managing the UI state of the app. The state is monitored
 * across the activities from one single point.
 */
public class UIStateFactory {
    /**
     * An inner class for containing the UI state used commonly across all the activities.
     */
    public static class UIState {
        
        private boolean mActive = false;                // Determines the UI state of the app.

        /**
         * Every accessor is synchronized on the instance, so a state set on one thread is seen on
         * others.
         */
        public synchronized boolean isActive() {
            return mActive;
        }
        
        public synchronized boolean isInactive() {
            return !mActive;
        }
        
        public synchronized void activate() {
            mActive = true;
        }
        
        public synchronized void deactivate() {
            mActive = false;
        }
    }
    
    private static UIState sUIState = null;
    
    /**
     * Synchronized on the class, so concurrent first calls still create only one UIState.
     */
    public static synchronized UIState getInstance() {
        if (sUIState == null) {
            sUIState = new UIState();
        }
        
        return sUIState;
    }
}
