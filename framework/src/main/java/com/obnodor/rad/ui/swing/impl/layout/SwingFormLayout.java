/*
 * Adapts a JVxFormLayout to the IFormLayout interface by translating between the interface's
 * anchors and constraints and the layout's own Anchor and Constraint objects. Every anchor handed
 * out passes through wrap, which caches one SwingAnchor per layout anchor, so repeated calls
 * return the same wrapper. unwrap goes the other way by reading the wrapper's resource. Constraint
 * wrappers are made fresh on each call and read their anchors through the owning layout's wrap, so
 * anchors reached from a constraint share the same cache. ALIGN_DEFAULT is turned into
 * ALIGN_STRETCH before it reaches the layout.
 */
package com.obnodor.rad.ui.swing.impl.layout;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Anchor;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Constraint;
import com.obnodor.rad.ui.swing.impl.SwingResource;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The Swing implementation of {@link IFormLayout}, backed by a {@link JVxFormLayout}. Anchors and
 * constraints are wrappers of the layout's {@link Anchor} and {@link Constraint}; the same layout anchor
 * always has the same wrapper.
 */
public class SwingFormLayout extends SwingResource<JVxFormLayout> implements IFormLayout
{
	/** the anchor wrappers by layout anchor. */
	private final Map<Anchor, SwingAnchor> anchors = new WeakHashMap<Anchor, SwingAnchor>();

	/**
	 * Creates a form layout.
	 */
	public SwingFormLayout()
	{
		super(new JVxFormLayout());
	}

	/**
	 * Gets the wrapper of a layout anchor.
	 *
	 * @param pAnchor the layout anchor
	 * @return the wrapper or <code>null</code>
	 */
	SwingAnchor wrap(Anchor pAnchor)
	{
		// A null layout anchor returns null without touching the cache, so getters such as
		// getRelatedAnchor or getBorderAnchor can pass a missing anchor straight through.
		if (pAnchor == null)
		{
			return null;
		}

		// Lookup and insert run under the map's lock, so two threads asking for the same new
		// anchor cannot create two different wrappers; WeakHashMap itself is not synchronized.
		synchronized (anchors)
		{
			SwingAnchor anchor = anchors.get(pAnchor);

			if (anchor == null)
			{
				// On the first request for this layout anchor the wrapper is created and stored,
				// so every later call returns this same instance.
				anchor = new SwingAnchor(this, pAnchor);
				anchors.put(pAnchor, anchor);
			}

			return anchor;
		}
	}

