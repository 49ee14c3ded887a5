/*
 * Adds a license tab and a third-party licenses tab to the inherited about dialog. The work in
 * init depends on whether the application is a VisionX instance and whether it is connected. When
 * it is not connected, init sets the Application.version launcher parameter before the base init
 * and adds a change-license button. When it is connected, init clears that parameter and builds a
 * license form with an in-memory feature table and a button that shows the license conditions. In
 * both VisionX cases an HTML licenses resource is loaded into a read-only editor pane. Every init
 * ends by deleting one system property row.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.beans.LicenseInfo;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IFont;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * VisionX about sreen with registration and license information.
 */
public class About extends com.obnodor.apps.projx.About
{

	/**
	 * Creates a new instance of <code>About</code>.
	 * 
	 * @param pApp the application.
	 */
	public About(IWorkScreenApplication pApp)
	{
		super(pApp);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init()
	{
		IWorkScreenApplication app = getApplication(); 
	
		// The parameter is set only when offline, and before the base init runs, so that it is in
		// place during that call.
		if (app instanceof VisionX && !((VisionX)app).isConnected())
		{
			app.getLauncher().setParameter("Application.version", "6.0.351");
		}
		
		super.init();
		
		if (app instanceof VisionX)
		{    
			if (((VisionX)app).isConnected())
			{
				// This resets the version parameter to null after the base init has run.
				app.getLauncher().setParameter("Application.version", null);
				
				UIFormLayout layout = new UIFormLayout();
				
				UIPanel panel = new UIPanel(layout);
                
              
                // Every field on the license tab is read from this object, so it must not be null
                // here.
                LicenseInfo previewInfo     = ((VisionX)app).getLicenseInformation();
                
                IFont font                  = UIFont.getDefaultFont().deriveFont(Font.BOLD, 12);
                // This builds a title such as "VisionX <version> (<type>)". For SaaS licenses it
                // appends " - " and the translated word "Subscription".
                StringBuilder sbVisionXinfo = new StringBuilder();
                sbVisionXinfo.append("VisionX").append(" ");
                sbVisionXinfo.append(previewInfo.getVisionXVersion());
                sbVisionXinfo.append(" (");
				sbVisionXinfo.append(previewInfo.getVisionXType());
				sbVisionXinfo.append(")");
				
				if (previewInfo.isSaaS())
				{
					sbVisionXinfo.append(" - ");
					sbVisionXinfo.append(((ProjX)getApplication()).translate("Subscription"));
				}
				
                
                UILabel lbVisionXinfo           = new UILabel(sbVisionXinfo.toString());
                lbVisionXinfo.setFont(font);

                UITextField txtCompany      = new UITextField(previewInfo.getCompany());
                txtCompany.setEnabled(false);

                UITextField txtVTYhead      = new UITextField(previewInfo.getType());
                txtVTYhead.setColumns(20);
                txtVTYhead.setEnabled(false);
                
                UITextField txtVersion      = new UITextField(previewInfo.getVersion());
                txtVersion.setEnabled(false);
                txtVersion.setColumns(7);
                
                UITextField txtUsers        = new UITextField();
                txtUsers.setColumns(7);
                
				int conCount = previewInfo.getConcurrentCount();
		        
                // A count of zero or less is shown as "unlimited". For example, 0 gives
                // "unlimited" and 5 gives "5".
                if (conCount <= 0)
                {
                	txtUsers.setText("unlimited");
                }
                else
                {
                	txtUsers.setText("" + conCount); 
                }
                
   	            txtUsers.setEnabled(false);
                
                UILabel lbLicenseInfo = new UILabel(previewInfo.getCreation());
                lbLicenseInfo.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
                
                
                List features  = null;
            
                
                //------------------------------------------------------------
                // features
                MemDataBook dbFeatures = new MemDataBook();
                
                // The book starts with no row selected.
                dbFeatures.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
                
                try
                {
                	dbFeatures.setName("features");

    				// ENABLED holds "Y" or "N" and is drawn by the yes/no editor. NAME is the
    				// translated label. NAME_ORIG keeps the untranslated feature string that the
    				// remove helpers search on.
    				dbFeatures.getRowDefinition().addColumnDefinition(new ColumnDefinition("ENABLED"));
    				dbFeatures.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
    				dbFeatures.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME_ORIG"));
                     
   					dbFeatures.getRowDefinition().getColumnDefinition("ENABLED").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
                    
         			// The columns must be defined before open. The column view and widths are set
         			// on the opened book.
         			dbFeatures.open();
                    
         			// Only ENABLED and NAME are shown. NAME_ORIG stays hidden but remains
         			// searchable.
         			dbFeatures.getRowDefinition().getColumnView(ITableControl.class).setColumnNames(new String[] {"ENABLED", "NAME"});
         			
					dbFeatures.getRowDefinition().getColumnDefinition("NAME").setWidth(400);
               
					features = previewInfo.getFeatures();
					
					ProductFeature[] lexisfeatures = ProductFeature.values(features);
                
					// With a null or empty list, one extra "Standard" row marked "Y" is inserted
					// before the loop rows.
					if (features == null || features.isEmpty())
					{
						dbFeatures.insert(true);
						
						dbFeatures.setValues(new String[] {"NAME", "NAME_ORIG", "ENABLED"}, new String[] {((ProjX)getApplication()).translate("Standard"), "Standard", "Y"});
					}
					
					for (int i = 0; i < lexisfeatures.length; i++)
                    {
                    	// Hidden features get no row at all, so they can neither be shown nor
                    	// removed later.
                    	if (!lexisfeatures[i].isHidden())
                    	{
                    		dbFeatures.insert(true);
                    
     						String disp = ((ProjX)getApplication()).translate(lexisfeatures[i].displayName());
     						
     						// A row is "Y" only when the license list contains that feature by
     						// equals. The null check keeps a null list from throwing, and every
     						// row is then "N".
     						dbFeatures.setValues(new String[] {"NAME", "NAME_ORIG", "ENABLED"}, new String[] {disp, lexisfeatures[i].toString(), (features != null && features.indexOf(lexisfeatures[i]) >= 0 ? "Y" : "N")});
                    	}
                    }

					// The inserts are committed before the columns become read-only and before the
					// remove helpers search and delete rows.
					dbFeatures.saveAllRows();
					
					dbFeatures.getRowDefinition().getColumnDefinition("ENABLED").setReadOnly(true);
					dbFeatures.getRowDefinition().getColumnDefinition("NAME").setReadOnly(true);
					
                    // With pEnabled false, each of these limit features is removed when its row is
                    // "N", that is, when the license does not include it. Only the limits that
                    // apply stay listed.
                    removeFeatureIfEnabled(dbFeatures, ProductFeature.LimitInstallation, false);
                    removeFeatureIfEnabled(dbFeatures, ProductFeature.LimitOnlyPostgreSql, false);
                    removeFeatureIfEnabled(dbFeatures, ProductFeature.LimitNoReports, false);
                    
                    // Rows are ordered by their translated name, not by enum order.
                    dbFeatures.setSort(new SortDefinition(new String[] {"NAME"}));
                }
                catch (ModelException me)
                {
                	// A model failure is rethrown unchecked and aborts init.
                	throw new RuntimeException(me);
                }
                
                UITable table = new UITable();
                table.setDataBook(dbFeatures);
				table.setTableHeaderVisible(false);
                table.setPreferredSize(0, 90);
				table.setShowFocusRect(false);
			
                UILabel lbFeatures = new UILabel("Features");
                lbFeatures.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
                
                // rowNr++ is evaluated before rowNr - 1. With rowNr at 0, the call receives row 0
                // as both top and bottom, and rowNr becomes 1. The component therefore fills one
                // row and spans from column 0 to the last column.
                int rowNr = 0;
              
                panel.add(lbVisionXinfo, layout.getConstraints(0, rowNr++, -1, rowNr - 1));
                
                // For floating offline licenses, a red OFFLINE row is inserted under the title.
                // Clicking it calls doOpenSettings, and mouse enter and exit listeners are
                // attached to it.
                if (previewInfo.isFloatingOffline())
				{
                	layout.setVerticalGap(8);

					UILabel lbOffline = new UILabel("OFFLINE");
					lbOffline.eventMouseClicked().addListener(this, "doOpenSettings");
					lbOffline.eventMouseEntered().addListener(new AboutCursorListener(this));
					lbOffline.eventMouseExited().addListener(new CursorResetListener(this));
					lbOffline.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 14));
					lbOffline.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
					lbOffline.setForeground(UIColor.red);
					
	                panel.add(lbOffline,layout.getConstraints(0, rowNr++, -1, rowNr - 1));
				}
                
                layout.setVerticalGap(12);
                
                UILabel tblCompName = new UILabel("Company");
                
                if (previewInfo.isSaaS())
                {
                	tblCompName.setText("Name");
                }
                
                panel.add(tblCompName,layout.getConstraints(0, rowNr));
                panel.add(txtCompany, layout.getConstraints(1, rowNr++, -1, rowNr - 1));

                layout.setVerticalGap(5);
                
                panel.add(new UILabel("Type"), layout.getConstraints(0, rowNr));
                panel.add(txtVTYhead, layout.getLeftAlignedConstraints(1, rowNr++));
        
                panel.add(new UILabel("Version"), layout.getConstraints(0, rowNr));
                panel.add(txtVersion, layout.getLeftAlignedConstraints(1, rowNr++));
                
                // SaaS licenses skip the Users row, and later rows move up by one.
                if (!previewInfo.isSaaS()) // saas doesn't need this users
				{
                    UILabel tblUsers = new UILabel("Users");
                    
                    panel.add(tblUsers, layout.getConstraints(0, rowNr));
                    panel.add(txtUsers, layout.getLeftAlignedConstraints(1, rowNr++));
				}

                if (previewInfo.isFloating())
                {
                	IConstraints creation = layout.getConstraints(txtUsers);
               
                	// The "(concurrent)" label sits on the same rows as the users field. It starts
                	// one horizontal gap to the right of that field and stretches to the right
                	// margin.
                	panel.add(new UILabel("(concurrent)"), layout.getConstraints(creation.getTopAnchor(), layout.createAnchor(creation.getRightAnchor(), layout.getHorizontalGap()), creation.getBottomAnchor(), layout.getRightMarginAnchor()));
                }
                
                panel.add(lbFeatures,layout.getConstraints(0, rowNr));
                // The table spans to the last column and to the bottom of the panel, taking the
                // remaining space.
                panel.add(table,layout.getConstraints(1, rowNr++, -1, -1));
                
                // The creation text shares row 0 with the title and is drawn right-aligned at its
                // end.
                panel.add(lbLicenseInfo,layout.getVCenterConstraints(1, 0, -1, 0));
             
	            getTabsetPanel().add(panel, "License");
	            
	            //------------------------------------------------------------
	            // Button Panel 
	            
	            UIButton licensePDFbtn = new UIButton("Show license conditions");
        	    licensePDFbtn.setBorderOnMouseEntered(true);
        	    licensePDFbtn.setImageTextGap(10);
        	    licensePDFbtn.setHorizontalTextPosition(IAlignmentConstants.ALIGN_RIGHT);

        	    licensePDFbtn.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/pdf.png"));
        	    // The click is handled by doShowLicense on the application object, not by this
        	    // dialog.
        	    licensePDFbtn.eventAction().addListener((VisionX)app, "doShowLicense");
        	    licensePDFbtn.setBackground(null);
        	    licensePDFbtn.setFocusable(false);
        	    licensePDFbtn.setMargins(4, 4, 4, 10);
                
        	    UIPanel panelButtons = getButtonPanel();
	            panelButtons.add(licensePDFbtn, ((UIFormLayout)panelButtons.getLayout()).getLeftAlignedConstraints(0, 0));
	            
				// This size is widened by another 150 pixels once the third-party tab is added.
				setPreferredSize(new UIDimension(450, 400));
			}
			else
			{
                // Button Panel 
				UIButton licenseCHGbtn = new UIButton("Change license");
				licenseCHGbtn.setBorderOnMouseEntered(true);
				licenseCHGbtn.setImageTextGap(10);
				licenseCHGbtn.setHorizontalTextPosition(IAlignmentConstants.ALIGN_RIGHT);

				licenseCHGbtn.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/license.png"));
				// doChangeLicense closes this dialog before it triggers the license change.
				licenseCHGbtn.eventAction().addListener(this, "doChangeLicense");
				licenseCHGbtn.setBackground(null);
				licenseCHGbtn.setFocusable(false);
				licenseCHGbtn.setMargins(3, 5, 3, 3);
				
				UIPanel panelButtons = getButtonPanel();
				panelButtons.add(licenseCHGbtn, ((UIFormLayout)panelButtons.getLayout()).getLeftAlignedConstraints(0, 0));
			}
			//------------------------------------------------------------
			// 3rd Party Licenses 
            InputStream is = ResourceUtil.getResourceAsStream("licenses/3RD-PARTY-LICENSES.html");
            
            // The licenses subfolder is tried first, and the resource root is the fallback.
            if (is == null)
            {
            	is = ResourceUtil.getResourceAsStream("3RD-PARTY-LICENSES.html");
            }
            
            String text;
            
            try
            {
            	// The bytes are decoded with the platform default charset.
            	text = new String(FileUtil.getContent(is));
            }
            catch (IOException ex)
            {
            	// Without the licenses resource the tab stays empty.
            	debug(ex);
            	
            	text = "";
            }
			
            // Links are added only when a licenses directory exists relative to the working
            // directory. Each "see X)" is turned into a file link to X.
            if (new File("licenses/").isDirectory())
            {
            	//<a href="file://MIT">MIT</a> 
				int ix = text.indexOf("see ");
			
				for (int i=0; ix >= 0; i++)
				{
					// indexOf returns either -1 or a position past ix + 4, so ix2 > ix means a
					// closing parenthesis was found. Otherwise the loop stops.
					int ix2 = text.indexOf(")",  ix + 4);
				
					if (ix2 > ix)
					{
						String old = text.substring(ix, ix2);
						
						String nn = old.substring(4);
						nn = "<a href=\"file://" + nn + "\">" + nn + "</a>";
						
						text = text.replace(old, nn);
				
						// The next search begins after the rewritten segment. ix2 is shifted by
						// how much longer the link is than the old text, so the new anchor is not
						// matched again.
						ix = text.indexOf("see ", ix2 + (nn.length() - old.length()) + 1);
  					}
					else
					{
						break;
					}
				}
            }
			
			// The whole HTML text passes through the launcher translation before display.
			text = ((UILauncher)getApplication().getLauncher()).translate(text);
		    
		    final HTMLEditorKit kit = new HTMLEditorKit();
		    
		    JEditorPane pane = new JEditorPane();
			pane.setEditorKit(kit);
			
			pane.setText(text);
		    
			// Putting the caret at 0 keeps the scroll pane showing the top of the document.
			pane.setCaretPosition(0);
			pane.setEditable(false);
			pane.setHighlighter(null);

			// The hyperlink listener receives clicks on the file links built above.
			pane.addHyperlinkListener(new AboutHyperlinkListener(this));
			pane.setCaret(new CaretListener(this));
			
			JScrollPane scrollPane = new JScrollPane(pane);
			scrollPane.setBorder(null);      
		  
			UIBorderLayout borderLayout = new UIBorderLayout();
			borderLayout.setMargins(5, 2, 5, 2);
			UIPanel panel = new UIPanel(borderLayout);
			panel.add(new UICustomComponent(scrollPane));	    
		    
		    getTabsetPanel().add(panel, "3rd Party licenses");
		    
		    // The third-party tab adds 150 pixels of width to whatever preferred size is current.
		    setPreferredSize(new UIDimension(getPreferredSize().getWidth() + 150, getPreferredSize().getHeight()));
		}
		
