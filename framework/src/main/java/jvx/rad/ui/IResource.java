package jvx.rad.ui;

/**
 * The <code>IResource</code> is a platform independent object that wraps a platform dependent resource (a widget, a color, a layout ...).
 */
public interface IResource
{
	/**
	 * Gets the platform dependent resource that this object wraps.
	 * 
	 * @return the platform dependent resource that this object wraps
	 */
	public Object getResource();
}
