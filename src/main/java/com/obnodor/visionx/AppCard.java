/*
 * Builds one marketplace entry as a panel from a data row. It copies ID, name, version,
 * description and tags into fields, caches the thumbnail image back into the row, and lays out the
 * thumbnail, name, version, description, a "More..." link and at most one download/install control
 * in a form layout. The download and install controls pass this card to the listener classes,
 * which call the controller's saveSolutionFile or openSolution. getSolutionHandle asks the master
 * connection for the solution file using the stored ID. The "More..." label's mouse events
 * underline it, switch the cursor and, on click, open a lightbox built from the stored fields.
 */
package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.LightBox;

import java.awt.Font;

import javax.swing.Icon;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIPopupMenuButton;
import jvx.rad.genui.component.UITextArea;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;

/** 
 * An App in the Marketplace, containing the app's properties
 */
final class AppCard  extends UIPanel implements IMouseListener
{

	/** The marketplace controller */
	final MarketplaceController         store;
	
	CategoryPanel        listView;
	
	/** The ID of the solution taken from the DB */
	private Object  solutionId;
	
	/** The image of the app taken from the DB */
	private UIImage thumbnail;
	
	/** The description of the app taken from the DB */
	private String  description;
	
	/** The tags of the app taken from the DB */
	private String  tags;
	
	/** The name of the app taken from the DB */
	private String  name;
	
	/** The version of the app taken from the DB */
	private String  version;
	
