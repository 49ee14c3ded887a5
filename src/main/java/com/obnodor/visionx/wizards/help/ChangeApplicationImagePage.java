/*
 * Lets the user pick an image from one of three sources (an existing file, a screenshot of the
 * running application, or a capture of its login screen) and saves the chosen image into the
 * "help" data book row whose TYPE is "G". Each button selects its radio, acquires image bytes and
 * writes them to a raw column of the in-memory row. A value listener on that row derives a 150 by
 * 150 bordered preview in the matching preview column, and the radio selection decides which
 * preview column the editor shows. init must run before process, because it clears the row, resets
 * the screenshot tool and selects or inserts the target data book row that process saves into.
 */
package com.obnodor.visionx.wizards.help;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ILogin.LoginMode;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.VisionXUtil.ImageInfo;
import com.obnodor.visionx.components.imageio.Screenshot;
import com.obnodor.visionx.components.imageio.Screenshot.ResizeMode;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import jvx.rad.application.IApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IImage.ImageType;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * The <code>ChangeApplicationImagePage</code> is a page to
 * change the current application image.
 */
public class ChangeApplicationImagePage extends WizardPage 
{
	/** the editor to display the image preview. */
	private UIEditor preview = new UIEditor();
	
	/** the data row for the images. */
	private DataRow dataRow;
	
	/** the group of the image source radio buttons. */
	private ActionGroup actionGroup;
	
	/** the custom image radio button. */
	private UIRadioButton customRadio = new UIRadioButton();
	
	/** the screenshot radio button. */
	private UIRadioButton captureRadio = new UIRadioButton();
	
	/** the login image radio button. */
	private UIRadioButton loginRadio = new UIRadioButton();
    
	/** the custom image button. */
	private UIButton customButton = new UIButton("Use an existing image");
	
	/** the screenshot button. */
	private UIButton captureButton = new UIButton("Make a Screenshot");
	
	/** the login image button. */
	private UIButton loginButton = new UIButton("Use application login image");
	
	/** the add border check box. */
	private UICheckBox borderCheckBox = new UICheckBox("Add a border to the image");
	
	/** the screenshot tool. */
	private Screenshot screenshot;
	
	/**
	 * Creates a new instance of <code>ChangeApplicationImagePage</code>.
	 * 
	 * @param pWizard the wizard to use
	 * @throws Exception if the page setup failed
	 */
    public ChangeApplicationImagePage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        setName("Select Image");
        
        dataRow = new DataRow();
        
