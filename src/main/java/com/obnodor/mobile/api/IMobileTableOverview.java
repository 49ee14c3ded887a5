package com.obnodor.mobile.api;

import jvx.rad.model.ui.IControl;

/**
 * The interface <code>IMobileTableOverview</code> marks an {@link IControl} as table overview.
 * It is used as key for the column view of mobile overviews.
 */
public interface IMobileTableOverview extends IControl
{
    
}   // IMobileTableOverview
