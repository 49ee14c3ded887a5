/*
 * Generates a web work screen with a MorphPanel that switches between an overview card (search bar
 * above a NavigationTable) and a detail card holding the generated form. The first generate opens
 * a RemoteDataBook over a new SubConnection, using the detail view name. It falls back to a bare
 * table when generateForm returns null. The second generate works on the designer's
 * DataSourceWorkScreen and master data book, always builds the morph panel, and names each
 * component through a "fieldName" object. The layout option page is built once in the constructor,
 * handed to the wizard, and read for form settings during generation.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.uigenerator.options.WebWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.util.Map;

import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;

/**
 * UI generator for web tables with forms: A *WebTableFormUIGenerator* generates a UI with an overview
 * and details component.
 * 
 */
public class WebTableFormUIGenerator extends AbstractWebUIGenerator {

	/** Layout option page. */
	private WebWorkScreenLayoutOptionPage layoutOptionPage;
	
	/**
	 * Creates a new instance of <code>WebTableFormUIGenerator</code>.
	 * 
	 * @param pWizard the wizard.
	 * @throws Exception if creation fails
	 */
	public WebTableFormUIGenerator(Wizard pWizard) throws Exception {
		super(pWizard);
		// All three option flags are true here, unlike the table-only generator, which passes
		// true, false, false; the form column count, detail-tables-enclosed and label position
		// settings are read from this page at generation time.
		layoutOptionPage = new WebWorkScreenLayoutOptionPage(pWizard, true, true, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(MemDataBook pMasterDataBook, String pMasterDataBookTableName, String pMasterDataBookViewName, 
			String pDetailDataBookTableName, String pDetailDataBookViewName) throws Throwable {
		// One SubConnection serves both the loaded work screen and the RemoteDataSource, so the
		// screen and the data book opened below use the same life cycle object.
		SubConnection subConnection = createSubConnection(getLifeCycleObjectClassName());
		UIDesigner designer = getDesigner();
		RemoteWorkScreen workScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), subConnection, null);
		
		RemoteDataSource remoteDataSource = new RemoteDataSource(subConnection);
		// The data source is opened before the book that uses it; the book is named by the detail
		// view name, not the master one.
		remoteDataSource.open();

		RemoteDataBook remoteDataBook = new RemoteDataBook();
		remoteDataBook.setDataSource(remoteDataSource);
		remoteDataBook.setName(pDetailDataBookViewName);
		remoteDataBook.open();
		
		setLabelOnMasterDataBook(pMasterDataBook, remoteDataBook);
		
		// Both texts become the morph panel card keys below, so the overview and detail cards are
		// told apart by these values.
		String overviewMatchCode = getOverviewText(remoteDataBook);
		String detailMatchCode = getDetailText(remoteDataBook);
		
		MorphPanel morphPanel = new MorphPanel();
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);

		NavigationTable table = new NavigationTable();
		table.setDataBook(remoteDataBook);
		table.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
		
		// Auto resize is switched off only above three table-control columns: with 4 visible
		// columns the table keeps its own widths, with 3 it still stretches to fit.
		if (remoteDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3) {
			table.setAutoResize(false);
		}