	/**
	 * Gets the layout anchor of an anchor.
	 *
	 * @param pAnchor the anchor
	 * @return the layout anchor or <code>null</code>
	 */
	static Anchor unwrap(IAnchor pAnchor)
	{
		// Precondition: a non-null argument must have a layout Anchor as its resource, as every
		// SwingAnchor does; anything else fails with a ClassCastException.
		return pAnchor == null ? null : (Anchor)pAnchor.getResource();
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(IComponent pComponent)
	{
		// The component's resource must be an AWT Component. Without a constraint the result is
		// null; otherwise a new wrapper is made on every call, so two calls give distinct objects
		// backed by the same Constraint.
		Constraint cons = resource.getConstraint((Component)pComponent.getResource());

		return cons == null ? null : new SwingConstraints(this, cons);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, IConstraints pConstraints)
	{
		Component comp = (Component)pComponent.getResource();

		// Null clears the component's constraint in the layout; otherwise the wrapper's resource
		// must be a layout Constraint.
		resource.setConstraint(comp, pConstraints == null ? null : (Constraint)pConstraints.getResource());

		// The component is laid out again at once only if it already sits in a container:
		// invalidate marks the parent stale, validate runs the layout with the new constraint and
		// repaint shows the result.
		if (comp.getParent() != null)
		{
			comp.getParent().invalidate();
			comp.getParent().validate();
			comp.getParent().repaint();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		// Margins are converted by SwingUtil from AWT Insets to the interface type, and back again
		// in setMargins.
		return SwingUtil.fromInsets(resource.getMargins());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		resource.setMargins(SwingUtil.toInsets(pMargins));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return resource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		// ALIGN_DEFAULT is not passed on but stored as ALIGN_STRETCH, so getHorizontalAlignment
		// afterwards reports stretch, not default.
		resource.setHorizontalAlignment(pHorizontalAlignment == ALIGN_DEFAULT ? ALIGN_STRETCH : pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return resource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		// The same mapping as the horizontal case: default becomes stretch.
		resource.setVerticalAlignment(pVerticalAlignment == ALIGN_DEFAULT ? ALIGN_STRETCH : pVerticalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return resource.getHorizontalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		resource.setHorizontalGap(pHorizontalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return resource.getVerticalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		resource.setVerticalGap(pVerticalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftAnchor()
	{
		// Each border and margin anchor goes through the wrapper cache, so repeated calls return
		// the same SwingAnchor.
		return wrap(resource.getLeftAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightAnchor()
	{
		return wrap(resource.getRightAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopAnchor()
	{
		return wrap(resource.getTopAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomAnchor()
	{
		return wrap(resource.getBottomAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftMarginAnchor()
	{
		return wrap(resource.getLeftMarginAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightMarginAnchor()
	{
		return wrap(resource.getRightMarginAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopMarginAnchor()
	{
		return wrap(resource.getTopMarginAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomMarginAnchor()
	{
		return wrap(resource.getBottomMarginAnchor());
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnLeftAnchor(int pColumnIndex)
	{
		// Column and row anchors come from the layout for the given index; whatever it returns,
		// including null, passes through wrap.
		return wrap(resource.getColumnLeftAnchor(pColumnIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnRightAnchor(int pColumnIndex)
	{
		return wrap(resource.getColumnRightAnchor(pColumnIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowTopAnchor(int pRowIndex)
	{
		return wrap(resource.getRowTopAnchor(pRowIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowBottomAnchor(int pRowIndex)
	{
		return wrap(resource.getRowBottomAnchor(pRowIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor)
	{
		// A new layout anchor relative to the unwrapped related anchor (null if none) is created
		// and registered in the wrapper cache at once.
		return wrap(new Anchor(unwrap(pRelatedAnchor)));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition)
	{
		return wrap(new Anchor(unwrap(pRelatedAnchor), pPosition));
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pColumn, int pRow)
	{
		// The layout builds the cell constraint; the wrapper is not tied to any component until it
		// is passed to setConstraints.
		return new SwingConstraints(this, resource.createConstraint(pColumn, pRow));
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		return new SwingConstraints(this, resource.createConstraint(pBeginColumn, pBeginRow, pEndColumn, pEndRow));
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
	{
		// Anchors are unwrapped in the order top, left, bottom, right, the order of this
		// Constraint constructor; a null anchor is passed on as null.
		return new SwingConstraints(this, new Constraint(unwrap(pTopAnchor), unwrap(pLeftAnchor), unwrap(pBottomAnchor), unwrap(pRightAnchor)));
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * An anchor of the form layout.
	 */
	public static class SwingAnchor extends SwingResource<Anchor> implements IAnchor
	{
		/** the layout. */
		private final SwingFormLayout layout;

		/**
		 * Creates the wrapper of a layout anchor.
		 *
		 * @param pLayout the layout
		 * @param pAnchor the layout anchor
		 */
		SwingAnchor(SwingFormLayout pLayout, Anchor pAnchor)
		{
			super(pAnchor);

			// The owning layout is kept so that anchors reached from this one (related, border)
			// are wrapped through the same cache.
			layout = pLayout;
		}

		/**
		 * {@inheritDoc}
		 */
		public IFormLayout getLayout()
		{
			return layout;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getOrientation()
		{
			return resource.getOrientation();
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getRelatedAnchor()
		{
			// Goes back through the layout's wrap, so the related anchor's wrapper is the cached
			// instance.
			return layout.wrap(resource.getRelatedAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getBorderAnchor()
		{
			return layout.wrap(resource.getBorderAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isAutoSize()
		{
			return resource.isAutoSize();
		}

		/**
		 * {@inheritDoc}
		 */
		public void setAutoSize(boolean pAutoSize)
		{
			resource.setAutoSize(pAutoSize);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getPosition()
		{
			return resource.getPosition();
		}

		/**
		 * {@inheritDoc}
		 */
		public void setPosition(int pPosition)
		{
			resource.setPosition(pPosition);
		}

		/**
		 * {@inheritDoc}
		 */
		public int getAbsolutePosition()
		{
			return resource.getAbsolutePosition();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object pObject)
		{
			// Equality is by identity of the wrapped layout anchor, so two wrappers are equal only
			// when they wrap the very same Anchor object.
			return pObject instanceof SwingAnchor && ((SwingAnchor)pObject).resource == resource;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			// The identity hash of the wrapped anchor matches the identity-based equals, so
			// wrappers work as map keys whatever Anchor's own hashCode does.
			return System.identityHashCode(resource);
		}
	}

	/**
	 * The constraints of a component in the form layout.
	 */
	public static class SwingConstraints extends SwingResource<Constraint> implements IConstraints
	{
		/** the layout. */
		private final SwingFormLayout layout;

		/**
		 * Creates the wrapper of a layout constraint.
		 *
		 * @param pLayout the layout
		 * @param pConstraint the layout constraint
		 */
		SwingConstraints(SwingFormLayout pLayout, Constraint pConstraint)
		{
			super(pConstraint);

			// The layout is kept so that anchors read from this constraint are wrapped through its
			// cache.
			layout = pLayout;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getTopAnchor()
		{
			// Getters wrap through the layout's cache and setters unwrap, so the Constraint only
			// ever holds plain layout anchors.
			return layout.wrap(resource.getTopAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public void setTopAnchor(IAnchor pTopAnchor)
		{
			// Setters change the Constraint object itself, which is the same object the layout
			// receives in setConstraints; no copy is made here.
			resource.setTopAnchor(unwrap(pTopAnchor));
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getLeftAnchor()
		{
			return layout.wrap(resource.getLeftAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLeftAnchor(IAnchor pLeftAnchor)
		{
			resource.setLeftAnchor(unwrap(pLeftAnchor));
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getBottomAnchor()
		{
			return layout.wrap(resource.getBottomAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public void setBottomAnchor(IAnchor pBottomAnchor)
		{
			resource.setBottomAnchor(unwrap(pBottomAnchor));
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getRightAnchor()
		{
			return layout.wrap(resource.getRightAnchor());
		}

		/**
		 * {@inheritDoc}
		 */
		public void setRightAnchor(IAnchor pRightAnchor)
		{
			resource.setRightAnchor(unwrap(pRightAnchor));
		}
	}
}