	/**
	 * Creates an {@code App} view from the given DataRow and sets it's attributes.
	 * Interactivity is taken care of by the individual {@code Controller}s and {@code Listener}s
	 * @throws ModelException
	 */
	AppCard(MarketplaceController aController, CategoryPanel aCategory, IDataRow aDataRow) throws ModelException
	{
		// The layout must be a UIFormLayout, because the code below casts getLayout() to that type
		// to configure it and build constraints.
		super(new UIFormLayout());
		
		store  = aController;
		listView = aCategory;
		
		// The ID is kept as the raw column value because getSolutionHandle passes it unchanged to
		// the server action.
		solutionId  = aDataRow.getValue("ID");
		name        = aDataRow.getValueAsString("NAME");
		version     = aDataRow.getValueAsString("VERSION");
		description = aDataRow.getValueAsString("DESCRIPTION");
		tags =        aDataRow.getValueAsString("TAGS");

		this.setBackground(null);
		
		// The height of 80 matches the fixed 80x80 thumbnail, which spans every row of the card.
		this.setPreferredSize(450, 80);
		UIFormLayout layout = (UIFormLayout)this.getLayout();
		layout.setMargins(0, 0, 0, 0);
		layout.setVerticalGap(10);
		layout.setHorizontalGap(10);
		layout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		
	
		UIIcon 	 thumbIcon 	= new UIIcon();
		thumbIcon.setBackground(MarketplaceController.boxColor);
		thumbIcon.setPreferredSize(80, 80);
		thumbIcon.setMinimumSize(80, 80);
		thumbIcon.setMaximumSize(80, 80);
		UILabel  nameLabel  = new UILabel(name);
		nameLabel.setFont(VisionX.FONT_18BOLD);
		nameLabel.setForeground(MarketplaceController.textColor);
		nameLabel.setMaximumSize(100,  30);
		// An empty version gives empty text; otherwise the text is prefixed, so "1.2" shows as "v
		// 1.2". The label is only added to the panel when the version is not empty.
		UILabel versionLabel = new UILabel(StringUtil.isEmpty(version)?"":"v " + version);
		versionLabel.setFont(VisionX.FONT_14);
		versionLabel.setForeground(MarketplaceController.textColor);
		versionLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		UILabel  descLabel  = new UILabel(description);
		descLabel.setFont(VisionX.FONT_14);
		descLabel.setMaximumSize(120,30);
		// The text is wrapped in html tags so that mouseEntered can insert the underline right
		// after "<html>" and before "</html>". Without these tags the replacements find nothing
		// and no underline appears.
		UILabel  moreLabel  = new UILabel("<html>"+store.app.translate("More...")+"</html>");
		moreLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));

		moreLabel.setForeground(VisionXUtil.COLOR_LINK_DARK);
		
		moreLabel.eventMouseEntered().addListener(this); 	// Adds an HTML underline element if the mouse is hovering this JLabel
		moreLabel.eventMouseExited().addListener(this);  	// Removes the element on mouse exit
		moreLabel.eventMouseClicked().addListener(this); 	// Displays DetailDialog
		
		UIImage unpaidThumb = null;

		// The thumbnail is resolved in this order: an image already cached in the UIIMAGE column,
		// then an image built from the THUMBNAIL bytes, then the placeholder resource. Only the
		// last two write their result back into UIIMAGE, so a later card built from the same row
		// reuses it instead of rebuilding it.
		Object thumbObject = aDataRow.getValue("UIIMAGE");
		
		if (thumbObject != null)
		{
			unpaidThumb = (UIImage)thumbObject;
			thumbIcon.setImage(unpaidThumb);
		}
		else
		{
			if (aDataRow.getValue("THUMBNAIL") != null)
			{
				// The image is named after the row ID with a ".dyn" suffix, so ID 42 gives
				// "42.dyn".
				unpaidThumb = new UIImage(aDataRow.getValueAsString("ID")+".dyn", (byte[])aDataRow.getValue("THUMBNAIL"));
			}	
			else
			{
				unpaidThumb = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_active.png");
			}
			aDataRow.setValue("UIIMAGE", unpaidThumb);
		
			thumbIcon.setImage(unpaidThumb);
		}
		
		// The resolved image is kept so that showDetailDialog can show the same picture.
		thumbnail = unpaidThumb;
		
		UIFlowLayout lowLayout = new UIFlowLayout(UIFlowLayout.HORIZONTAL);
		lowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		lowLayout.setMargins(0, 0, 0, 0);
		
		//gap between possible buttons
		if (SwingFactory.isMacLaF())
		{
			lowLayout.setHorizontalGap(0);
		}
		else
		{
			lowLayout.setHorizontalGap(3);
		}
		UIPanel subPanel = new UIPanel(lowLayout);
		subPanel.setBackground(null);
		
		//Check if the app can be both downloaded and integrated
		if ("Y".equals(aDataRow.getValue("CAN_INTEGRATE")) && "Y".equals(aDataRow.getValue("CAN_DOWNLOAD")))
		{
			// If both flags are "Y", a split popup button offers Download and Install. If only one
			// flag is "Y", a plain button for that action is added. Otherwise no button is added.
			// Any value other than the exact string "Y", including null, counts as no.
			UIPopupMenu popuppost = new UIPopupMenu();
			
			UIMenuItem am = new UIMenuItem("Download", UIImage.getImage("/com/obnodor/visionx/images/store/save.png"), new DownloadMenuListener(this, store));
			popuppost.add(am);
			
			
			UIMenuItem b = new UIMenuItem("Install", UIImage.getImage("/com/obnodor/visionx/images/store/add.png"), new InstallMenuListener(this, store));
			popuppost.add(b);
			
			UIPopupMenuButton installButton = new UIPopupMenuButton();
	
			// The Swing-only tweaks cast the resource to JVxButton, so they run only when the
			// Swing factory is in use. Other factories skip them.
			if (getFactory() instanceof SwingFactory)
			{
				//Mouseover with semi-transparent border
				((JVxButton)installButton.getResource()).setBorderOnMouseEntered(true);	
				//To make sure the small download arrow appears
				((JVxButton)installButton.getResource()).setSplitWidth(25);
				//rolloverIcon and pressedIcon have to be set for the split button to work properly
				((JVxButton)installButton.getResource()).setRolloverEnabled(true);
				((JVxButton)installButton.getResource()).setRolloverIcon((Icon)(UIImage.getImage("/com/obnodor/visionx/images/store/add.png")).getResource());
				((JVxButton)installButton.getResource()).setPressedIcon((Icon)(UIImage.getImage("/com/obnodor/visionx/images/store/add.png")).getResource());
			}
	
			installButton.setPopupMenu(popuppost);
			
			installButton.setMargins(0, 0, 0, 0);
			installButton.setFocusable(false);
	
			installButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/store/add_light.png"));
	
			installButton.setToolTipText(store.app.translate("Install"));
			// Install is set as the popup button's default menu item.
			installButton.setDefaultMenuItem(b);
			subPanel.add(installButton);
		}
		else
		{
			if ("Y".equals(aDataRow.getValue("CAN_DOWNLOAD")))
			{
		        UIButton downloadButton = new UIButton();
	
		        downloadButton.setMargins(2, 2, 2, 2);
		        downloadButton.setFocusable(false);
		        downloadButton.setBorderOnMouseEntered(true);
		         
		        downloadButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/store/save_light.png"));
		        downloadButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/store/save.png"));
		        downloadButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/store/save.png"));
		        
		        downloadButton.setToolTipText(store.app.translate("Download"));
		        
		       
		        downloadButton.eventAction().addListener(new DownloadButtonListener(this, store));
		   
		        subPanel.add(downloadButton);
			}
			else
			{
				if ("Y".equals(aDataRow.getValue("CAN_INTEGRATE")))
				{
					UIButton installButton = new UIButton();
			     
		         installButton.setMargins(2, 2, 2, 2);
		         installButton.setFocusable(false);
		         installButton.setBorderOnMouseEntered(true);
		         
		         installButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/store/add_light.png"));
		         installButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/store/add.png"));
		         installButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/store/add.png"));
		         
		         installButton.setToolTipText(store.app.translate("Install"));
		         
		        
		         installButton.eventAction().addListener(new InstallButtonListener(this, store));
		         subPanel.add(installButton);
				}
			}
		}
		
		// The border icon gets the same constraints (0, 0, 0, -1) as the thumbnail, so both fill
		// the same first-column area and overlap.
		if (unpaidThumb != null)
		{
			UIIcon border = new UIIcon();
			border.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_border.png"));
			this.add(border, layout.getConstraints(0, 0, 0, -1));
		}
		this.add(thumbIcon,      layout.getConstraints(0,  0,  0,  -1));
		// Without a version, the name stretches to column -2. With a version, the version label
		// takes column -2 and the name stops at -3.
		if (StringUtil.isEmpty(version))
		{
			this.add(nameLabel,      layout.getConstraints(1,  0, -2,  0));	
		}
		else
		{
			this.add(versionLabel,  layout.getConstraints(-2,  0,  -2,  0));
			this.add(nameLabel,      layout.getConstraints(1,  0, -3,  0));	
		}
	  
		
		// A button was added only if one of the flags allowed it. In that case the description
		// ends at column -2 so the last column holds the button panel; otherwise the description
		// runs to the last column.
		if (subPanel.getComponentCount() > 0)
		{
		    layout.setAnchorConfiguration("r-3=-2");	
		   
			this.add(descLabel, layout.getConstraints(1,  1, -2,-1));
			this.add(subPanel, layout.getConstraints(-1, 0));
		}  else
		    {
			this.add(descLabel, layout.getConstraints(1,  1, -1,-1));
		    }
		this.add(moreLabel, layout.getRightAlignedConstraints(-1, -1));
		
		
		// The description's right edge is anchored 10 pixels left of the "More..." label's left
		// edge, so long descriptions cannot run under the link.
		layout.getConstraints(descLabel).setRightAnchor(
		                                        layout.createAnchor(
		                                           layout.getConstraints(moreLabel).getLeftAnchor(),-10));
		
	}
	
	@Override
	public void mouseReleased(UIMouseEvent aEvent)
	{
		//Not used
	}

	@Override
	public void mousePressed(UIMouseEvent aEvent)
	{
		
		//Not used
	
	}
	
	//Opens the detail dialog if the "More..."-Label is clicked
	@Override
	public void mouseClicked(UIMouseEvent aEvent)
	{
		// Within this class the listener is only registered on moreLabel, so a click opens the
		// dialog.
		showDetailDialog();
	}

	//Adds the  html-underline element to the label on mouse entry and sets the label's color
	@Override
	public void mouseEntered(UIMouseEvent aEvent)
	{
		// The source is cast to UILabel because this class only registers itself on moreLabel.
		UILabel srcLabel = (UILabel)aEvent.getSource();
		String   labelText = srcLabel.getText();
		// For example, "<html>More...</html>" becomes "<html><u>More...</u></html>".
		labelText = labelText.replace("<html>", "<html><u>");
		labelText = labelText.replace("</html>", "</u></html>");
		srcLabel.setForeground(VisionXUtil.COLOR_LINK_DARK_HOVER);
		srcLabel.setText(labelText);
		// The cursor is set on the whole card rather than on the label. mouseExited restores the
		// default cursor.
		this.setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
	}
	
	//Removes the html-underline element from the label on mouse exit and resets the label's color 
	@Override
	public void mouseExited(UIMouseEvent aEvent)
	{
		UILabel     srcLabel  = (UILabel)aEvent.getSource();
		String      labelText = srcLabel.getText();
		// Removing every <u> and </u> tag reverses what mouseEntered inserted.
		labelText = labelText.replace("<u>", "");
		labelText = labelText.replace("</u>", "");
		srcLabel.setForeground(VisionXUtil.COLOR_LINK_DARK);
		srcLabel.setText(labelText);
		this.setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
	}
	
	
	/**
	 * Calls the getSolution action of the master connection.
	 * The store is then able to accept the returned IFileHandle and save, install or open it
	 */
	final IFileHandle getSolutionHandle() throws Throwable
	{
		// The stored solution ID goes to the server action "getSolution". The result is cast to
		// IFileHandle, and any failure propagates to the caller as a Throwable.
		return (IFileHandle)store.masterConnection.callAction("getSolution", solutionId);
	}
	
	/**
	 * Displays a detailed view of an App. This gets triggered by hitting the "More..." HTML-Link on every AppView
	 */
	private void showDetailDialog()
	{
		// A new panel and lightbox are built on every call, and nothing is cached between clicks.
		UIFormLayout topLayout = new UIFormLayout();
		topLayout.setHorizontalGap(15);
		UIPanel topContent = new UIPanel(topLayout);
		topContent.setBackground(null);
		topContent.setPreferredSize(600, 220);
		topContent.setMaximumSize(600, 260);
		UIFormLayout overlayLayout = new UIFormLayout();
		overlayLayout.setMargins(0,  0,  0,  0);
		UIPanel overlayPanel = new UIPanel(overlayLayout);
		overlayPanel.setBackground(null);
		overlayPanel.setMaximumSize(80,  80);
		overlayPanel.setMinimumSize(80, 80);
		overlayPanel.setPreferredSize(80,80);
		UIIcon    detailImgLabel = new UIIcon (thumbnail);
		UIIcon        frameBorder = new UIIcon();
		frameBorder.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_border.png"));
		// The border is added before the image with identical constraints, so both fill the same
		// 80x80 overlay area.
		overlayPanel.add(frameBorder, overlayLayout.getConstraints(0, 0, -1, -1));
		overlayPanel.add(detailImgLabel, overlayLayout.getConstraints(0, 0, -1, -1));
		UITextArea    descLabel  = new UITextArea (description);
		descLabel.setBorderVisible(false);
		descLabel.setWordWrap(true);
		descLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.PLAIN, 15));
		// An empty description is replaced by a gray, translated placeholder. The tags and version
		// fields below follow the same pattern.
		if (StringUtil.isEmpty(description))
		{
			descLabel.setForeground(UIColor.gray);
			descLabel.setText(store.app.translate("No Description available")); 
		}

		UITextField tagsArea = new UITextField(tags);		
		tagsArea.setBorderVisible(false);
		tagsArea.setFont(UIFont.getDefaultFont().deriveFont(Font.PLAIN, 13));
		if (StringUtil.isEmpty(tags))
		{
			tagsArea.setForeground(UIColor.gray);
			tagsArea.setText(store.app.translate("No Tags available"));
		}
		UITextField versionArea = new UITextField (version);	
		versionArea.setBorderVisible(false);
		versionArea.setFont(UIFont.getDefaultFont().deriveFont(Font.PLAIN,  13));
		if (StringUtil.isEmpty(version))
		{
			versionArea.setForeground(UIColor.gray);
			versionArea.setText(store.app.translate("Undefined"));
		}
		UILabel tagsLabel    = new UILabel(store.app.translate("Tags"));
		tagsLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		tagsLabel.setFont(MarketplaceController.textFont);
		
		UILabel versionLabel = new UILabel(store.app.translate("Version"));
		versionLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		versionLabel.setFont(MarketplaceController.textFont);

		// The overlay sits top-left. The description spans from column 1 down to row -3, and the
		// version and tags rows take the last two rows (-2 and -1).
		topContent.add(overlayPanel,   		topLayout.getConstraints(0, 0));
		topContent.add(descLabel,      		topLayout.getConstraints(1, 0, -1, -3));
		topContent.add(versionLabel,   		topLayout.getConstraints(0, -2));
		topContent.add(versionArea,    		topLayout.getConstraints(1, -2, -1, -2));
		topContent.add(tagsLabel,      		topLayout.getConstraints(0, -1));
		topContent.add(tagsArea,       		topLayout.getConstraints(1, -1, -1, -1));
		
		LightBox detailLightBox = new LightBox(); 
		// The lightbox gets the launcher's translation and the application before it is given its
		// title and content and made visible.
		detailLightBox.setTranslation(store.app.getLauncher().getTranslation());
		detailLightBox.setApplication(store.app);
		
		detailLightBox.setTitle(name);
		detailLightBox.setContent(topContent);
		detailLightBox.setVisible(true);	
	}
	
}
