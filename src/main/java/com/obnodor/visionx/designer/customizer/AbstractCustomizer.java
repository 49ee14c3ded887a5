/*
 * Base panel for designer customizers that keeps a wizard manager, the component being customized
 * and one listener. Assigning a component through setComponent immediately calls the subclass's
 * updateCustomizer(true), so a subclass rebuilds its view whenever the component changes.
 * Cancelling runs the subclass's restoreComponent hook before telling the listener. Finishing and
 * change notifications are only forwarded when a listener is set. When the listener is a
 * UniversalComponentCustomizer, a customizer can look up its visible siblings through it and ask
 * them to refresh.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.designer.ICustomizerListener;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IComponent;

public abstract class AbstractCustomizer extends UIPanel implements ICustomizer
{

  private WizardManager wizardManager = null;

  private IComponent component = null;

  private ICustomizerListener customizerListener = null;

  public AbstractCustomizer(WizardManager wizardManager)
  {
    this.wizardManager = wizardManager;
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#getWizardManager()
   */
  public WizardManager getWizardManager()
  {
    return wizardManager;
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#getComponent()
   */
  public IComponent getComponent()
  {
    return component;
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#setComponent(jvx.rad.ui.IComponent)
   */
  public void setComponent(IComponent newComponent)
  {
    component = newComponent;
    // Runs after the field is assigned, so the subclass sees the new component through
    // getComponent; init is true here to mark a fresh assignment rather than a refresh.
    updateCustomizer(true);
  }

  abstract protected void updateCustomizer(boolean init);

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#cancelCustomizing()
   */
  public void cancelCustomizing()
  {
    // The component is restored before the listener hears of the cancel, so the listener already
    // sees the restored state.
    restoreComponent();
    if (this.customizerListener != null)
    {
      customizerListener.customizeCanceled();
    }
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#finishCustomizing()
   */
  public void finishCustomizing()
  {
    if (this.customizerListener != null)
    {
      customizerListener.customizeFinished();
    }
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#getCustomizerListener()
   */
  public ICustomizerListener getCustomizerListener()
  {
    return customizerListener;
  }

  /* (non-Javadoc)
   * @see com.obnodor.visionx.designer.ICustomizer#setCustomizerListener(com.obnodor.visionx.designer.ICustomizerListener)
   */
  public void setCustomizerListener(ICustomizerListener customizerListener)
  {
    this.customizerListener = customizerListener;
  }

  public String translate(String text)
  {
    // Uses the designer's own launcher translation, whereas translateByApp uses the launcher of
    // the application currently being edited.
    return getWizardManager().getVisionX().getLauncher().getTranslation().translate(text);
  }

  protected abstract void restoreComponent();

  public void notifyComponentChanged()
  {
    if (this.customizerListener != null)
    {
      customizerListener.componentChanged();
    }
  }

  protected String translateByApp(String text)
  {
    return ((UILauncher) getWizardManager().getVisionX().getCurrentApplication().getApplication().getLauncher()).translate(text);
  }

  /**
   * Scans the customizers held by the listener and returns the first one that is both an instance
   * of the given class and visible. It returns null when the listener is not a
   * UniversalComponentCustomizer or no visible match exists. The result is cast unchecked to
   * whatever T the caller expects.
   */
  protected <T extends ICustomizer> T getCustomizer(Class<? extends ICustomizer> customizerClass)
  {
    if (getCustomizerListener() instanceof UniversalComponentCustomizer)
    {
      UniversalComponentCustomizer universalCustomizer = (UniversalComponentCustomizer) getCustomizerListener();
      for (AbstractCustomizer customizer : universalCustomizer.getCustomizers())
      {
        if (customizerClass.isInstance(customizer) && customizer.isVisible())
        {
          return (T) customizer;
        }
      }
    }
    return null;
  }

  protected void updateCustomizer(Class<? extends ICustomizer> customizerClass, boolean init)
  {
    ICustomizer customizer = getCustomizer(customizerClass);
    // Only AbstractCustomizer exposes updateCustomizer(boolean), so other ICustomizer types are
    // skipped. Nothing happens when no visible sibling of that class exists.
    if (customizer != null && customizer instanceof AbstractCustomizer)
    {
      ((AbstractCustomizer) customizer).updateCustomizer(init);
    }
  }

}
