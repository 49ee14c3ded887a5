package jvx.rad.ui;

/**
 * The <code>IAlignmentConstants</code> defines the alignment values and the alignment properties of components and layouts.
 */
public interface IAlignmentConstants
{
	/** Default alignment (the component or layout decides). */
	public static final int ALIGN_DEFAULT = -1;

	/** Left alignment. */
	public static final int ALIGN_LEFT = 0;

	/** Top alignment. */
	public static final int ALIGN_TOP = 0;

	/** Center alignment. */
	public static final int ALIGN_CENTER = 1;

	/** Right alignment. */
	public static final int ALIGN_RIGHT = 2;

	/** Bottom alignment. */
	public static final int ALIGN_BOTTOM = 2;

	/** Stretch (fill the available space). */
	public static final int ALIGN_STRETCH = 3;

	/** Default alignment (same as {@link #ALIGN_DEFAULT}). */
	public static final int ALIGNMENT_DEFAULT = ALIGN_DEFAULT;

	/** Left alignment (same as {@link #ALIGN_LEFT}). */
	public static final int ALIGNMENT_LEFT = ALIGN_LEFT;

	/** Top alignment (same as {@link #ALIGN_TOP}). */
	public static final int ALIGNMENT_TOP = ALIGN_TOP;

	/** Center alignment (same as {@link #ALIGN_CENTER}). */
	public static final int ALIGNMENT_CENTER = ALIGN_CENTER;

	/** Right alignment (same as {@link #ALIGN_RIGHT}). */
	public static final int ALIGNMENT_RIGHT = ALIGN_RIGHT;

	/** Bottom alignment (same as {@link #ALIGN_BOTTOM}). */
	public static final int ALIGNMENT_BOTTOM = ALIGN_BOTTOM;

	/** Stretch (same as {@link #ALIGN_STRETCH}). */
	public static final int ALIGNMENT_STRETCH = ALIGN_STRETCH;

	/**
	 * Gets the horizontal alignment.
	 * 
	 * @return the horizontal alignment
	 */
	public int getHorizontalAlignment();

	/**
	 * Sets the horizontal alignment.
	 * 
	 * @param pHorizontalAlignment the horizontal alignment
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment);

	/**
	 * Gets the vertical alignment.
	 * 
	 * @return the vertical alignment
	 */
	public int getVerticalAlignment();

	/**
	 * Sets the vertical alignment.
	 * 
	 * @param pVerticalAlignment the vertical alignment
	 */
	public void setVerticalAlignment(int pVerticalAlignment);
}
