/*
 * Web-side design panel that keeps design mode, grid, snapping, grid gap and the feature list as
 * named properties of the underlying panel. Each getter reads its property back with a default
 * when it is unset. The UI design panel reference is held in a plain field instead. Geometry
 * queries return null, fresh empty rectangles, false or zero. The ghost, overlay, frame,
 * validation and repaint methods do nothing, so callers get no measured values from this panel.
 */
package com.obnodor.visionx.designer;

import com.obnodor.rad.ui.web.impl.WebRectangle;
import com.obnodor.rad.ui.web.impl.container.WebPanel;
import com.obnodor.visionx.ProductFeature;

import java.util.List;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;

/**
 * The web design panel.
 */
public class WebDesignPanel extends WebPanel implements IDesignPanel
{
	
	/** the UI design panel. */
	private UIDesignPanel uiDesignPanel = null;

	/**
	 * Creates a web design panel.
	 */
	public WebDesignPanel()
	{
		setProperty("className", "Panel");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDesignMode() 
	{
		// An unset property yields FALSE; the cast holds because the setter stores the autoboxed
		// boolean.
		return (Boolean)getProperty("designMode", Boolean.FALSE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDesignMode(boolean pbDesignMode) 
	{
		setProperty("designMode", pbDesignMode);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public UIDesignPanel getUIDesignPanel() 
	{
		// Returns exactly the reference last passed to the setter, or null before any call.
		return uiDesignPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUIDesignPanel(UIDesignPanel poDesignPanel) 
	{
		this.uiDesignPanel = poDesignPanel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isGridEnabled() 
	{
		return (Boolean)getProperty("gridEnabled", Boolean.FALSE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGridEnabled(boolean pbGridEnabled) 
	{
		setProperty("gridEnabled", pbGridEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSnapDuringDrag() 
	{
		return (Boolean)getProperty("snapDuringDrag", Boolean.FALSE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSnapDuringDrag(boolean pbSnapDuringDrag) 
	{
		setProperty("snapDuringDrag", pbSnapDuringDrag);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getGridGap()
	{
		// When no gap was ever set this yields 10; the setter stores a boxed int, so the Integer
		// cast holds.
		return (Integer)getProperty("gridGap", 10);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGridGap(int piGridGap) 
	{
		setProperty("gridGap", piGridGap);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ProductFeature> getFeatures() 
	{
		// Null when no features were set; the unchecked cast relies on the setter having stored a
		// list of features.
		return (List<ProductFeature>)getProperty("features", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFeatures(List<ProductFeature> poFeatures) 
	{
		setProperty("features", poFeatures);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getTextBounds(IComponent poComponent) 
	{
		// Unlike the other bounds methods this returns null rather than an empty rectangle, so
		// callers have to handle null here.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getAbsoluteBounds(IComponent poComponent) 
	{
		// A new empty rectangle on every call; the component is not measured.
		return new WebRectangle();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getScrollPanelRestrictedAbsoluteBounds(IComponent poParentComponent, IContainer contentPanel, IRectangle poAbsoluteBounds) 
	{
		return new WebRectangle();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInsideAnchorDraggerInfoRectangle(int piX, int piY)
	{
		// No point ever counts as inside.
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hideGhostComponent() 
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showGhostComponent(IContainer pPanel, IComponent pPreview, Object pConstraints, int pIndex) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getGhostComponentBounds() 
	{
		return new WebRectangle();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getOverlayComponentCount() 
	{
		// Stays zero no matter how often overlays are added, since add and remove keep nothing.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addOverlayComponent(IComponent overlayPanel) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeOverlayComponent(IComponent overlayPanel) 
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureInternalFrame(IComponent comp)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidate(IComponent component) 
	{	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateParent(IComponent component) 
	{	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void repaint()
	{
	}
}
