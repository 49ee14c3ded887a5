package jvx.rad.ui;

/**
 * The <code>IContainer</code> is the platform independent definition of a component that holds other components, placed by a layout.
 */
public interface IContainer extends IComponent
{
	/**
	 * Gets the layout that places the components.
	 * 
	 * @return the layout that places the components
	 */
	public ILayout getLayout();

	/**
	 * Sets the layout that places the components.
	 * 
	 * @param pLayout the layout
	 */
	public void setLayout(ILayout pLayout);

	/**
	 * Adds a component at the end, with the default constraints.
	 * 
	 * @param pComponent the component
	 */
	public void add(IComponent pComponent);

	/**
	 * Adds a component at the end, with the given constraints.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 */
	public void add(IComponent pComponent, Object pConstraints);

	/**
	 * Adds a component at the given position, with the default constraints.
	 * 
	 * @param pComponent the component
	 * @param pIndex the index
	 */
	public void add(IComponent pComponent, int pIndex);

	/**
	 * Adds a component at the given position (-1 for the end), with the given constraints.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 * @param pIndex the index
	 */
	public void add(IComponent pComponent, Object pConstraints, int pIndex);

	/**
	 * Removes the component at the given position.
	 * 
	 * @param pIndex the index
	 */
	public void remove(int pIndex);

	/**
	 * Removes the given component.
	 * 
	 * @param pComponent the component
	 */
	public void remove(IComponent pComponent);

	/**
	 * Removes all components.
	 */
	public void removeAll();

	/**
	 * Gets the number of components.
	 * 
	 * @return the number of components
	 */
	public int getComponentCount();

	/**
	 * Gets the component at the given position.
	 * 
	 * @param pIndex the index
	 * @return the component at the given position
	 */
	public IComponent getComponent(int pIndex);

	/**
	 * Gets the position of the given component, or -1 if the container does not hold it.
	 * 
	 * @param pComponent the component
	 * @return the position of the given component, or -1 if the container does not hold it
	 */
	public int indexOf(IComponent pComponent);
}
