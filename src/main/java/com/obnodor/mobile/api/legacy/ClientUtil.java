package com.obnodor.mobile.api.legacy;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.mobile.api.IMobileConstants;
import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.mobile.api.IMobileTableOverview;
import com.obnodor.util.ArrayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.control.IEditor;

/**
 * The <code>ClientUtil</code> contains methods for mobile UI.
 * 
 */
public class ClientUtil implements IMobileConstants
{
    /** Custom property to show actions as buttons. */
    public static final String PROP_ACTIONASBUTTON    = PREFIX_MOBILE + "showActionAsButton";

    /**
     * Hide constructor.
     */
    protected ClientUtil()
    {
        //default implementation is empty
    }
    
    /**
     * Gets column names of a {@link IDataBook} that must be displayed on a mobile overview.
     * If the column view for {@link IMobileTableOverview} has no column names, returns
     * <code>null</code>.
     * 
     * @param pBook the databook
     * @return the list of column names or <code>null</code>
     */
    public static List<String> getOverviewColumns(IDataBook pBook)
    {
        RowDefinition rowdef = (RowDefinition)pBook.getRowDefinition();
        ColumnView colvOverview = rowdef.getColumnView(IMobileTableOverview.class);
        
        String[] sColumns = colvOverview.getColumnNames();
    
        // Null names from the overview view yield null, while the fallback branch yields a list
        // that may be empty.
        if (sColumns != null)
        {
            // The identity check separates a view defined for IMobileTableOverview from the
            // default view; only a view of its own returns its names unchanged.
            if (colvOverview != rowdef.getColumnView(null))
            {
                //Add columns defined within IMobileTableOverview
                return new ArrayUtil<String>(sColumns);
            }
            else
            {
                ArrayUtil<String> auColumns = new ArrayUtil<String>();
                
                //No columns defined within IMobileTableOverview (all columns), check UI components.
                IControl[] controls = pBook.getControls();

                // Without controls the fallback returns an empty list, not the table control
                // columns.
                if (controls != null)
                {

                    sColumns = rowdef.getColumnView(IMobileTableControl.class).getColumnNames();

                    if (sColumns != null)
                    {
                        auColumns.addAll(sColumns);
                    }

                    /*
                     * Add the columns of editors in notify mode, filter editors excluded.
                     */
                    for (IControl control : controls)
                    {
                        // Filter editors are IEditors too but are skipped; only editors whose
                        // event source is a notified UIEditor count.
                        if (control instanceof IEditor && !(control instanceof FilterEditor))
                        {
                            IComponent source = ((IEditor)control).getEventSource();

                            if (source instanceof UIEditor)
                            {
                                UIEditor uiControl = (UIEditor)source;

                                if (uiControl.isNotified())
                                {
                                    String sName = ((IEditor)control).getColumnName();

                                    // Table control columns come first, then notified editor
                                    // columns in control order, each name once; e.g. view [A, B]
                                    // plus notified editors for B and C gives [A, B, C].
                                    if (sName != null && !auColumns.contains(sName))
                                    {
                                        auColumns.add(sName);
                                    }
                                }
                            }
                        }
                    }
                }
                
                return auColumns;
            }
        }
        else
        {
            return null;
        }
    }   // getOverviewColumns(IDataBook) 

    /**
     * Searches the parent containers of all editors of a data book for buttons.
     * @param pDataBook a data book
     * @return the collected buttons, not <code>null</code>
     */
    public static List<IButton> searchButtons(IDataBook pDataBook)
    {
        List<IButton> buttons = new ArrayList<IButton>();
        IControl[] controls = pDataBook.getControls();
        if (controls != null)
        {
            Set<IContainer> traversedContainers = new HashSet<IContainer>();
            for (IControl control : controls)
            {
                if (control instanceof IEditor)
                {
                    // Every IEditor here must have an event source, since it is used unchecked.
                    IContainer container = ((IEditor)control).getEventSource().getParent();
                    if (container != null && !traversedContainers.contains(container))
                    {
                        buttons.addAll(searchButtons(container));
                        // Each parent container is searched once, so buttons of a container
                        // holding several editors are added once; buttons from different
                        // containers are not deduplicated.
                        traversedContainers.add(container);
                    }
                }
            }
        }
        return buttons;
    }
    
    /**
     * Search in a container for components which are {@link IButton}s.
     * @param pContainer a iContainer.
     * @return the contained buttons, not <code>null</code>
     */
    public static List<IButton> searchButtons(IContainer pContainer)
    {
        ArrayUtil<IButton> auButtons = new ArrayUtil<IButton>();
        // A null container yields an empty list.
        if (pContainer != null)
        {
            int count = pContainer.getComponentCount();
            // Only direct children are checked; buttons inside nested containers are not found.
            for (int idx = 0; idx < count; idx++)
            {
                IComponent comp = pContainer.getComponent(idx);
                if (comp instanceof IButton)
                {
                    auButtons.add((IButton)comp);
                }
            }            
        }
        return auButtons;
    }
}   // ClientUtil