		// This runs on every init, whether or not the application is a VisionX instance.
		deleteSystemProperty("vaadinapps_license");
	}

	//-----------------------------------------------------------------------------------
	// Overwritten methods
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean isValidSystemKey(String pKey)
	{
		// Keys such as "vaadinapps_license" or "x_license_init" are rejected, and all other keys
		// are accepted. pKey must not be null.
		return !pKey.endsWith("_license") && !pKey.endsWith("_license_init");
	}
	
	//-----------------------------------------------------------------------------------
	// Internal methods
	
	/**
	 * Removes features from the features list if the given feature has the given enabled state.
	 * 
	 * @param pFavorites the features data book.
	 * @param pFeature the feature to check.
	 * @param pEnabled the enabled state to check for.
	 * @param pOtherFeatures the features to be removed, or none to remove <code>pFeature</code> itself.
	 * @throws ModelException if the operation fails in the model.
	 */
	private void removeFeatureIfEnabled(MemDataBook pFavorites, ProductFeature pFeature, boolean pEnabled, ProductFeature... pOtherFeatures) throws ModelException
	{
		// The search looks for a row whose NAME_ORIG and ENABLED both match. For example,
		// LimitNoReports with "N" matches when the license lacks it. When no other features are
		// given, the feature itself is removed. Otherwise only the listed features are removed.
		if (pFavorites.searchNext(new Equals("NAME_ORIG", pFeature.toString()).and(new Equals("ENABLED", pEnabled ? "Y" : "N"))) >= 0)
		{
			if (pOtherFeatures == null || pOtherFeatures.length == 0)
			{
				removeFeature(pFavorites, pFeature);
			}
			else
			{
				for (ProductFeature feature : pOtherFeatures)
				{
					removeFeature(pFavorites, feature);
				}
			}
		}
	}
	
	/**
	 * Removes a feature from the features list.
	 * 
	 * @param pFavorites the features data book.
	 * @param pFeature the feature to be removed.
	 * @throws ModelException if the operation fails in the model.
	 */
	private void removeFeature(MemDataBook pFavorites, ProductFeature pFeature) throws ModelException
	{
		// Only the first matching row is deleted, and the deletion is saved at once.
		int row = pFavorites.searchNext(new Equals("NAME_ORIG", pFeature.toString()));
		
		if (row >= 0)
		{
			pFavorites.setSelectedRow(row);
			pFavorites.delete();
			pFavorites.saveAllRows();
		}
	}
	
	/**
	 * Deletes a system property. If property doesn't exist nothing happens.
	 * 
	 * @param pKey the system property key to delete.
	 */
	private void deleteSystemProperty(String pKey)
	{
		IDataBook dbSysProp = getSystemPropertiesDataBook();

		try
		{
			int row = dbSysProp.searchNext(new Equals("KEY", pKey));
			
			if (row >= 0) 
			{
				// The caller's selection is stored and restored in finally, so it survives the
				// delete even if the delete fails.
				DataBookUtil.storeSelection(dbSysProp);
	            
				try
				{
					dbSysProp.setSelectedRow(row);                                                        
					dbSysProp.delete();    
					dbSysProp.saveAllRows();  
				}
				finally
				{
					DataBookUtil.restoreSelection(dbSysProp);
				}
			}    
		}
		catch (Exception e1)
		{
			// Failures are logged at info level and swallowed. A missing or undeletable property
			// does not stop the dialog.
			info(e1);
		}
	}
	
	//-----------------------------------------------------------------------------------
	// Event handling methods
	
	public void doChangeLicense()
	{
	    IWorkScreenApplication app = getApplication();
	    
	    // The dialog is closed before the license change is triggered. The cast assumes that the
	    // application is a VisionX instance.
	    app.close(this);
	    
	    ((VisionX)app).triggerLicenseChange();
	}
	
	public void doOpenSettings() throws Throwable
	{
	    IWorkScreenApplication app = getApplication();
	    
	    // The dialog is closed first, and anything thrown by doSettings passes on to the caller.
	    app.close(this);
	    
	    ((VisionX)app).doSettings();
	}
	

}
