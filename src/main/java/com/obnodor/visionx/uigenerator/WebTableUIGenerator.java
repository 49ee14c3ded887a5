/*
 * Generates a web work screen around a NavigationTable for one data book, and adds a MorphPanel
 * detail form only when the generated form has at least one component. The first generate opens a
 * RemoteDataBook over a new SubConnection and places either a morph panel or the bare table. The
 * second generate uses the designer's DataSourceWorkScreen and master data book. With a non-empty
 * form it builds overview and detail cards named through "fieldName" objects; otherwise it puts a
 * search panel and the table straight on the work screen with its own border layout. The option
 * page built in the constructor is handed to the wizard and read for form settings.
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
import jvx.rad.ui.Style;

/**
 * UI generator for web tables: A *WebTableUIGenerator* generates a simple table UI.
 * 
 */
public class WebTableUIGenerator extends AbstractWebUIGenerator {
	
	/** Layout option page. */
	private WebWorkScreenLayoutOptionPage layoutOptionPage;

	/**
	 * Creates a new instance of <code>WebTableUIGenerator</code>.
	 * 
	 * @param pWizard the wizard.
	 * @throws Exception if creation fails
	 */
	public WebTableUIGenerator(Wizard pWizard) throws Exception {
		super(pWizard);
		// Only the first option flag is true, yet the form column count, detail-tables-enclosed
		// and label position are still read from this page during generation.
		layoutOptionPage = new WebWorkScreenLayoutOptionPage(pWizard, true, false, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(MemDataBook pMasterDataBook, String pMasterDataBookTableName, String pMasterDataBookViewName, 
			String pDetailDataBookTableName, String pDetailDataBookViewName) throws Throwable {
		SubConnection subConnection = createSubConnection(getLifeCycleObjectClassName());
		UIDesigner designer = getDesigner();
		RemoteWorkScreen workScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), subConnection, null);
		
		RemoteDataSource remoteDataSource = new RemoteDataSource(subConnection);
		remoteDataSource.open();

		RemoteDataBook remoteDataBook = new RemoteDataBook();
		remoteDataBook.setDataSource(remoteDataSource);
		// The remote book is named by the detail view name; the master data book only receives
		// labels through setLabelOnMasterDataBook.
		remoteDataBook.setName(pDetailDataBookViewName);
		remoteDataBook.open();
		
		setLabelOnMasterDataBook(pMasterDataBook, remoteDataBook);
		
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
		
		// With more than three table-control columns auto resize is turned off; for example 5
		// columns keep fixed widths, while 2 still stretch.
		if (remoteDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3) {
			table.setAutoResize(false);
		}

		// The eighth argument is true here, where WebTableFormUIGenerator passes false; the other
		// arguments match that class.
		UIPanel detailComponent = generateForm(pMasterDataBook, remoteDataBook, pMasterDataBookTableName,
				pMasterDataBookViewName, pDetailDataBookTableName, pDetailDataBookViewName, layoutOptionPage.getFormColumnCount(), true, 
				true, layoutOptionPage.getDetailTablesEnclosed(), true);
		// Both a null result and a panel with zero components lead to the table-only branch, so an
		// empty form never becomes a detail card.
		if (detailComponent != null && detailComponent.getComponentCount() > 0) {
			detailComponent.getLayout().setMargins(new UIInsets(5, 5, 5, 5));
			
			FilterEditor filterEditor = new FilterEditor();
			filterEditor.setDataRow(table.getDataBook());
			filterEditor.setMinimumSize(240, 0);
			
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
			// The filter editor stretches from column 1 to anchor -3, leaving the two rightmost
			// anchors for the insert (-2) and delete (-1) buttons.
			searchPanel.add(filterEditor, searchPanelLayout.getConstraints(1, 0, -3, 0));
			searchPanel.add(deleteButton, searchPanelLayout.getConstraints(-1, 0));
			searchPanel.add(insertButton, searchPanelLayout.getConstraints(-2, 0));
			
			UIPanel navigationPanel = new UIPanel();
			
			UIFormLayout layout = new UIFormLayout();
			layout.setMargins(new UIInsets(5, 5, 5, 5));
			navigationPanel.setLayout(layout);
			
			navigationPanel.add(searchPanel, layout.getConstraints(0, 0, -1, 0));
			// The table fills row 1 down to the bottom-right anchors, taking all height below the
			// search row.
			navigationPanel.add(table, layout.getConstraints(0, 1, -1, -1));

			morphPanel.add(navigationPanel, overviewMatchCode);
			morphPanel.add(detailComponent, detailMatchCode);

			workScreen.add(morphPanel, "Center");
			designer.saveComponentChanges(morphPanel);
		} else {
			// In this branch the table keeps its toolbar, because setToolBarVisible(false) runs
			// only when a detail form exists.
			workScreen.add(table, "Center");
			designer.saveComponentChanges(table);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(Map<String, Object> pGenerationOptions) throws Throwable {
		DataSourceWorkScreen workScreen = getDataSourceWorkScreen();
		UIDesigner designer = getDesigner();
		IDataBook masterDataBook = getMasterDataBook();

		// The init-cap book name is passed to generateSearch in both branches below.
		String masterDataBookName = StringUtil.formatInitCap(masterDataBook.getName());
		String overviewMatchCode = getOverviewText(masterDataBook);
		String detailMatchCode = getDetailText(masterDataBook);

		NavigationTable table = new NavigationTable();
		table.setDataBook(masterDataBook);
		table.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
		// Unlike the first generate, the toolbar is hidden in both branches here, since a search
		// panel is always generated.
		table.setToolBarVisible(false);
		
		if (masterDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3) {
			table.setAutoResize(false);
		}
		
		// No null check follows: this path assumes generateForm returns a panel, and its component
		// count alone picks the layout.
		UIPanel detailComponent = generateForm(detailMatchCode, masterDataBook, layoutOptionPage.getFormColumnCount(), 
			true, layoutOptionPage.getDetailTablesEnclosed(), layoutOptionPage.getLabelPosition(), pGenerationOptions);
		
		// The MorphPanel and its named navigation and detail panels are created only inside this
		// branch, so a table-only screen contains none of them.
		if (detailComponent.getComponentCount() > 0) {
			MorphPanel morphPanel = new MorphPanel();
			morphPanel.putObject("fieldName", "morphPanelMain");
			morphPanel.setTabHeaderVisible(false);
			morphPanel.setButtonPanelVisible(true);
			morphPanel.setDisplayMode(DisplayMode.Inline);
			morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
			morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
			morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
			
			// Passing the morph panel ties the search panel to it; the else branch passes null
			// because no morph panel exists there.
			UIPanel searchPanel = generateSearch(masterDataBook, masterDataBookName, morphPanel);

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

			// The "nopadding" style is set only in this branch; the table-only branch instead sets
			// 5-pixel margins on the work screen's own layout.
			workScreen.setStyle(new Style(new String[] {"nopadding"}));
			workScreen.add(morphPanel, "Center");
			designer.saveComponentChanges(morphPanel);
		} else {
			UIPanel searchPanel = generateSearch(masterDataBook, masterDataBookName, null);
			
			UIBorderLayout layout = new UIBorderLayout();
			// The work screen's layout is replaced by a border layout whose field name is
			// "layoutThis", so the search panel and table sit directly on the screen.
			layout.putObject("fieldName", "layoutThis");
			layout.setMargins(new UIInsets(5, 5, 5, 5));
			
			workScreen.setLayout(layout);
			workScreen.add(searchPanel, "North");
			// Two components are saved in this branch: the search panel with
			// saveComponentChangesWithoutBackup first, then the table with saveComponentChanges.
			// The morph panel branch makes a single saveComponentChanges call.
			designer.saveComponentChangesWithoutBackup(searchPanel);
			workScreen.add(table, "Center");
			designer.saveComponentChanges(table);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable {
		// One option page instance serves the wizard and both generate methods for the life of
		// this generator.
		return layoutOptionPage;
	}

}
