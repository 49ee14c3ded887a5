package com.obnodor.visionx.components.imageio;

import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.visionx.components.AbstractOverlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IImage.ImageType;
import jvx.rad.util.CallableHandler;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * The <code>Screenshot</code> is a component that helps to capture the content of a JVx
 * {@link IApplication}. The content can be cropped in a rectangular range. The result gets as byte[] as
 * the result of scaling the image to a given maximum size and the specified {@link IImage.ImageType}
 * 
 *
 */
@SuppressWarnings("nls")
public class Screenshot extends AbstractOverlay implements KeyListener, MouseListener, MouseMotionListener
{
	/** default cursor. */
	private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/** wait cursor. */
	private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	
	/** semi transparent color of the resize handles. */
	static final Color maskColor = new Color(0x50000000, true);
	
	/** border color. */
	static final Color borderColor = new Color(0x40000000, true);
	
	/** color for shading the area outside the capture rectangle. */
	static final Color shadeColor = Color.BLACK;
	
	/** handler to be called if an image was captured and composed. */
	private CallableHandler capturedHandler = new CallableHandler(byte[].class);
	
	/** handler called if this overlay was canceled. */
	private CallableHandler canceledHandler = new CallableHandler();
	
	/** the {@link IApplication} thats forms are shown and images to be captured. */
	IApplication application;
	
	/** the panel for the overlay effect. */
	private JPanel overlayPanel;
	
	/** the root pane container in which the application runs. */
	RootPaneContainer rootPane;
	
	/** the rectangle for the general capturing range. */
	Rectangle captureRect = null;
	
	/** the current result of the resize. */
	Rectangle pendingRect = null;
	
	/** the content bounds of {@link #application} */
	Rectangle contentBounds;
	
	/** the boundaries rectangle for the capturing. */
	private Rectangle captureBoundaries;
	
	/** the minimum capture size. */
	private Dimension minimumCaptureSize;
	
	/** the resize handles. */
	ResizeHandle[] handles = null;
	
	/** the currently moved handle. */
	private ResizeHandle activeHandle = null;
	
	/** the image type for the file being generated. */
	private IImage.ImageType imageType;
	
	/** the maximum size of the generated image. */
	private Dimension maximumImageSize = null;
	
	/** the default size for the image being captured. */
	Dimension defaultCaptureSize = null;
	
	/** the capture button. */
	private UIButton captureButton;
	
	/** the cancel button. */
	private UIButton cancelButton;
	
	/** the reset button. */
	private UIButton resetButton;
	
	/** the modified overlay composite for hiding the {@link #application}. */
	Composite overlayComposite;
	
	/** the resize mode. */
	ResizeMode resizeMode;
	
	/** the starting mouse position for resize operation. */
	private int pressX = -1;
	
	/** the starting mouse position for resize operation. */
	private int pressY = -1;
	
	/** flag to lock capture rectangle resizing. */
	private boolean resizeLocked = false;
	
	/** is set to <code>true</code> when capturing is enabled. */
	boolean captureEnabled = false;
	
	/**
	 * Creates a new instance of <code>Screenshot</code>.
	 */
	public Screenshot()
	{
		// The panel itself receives mouse and key input. It is non-opaque so the application stays
		// visible under the shading painted in OverlayPanel.
		overlayPanel = new OverlayPanel(this);
		overlayPanel.setOpaque(false);
		overlayPanel.addMouseListener(this);
		overlayPanel.addMouseMotionListener(this);
		overlayPanel.addKeyListener(this);
		
		// The action listener calls the public method with the given name on this overlay, so
		// doCapture, doCancel and doReset must keep these names.
		captureButton = createButton("Capture", "/com/obnodor/visionx/components/images/imageio/photo.png", "doCapture");
		
		cancelButton = createButton("Cancel", "/com/obnodor/visionx/components/images/imageio/cancel.png", "doCancel");
		
		resetButton = createButton("Reset", "/com/obnodor/visionx/components/images/imageio/reset.png", "doReset");
		
		JVxFormLayout layout = new JVxFormLayout();
		
		// negative indices are counted from the last column/row
		overlayPanel.setLayout(layout);
		// All buttons go in the last column, stacked from the bottom: capture in the last row,
		// reset above it, cancel above that.
		overlayPanel.add((Component)captureButton.getResource(), layout.createConstraint(-1, -1));
		overlayPanel.add((Component)resetButton.getResource(), layout.createConstraint(-1, -2));
		overlayPanel.add((Component)cancelButton.getResource(), layout.createConstraint(-1, -3));

		layout.getConstraint((Component)resetButton.getResource()).getBottomAnchor().setPosition(-20);
		
		// Null applies the defaults: JPG, a 40 x 40 minimum and Default resizing. The
		// restrictHandles call has no effect yet, because handles are created on first paint.
		setImageType(null);
		setMinimumCaptureSize(null);
		setResizeMode(null);
	}
	
