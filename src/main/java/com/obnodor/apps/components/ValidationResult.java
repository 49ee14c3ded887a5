package com.obnodor.apps.components;

import com.obnodor.apps.components.event.ValidationResultHandler;
import com.obnodor.rad.application.Message;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.ExceptionHandler;

/**
 *	Shows validation messages of the {@link IValidator}s in the validation area.
 *	The messages are displayed after {@link ValidationResult#validate()} was called. ValidationResult
 *  can be in an automatic validation mode, that validates the validation area after every validation event
 *  received by {@link IValidator#eventAfterValidate()}.
 *	  
 * @see com.obnodor.rad.application.Message
 * @see IValidator
 */
public class ValidationResult extends UIComponent<IPanel> implements IAlignmentConstants
{
    /**
     * The red color is used for the validation errors.
     */
    private final static IColor COLOR_RED = new UIColor(220, 0, 0);
    
    /**
     * The flowlayout which handles the validation messages.
     */
    private transient UIFlowLayout flowLayout = new UIFlowLayout();
    
    /**
     * The Component for validation.
     */
    private transient IComponent validationArea = null;
    
    /**
     * List of components and listeners which must be deregistered.
     */
    private transient List<IValidator> listenersToUninstall = 
                                                                    new ArrayList<IValidator>();
    
    /**
     * The list with error messages.
     */
    private transient ArrayUtil<String> liMessages = null;
    
    /**
     * The list with the components who yielded in an invalid state.
     */
    private transient ArrayUtil<IValidator> liInvalidValidators = null;
    
    /**
     * The event which indicates the end of the validation process.
     */
    private transient ValidationResultHandler eventAfterValidate = null;
    
    /**
     * If true the validation area is validated after a validation event of one of its validators. 
     */
    private transient boolean autoValidate = false;
    
    /**
     * If true the component focus will be set on the first component with an error.
     */
    private transient boolean focusFirstInvalidEditor = true;
    
    /**
     * <code>true</code> if the ValidationResult is visible.
     */
    private transient boolean visible = true;
    
    /**
     * Ignore components that are invisible.
     */
    private transient boolean ignoreInvisibleComponents = false;
    
    /**
     * Workaround, while the ValidationResult component is validated the autovalidation 
     * of the ValidationResult component must be restricted.
     */
    private transient boolean firstNotifyValidate = true;
    
    /**
     * Shows the validation messages as popup.
     */
    private transient boolean showMessagesAsPopup = false;
    
    /**
     * The popup message.
     */
    private transient Message messagePopup = null;
  
    /**
     * The horizontalAlignment.
     */
    private transient int horizontalAlignment = 0;
    
    /**
     * If true the component is in design time.
     */
    private transient boolean designMode = Beans.isDesignTime();
    
    /**
     * Creates a new instance.
     */
    public ValidationResult()
    {
        // The component wraps the resource of a fresh panel, and messages are added to that panel.
        super(new UIPanel().getUIResource());
        setStyle(new Style("validation-result"));
        
        flowLayout.setMargins(0, 0, 0, 0);
        flowLayout.setVerticalGap(0);
        flowLayout.setOrientation(UIFlowLayout.VERTICAL);
        flowLayout.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        flowLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_STRETCH);
        flowLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
       
        // Labels copy the foreground when they are created, so a later color change affects only
        // new messages.
        setForeground(COLOR_RED);
        getUIResource().setLayout((ILayout)flowLayout.getUIResource());
        
        setMinimumSize(10, 10);
        
