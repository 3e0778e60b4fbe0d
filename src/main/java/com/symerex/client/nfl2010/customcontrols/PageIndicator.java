package com.symerex.client.nfl2010.customcontrols;

import android.widget.AdapterView;

/**
 * The <code>PageIndicator</code> interface is the contract between a gallery carousel and a
 * page indicator that is told when an item of the gallery is selected.
 * 
 */
public interface PageIndicator extends AdapterView.OnItemSelectedListener {

    /**
     * Binds the gallery carousel to the indicator.
     * 
     * @param pager the gallery to indicate pages for
     */
    void setGallery(MobiGalleryCarousel pager);

    /**
     * Tells the indicator that the gallery's data has changed.
     */
    void notifyDataSetChanged();
}