	/**
	 * Creates a button with predefined attributes.
	 * 
	 * @param pKey the key for the translation
	 * @param pImage the image to set
	 * @param pCommand the command to set to the button
	 * @return the button
	 */
	private UIButton createButton(String pKey, String pImage, String pCommand)
	{
		UIButton button = new UIButton(pKey);
		
		button.eventAction().addListener(this, pCommand);
		button.setImage(UIImage.getImage(pImage));
		// text below the image, horizontally centered
		button.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
		button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
		button.setMinimumSize(60, 60);
		button.setMargins(2, 4, 2, 4);
		button.setBackground(null);
		// The button is not focusable, so the overlay panel keeps focus and Enter and Escape still
		// reach keyPressed.
		button.setFocusable(false);
		
		return button;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void resize(Rectangle pBounds)
	{
		// A null captureRect makes the next paint compute the default rectangle again for the new
		// size, unless resizing is locked.
		overlayPanel.setBounds(pBounds);
		
		contentBounds = pBounds;
		
		if (!resizeLocked)
		{
			captureRect = null;
			
			overlayPanel.repaint();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(MouseEvent e)
	{
		// Keeps the resize cursor while a drag is in progress, even when the pointer leaves the
		// panel.
		if (activeHandle == null)
		{
			overlayPanel.setCursor(defaultCursor);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		pressX = e.getX();
		pressY = e.getY();
		// A press over a button, or away from every enabled handle, leaves activeHandle null and
		// starts no drag.
		activeHandle = findHandleAt(e.getX(), e.getY());
		
		if (activeHandle != null)
		{
			// The drag works on a copy, so captureRect stays unchanged until release and doCancel
			// can simply drop the copy.
			pendingRect = (Rectangle)captureRect.clone();
			
			overlayPanel.repaint();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		// Commits the drag by copying the fields, so captureRect stays the same instance.
		if (pendingRect != null)
		{
			captureRect.x = pendingRect.x;
			captureRect.y = pendingRect.y;
			captureRect.width = pendingRect.width;
			captureRect.height = pendingRect.height;
		}
		
		activeHandle = null;
		pendingRect = null;
		pressX = -1;
		pressX = -1;
		
		if (findHandleAt(e.getX(), e.getY()) == null)
		{
			overlayPanel.setCursor(defaultCursor);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (activeHandle != null)
		{
			// Each step gets the unchanged captureRect and the press point rather than the last
			// pendingRect. The limit is captureBoundaries, or contentBounds when none are set.
			Rectangle rect = activeHandle.computeResizedBounds(captureRect, minimumCaptureSize,
					captureBoundaries != null ? captureBoundaries : contentBounds,
					pressX, pressY, e.getX(), e.getY());
			
			// Copies into the clone made on press instead of replacing it.
			pendingRect.x = rect.x;
			pendingRect.y = rect.y;
			pendingRect.width = rect.width;
			pendingRect.height = rect.height;
				
			overlayPanel.repaint();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseMoved(MouseEvent e)
	{
		// The hover cursor only changes while no drag is active.
		if (activeHandle == null)
		{
			ResizeHandle handle = findHandleAt(e.getX(), e.getY());
			
			if (handle != null)
			{
				overlayPanel.setCursor(handle.cursor);
			}
			else
			{
				overlayPanel.setCursor(defaultCursor);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			doCancel();
		}
		else if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			doCapture();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void keyTyped(KeyEvent e)
	{
	}
	
	/**
	 * Gets the handler called after an image was captured.
	 * 
	 * @return the handler called if an image was captured and composed
	 */
	public CallableHandler eventCaptured()
	{
		return capturedHandler;
	}
	
	/**
	 * Gets the handler called after this overlay was canceled.
	 * 
	 * @return the {@link CallableHandler} called if capturing was aborted.
	 */
	public CallableHandler eventCanceled()
	{
		return canceledHandler;
	}
	
	/**
	 * Sets the {@link IApplication} which forms are to be captured.
	 * @param pApplication is the {@link IApplication}
	 */
	public void setApplication(IApplication pApplication)
	{
		// Disabling first detaches the overlay from the old root pane before it is replaced. While
		// capture is already off this returns early, so it also works before any root pane is
		// known.
		this.setCaptureEnabled(false);
		this.application = pApplication;
		this.rootPane = getRootPane(this.application);
	}
	
	/**
	 * Sets the translation for the buttons of the overlay.
	 * 
	 * @param pTranslation the translation
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		resetButton.setTranslation(pTranslation);
		resetButton.updateTranslation();
		cancelButton.setTranslation(pTranslation);
		cancelButton.updateTranslation();
		captureButton.setTranslation(pTranslation);
		captureButton.updateTranslation();
	}
	
	
	/**
	 * Sets the capture ability of the <code>Screenshot</code>.
	 *
	 * @param pEnabled <code>true</code> if user able to capture the content,
	 *           otherwise <code>false</code>
	 */
	public void setCaptureEnabled(boolean pEnabled)
	{
		// Repeated calls with the same state return early, so the panel and the component listener
		// are never added twice.
		if (captureEnabled == pEnabled)
		{
			return;
		}
		// Both enabling and disabling need a root pane, which setApplication supplies.
		if (rootPane == null)
		{
			throw new RuntimeException("RootPaneContainer was not found!");
		}
		
		captureEnabled = pEnabled;
		
		JLayeredPane layeredPane = rootPane.getLayeredPane();
		
		if (pEnabled)
		{
			// The overlay covers the whole content pane, and contentBounds starts with the same
			// bounds.
			Rectangle bounds = rootPane.getContentPane().getBounds();
			
			overlayPanel.setBounds(bounds);
			
			contentBounds = bounds;
			
			// The modal layer places the overlay above the application's default-layer content.
			layeredPane.add(overlayPanel, JLayeredPane.MODAL_LAYER);
			
			// reset the component when the main window is resized!
			rootPane.getContentPane().addComponentListener(this);
			
			// Focus on the panel lets Escape and Enter reach keyPressed.
			overlayPanel.requestFocus();
		}
		else
		{
			rootPane.getContentPane().removeComponentListener(this);
			layeredPane.remove(overlayPanel);
			layeredPane.repaint();
		}
	}
	
	/**
	 * Searches for a resize handle at the given location.
	 * 
	 * @param pX the x-axis position within the panel
	 * @param pY the y-axis position within the panel
	 * @return the resize handle or <code>null</code> when not found
	 */
	private ResizeHandle findHandleAt(int pX, int pY)
	{
		// A point over any overlay button returns null before any handle is checked, so the
		// buttons stay clickable where a handle overlaps them. Handles must already exist, which
		// OverlayPanel ensures on first paint.
		int compCount = overlayPanel.getComponentCount();
		
		for (int i = 0; i < compCount; i++)
		{
			Rectangle bounds = overlayPanel.getComponent(i).getBounds();
			
			// Edges count as inside: x + width and y + height are included.
			if (pX >= bounds.x && pY >= bounds.y
					&& pX <= (bounds.x + bounds.width)
					&& pY <= (bounds.y + bounds.height))
			{
				return null;
			}
		}
		
		for (int i = 0; i < handles.length; i++)
		{
			// The first enabled hit wins, so corners take priority over edges and the move handle
			// (index 8) comes last.
			if (handles[i].enabled && handles[i].isHit(pX, pY))
			{
				return handles[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Sets the {@link IImage.ImageType} by that the image data will be written.
	 * 
	 * @param pImageType the type of the image being written (e.g. PNG or GIF)
	 */
	public void setImageType(IImage.ImageType pImageType)
	{
		if (pImageType == null)
		{
			imageType = IImage.ImageType.JPG;
		}
		else
		{
			imageType = pImageType;
		}
	}
	
	/**
	 * Gets the {@link IImage.ImageType} that is set.
	 * 
	 * @return the {@link IImage.ImageType}
	 */
	public IImage.ImageType getImageType()
	{
		return imageType;
	}
	
	/**
	 * Sets the maximum size of the generated image.
	 * 
	 * @param pSize the <code>Dimension</code> of the maximum image size.
	 * @see #getMaximumImageSize()
	 */
	public void setMaximumImageSize(Dimension pSize)
	{
		maximumImageSize = pSize;
	}
	
	/**
	 * Gets the maximum image size set. <code>Null</code> means no maximum size is set.
	 * 
	 * @return the <code>Dimension</code>
	 * @see #setMaximumImageSize(Dimension)
	 * @see #setMinimumCaptureSize(Dimension)
	 */
	public Dimension getMaximumImageSize()
	{
		return maximumImageSize;
	}
	
	/**
	 * Sets the minimum dimension of the capture rectangle when resizing it. If no value is set a
	 * default minimum width of 40 pixel and minimum height 40 pixel is used.
	 * 
	 * @param pSize the <code>Dimension</code>
	 * @see #setMaximumImageSize(Dimension)
	 */
	public void setMinimumCaptureSize(Dimension pSize)
	{
		if (pSize == null)
		{
			minimumCaptureSize = new Dimension(40, 40);
		}
		else
		{
			minimumCaptureSize = pSize;
		}
	}
	
	/**
	 * Gets the minimum dimension of the capture rectangle when resizing it.
	 * 
	 * @return the <code>Dimension</code>
	 * @see #setMinimumCaptureSize(Dimension)
	 */
	public Dimension getMinimumCaptureSize()
	{
		return minimumCaptureSize;
	}
	
	/**
	 * Sets the boundaries for the capturing <code>Rectangle</code>. This <code>Rectangle</code> area
	 * can be set to not allow the user to capture the full application area. If the boundaries are
	 * set to <code>null</code> then the whole application area can be captured. Otherwise only the
	 * given <code>Rectangle</code> area can be captured.
	 * 
	 * @param pRect the <code>Rectangle</code> for the captured area; if <code>null</code> then no
	 *           restrictions will be used
	 * @see #getCaptureBoundaries()
	 */
	public void setCaptureBoundaries(Rectangle pRect)
	{
		captureBoundaries = pRect;
	}
	
	/**
	 * Returns the current {@link Rectangle} set as capture boundaries.
	 * 
	 * @return the {@link Rectangle} as capturing boundaries or the content bounds if no restrictions
	 *         are set
	 * @see #setCaptureBoundaries(Rectangle)
	 */
	public Rectangle getCaptureBoundaries()
	{
		if (captureBoundaries == null)
		{
			return contentBounds;
		}
		else
		{
			return captureBoundaries;
		}
	}
	
	/**
	 * Sets the resize mode for the capture rectangle.
	 * 
	 * @param pResizeMode <code>ResizeMode.Default</code> or <code>ResizeMode.Proportional</code>
	 * @see #getResizeMode()
	 */
	public void setResizeMode(ResizeMode pResizeMode)
	{
		if (pResizeMode == null)
		{
			resizeMode = ResizeMode.Default;
		}
		else
		{
			resizeMode = pResizeMode;
		}
		
		// This has no effect until the handles exist. OverlayPanel calls it again right after
		// creating them.
		restrictHandles();
	}
	
	/**
	 * Returns the resize mode that is set.
	 * 
	 * @return the current resize mode
	 * @see #setResizeMode(ResizeMode)
	 */
	public ResizeMode getResizeMode()
	{
		return resizeMode;
	}
	
	/**
	 * Sets the default capturing size. The capture area of this size will be centered in the
	 * application content area.
	 * 
	 * @param pSize the <code>Dimension</code> if <code>null</code> the whole application area will be
	 *           captured
	 * @see #getDefaultCaptureSize()
	 */
	public void setDefaultCaptureSize(Dimension pSize)
	{
		defaultCaptureSize = pSize;
	}
	
	/**
	 * Gets the default capturing size. The dimension of the area to capture.
	 * 
	 * @return the <code>Dimension</code>
	 * @see #setDefaultCaptureSize(Dimension)
	 */
	public Dimension getDefaultCaptureSize()
	{
		return defaultCaptureSize;
	}
	
	/**
	 * Disables resize handles depending on resize mode.
	 */
	final void restrictHandles()
	{
		if (handles != null)
		{
			if (resizeMode == ResizeMode.Proportional)
			{
				// disable handles not supported in proportional mode
				handles[1].enabled = false;
				handles[1].resizable = false;
				handles[3].enabled = false;
				handles[3].resizable = false;
				handles[4].enabled = false;
				handles[4].resizable = false;
				handles[6].enabled = false;
				handles[6].resizable = false;			
			}
		}
	}
	
	/**
	 * Creates the image bytes by painting the content pane of the application. The
	 * painting will cut off the captured rectangle area.
	 * 
	 * @throws IOException if the image didn't write to the stream
	 * @return the serializable image.
	 */
	private byte[] captureImage() throws IOException
	{
		// Hides visible modal-layer components marked with "_modal_glass_visionx_" so they stay
		// out of the image. The outer finally shows them again.
		JDesktopPane desktopPane = getDesktopPane(application);

		List<Component> lComponents = new ArrayUtil<Component>();
		
		for (Component component : desktopPane.getComponentsInLayer(JLayeredPane.MODAL_LAYER))
		{
			if (component.isVisible() && (component instanceof JComponent)
					&& ((JComponent)component).getClientProperty("_modal_glass_visionx_") == Boolean.TRUE)
			{
				component.setVisible(false);
				
				lComponents.add(component);
			}
		}
		
		try
		{
			BufferedImage img;
			BufferedImage out = null;
			
			Dimension dim = rootPane.getContentPane().getSize();

			img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
			// Only the content pane is painted. The overlay lives in the layered pane, so the
			// shading and handles never appear in the image.
			rootPane.getContentPane().paintAll(img.getGraphics());

			// captureRect is in content pane coordinates. getSubimage throws if the rectangle
			// reaches outside the painted size.
			img = img.getSubimage(captureRect.x, captureRect.y, captureRect.width, captureRect.height);
			
			byte[] buffer = null;

			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// The format name comes from imageType.toString(), and the first matching ImageIO
			// writer is used.
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(imageType.toString());
			ImageWriter writer;
			
			if (writers.hasNext())
			{
				writer = writers.next();
			}
			else
			{
				throw new RuntimeException("No image writer available for '" + imageType + "'!");
			}

			MemoryCacheImageOutputStream mciostream = null;
			
			try
			{
				ImageWriteParam param = writer.getDefaultWriteParam();

				// Quality 1 requests the highest quality the writer supports. Writers without
				// compression keep their defaults.
				if (param != null && param.canWriteCompressed())
				{
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(1f);
				}
				
				mciostream = new MemoryCacheImageOutputStream(stream);

				// A null, zero or negative limit writes the cropped image unscaled.
				if (maximumImageSize != null && maximumImageSize.width > 0 && maximumImageSize.height > 0)
				{
					out = ImageUtil.getScaledImage(img, maximumImageSize.width, maximumImageSize.height, true);
				}
				else
				{
					out = img;
				}

				writer.setOutput(mciostream);
				writer.write(null, new IIOImage(out, null, null), param);
			}
			finally
			{
				// Closing the cache stream writes its remaining bytes to stream, so toByteArray
				// must come after this block. The writer is disposed even when writing fails.
				if (mciostream != null)
				{
					try
					{
						mciostream.close();
					}
					catch (Exception e)
					{
					}
				}
				
				writer.dispose();
			}

			buffer = stream.toByteArray();

			return buffer;
		}
		finally
		{
			// Runs on success and on failure, so hidden modal components are always shown again.
			for (int i = 0, size = lComponents.size(); i < size; i++)
			{
				lComponents.get(i).setVisible(true);
			}
		}
	}
	
	/**
	 * Called when the user presses the "Cancel" button.
	 */
	public void doCancel()
	{
		// During a drag, Cancel or Escape only aborts the drag and keeps the overlay; otherwise
		// the overlay is removed. eventCanceled fires in both cases.
		if (activeHandle != null)
		{
			activeHandle = null;
			pendingRect = null;

			overlayPanel.repaint();
		}
		else
		{
			setCaptureEnabled(false);
		}
		
		canceledHandler.dispatchEvent();
	}

	/**
	 * Called when the user presses the "Reset" button.
	 */
	public void doReset()
	{
		// captureRect is nulled, so the next paint restores the default rectangle.
		activeHandle = null;
		pendingRect = null;
		pressX = -1;
		pressY = -1;

		captureRect = null;

		overlayPanel.repaint();
	}

	/**
	 * Called when the user presses the "Capture" button.
	 */
	public void doCapture()
	{
		// Ignored during a drag, so Enter cannot capture a rectangle that is not committed.
		if (activeHandle != null)
		{
			return;
		}
		
		try
		{
			overlayPanel.setCursor(waitCursor);
			
			// The image is captured while the overlay is still attached. Listeners receive the
			// encoded bytes.
			capturedHandler.dispatchEvent(captureImage());
		}
		catch (Exception e)
		{
			// On failure the error is shown and cancel listeners are also notified.
			ExceptionHandler.show(e);
					
			doCancel();
		}
		finally
		{
			// Capture always ends the overlay. After doCancel has already disabled it, this call
			// returns early.
			setCaptureEnabled(false);
			
			overlayPanel.setCursor(defaultCursor);
		}
	}
	
	/**
	 * <p>This enumeration represents the different types of <code>Screenshot</code>
	 * resizing while capturing.</p>
	 * 
	 * <p>
	 * The proportional resizing will do some restrictions and especially disable the resize handles that
	 * won't allow proportional resizing e.g. the handles at the middle of the resizing rectangle,
	 * as the user cannot resize out of proportional range any point on the <code>Rectangle</code>.
	 * </p>
	 */
	public enum ResizeMode
	{
		/** No restrictions for resizing the capture <code>Rectangle</code>. */
		Default, 		
		/** Restriction to proportional resizing of the capture <code>Rectangle</code>. */
		Proportional;	
	}
}
