package jvx.rad.ui;

/**
 * The <code>ICursor</code> is the platform independent definition of a mouse cursor.
 */
public interface ICursor extends IResource
{
	/** The default cursor. */
	public static final int DEFAULT_CURSOR = 0;

	/** The crosshair cursor. */
	public static final int CROSSHAIR_CURSOR = 1;

	/** The text cursor. */
	public static final int TEXT_CURSOR = 2;

	/** The wait cursor. */
	public static final int WAIT_CURSOR = 3;

	/** The south-west resize cursor. */
	public static final int SW_RESIZE_CURSOR = 4;

	/** The south-east resize cursor. */
	public static final int SE_RESIZE_CURSOR = 5;

	/** The north-west resize cursor. */
	public static final int NW_RESIZE_CURSOR = 6;

	/** The north-east resize cursor. */
	public static final int NE_RESIZE_CURSOR = 7;

	/** The north resize cursor. */
	public static final int N_RESIZE_CURSOR = 8;

	/** The south resize cursor. */
	public static final int S_RESIZE_CURSOR = 9;

	/** The west resize cursor. */
	public static final int W_RESIZE_CURSOR = 10;

	/** The east resize cursor. */
	public static final int E_RESIZE_CURSOR = 11;

	/** The hand cursor. */
	public static final int HAND_CURSOR = 12;

	/** The move cursor. */
	public static final int MOVE_CURSOR = 13;

	/** The type of a custom (not predefined) cursor. */
	public static final int CUSTOM_CURSOR = -1;

	/**
	 * Gets the type of the cursor: one of the <code>*_CURSOR</code> constants.
	 * 
	 * @return the type of the cursor: one of the <code>*_CURSOR</code> constants
	 */
	public int getType();

	/**
	 * Gets the name of the cursor.
	 * 
	 * @return the name of the cursor
	 */
	public String getName();
}