		// The eighth argument is false here, where WebTableUIGenerator passes true; a null result
		// sends control to the plain-table branch.
		UIPanel detailComponent = generateForm(pMasterDataBook, remoteDataBook, pMasterDataBookTableName,
				pMasterDataBookViewName, pDetailDataBookTableName, pDetailDataBookViewName, layoutOptionPage.getFormColumnCount(), false, 
				true, layoutOptionPage.getDetailTablesEnclosed(), true);
		if (detailComponent != null) {
			detailComponent.getLayout().setMargins(new UIInsets(5, 5, 5, 5));
			
			FilterEditor filterEditor = new FilterEditor();
			filterEditor.setDataRow(table.getDataBook());
			filterEditor.setMinimumSize(240, 0);
			
			// The toolbar is hidden because the search panel below supplies its own insert and
			// delete buttons bound to the same data book.
			table.setToolBarVisible(false);
			
			UILabel searchLabel = new UILabel(translate("Search"));
			
			InsertButton insertButton = new InsertButton();
			insertButton.setText(translate("Insert"));
			insertButton.setImage(UIImage.getImage("FontAwesome.plus"));
			insertButton.setDataBook(remoteDataBook);
			
			DeleteButton deleteButton = new DeleteButton();
			deleteButton.setText(translate("Delete"));
			deleteButton.setImage(UIImage.getImage("FontAwesome.times"));
			deleteButton.setDataBook(remoteDataBook);
			
			UIFormLayout searchPanelLayout = new UIFormLayout();
			searchPanelLayout.setMargins(5, 0, 5, 0);
			
			UIPanel searchPanel = new UIPanel();
			searchPanelLayout.setHorizontalGap(10);
			searchPanel.setLayout(searchPanelLayout);
			
			searchPanel.add(searchLabel, searchPanelLayout.getConstraints(0, 0));
			// The filter editor starts at column 1 and stretches to anchor -3. This leaves the two
			// rightmost slots, -2 and -1, for the insert and delete buttons, with insert added
			// after delete but placed left of it.
			searchPanel.add(filterEditor, searchPanelLayout.getConstraints(1, 0, -3, 0));
			searchPanel.add(deleteButton, searchPanelLayout.getConstraints(-1, 0));
			searchPanel.add(insertButton, searchPanelLayout.getConstraints(-2, 0));
			
			UIPanel navigationPanel = new UIPanel();
			
			UIFormLayout layout = new UIFormLayout();
			layout.setMargins(new UIInsets(5, 5, 5, 5));
			navigationPanel.setLayout(layout);
			
			// The search panel spans row 0 across the full width, and the table runs from row 1 to
			// the bottom-right anchors, so the table takes all remaining height.
			navigationPanel.add(searchPanel, layout.getConstraints(0, 0, -1, 0));
			navigationPanel.add(table, layout.getConstraints(0, 1, -1, -1));
			
			morphPanel.add(navigationPanel, overviewMatchCode);
			morphPanel.add(detailComponent, detailMatchCode);

			workScreen.add(morphPanel, "Center");
			// Only the root component placed on the work screen is passed to saveComponentChanges;
			// its children are attached before this call.
			designer.saveComponentChanges(morphPanel);
		} else {
			// Without a form, no search bar or buttons are built and the table keeps its toolbar,
			// because setToolBarVisible(false) runs only in the other branch.
			workScreen.add(table, "Center");
			designer.saveComponentChanges(table);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(Map<String, Object> pGenerationOptions) throws Throwable {
		// No connection or data book is opened here; the designer's current work screen and its
		// master data book are used as they are.
		DataSourceWorkScreen workScreen = getDataSourceWorkScreen();
		UIDesigner designer = getDesigner();
		IDataBook masterDataBook = getMasterDataBook();
		
		String masterDataBookName = StringUtil.formatInitCap(masterDataBook.getName());
		
		String overviewMatchCode = getOverviewText(masterDataBook);
		String detailMatchCode = getDetailText(masterDataBook);

		MorphPanel morphPanel = new MorphPanel();
		// Generated components carry a "fieldName" object. The panel and layout names below are
		// built with convertToMethodName from the overview and detail texts, so changing those
		// texts changes the generated field names.
		morphPanel.putObject("fieldName", "morphPanelMain");
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		
		// generateSearch receives the morph panel; the table-only generator passes null when it
		// builds no morph panel.
		UIPanel searchPanel = generateSearch(masterDataBook, masterDataBookName, morphPanel);

		NavigationTable table = new NavigationTable();
		table.setDataBook(masterDataBook);
		table.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
		table.setToolBarVisible(false);
		
		if (masterDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3) {
			table.setAutoResize(false);
		}
		
		// The result is used without a null check, unlike the first generate; the label position
		// option is passed only on this path.
		UIPanel detailComponent = generateForm(detailMatchCode, masterDataBook, layoutOptionPage.getFormColumnCount(), 
			false, layoutOptionPage.getDetailTablesEnclosed(), layoutOptionPage.getLabelPosition(), pGenerationOptions);
		
		UIBorderLayout navigationPanelLayout = new UIBorderLayout();
		navigationPanelLayout.putObject("fieldName", 
				StringUtil.convertToMethodName("layoutMainFirst", overviewMatchCode));
		navigationPanelLayout.setMargins(new UIInsets(5, 5, 5, 5));
		
		UIPanel navigationPanel = new UIPanel();
		navigationPanel.putObject("fieldName", 
				StringUtil.convertToMethodName("panelMainFirst", overviewMatchCode));
		navigationPanel.setLayout(navigationPanelLayout);
		
		navigationPanel.add(searchPanel, "North");
		navigationPanel.add(table, "Center");
		
		UIBorderLayout detailPanelLayout = new UIBorderLayout();
		detailPanelLayout.putObject("fieldName", 
				StringUtil.convertToMethodName("layoutMainSecond", detailMatchCode));
		detailPanelLayout.setMargins(new UIInsets(5, 5, 5, 5));
		
		UIPanel detailPanel = new UIPanel();
		detailPanel.putObject("fieldName", 
				StringUtil.convertToMethodName("panelMainSecond", detailMatchCode));
		detailPanel.setLayout(detailPanelLayout);
		
		detailPanel.add(detailComponent, "Center");
		
		morphPanel.add(navigationPanel, overviewMatchCode);
		morphPanel.add(detailPanel, detailMatchCode);

		// The work screen gets the "nopadding" style, so the visible spacing comes from the
		// 5-pixel margins set on the inner layouts and the morph panel.
		workScreen.setStyle(new Style(new String[] {"nopadding"}));
		workScreen.add(morphPanel, "Center");
		designer.saveComponentChanges(morphPanel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable {
		// The page is created once in the constructor, so the wizard and both generate methods
		// share the same option values.
		return layoutOptionPage;
	}
	
}
