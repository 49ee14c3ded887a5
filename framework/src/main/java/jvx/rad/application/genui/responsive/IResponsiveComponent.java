package jvx.rad.application.genui.responsive;

import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;

/**
 * A component that changes its layout with the responsive layout mode of its launcher (e.g. a
 * smaller layout on a phone).
 */
public interface IResponsiveComponent
{
	/**
	 * Gets whether the component is responsive.
	 *
	 * @return <code>true</code> if responsive, <code>false</code> if not
	 */
	public Boolean isResponsive();

	/**
	 * Sets whether the component is responsive.
	 *
	 * @param pResponsive <code>true</code> if responsive, <code>null</code> for the default
	 */
	public void setResponsive(Boolean pResponsive);

	/**
	 * Gets whether responsiveness was set explicitly.
	 *
	 * @return <code>true</code> if set
	 */
	public boolean isResponsiveSet();

	/**
	 * Notifies the component that the layout mode changed.
	 *
	 * @param pOldMode the old mode
	 * @param pNewMode the new mode
	 */
	public void responsiveModeChanged(LayoutMode pOldMode, LayoutMode pNewMode);
}