        // With no messages and not in design mode, this keeps the panel physically hidden while
        // recording visible as true.
        setVisible(true);        
    }

    /**
     * Gets the alignment.
     * 
     * @return Returns the horizontalAlignment.
     */
    public int getHorizontalAlignment()
    {
        return horizontalAlignment;
    }
    
    /**
     * Sets the alignment.
     * 
     * @param pHorizontalAlignment The horizontalAlignment to set.
     */
    public void setHorizontalAlignment(int pHorizontalAlignment)
    {
        horizontalAlignment = pHorizontalAlignment;
    }
    
    /**
     * Gets the vertical alignment.
     * 
     * @return Returns the vertical alignment which is the aligment of the messages.
     */
    public int getVerticalAlignment()
    {
        return flowLayout.getVerticalAlignment();
    }
    
    /**
     * Sets the vertical alignment.
     * 
     * @param pVerticalAlignment The vertical alignment to set.
     */
    public void setVerticalAlignment(int pVerticalAlignment)
    {
        flowLayout.setVerticalAlignment(pVerticalAlignment);
    }
    
    
    /**
     * {@inheritDoc}
     */
    public boolean isVisible()
    {
        return visible;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setVisible(boolean pVisible)
    {
        // The field keeps the requested state, which is what isVisible returns. The panel is shown
        // only when messages exist and popup mode is off; design mode always shows it.
        visible = pVisible;
       
        super.setVisible(pVisible 
                         && (designMode || !showMessagesAsPopup && liMessages != null));
    }
    
    /**
     * {@inheritDoc}
     */
    public void beforeAddNotify(IComponent pParent)
    {
        super.beforeAddNotify(pParent);
        
        // Schedules a deferred validation before the component joins the parent.
        if (!designMode && isAutoValidate())
        {
          notifyValidate();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void addNotify()
    {
        super.addNotify();
        
        // Listeners are installed even when auto validation is off. notifyValidate ignores their
        // events unless autoValidate is set.
        installListeners();
    }        
    
    /**
     * {@inheritDoc}
     */
    public void removeNotify()
    {
        super.removeNotify();
        
        if (isAutoValidate() || designMode)
        {
            uninstallListeners();
        }
    }
 
    /**
     * Install the listeners.
     */
    private void installListeners()
    {
        // Design mode only shows a placeholder label naming the area. With no area set, a parent
        // must already exist.
        if (designMode)
        {
          liMessages = null;
          liInvalidValidators = null;
          getUIResource().removeAll();
          addMessageAsLabel("Validation result of: " + (validationArea == null ? getParent().getName() : validationArea.getName()));
        }
        else
        {          
          installListeners(validationArea == null ? getParent() : validationArea);
        }
    }
    
    /**
     * Uninstall the listeners.
     */
    private void uninstallListeners()
    {
        if (designMode)
        {
          liMessages = null;
          liInvalidValidators = null;
          getUIResource().removeAll();
        }
      
        // Detaches this instance from every recorded validator and empties the list, so a later
        // install does not leave duplicate registrations.
        Iterator<IValidator> itComp = listenersToUninstall.iterator();
        while (itComp.hasNext())
        {
            itComp.next().eventAfterValidate().removeListener(this);
        }
        
        listenersToUninstall.clear();        
    }

    /**
     * Installs the listeners to all components in this component's container, for autovalidation.
     * 
     * @param pValidationArea The starting comp
     */
    private void installListeners(IComponent pValidationArea)
    {
        // Recursion stops at validators, so a validator that is also a container is not searched
        // below.
        if (pValidationArea instanceof IValidator)
        {
            IValidator validator = (IValidator)pValidationArea;

            validator.eventAfterValidate().addListener(this, "notifyValidate");

            listenersToUninstall.add(validator);
        }
        else if (pValidationArea instanceof IContainer)
        {
            IContainer container = (IContainer)pValidationArea;

            for (int i = 0, cnt = container.getComponentCount(); i < cnt; i++)
            {
                installListeners(container.getComponent(i));
            }
        }        
    }
    
    /**
     * Starts the validation on invokeLater.
     */
    public void notifyValidate()
    {
        // Several validation events collapse into one deferred pass. validate holds the flag false
        // while it runs, so events raised during a pass schedule nothing.
        if (firstNotifyValidate && autoValidate)
        {
          firstNotifyValidate = false;
            
          invokeLater(this, "validate");
        }
    }
    
    /**
     * Gets the container to validate.
     * 
     * @return Returns the validationComponent.
     */
    public IComponent getValidationArea()
    {
        return validationArea;
    }
    
    /**
     * Sets the container to validate.
     * 
     * @param pValidationArea The validationArea to set.
     */
    public void setValidationArea(IComponent pValidationArea)
    {
        // Listeners of the old area are removed before the area changes and reinstalled for the
        // new one.
        if (isNotified() && (isAutoValidate() || designMode))
        {
            uninstallListeners();
        }
        
        validationArea = pValidationArea;
        
        if (isNotified() && (isAutoValidate() || designMode))
        {
            installListeners();
        }        
    }
    
    /**
     * Gets the ignore invisible value
     * 
     * @return Returns the ignore invisible components flag.
     */
    public boolean isIgnoreInvisibleComponents()
    {
        return ignoreInvisibleComponents;
    }
    
    /**
     * Set the ignore invisible value.
     * 
     * @param pIgnoreInvisibleComponents True if the invisible components must be ignored. 
     */
    public void setIgnoreInvisibleComponents(boolean pIgnoreInvisibleComponents)
    {
        ignoreInvisibleComponents = pIgnoreInvisibleComponents;
    }
    
    /**
     * Gets the autovalidate status.
     * 
     * @return <code>true</code> if the container must be autovalidated. 
     */
    public boolean isAutoValidate()
    {
        return autoValidate;
    }
    
    /**
     * Sets the autovalidate status.
     * 
     * @param pAutoValidate true if auto validate. 
     */
    public void setAutoValidate(boolean pAutoValidate)
    {
        // Does nothing when the value is unchanged, which avoids registering listeners twice.
        if (autoValidate != pAutoValidate)
        {
            autoValidate = pAutoValidate;
            
            if (isNotified() && !designMode)
            {
                if (autoValidate)
                {
                    installListeners();
                }
                else
                {
                    uninstallListeners();
                }
            }            
        }
    }    
  
    /**
     * Gets the focusFirstInvalidEditor status.
     * 
     * @return Returns the focusFirstInvalidEditor.
     */
    public boolean isFocusFirstInvalidEditor()
    {
        return focusFirstInvalidEditor;
    }
    
    /**
     * Sets the focusFirstInvalidEditor status.
     * 
     * @param pFocusFirstInvalidEditor The focusFirstInvalidEditor to set.
     */
    public void setFocusFirstInvalidEditor(boolean pFocusFirstInvalidEditor)
    {
        focusFirstInvalidEditor = pFocusFirstInvalidEditor;
    }
    
    /**
     * Finds the editor for a validator.
     * 
     * @param pValidator The validator.
     * @return the editor or <code>null</code>.
     */
    public IEditor findEditorForValidator(IValidator pValidator)
    {
        // Search order is the validator's own editor, then the subtree under the validator's
        // parent, then the whole validation area.
        IEditor editor = pValidator.getEditor(); 
        
        if (editor == null && pValidator instanceof IComponent)
        {
            editor = findEditorForValidatorIntern(((IComponent)pValidator).getParent(), pValidator);
        }
        
        if (editor == null)
        {
            editor = findEditorForValidatorIntern(validationArea == null ? getParent() : validationArea, pValidator);
        }
        
        return editor;
    }
    
    /**
     * Gets the editor which has data row and column name of a validator.
     * 
     * @param pComponent The component which is actual to compare.
     * @param pValidator The actual validator.
     * @return The editor for the validator.
     */
    protected IEditor findEditorForValidatorIntern(IComponent pComponent, IValidator pValidator)
    {
        IEditor editor;
        
        if (pComponent instanceof IEditor)
        {
            editor = (IEditor)pComponent;
            
            // A match needs the identical row object and an equal column name. The first match in
            // depth-first order wins.
            if (editor.getDataRow() == pValidator.getDataRow()
                    && CommonUtil.equals(editor.getColumnName(), pValidator.getColumnName()))
            {
                return editor;
            }
        }
        else if (pComponent instanceof IContainer)
        {
            IContainer container = (IContainer)pComponent;
            
            for (int i = 0, cnt = container.getComponentCount(); i < cnt; i++)
            {
                editor = findEditorForValidatorIntern(container.getComponent(i), pValidator);
                
                if (editor != null)
                {
                    return editor;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns <code>true</code> if no validation error exists in the validation component. This method
     * starts a validation pass. 
     * @return <code>true</code> if no validation error exists.
     * @see #validate(IComponent)
     * @see #validate()
     */
    public boolean isValid()
    {
      validate();
      // Valid means no error was recorded; the message list is only created on the first error.
      return liMessages == null;
    }
    
    /**
     * Returns <code>true</code> if no validation error exists in the given validation area. This method
     * starts a validation pass without user control.
     * 
     * @param pValidationArea a component container which contains {@link IValidator}s, to validate.
     * @return <code>true</code> if no validation error exists in the given container, otherwise <code>false</code>.
     * @see #validate(IComponent)
     */
    public static boolean isValid(IComponent pValidationArea)
    {
      // A temporary instance that is never added to a parent; it validates the given area once.
      ValidationResult result = new ValidationResult();
      result.setValidationArea(pValidationArea);

      return result.isValid();
    }
    
    /**
     * Starts the validation process.
     */
    public void validate()
    {
        // Blocks deferred auto validation while this pass runs.
        firstNotifyValidate = false;
        liMessages = null;
        liInvalidValidators = null;
        
        getUIResource().removeAll();
        validate(validationArea == null ? getParent() : validationArea);
        
        // Only in manual mode, so automatic passes after each edit do not move the focus.
        if (focusFirstInvalidEditor && !autoValidate 
                && liInvalidValidators != null && liInvalidValidators.size() > 0)
        {
            IEditor editor = findEditorForValidator(liInvalidValidators.get(0));
            
            if (editor != null)
            {
                editor.requestFocus();
            }
        }
        
        // Checks the flag captured at construction and the current design-time state.
        if (showMessagesAsPopup && !designMode && !Beans.isDesignTime())
        {
          doShowMessagesAsPopup();
        }
        
        afterValidate();
        
        firstNotifyValidate = true;
       
        // Reapplies the requested visibility, now that the panel may have gained or lost messages.
        setVisible(visible);        
    }
    
    /**
     * Recursive Method which validates a Container and all its subcontainer.
     * 
     * @param pValidationArea The starting component of the validation.
     */
    private void validate(IComponent pValidationArea)
    {
        // Applied to containers too, so a hidden subtree is skipped entirely.
        if (ignoreInvisibleComponents && !pValidationArea.isVisible())
        {
            return;
        }

        if (pValidationArea instanceof IValidator)
        {
            IValidator valid = (IValidator)pValidationArea;
            
            if (!valid.isValid())
            {
                addErrorMessage(valid);
            }
        }
        else if (pValidationArea instanceof ComponentTable && !designMode)
        {
            // Table rows are walked through their row components. In design mode the table falls
            // through to the container branch.
            ComponentTable table = (ComponentTable)pValidationArea;

            for (int j = 0, cntRowcompo = table.getRowComponentCount(); j < cntRowcompo; j++)
            {                        
                validate(table.getRowComponent(j));
            }
        }
        else if (pValidationArea instanceof IContainer)
        {
            IContainer container = (IContainer)pValidationArea;
            
            for (int i = 0, cnt = container.getComponentCount(); i < cnt; i++)
            {
                validate(container.getComponent(i));
            }
        }
    }
    
    /**
     * Gets an array with the messages of the last validation pass.
     * @return The error messages of the last validation run.
     */
    public String[] getMessages()
    {
      // Returns null rather than an empty array when the last pass found no errors.
      if (liMessages == null)
      {
        return null;
      }
      
      return liMessages.toArray(new String[liMessages.size()]);
    }
    
    /**
     * Gets an array with the last invalid components of the last validation pass.
     * @return The last invalid components.
     */
    public IValidator[] getInvalidValidators()
    {
      if (liInvalidValidators == null)
      {
        return null;
      }
      
      return liInvalidValidators.toArray(new IValidator[liInvalidValidators.size()]);
    }
    
    /**
     * Clears all validation messages.
     */
    public void clearMessages()
    {
      liMessages = null;
      liInvalidValidators = null;
      getUIResource().removeAll();
      setVisible(visible);
    }
    
    /**
     * The event which indicates the end of the validation process.
     * @return the event
     */
    public ValidationResultHandler eventAfterValidate()
    {
        if (eventAfterValidate == null)
        {
            eventAfterValidate = new ValidationResultHandler();
        }
        
        return eventAfterValidate;
    }

    /**
     * Adds a validation-error to the List of this component to show the message in the right editor.
     * 
     * @param pValidator The IValidator which yielded an error.
     */
    protected void addErrorMessage(IValidator pValidator)
    {
        String sMessage = pValidator.getErrorMessage();

        if (liMessages == null)
        {
          liMessages = new ArrayUtil<String>();
        }

        if (liInvalidValidators == null)
        {
          liInvalidValidators = new ArrayUtil<IValidator>();
        }
        
        // Every invalid validator is recorded, but identical message text is shown only once.
        // Example: two validators reporting the same text give two entries here and one label.
        liInvalidValidators.add(pValidator);

        if (!liMessages.contains(sMessage))
        {
          liMessages.add(sMessage);
          
          if (showMessagesAsPopup)
          {
            addMessageToPopup(sMessage);
          }
          else
          {
            addMessageAsLabel(sMessage);
          }
        }
    }
    
    /**
     * Adds the error message to the popup message.
     * 
     * @param pMessage the error message.
     */
    protected void addMessageToPopup(String pMessage)
    {
        // Handled in #doShowMessagesAsPopup()
    }
    
    /**
     * Adds the error message as label to the panel of this validation result.
     * 
     * @param pMessage the error message.
     */
    protected void addMessageAsLabel(String pMessage)
    {
        UILabel label = new UILabel(pMessage);
        // The label is prepared against this component before its resource joins the panel.
        label.beforeAddNotify(this);
        label.setForeground(getForeground());
        label.setHorizontalAlignment(horizontalAlignment);
        // Names follow the label's position. Example: for a component named "vr" that already
        // holds 2 labels, the name is "vr-L3".
        label.setName(getName() + "-L" + (getUIResource().getComponentCount() + 1));
        
        if (designMode)
        {
          label.setMaximumSize(16, Integer.MAX_VALUE);
        }
        
        getUIResource().add((IComponent)label.getUIResource());
    }
    
    
    /**
     * Fires after the validation process end.
     */
    protected void afterValidate()
    {
      try
      {
        // Listener errors are swallowed so that validate always completes.
        eventAfterValidate.dispatchEvent(new Object[] { this });
      }
      catch (Throwable e)
      {
        // Error in event handler ignore it
      }
    }
    
    /**
     * Flag to show the validation result as popup.
     * 
     * @param pPopup <code>true</code> to show the validation messages as popup.
     */
    public void setShowMessagesAsPopup(boolean pPopup)
    {
      showMessagesAsPopup = pPopup;
    }
    
    /**
     * Returns <code>true</code> if the validation messages shall shown as popup.
     * 
     * @return <code>true</code> if the validation messages shall shown as popup.
     */
    public boolean isShowMessagesAsPopup()
    {
      return showMessagesAsPopup;
    }
    
    /**
     * Shows the validation messages as popup centered relative to the work screen.
     */
    protected void doShowMessagesAsPopup()
    {
      // With no messages left, a popup that is still showing is closed and released.
      if (liMessages == null)
      {
        if (messagePopup != null && messagePopup.isNotified())
        {
          messagePopup.close();
          messagePopup = null;
        }
      }
      else
      {
        IContainer cont = getParent();
        
        // Walks up to the enclosing work screen; no popup is shown if there is none.
        while (cont != null && !(cont instanceof IWorkScreen))
        {
          cont = cont.getParent();
        }
        
        if (cont != null)
        {
          // A parent work screen was found.
          StringBuilder sbMessage = new StringBuilder();
          
          // Messages are joined with newlines, e.g. "A" and "B" become "A\nB".
          for (int i = 0, cnt = liMessages.size(); i < cnt; i++)
          {
            if (i > 0)
            {
              sbMessage.append("\n");
            }
            
            sbMessage.append(liMessages.get(i));
          }
          
          try
          {
            // An open popup is reused and only its text is replaced.
            if (messagePopup != null && messagePopup.isNotified())
            {
              // The popup is already showing.
              messagePopup.setText(sbMessage.toString());
            }
            else
            {
              // No message popup is showing.
              messagePopup = (Message)((IWorkScreen)cont).getApplication()
                                                             .showMessage(cont, 
                                                                          Message.MESSAGE_ICON_ERROR, Message.MESSAGE_BUTTON_OK, 
                                                                          sbMessage.toString(), null, null);
            }
            
            messagePopup.centerRelativeTo(cont);
          }
          catch (Throwable th)
          {
            // Errors are reported through the exception handler, not thrown to the caller.
            ExceptionHandler.show(th);
          }
        }
      }
    }
}