        // Raw columns hold the bytes that process saves; the preview columns exist only to feed
        // the preview editor.
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOM", new BinaryDataType()));
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOM_PREVIEW", new BinaryDataType()));
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CAPTURE", new BinaryDataType()));
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("CAPTURE_PREVIEW", new BinaryDataType()));
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LOGIN", new BinaryDataType()));
        dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LOGIN_PREVIEW", new BinaryDataType()));
        
        // Writing a preview column fires this listener again, but doImageChanged tests only the
        // raw column names, so the nested call changes nothing and stops.
        dataRow.eventValuesChanged().addListener(this, "doImageChanged");
        
        UIImageViewer editor = new UIImageViewer("/com/obnodor/visionx/images/wizards/help/noimage.png");
        editor.setVerticalAlignment(UIImageViewer.ALIGN_STRETCH);
        editor.setHorizontalAlignment(UIImageViewer.ALIGN_STRETCH);
        
        // One viewer instance serves all three preview columns, so they render with the same
        // stretch alignment.
        dataRow.getRowDefinition().getColumnDefinition("CUSTOM_PREVIEW").getDataType().setCellEditor(editor);
        dataRow.getRowDefinition().getColumnDefinition("CAPTURE_PREVIEW").getDataType().setCellEditor(editor);
        dataRow.getRowDefinition().getColumnDefinition("LOGIN_PREVIEW").getDataType().setCellEditor(editor);
            
        // Only the row is bound here; doChangeRadio picks the column once a radio is selected.
        preview.setDataRow(dataRow);
        preview.setPreferredSize(150, 150);
        
        customButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/help/custom.png"));
        captureButton.setImage(UIImage.getImage("/com/obnodor/visionx/components/images/imageio/photo.png"));
        loginButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/help/login.png"));

        customButton.eventAction().addListener(this, "doCustomImage");
        styleButton(customButton);
        
        captureButton.eventAction().addListener(this, "doScreenCapture");
        styleButton(captureButton);
        
        loginButton.eventAction().addListener(this, "doLoginImage");
        styleButton(loginButton);
        
        UIFormLayout lLayout = new UIFormLayout();
        setLayout(lLayout);
        
        // The array order fixes the selection indexes 0, 1 and 2 that process and doChangeRadio
        // switch on: custom, capture, login.
        actionGroup = new ActionGroup(new IToggleActionComponent[] {customRadio, captureRadio, loginRadio});
        actionGroup.eventAction().addListener(this, "doChangeRadio");
        // With auto dispatch, every programmatic setSelectedButton in init and the button handlers
        // also runs doChangeRadio, so the preview follows the selection.
        actionGroup.setAutoDispatchActionEventOnSetSelect(true);
        
        UILabel lTitleLabel = new UILabel("Change the image by selecting one of the following options.");
        
        UILabel lScreenshot = new UILabel("Preview");
        lScreenshot.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));

        // A column value of -1 lets the title span the whole width above the option rows.
        add(lTitleLabel, lLayout.getConstraints(0, 0, -1, 0));

        lLayout.setVerticalGap(25);
        lLayout.setHorizontalGap(10);
        
        add(customRadio, lLayout.getConstraints(0, 1));
        add(customButton, lLayout.getConstraints(1, 1));

        lLayout.setVerticalGap(14);
        
        add(captureRadio, lLayout.getConstraints(0, 2));
        add(captureButton, lLayout.getConstraints(1, 2));

        lLayout.setVerticalGap(14);
        
        add(loginRadio, lLayout.getConstraints(0, 3));
        add(loginButton, lLayout.getConstraints(1, 3));
        
        lLayout.setVerticalGap(20);
        
        add(borderCheckBox, lLayout.getLeftAlignedConstraints(0, 4));

        // The preview reaches from the top of the custom button to the bottom of the login button
        // and is pinned to the right margin, so it is as tall as the three option rows.
        add(preview, lLayout.getConstraints(lLayout.createAnchor(lLayout.getConstraints(customButton).getTopAnchor()), 
        									null,
        									lLayout.createAnchor(lLayout.getConstraints(loginButton).getBottomAnchor()), 
        									lLayout.getRightMarginAnchor()));
        
        IConstraints lConstraints = lLayout.getConstraints(preview);
        
        // The caption sits 2 pixels below the preview and shares its left and right anchors, which
        // keeps it centred under the image.
        add(lScreenshot, lLayout.getConstraints(lLayout.createAnchor(lConstraints.getBottomAnchor(), 2),
        										lLayout.createAnchor(lConstraints.getLeftAnchor()), 
        										null,
        										lLayout.createAnchor(lConstraints.getRightAnchor())));        
    }

    /**
     * Styles the given button to match the look and feel of the wizard.
     * 
     * @param pButton the button to style
     */
    private void styleButton(UIButton pButton)
    {
        // A null background with a 10 pixel icon gap, left alignment and a 32 pixel minimum height
        // gives the three option buttons a uniform, flat look.
        pButton.setBackground(null);
        pButton.setImageTextGap(10);
        pButton.setHorizontalAlignment(UIButton.ALIGN_LEFT);
        pButton.setMinimumSize(0, 32);
    }
    
	/**
	 * {@inheritDoc}
	 */
	public void init() throws Exception
	{
		// Setting every column to null reports CUSTOM as changed, so doImageChanged calls
		// applyBorder(null, ...) and writes null data to CUSTOM_PREVIEW; the other previews are
		// already cleared by this same call.
		dataRow.setValues(dataRow.getRowDefinition().getColumnNames(), null);
		
		// Dropping the tool makes the next doScreenCapture build a new one bound to the current
		// launcher translation.
		screenshot = null;
		
		IDataBook dbHelp = getDataBook("help");
		
		// A negative result means no general-functions row exists yet.
		int row = dbHelp.searchNext(new Equals("TYPE", "G"));
		
		if (row >= 0)
		{
			dbHelp.setSelectedRow(row);
			
			// Loading the stored image into CUSTOM triggers the listener, which builds the preview
			// shown for the default custom selection.
			dataRow.setValue("CUSTOM", dbHelp.getValue("IMAGE"));
		}
		else
		{
			dbHelp.insert(false);
			
			// A new row is seeded with the fixed screen name, title and type, so process has a row
			// to save into even on first use.
			dbHelp.setValues(new String[] {"SCREENNAME", "TITLE", "TYPE"}, 
							 new String[] {"00_General Functions", "General functions", "G"});
		}
		
		// Selecting the radio dispatches doChangeRadio, which binds the preview to CUSTOM_PREVIEW.
		actionGroup.setSelectedButton(customRadio);
        
        borderCheckBox.setSelected(true);
}

    /**
     * {@inheritDoc}
     */
    public void process() throws Exception
    {
    	// Relies on init having positioned or inserted the row that saveSelectedRow writes.
    	IDataBook dbHelp = getDataBook("help");
    	
    	ImageInfo info = null;
    	
    	// Any index other than 0, 1 or 2 leaves info null, and then nothing is written or saved.
    	switch (actionGroup.getSelectedIndex())
    	{
    		case 0:
    			if (borderCheckBox.isSelected())
    			{
    				// With a null size applyBorder keeps the original dimensions and fills in
    				// width and height from the decoded image.
    				info = applyBorder((byte[])dataRow.getValue("CUSTOM"), null);
    			}
    			else
    			{
    				info = new ImageInfo();
    				info.data = (byte[])dataRow.getValue("CUSTOM");
    			}
    			
    			break;
    		
    		case 1:
    			if (borderCheckBox.isSelected())
    			{
    				info = applyBorder((byte[])dataRow.getValue("CAPTURE"), null);
    			}
    			else
    			{
    				info = new ImageInfo();
    				info.data = (byte[])dataRow.getValue("CAPTURE");
    			}
    			
    			break;
    		
    		case 2:
    			if (borderCheckBox.isSelected())
    			{
    				info = applyBorder((byte[])dataRow.getValue("LOGIN"), null);
    			}
    			else
    			{
    				info = new ImageInfo();
    				info.data = (byte[])dataRow.getValue("LOGIN");
    			}

	    		break;
	    }
	    	
		if (info != null)
		{
			// Without a border the dimensions are still unknown, so the bytes are decoded here
			// just to read them; an unreadable image or an IOException leaves the width unset.
			if (!borderCheckBox.isSelected() && info.data != null)
			{
	 	        BufferedImage image;
	 	        
	 	        try 
	 	        {
					image = ImageIO.read(new ByteArrayInputStream(info.data));
					
					if (image != null)
					{
						info.width = image.getWidth();
						info.height = image.getHeight();
					}
				} 
	 	        catch  (IOException e) 
	 	        { 	        	
	 	        }
			}
	 	        
	    	// A known width lets the stored display size be recalculated against a 640 by 480
	    	// bound; the image bytes themselves are not resized.
	    	if (info.width > 0)
	    	{
				IDimension size = VisionXUtil.getRecalculatedSize(info.width, info.height, 640, 480);
				
		    	dbHelp.setValues(new String[] {"IMAGE", "IMAGE_WIDTH", "IMAGE_HEIGHT"}, 
		    					  new Object[] {info.data,
		    							  		size.getWidth(),
		    							  		size.getHeight()});
	    	}
	    	else
	    	{
	    		// Only the data is written, so the previous width and height columns stay as they
	    		// were; null data clears the image.
	    		dbHelp.setValue("IMAGE", info.data);
	    	}
	    	
	    	dbHelp.saveSelectedRow();
	    }
	}
	
	/**
	 * Handles a change of the radio selection.
	 * 
	 * @throws Exception if changed failed
	 */
	public void doChangeRadio() throws Exception
	{
    	// Maps the selected source to its preview column so the editor shows that source's
    	// bordered thumbnail.
    	switch(actionGroup.getSelectedIndex())
    	{
    		case 0:
    		{
    			preview.setColumnName("CUSTOM_PREVIEW");
    			
    			break;
    		}
    		
    		case 1:
    		{
    			preview.setColumnName("CAPTURE_PREVIEW");
    			
    			break;
    		}		
    		
    		case 2:
    		{
    			preview.setColumnName("LOGIN_PREVIEW");

    			break;
    		}
    	}

		// The page is repainted after the bound column changes so the new preview becomes visible.
		notifyRepaint();
	}
	
	/**
	 * Handles a change of the image.
	 * 
	 * @param pEvent the event with the changed values
	 * @throws Exception if changing the image failed
	 */
	public void doImageChanged(DataRowEvent pEvent) throws Exception
	{
		// Only the first matching raw column in the chain is handled per event; each preview is
		// scaled to 150 by 150 and bordered.
		if (pEvent.isChangedColumnName("CUSTOM"))
		{
			dataRow.setValue("CUSTOM_PREVIEW", applyBorder((byte[])dataRow.getValue("CUSTOM"), new Dimension(150, 150)).data);
		}
		else if (pEvent.isChangedColumnName("CAPTURE"))
		{
			dataRow.setValue("CAPTURE_PREVIEW", applyBorder((byte[])dataRow.getValue("CAPTURE"), new Dimension(150, 150)).data);
		}
		else if (pEvent.isChangedColumnName("LOGIN"))
		{
			dataRow.setValue("LOGIN_PREVIEW", applyBorder((byte[])dataRow.getValue("LOGIN"), new Dimension(150, 150)).data);
		}
	}
	
	/**
	 * Handles the selection of a custom image.
	 * 
	 * @throws Throwable if the handling failed
	 */
	public void doCustomImage() throws Throwable
	{
		// The radio is selected before the file dialog opens, so the preview switches even if no
		// file is chosen; the launcher later calls doStoreFile with the selected file.
		actionGroup.setSelectedButton(customRadio);
		
		((UILauncher)getWizardManager().getApplication().getLauncher()).getFileHandle(this, "doStoreFile", "Select Image");
	}
	
	/**
	 * Handles the receiving of the image file.
	 * 
	 * @param pHandle the image file
	 * @throws Throwable if storing the file failed
	 */
	public void doStoreFile(IFileHandle pHandle) throws Throwable
	{
		// The file is validated and scaled to fit 1024 by 768 before its bytes reach the row, and
		// setting CUSTOM then triggers the preview update.
		pHandle = checkAndResizeImage(pHandle, 1024, 768);

		dataRow.setValue("CUSTOM", FileUtil.getContent(pHandle.getInputStream()));
	}
	
    /**
     * Resize an image stream. Also checks if the image has a supported format.
     * 
     * @param pHandle the image
     * @param pWidth the desired width
     * @param pHeight the desired height
     * @return the resized image
     * @throws IOException if the handling of the image failed
     */
	public static IFileHandle checkAndResizeImage(IFileHandle pHandle, int pWidth, int pHeight) throws IOException
	{
	   	// The extension is lowercased first, so "photo.PNG" yields "png" and passes the check.
	   	String suffix = FileUtil.getExtension(pHandle.getFileName().toLowerCase());
	   	
	   	if (!("png".equals(suffix) 
	   		  || "jpg".equals(suffix) 
	   		  || "gif".equals(suffix) 
	   		  || "bmp".equals(suffix)))
	   	{
	    	throw new IOException("Image format '" + suffix + "' is not supported. Use 'png', 'jpg', 'gif' or 'bmp'!");
	   	}
	    
	    // The limit is in bytes: a 2,100,000 byte file is rejected, while a 2,048,000 byte file
	    // passes.
	    if (pHandle.getLength() > 2048000) 
	    {
	    	throw new IOException("Use an image with maximum 2MB!");
	    }

	    // The scaled image goes into a new handle with the same file name, and the suffix is
	    // passed as the output format so the result keeps the input's type.
	    FileHandle resized = new FileHandle(pHandle.getFileName());
	    OutputStream os = resized.getOutputStream();
	    ImageUtil.createScaledImage(pHandle.getInputStream(), pWidth, pHeight, true, os, suffix);
	    // The stream is closed before the handle is returned, so the handle holds the complete
	    // scaled content when it is read.
	    os.close();

	    return resized;
	}
    
	/**
	 * Handles a new screenshot.
	 */
	public void doScreenCapture()
	{
		// Selecting the radio also switches the preview through the auto-dispatched doChangeRadio.
		actionGroup.setSelectedButton(captureRadio);
		
		// The tool is built once after each init and reused for later captures on this page.
		if (screenshot == null)
		{
			screenshot = new Screenshot();
			screenshot.setTranslation(getWizardManager().getVisionX().getLauncher().getTranslation());
			screenshot.eventCaptured().addListener(this, "doCapture");
			screenshot.eventCanceled().addListener(this, "doCaptureCancel");
			// Captures must be at least 320 by 240, start from a default 1024 by 768 region, keep
			// their aspect ratio when resized, and arrive as PNG bytes.
			screenshot.setMinimumCaptureSize(new Dimension(320, 240));
			screenshot.setImageType(ImageType.PNG);
			screenshot.setDefaultCaptureSize(new Dimension(1024, 768));
			screenshot.setResizeMode(ResizeMode.Proportional);
		}
		
		EmbeddedApplication currentApp = getWizardManager().getVisionX().getCurrentApplication();
		
		// The application is set on every call because the current embedded application can differ
		// between calls.
		screenshot.setApplication(currentApp.getApplication());
		
		// The wizard, option panel and design-mode decorations are hidden so they do not appear in
		// the capture; doCaptureCancel shows them again.
		getWizardFrame().setVisible(false);
		currentApp.setOptionPanelVisible(false);
		currentApp.setTemporaryDesignModeVisible(false);

		// The result arrives asynchronously through doCapture or doCaptureCancel.
		screenshot.setCaptureEnabled(true);
	}
	
	/**
	 * Stores the captured image.
	 * 
	 * @param pData the image data
	 * @throws Exception on any error
	 */
	public void doCapture(byte[] pData) throws Exception
	{
		try
		{
			// Storing CAPTURE runs the preview listener, and the finally block restores the hidden
			// UI even if that throws.
			dataRow.setValue("CAPTURE", pData);
		}
		finally
		{
			doCaptureCancel();
		}
	}
	
	/**
	 * Cleanup after the capturing/cancelation.
	 */
	public void doCaptureCancel()
	{
		// Shows the design mode, the option panel and the wizard frame again after a capture or a
		// cancel.
		EmbeddedApplication currentApp = getWizardManager().getVisionX().getCurrentApplication();
		
		currentApp.setTemporaryDesignModeVisible(true);
		currentApp.setOptionPanelVisible(true);
		getWizardFrame().setVisible(true);
	}
	
	/**
	 * Handles the creation of a login image.
	 * 
	 * @throws Throwable if creating the image failed
	 */
	public void doLoginImage() throws Throwable
	{
		actionGroup.setSelectedButton(loginRadio);
		
		// An existing login capture is reused; only init clears it, so the login screen is staged
		// again only after the page is re-initialised.
		if (dataRow.getValue("LOGIN") == null)
		{
			getWizardFrame().setVisible(false);
			
			AbstractVisionX vx = getWizardManager().getVisionX();
			
			EmbeddedApplication currentApp = vx.getCurrentApplication();
			
			IApplication app = currentApp.getApplication();
			
			ILogin login = null;
			LoginMode loginMode = null;
			
			currentApp.setOptionPanelVisible(false);
			currentApp.setTemporaryDesignModeVisible(false);
			
			IInternalFrame activeFrame = null;
			
			// Only ProjX applications get their login screen staged; for other applications the
			// launcher is captured as it is.
			if (app instanceof ProjX)
			{
				ProjX projX = (ProjX)app;
				
				Menu menu = projX.getMenu();
				
				// The standard menu is rebuilt with Edit and Window hidden for the shot;
				// reloadMenu in the finally block restores the application's menu.
				menu.createStandardMenu();
				
				menu.setItemVisible("Edit/", false);
				menu.setItemVisible("Window/", false);
				
				UIDesktopPanel desktopPane = projX.getDesktopPane();
				
				int size = desktopPane.getComponentCount();
				
				IComponent comp;
				
				// Every internal frame except wizard frames is hidden so only the login shows, and
				// the active one is remembered so it can be brought back to the front.
				for (int i = 0; i < size; i++)
				{
					comp = desktopPane.getComponent(i);
					
					if (comp instanceof IInternalFrame 
						&& comp instanceof WizardFrame == false)
					{
						comp.setVisible(false);
						
						if (((IInternalFrame)comp).isActive())
						{
							activeFrame = (IInternalFrame)comp;
						}
					}
				}
						
				login = projX.getLogin();
				// The login's current mode is saved so the finally block can restore it after
				// forcing Manual for the capture.
				loginMode = login.getMode();
				login.setMode(LoginMode.Manual);
				login.setVisible(true);
			}
			
			IImage captureImage;
			
			try
			{
				// The capture covers the launcher's full current width and height.
				captureImage = vx.getLauncher().capture(vx.getLauncher().getSize().getWidth(), vx.getLauncher().getSize().getHeight());
			}
			finally
			{
				// Restoration runs even if the capture throws, so frames, login mode, menu and
				// wizard never stay in their staged state.
				if (app instanceof ProjX)
				{
					ProjX projX = (ProjX)app;
					
					UIDesktopPanel desktopPane = projX.getDesktopPane();
					
					int size = desktopPane.getComponentCount();
					
					IComponent comp;
					
					for (int i = size - 1; i >= 0; i--)
					{
						comp = desktopPane.getComponent(i);
						
						if (comp instanceof IInternalFrame 
							&& comp instanceof WizardFrame == false)
						{
							comp.setVisible(true);
						}
					}
					
					// Bringing the remembered frame to the front restores which window was active
					// before staging.
					if (activeFrame != null)
					{
						activeFrame.toFront();
					}
					
					login = projX.getLogin();
					login.setMode(loginMode);
					login.setVisible(false);
					
					currentApp.reloadMenu();
				}
				
				currentApp.setTemporaryDesignModeVisible(true);
				currentApp.setOptionPanelVisible(true);
				
				getWizardFrame().setVisible(true);
			}
			
			ByteArrayOutputStream baos = null;
			
			try
			{
				baos = new ByteArrayOutputStream();
				// The capture is encoded as PNG, matching the format the screenshot tool produces.
				captureImage.saveAs(baos, ImageType.PNG);
			}
			finally
			{
				if (baos != null)
				{
					baos.close();
				}
			}

			// Storing LOGIN triggers doImageChanged, which builds the bordered login preview.
			dataRow.setValue("LOGIN", baos.toByteArray());
		}
	}

	/**
	 * Scales the image to the given size, if a size is given, and
	 * adds a border.
	 * 
	 * @param pImage the byte data to evaluate
	 * @param pSize the final size or <code>null</code> to keep the original size
	 * @return the image information
	 */
	public ImageInfo applyBorder(byte[] pImage, Dimension pSize)
	{
		// For null input an empty ImageInfo is returned, so doImageChanged clears the preview.
		if (pImage == null)
		{
			return new ImageInfo();
		}
		
		try
		{
	 	    BufferedImage image;
	 	    if (pSize != null)
	 	    {
	 	    	// With a size the image is first scaled to it, as for the 150 by 150 previews.
	 	    	image = ImageUtil.getScaledImage(new ByteArrayInputStream(pImage), pSize.width, pSize.height, false);
	 	    }
	 	    else
	 	    {
	 	    	image = ImageIO.read(new ByteArrayInputStream(pImage));
	 	    }
	 	    
	 	   	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	 	   	
	 	   	Graphics graphics = image.getGraphics();
	 	   	
	 	   	// The border is a one pixel grey rectangle on the outermost pixels: for a 150 by 150
	 	   	// image drawRect(0, 0, 149, 149) covers columns and rows 0 through 149.
	 	   	graphics.setColor(new Color(117, 117, 117));
	 	   	graphics.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
	 	   	
	 	   	graphics.dispose();
	 	   	
		 	// The result is always re-encoded as PNG, whatever the input format.
		 	ImageIO.write(image, "png", baos);
		 	
		 	baos.close();
		 	
		 	ImageInfo lInfo = new ImageInfo();
		 	
		 	lInfo.data = baos.toByteArray();
		 	lInfo.width = image.getWidth();
		 	lInfo.height = image.getHeight();
		 	
		 	return lInfo;
		}
		catch (IOException e)
		{
			// On a read or write failure the error is reported and the original bytes come back
			// without a border or dimensions, so process stores only the data.
			error(e);
			
			ImageInfo lInfo = new ImageInfo();
			lInfo.data = pImage;
			
			return lInfo;
		}
	}

}
