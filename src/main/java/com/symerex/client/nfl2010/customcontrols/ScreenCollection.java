/*
 * Keeps screens in the order they are added, under sequential 0-based indices. Repeats of a bundle
 * name are ignored. Each screen's view is inflated from its layout on first request and then
 * cached, so later calls return the same View object.
 */
package com.symerex.client.nfl2010.customcontrols;

import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedHashMap;

/**
 * Ordered collection of screens, each inflated lazily from its layout.
 */
public class ScreenCollection {

    private LinkedHashMap<Integer, ScreenInfo> screenList = new LinkedHashMap<Integer, ScreenInfo>();
    /**
     * Bundle name to index; used only to reject repeated bundle names.
     */
    private LinkedHashMap<String, Integer> screenIndexList = new LinkedHashMap<String, Integer>();
    /**
     * Both the screen count and the index the next added screen receives.
     */
    private int mNumScreens = 0;
    
    private class ScreenInfo {
        
        public View view = null;
        public int ScreenLayoutId;
        public String ScreenName;
        public String ScreenBundleName;
        
        public ScreenInfo(String bundleName, int layoutId, String name) {
            ScreenBundleName = bundleName;
            ScreenLayoutId = layoutId;
            ScreenName = name;
        }

        public View getScreenView(LayoutInflater inflater) {
            if (view == null) {
                // Inflated with a null root, so the root's layout parameters are not applied.
                view =  inflater.inflate(ScreenLayoutId, null);
            }
            return view;
        }
    }
    
    public ScreenCollection() {
        
    }
    
    /**
     * A repeated bundle name is ignored, and the first layout and name are kept. For example,
     * adding "a", "b", "a" leaves 2 screens.
     */
    public void addScreen(String bundleName, Integer layoutId, String screenName) {
        if (!screenIndexList.containsKey(bundleName)) {
            ScreenInfo item = new ScreenInfo(bundleName, layoutId, screenName);
            screenList.put(mNumScreens, item);
            screenIndexList.put(bundleName, mNumScreens);
            mNumScreens += 1;
        }
    }
    
    /**
     * idx must be in 0 to count minus 1. Otherwise get returns null and the field access throws
     * NullPointerException.
     */
    public void setScreenName(String label, int idx) {
        screenList.get(idx).ScreenName = label;
    }
    
    public String getScreenName(int idx) {
        return screenList.get(idx).ScreenName;
    }
    
    /**
     * Unlike getScreenName, an unknown index returns null instead of throwing.
     */
    public View getView(LayoutInflater inflater, Integer idx) {
        if (screenList.containsKey(idx))
            return screenList.get(idx).getScreenView(inflater);
        else 
            return null;
    }
    
    public View[] getInflatedViews(LayoutInflater inflater) {
        
        View[] views = new View[mNumScreens];
        
        int counter = 0;
        // Keys were inserted as 0, 1, 2, and so on, so the array order matches the index order.
        // Screens not yet inflated are inflated here.
        for(Integer idx : screenList.keySet()) {
            views[counter++] = screenList.get(idx).getScreenView(inflater);
        }
        return views;
    }
    
    public int getNumberOfScreens() {
        return mNumScreens;
    }
}
