/*
 * Builds a preview screen with a filter editor, a table menu button and a "New" insert button in a
 * top row, and a navigation table below them, all bound to the inherited dataBook. The constructor
 * creates every component first, then calls initSampleData and buildUI. buildUI nests the top row
 * and the table in contentPanel, puts that panel into a MorphPanel as its only tab, and lets the
 * MorphPanel fill the screen.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;

public class WebTableUIPreviewCols2LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
	
	private NavigationTable navigationTable;
	private InsertButton insertButton;
	private TableMenuButton tableMenuButton;
	private FilterEditor filterEditor;
	
	private AdvancedFormLayout formLayout;
	
	private UIPanel contentPanel;
	private UIPanel northPanel;
	
	private MorphPanel morphPanel;
	
	private UIBorderLayout mainLayout;
	private UIBorderLayout contentLayout;
	
	public WebTableUIPreviewCols2LeftTableWorkScreen(IWorkScreenApplication application, AbstractConnection connection, Map<String, Object> parameters) throws Throwable
	{
		super(application, connection, parameters);
		
		navigationTable = new NavigationTable();
		insertButton = new InsertButton();
		tableMenuButton = new TableMenuButton();
		filterEditor = new FilterEditor();
		
		formLayout = new AdvancedFormLayout();
		
		contentPanel = new UIPanel();
		northPanel = new UIPanel();
		
		morphPanel = new MorphPanel();
		
		mainLayout = new UIBorderLayout();
		contentLayout = new UIBorderLayout();
		
		// buildUI only wires together the fields created above, so it must run after they are all
		// assigned, or it would dereference null fields.
		initSampleData();
		buildUI();
	}
	
    private void initSampleData() throws Throwable
    {	
	}
    
    private void buildUI() throws Throwable
	{
		contentLayout.setMargins(new UIInsets(5, 5, 5, 5));
		
		formLayout.setMargins(new UIInsets(5, 2, 10, 2));
		formLayout.setAnchorConfiguration("r-3=-20");
		
		// All four data-aware components are bound to the same inherited dataBook, so they all
		// show and act on one shared set of rows.
		filterEditor.setDataRow(dataBook);

		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);

		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
		
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);
		
		northPanel.setLayout((ILayout) formLayout);
		// The filter editor spans from column 0 to column -3, and the two buttons take columns -2
		// and -1, so the buttons sit at the right end of the row and stay vertically centred.
		northPanel.add(filterEditor, formLayout.getConstraints(0, 0, -3, 0));
		northPanel.add(tableMenuButton, formLayout.getVCenterConstraints(-2, 0));
		northPanel.add(insertButton, formLayout.getVCenterConstraints(-1, 0));

		contentPanel.setLayout((ILayout) contentLayout);
		contentPanel.add(northPanel, "North");
		// With BorderLayout, the filter row keeps its preferred height in North, and the table
		// takes the remaining space in Center, up to the 450 by 350 maximum set above.
		contentPanel.add(navigationTable, "Center");
		
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
		morphPanel.setDisplayMode(MorphPanel.DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		// contentPanel is the only tab, and its header is hidden above, so the MorphPanel shows it
		// without any tab strip.
		morphPanel.add(contentPanel, "Overview");

		setLayout((ILayout) mainLayout);
		// The MorphPanel is added to Center of a BorderLayout with no other children, so it fills
		// the whole screen, and the "nopadding" style is applied to the screen.
		setStyle(new Style(new String[] {"nopadding"}));

		add(morphPanel, "Center");
	}
}
