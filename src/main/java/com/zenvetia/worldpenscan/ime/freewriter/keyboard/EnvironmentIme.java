/*
 * Keeps one shared, lazily created record of the current configuration, screen size and
 * candidate-area dimensions for the input method. onConfigurationChanged fills it in, and until it
 * first runs every size getter returns 0. Sizes are recomputed only when the orientation changes,
 * while the stored configuration is updated on every call.
 */
package com.zenvetia.worldpenscan.ime.freewriter.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

/**
 * Class to interact with environment parameters.
 */
public class EnvironmentIme {
    static final boolean DEBUG = false;
    static final String TAG = "Environment";
    
    /**
     * Fixed candidate-area values chosen per orientation in onConfigurationChanged; portrait and
     * landscape share the same height, so only the left gap differs.
     */
    private static final int CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE = 54;
    private static final int CANDIDATES_AREA_LEFT_GAP_LANDSCAPE = 22;    
    private static final int CANDIDATES_AREA_TOP_GAP_LANDSCAPE = 2;
        
    private static final int CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT = 54;
    private static final int CANDIDATES_AREA_LEFT_GAP_PORTRAIT = 20;
    private static final int CANDIDATES_AREA_TOP_GAP_PORTRAIT = 2;

    private static EnvironmentIme mInstance;
            
    //Basic Setting
    private Configuration mConfig = new Configuration();
    
    // Size related.
    private int mCandidatesAreaHeight;
    private int mCandidatesAreaLeftGap;
    private int mCandidatesAreaTopGap;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mKeyHeight;
    
    /**
     * Creates the single instance on the first call; every later caller shares its state.
     */
    public static EnvironmentIme getInstance() {
        if (null == mInstance) {
            mInstance = new EnvironmentIme();
        }
        return mInstance;
    }
    
    public void onConfigurationChanged(Configuration newConfiguration, Context context) {
        // The stored configuration starts with an undefined orientation, so the first call with
        // portrait or landscape always recomputes; the comparison must run before updateFrom
        // overwrites the stored orientation below.
        if (mConfig.orientation != newConfiguration.orientation)
        {                                                                                                                                                          
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();

            // Portrait values apply only when height strictly exceeds width, so a square display
            // takes the landscape values. Example: 1080 wide by 1920 high gives height 54, left
            // gap 20, top gap 2.
            if (mScreenHeight > mScreenWidth)
            {
                mCandidatesAreaHeight = CANDIDATES_AREA_HEIGHT_RATIO_PORTRAIT;
                mCandidatesAreaLeftGap = CANDIDATES_AREA_LEFT_GAP_PORTRAIT;
                mCandidatesAreaTopGap = CANDIDATES_AREA_TOP_GAP_PORTRAIT;                
            } 
            else
            {
                mCandidatesAreaHeight = CANDIDATES_AREA_HEIGHT_RATIO_LANDSCAPE;
                mCandidatesAreaLeftGap = CANDIDATES_AREA_LEFT_GAP_LANDSCAPE;
                mCandidatesAreaTopGap = CANDIDATES_AREA_TOP_GAP_LANDSCAPE;                                      
            }                              
        }
        
        mConfig.updateFrom(newConfiguration);        
    }
    
    /**
     * Returns the stored object itself, so callers see later updates made by
     * onConfigurationChanged.
     */
    public Configuration getConfiguration() {
        return mConfig;
    }
    
    public int getScreenWidth() {
        return mScreenWidth;
    }
    
    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getHeightForCandidates() {
        return mCandidatesAreaHeight;
    }
    
    public int getLeftGapForCandidates() {
        return mCandidatesAreaLeftGap;
    }
    
    public int getTopGapForCandidates() {
        return mCandidatesAreaTopGap;
    }
    
    public int getKeyHeight() {
        return mKeyHeight;
    }        
}
