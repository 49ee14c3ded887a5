/*
 * Lets a designer switch an editor component's image cell editor between two shared ProjXUtil
 * viewers, one that keeps the aspect ratio and one that does not, using a single checkbox.
 * updateCustomizer shows the current choice, using the column data type's viewer when the editor
 * has none of its own, and on the init call keeps the editor's own viewer for restoreComponent.
 * doPreserveAspectRatio writes the choice back whenever the box is clicked.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;
import jvx.rad.ui.ILayout;

public class ImageViewerCustomizer extends AbstractCustomizer
{

    private UIFormLayout layout;

    private UICheckBox aspectRatioCheckBox;
    private UIImageViewer imageViewer;

    public ImageViewerCustomizer(WizardManager pManager)
    {
        super(pManager);
        layout = new UIFormLayout();
        aspectRatioCheckBox = new UICheckBox();

        aspectRatioCheckBox.setText("Preserve Aspect Ratio");
        // The listener is bound by method name, so doPreserveAspectRatio must stay public under
        // exactly that name.
        aspectRatioCheckBox.eventAction().addListener(this, "doPreserveAspectRatio");

        layout.setMargins(0, 0, 0, 0);
        layout.setVerticalGap(0);
        setLayout((ILayout)layout);

        setBackground(null);

        add(aspectRatioCheckBox, layout.getConstraints(0, 0, -1, 0));
    }

    @Override
    protected void restoreComponent()
    {
        UIEditor editor = (UIEditor)getComponent();

        // Puts the cell editor captured on the first update back on the component,
        // undoing any change made through the customizer.
        editor.setCellEditor(imageViewer);

    }

    @Override
    protected void updateCustomizer(boolean pbInit)
    {
        UIEditor editor = (UIEditor)getComponent();

        UIImageViewer cellEditor;
        
        try
        {
            //Get current internal cell editor
            cellEditor = (UIImageViewer)editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getDataType().getCellEditor();
        }
        catch (ModelException e)
        {
            // A failed column lookup aborts the update with the same exception type used below for
            // an unsupported viewer.
            throw new IllegalArgumentException("Exception on getting Imageviewer!");
        }

        UIImageViewer newEditor = (UIImageViewer)editor.getCellEditor();

        if (pbInit)
        {
            // The saved viewer may be null, meaning the column default was in use, and
            // restoreComponent then puts null back.
            imageViewer = newEditor;
        }
        
        //Determine current cell editor for this component
        if (newEditor == null)
        {
            newEditor = cellEditor;
        }

        if (newEditor == ProjXUtil.IMAGE_VIEWER || newEditor == ProjXUtil.IMAGE_VIEWER_NO_ASPECT_RATIO)
        {
            // Dispatch is off while the box is set, so showing the state does not run
            // doPreserveAspectRatio and write an editor back.
            aspectRatioCheckBox.eventAction().setDispatchEventsEnabled(false);
            aspectRatioCheckBox.setSelected(newEditor == ProjXUtil.IMAGE_VIEWER);
            aspectRatioCheckBox.eventAction().setDispatchEventsEnabled(true);
        }
        else
        {
            // The check above compares references, so any viewer other than the two shared
            // instances ends here.
            throw new IllegalArgumentException("Only ProjXUtil ImageViewer can be toggled!");
        }

    }

    public void doPreserveAspectRatio() throws Throwable
    {
        UIEditor editor = (UIEditor)getComponent();

        //Get current internal cell editor
        UIImageViewer cellEditor = (UIImageViewer)editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getDataType().getCellEditor();
        
        // E.g. a checked box gives IMAGE_VIEWER; if the column default is also IMAGE_VIEWER, the
        // editor gets null, otherwise it gets IMAGE_VIEWER as its own editor.
        UIImageViewer newEditor = aspectRatioCheckBox.isSelected() ? ProjXUtil.IMAGE_VIEWER : ProjXUtil.IMAGE_VIEWER_NO_ASPECT_RATIO;
        
        //Set new cell editor or set it to null to take the internal one
        if (cellEditor == newEditor)
        {
            editor.setCellEditor(null);
        }
        else
        {
            editor.setCellEditor(newEditor);
        }

        notifyComponentChanged();
    }

}
