package jvx.rad.ui;

/**
 * The <code>ILayout</code> is the platform independent definition of a layout that places the components of a container by their constraints.
 * 
 * @param <C> the constraints type
 */
public interface ILayout<C> extends IResource
{
	/**
	 * Gets the constraints of the given component.
	 * 
	 * @param pComponent the component
	 * @return the constraints of the given component
	 */
	public C getConstraints(IComponent pComponent);

	/**
	 * Sets the constraints of the given component.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 */
	public void setConstraints(IComponent pComponent, C pConstraints);

	/**
	 * Gets the margins between the border of the container and the components.
	 * 
	 * @return the margins between the border of the container and the components
	 */
	public IInsets getMargins();

	/**
	 * Sets the margins between the border of the container and the components.
	 * 
	 * @param pMargins the margins
	 */
	public void setMargins(IInsets pMargins);
}
