package com.obnodor.mobile.api;

import jvx.rad.model.ui.ITableControl;

/**
 * The interface <code>IMobileTableControl</code> marks an {@link ITableControl}.
 * It is used as key for the column view of mobile table controls.
 */
public interface IMobileTableControl extends ITableControl
{
    
}   // IMobileTableControl
