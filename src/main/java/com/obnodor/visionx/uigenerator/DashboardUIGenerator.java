/*
 * Builds a fixed dashboard template in the designer: two number tiles, a ring gauge, a navigation
 * table, a bar chart and a line chart, each inside a titled group panel, placed on a 4x4 grid
 * inside a DashboardPanel. That panel is then added to the centre of the work screen and saved
 * through the designer. Both generate methods build the same component tree and differ only in
 * where the work screen comes from and in extra limits on the table. Neither reads its arguments,
 * so the result depends only on the translated placeholder texts. The layout option page is
 * created once in the constructor and returned to the wizard.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.DashboardPanel;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.uigenerator.options.DataSourceLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.util.Map;

import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIChart;
import jvx.rad.genui.control.UIGauge;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.layout.UIGridLayout;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.ILayout;

/**
 * Nothing built by generate is kept in fields; each call creates a fresh set of components, and
 * only the option page lives on between calls.
 */
public class DashboardUIGenerator extends AbstractWebUIGenerator {
	
	/**
	 * Built once, so getLayoutOptionWizardPage hands the wizard the same instance, and any choices
	 * made on it, on each call.
	 */
	private DataSourceLayoutOptionPage layoutOptionPage; 
	
	/**
	 * The superclass receives the wizard first; then the option page is built with the same
	 * wizard, and an exception from its constructor propagates to the caller.
	 */
	public DashboardUIGenerator(Wizard pWizard) throws Exception {
		super(pWizard);
		
		layoutOptionPage = new DataSourceLayoutOptionPage(pWizard);
	}

	@Override
	public void generate(MemDataBook pTableDefinitionDataBook, String pTitle, String pDescription, 
			String pTableName, String pActionsTableName) throws Throwable { 
		// The sub connection for the life-cycle object class is used here only to load the work
		// screen; none of the method parameters is read.
		SubConnection sc = createSubConnection(getLifeCycleObjectClassName());
		UIDesigner lDesigner = getDesigner();
		RemoteWorkScreen lWorkScreen;
		 
		// The loaded screen is the container that the finished dashboard panel is added to at the
		// end.
		lWorkScreen = lDesigner.loadWorkScreen(null, getWorkScreenClassName(), 
				sc, null);
		
		// Value labels use 50 points, unit labels 25 and descriptions 18, so value, unit and
		// caption read in decreasing size within a tile.
		LabelControl lValueLabel1 = new LabelControl();
		lValueLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 50));
		 
		LabelControl lValueLabel2 = new LabelControl();
		lValueLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 50));
		 
		UILabel lUnitLabel1 = new UILabel();
		// Vertical centring keeps the smaller unit text at mid-height beside the taller value
		// label that shares its row.
		lUnitLabel1.setVerticalAlignment(UILabel.ALIGN_CENTER);
		lUnitLabel1.setText(translate("Unit"));
		lUnitLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 25));
		 
		UILabel lDescriptionLabel1 = new UILabel();
		lDescriptionLabel1.setText(translate("Description"));
		lDescriptionLabel1.setHorizontalAlignment(UILabel.ALIGN_CENTER);
		lDescriptionLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 18));
		
		UILabel lUnitLabel2 = new UILabel();
		lUnitLabel2.setVerticalAlignment(UILabel.ALIGN_CENTER);
		lUnitLabel2.setText(translate("Unit"));
		lUnitLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 25));
		 
		UILabel lDescriptionLabel2 = new UILabel();
		lDescriptionLabel2.setText(translate("Description"));
		lDescriptionLabel2.setHorizontalAlignment(UILabel.ALIGN_CENTER);
		lDescriptionLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 18));
		
		NavigationTable  lTable = new NavigationTable();
		// The same 75x50 minimum is given to the table, the gauge, both charts and the two tile
		// panels.
		lTable.setMinimumSize(new UIDimension(75, 50));
		
		UIGauge lGauge = new UIGauge();
		lGauge.setMinimumSize(new UIDimension(75, 50));
		lGauge.setGaugeStyle(UIGauge.STYLE_RING);
		
		UIChart lBarChart = new UIChart();
		lBarChart.setMinimumSize(new UIDimension(75, 50));
		lBarChart.setChartStyle(UIChart.STYLE_BARS);
		
		UIChart lLineChart = new UIChart();
		// No chart style is set here, so the line chart keeps whatever style UIChart starts with;
		// only the bar chart is switched to bars.
		lLineChart.setMinimumSize(new UIDimension(75, 50));
		
		// Reused for each form-layout constraint below, and each value is consumed by the add that
		// directly follows it.
		Object lLayoutConstraints;
		
		UIFormLayout lFormLayout1 = new UIFormLayout();
		// Responsive mode is turned off only for the two tile layouts; the four layouts that each
		// hold a single control keep the default.
		lFormLayout1.setResponsive( false);
		
		UIPanel lPanel1 = new UIPanel();
		lPanel1.setMinimumSize(new UIDimension(75, 50));
		lPanel1.setLayout((ILayout)lFormLayout1);
		lPanel1.setBackground( null);
		 
		// Negative indices count from the right edge. In row 0, the value label spans column 0 to
		// the column before the last (-2), and the unit label takes the last column (-1). In row
		// 1, the description spans 0 to -1, the full width under both.
		lLayoutConstraints = lFormLayout1.getConstraints( 0, 0,-2, 0);
		lPanel1.add(lValueLabel1, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout1.getConstraints( -1, 0);
		lPanel1.add(lUnitLabel1, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout1.getConstraints( 0, 1,-1, 1);
		lPanel1.add(lDescriptionLabel1, lLayoutConstraints);
		 
		
		// The tile panel is laid out by flow inside its group rather than stretched by a form
		// constraint, as the other four groups stretch their control.
		UIFlowLayout lFlowLayout1 = new UIFlowLayout();
		UIGroupPanel lGroupPanel1 = new UIGroupPanel();
		lGroupPanel1.setText(translate("Title"));
		lGroupPanel1.setLayout((ILayout)lFlowLayout1);
		 
		lGroupPanel1.add(lPanel1);
		
		// The second tile repeats the first with its own labels, panel and layout, because a
		// component can belong to only one parent container.
		UIFormLayout lFormLayout2 = new UIFormLayout();
		lFormLayout2.setResponsive( false);
		
		UIPanel lPanel2 = new UIPanel();
		lPanel2.setMinimumSize(new UIDimension(75, 50));
		lPanel2.setLayout((ILayout)lFormLayout2);
		lPanel2.setBackground( null);
		 
		lLayoutConstraints = lFormLayout2.getConstraints( 0, 0,-2, 0);
		lPanel2.add(lValueLabel2, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout2.getConstraints( -1, 0);
		lPanel2.add(lUnitLabel2, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout2.getConstraints( 0, 1,-1, 1);
		lPanel2.add(lDescriptionLabel2, lLayoutConstraints);
		 
		
		UIFlowLayout lFlowLayout2 = new UIFlowLayout();
		UIGroupPanel lGroupPanel2 = new UIGroupPanel();
		lGroupPanel2.setText(translate("Title"));
		lGroupPanel2.setLayout((ILayout)lFlowLayout2);
		 
		lGroupPanel2.add(lPanel2);
		
		UIFormLayout lFormLayout3 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel3 = new UIGroupPanel();
		lGroupPanel3.setText(translate("Title"));
		lGroupPanel3.setLayout((ILayout)lFormLayout3);
		 
		
		// The constraint (0, 0, -1, -1) stretches the table from the first cell to the last row
		// and column of the group panel; the gauge and both charts use the same constraint.
		lLayoutConstraints = lFormLayout3.getConstraints( 0, 0,-1,-1);
		lGroupPanel3.add(lTable, lLayoutConstraints);
		
		UIFormLayout lFormLayout4 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel4 = new UIGroupPanel();
		lGroupPanel4.setText(translate("Title"));
		lGroupPanel4.setLayout((ILayout)lFormLayout4);
		 
		
		lLayoutConstraints = lFormLayout4.getConstraints( 0, 0,-1,-1);
		lGroupPanel4.add(lGauge, lLayoutConstraints);
		
		UIFormLayout lFormLayout5 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel5 = new UIGroupPanel();
		lGroupPanel5.setText(translate("Title"));
		lGroupPanel5.setLayout((ILayout)lFormLayout5);
		 
		
		lLayoutConstraints = lFormLayout5.getConstraints( 0, 0,-1,-1);
		lGroupPanel5.add(lBarChart, lLayoutConstraints);
		
		UIFormLayout lFormLayout6 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel6 = new UIGroupPanel();
		lGroupPanel6.setText(translate("Title"));
		lGroupPanel6.setLayout((ILayout)lFormLayout6);
		 
		
		lLayoutConstraints = lFormLayout6.getConstraints( 0, 0,-1,-1);
		lGroupPanel6.add(lLineChart, lLayoutConstraints);
		
		UIGridLayout lGridLayout = new UIGridLayout();
		// Stores the fixed name gridLayoutMain under the fieldName key; the dashboard panel is
		// tagged the same way below.
		lGridLayout.putObject( "fieldName", "gridLayoutMain");
		// Four columns by four rows with 10-pixel margins and gaps; the six groups added below
		// cover all 16 cells without overlap.
		lGridLayout.setColumns(4);
		lGridLayout.setRows(4);
		lGridLayout.setMargins( new UIInsets( 10, 10, 10, 10));
		lGridLayout.setHorizontalGap( 10);
		lGridLayout.setVerticalGap( 10);
		
		DashboardPanel lDashboardPanel = new DashboardPanel();
		lDashboardPanel.putObject( "fieldName", "dashboardPanelMain");
		lDashboardPanel.setLayout((ILayout)lGridLayout);
		 
		// Grid constraints are (x, y) for one cell or (x, y, width, height). Tile 1 goes to column
		// 0 row 0, tile 2 to column 0 row 1, the gauge to column 1 rows 0-1, the table to columns
		// 2-3 rows 0-1, the bar chart to columns 0-1 rows 2-3 and the line chart to columns 2-3
		// rows 2-3.
		lDashboardPanel.add(lGroupPanel1, lGridLayout.getConstraints(0, 0));
		
		lDashboardPanel.add(lGroupPanel2, lGridLayout.getConstraints(0, 1));
		
		// Group 4 is added before group 3; placement comes from the constraints alone, not from
		// the order of the add calls.
		lDashboardPanel.add(lGroupPanel4, lGridLayout.getConstraints(1, 0,1, 2));
		
		lDashboardPanel.add(lGroupPanel3, lGridLayout.getConstraints(2, 0,2, 2));
		
		lDashboardPanel.add(lGroupPanel5, lGridLayout.getConstraints(0, 2,2, 2));
		
		lDashboardPanel.add(lGroupPanel6, lGridLayout.getConstraints(2, 2,2, 2));
		
		
		// The save comes after the dashboard panel has all six groups, so the designer receives
		// the finished tree in one call.
		lWorkScreen.add(lDashboardPanel, "Center");
		lDesigner.saveComponentChanges(lDashboardPanel); 
	}
	
	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable {
		// Returns the page built in the constructor, never null.
		return layoutOptionPage;
	}

	@Override
	public void generate(Map<String, Object> pStaticContent) throws Throwable {
		// The work screen here is the current data-source work screen rather than one loaded over
		// a sub connection, and pStaticContent is not read.
		DataSourceWorkScreen lWorkScreen = getDataSourceWorkScreen();
		UIDesigner lDesigner = getDesigner();
		
		LabelControl lValueLabel1 = new LabelControl();
		lValueLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 50));
		 
		LabelControl lValueLabel2 = new LabelControl();
		lValueLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 50));
		 
		UILabel lUnitLabel1 = new UILabel();
		lUnitLabel1.setVerticalAlignment(UILabel.ALIGN_CENTER);
		lUnitLabel1.setText(translate("Unit"));
		lUnitLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 25));
		 
		UILabel lDescriptionLabel1 = new UILabel();
		lDescriptionLabel1.setText(translate("Description"));
		lDescriptionLabel1.setHorizontalAlignment(UILabel.ALIGN_CENTER);
		lDescriptionLabel1.setFont(new UIFont("Default", UIFont.PLAIN, 18));
		
		UILabel lUnitLabel2 = new UILabel();
		lUnitLabel2.setVerticalAlignment(UILabel.ALIGN_CENTER);
		lUnitLabel2.setText(translate("Unit"));
		lUnitLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 25));
		 
		UILabel lDescriptionLabel2 = new UILabel();
		lDescriptionLabel2.setText(translate("Description"));
		lDescriptionLabel2.setHorizontalAlignment(UILabel.ALIGN_CENTER);
		lDescriptionLabel2.setFont(new UIFont("Default", UIFont.PLAIN, 18));
		
		NavigationTable  lTable = new NavigationTable();
		lTable.setMinimumSize(new UIDimension(75, 50));
		// Only this variant caps the table at 450x350, hides its toolbar and makes it read-only;
		// the other generate leaves these at their defaults.
		lTable.setMaximumSize(new UIDimension(450, 350));
		lTable.setToolBarVisible(false);
		lTable.setEditable(false);
		
		UIGauge lGauge = new UIGauge();
		lGauge.setMinimumSize(new UIDimension(75, 50));
		lGauge.setGaugeStyle(UIGauge.STYLE_RING);
		
		UIChart lBarChart = new UIChart();
		lBarChart.setMinimumSize(new UIDimension(75, 50));
		lBarChart.setChartStyle(UIChart.STYLE_BARS);
		
		UIChart lLineChart = new UIChart();
		lLineChart.setMinimumSize(new UIDimension(75, 50));
		
		Object lLayoutConstraints;
		
		UIFormLayout lFormLayout1 = new UIFormLayout();
		lFormLayout1.setResponsive( false);
		
		UIPanel lPanel1 = new UIPanel();
		lPanel1.setMinimumSize(new UIDimension(75, 50));
		lPanel1.setLayout((ILayout)lFormLayout1);
		lPanel1.setBackground( null);
		 
		// Same tile layout as in the first generate: the value spans up to column -2, the unit
		// sits in column -1, and the description fills row 1.
		lLayoutConstraints = lFormLayout1.getConstraints( 0, 0,-2, 0);
		lPanel1.add(lValueLabel1, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout1.getConstraints( -1, 0);
		lPanel1.add(lUnitLabel1, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout1.getConstraints( 0, 1,-1, 1);
		lPanel1.add(lDescriptionLabel1, lLayoutConstraints);
		 
		
		UIFlowLayout lFlowLayout1 = new UIFlowLayout();
		UIGroupPanel lGroupPanel1 = new UIGroupPanel();
		lGroupPanel1.setText(translate("Title"));
		lGroupPanel1.setLayout((ILayout)lFlowLayout1);
		 
		lGroupPanel1.add(lPanel1);
		
		UIFormLayout lFormLayout2 = new UIFormLayout();
		lFormLayout2.setResponsive( false);
		
		UIPanel lPanel2 = new UIPanel();
		lPanel2.setMinimumSize(new UIDimension(75, 50));
		lPanel2.setLayout((ILayout)lFormLayout2);
		lPanel2.setBackground( null);
		 
		lLayoutConstraints = lFormLayout2.getConstraints( 0, 0,-2, 0);
		lPanel2.add(lValueLabel2, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout2.getConstraints( -1, 0);
		lPanel2.add(lUnitLabel2, lLayoutConstraints);
		
		lLayoutConstraints = lFormLayout2.getConstraints( 0, 1,-1, 1);
		lPanel2.add(lDescriptionLabel2, lLayoutConstraints);
		 
		
		UIFlowLayout lFlowLayout2 = new UIFlowLayout();
		UIGroupPanel lGroupPanel2 = new UIGroupPanel();
		lGroupPanel2.setText(translate("Title"));
		lGroupPanel2.setLayout((ILayout)lFlowLayout2);
		 
		lGroupPanel2.add(lPanel2);
		
		UIFormLayout lFormLayout3 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel3 = new UIGroupPanel();
		lGroupPanel3.setText(translate("Title"));
		lGroupPanel3.setLayout((ILayout)lFormLayout3);
		 
		
		lLayoutConstraints = lFormLayout3.getConstraints( 0, 0,-1,-1);
		lGroupPanel3.add(lTable, lLayoutConstraints);
		
		UIFormLayout lFormLayout4 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel4 = new UIGroupPanel();
		lGroupPanel4.setText(translate("Title"));
		lGroupPanel4.setLayout((ILayout)lFormLayout4);
		 
		
		lLayoutConstraints = lFormLayout4.getConstraints( 0, 0,-1,-1);
		lGroupPanel4.add(lGauge, lLayoutConstraints);
		
		UIFormLayout lFormLayout5 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel5 = new UIGroupPanel();
		lGroupPanel5.setText(translate("Title"));
		lGroupPanel5.setLayout((ILayout)lFormLayout5);
		 
		
		lLayoutConstraints = lFormLayout5.getConstraints( 0, 0,-1,-1);
		lGroupPanel5.add(lBarChart, lLayoutConstraints);
		
		UIFormLayout lFormLayout6 = new UIFormLayout();
		
		UIGroupPanel lGroupPanel6 = new UIGroupPanel();
		lGroupPanel6.setText(translate("Title"));
		lGroupPanel6.setLayout((ILayout)lFormLayout6);
		 
		
		lLayoutConstraints = lFormLayout6.getConstraints( 0, 0,-1,-1);
		lGroupPanel6.add(lLineChart, lLayoutConstraints);
		
		UIGridLayout lGridLayout = new UIGridLayout();
		lGridLayout.putObject( "fieldName", "gridLayoutMain");
		lGridLayout.setColumns(4);
		lGridLayout.setRows(4);
		lGridLayout.setMargins( new UIInsets( 10, 10, 10, 10));
		lGridLayout.setHorizontalGap( 10);
		lGridLayout.setVerticalGap( 10);
		
		DashboardPanel lDashboardPanel = new DashboardPanel();
		lDashboardPanel.putObject( "fieldName", "dashboardPanelMain");
		lDashboardPanel.setLayout((ILayout)lGridLayout);
		 
		// Same 4x4 placement as in the first generate, with group 4 again added before group 3.
		lDashboardPanel.add(lGroupPanel1, lGridLayout.getConstraints(0, 0));
		
		lDashboardPanel.add(lGroupPanel2, lGridLayout.getConstraints(0, 1));
		
		lDashboardPanel.add(lGroupPanel4, lGridLayout.getConstraints(1, 0,1, 2));
		
		lDashboardPanel.add(lGroupPanel3, lGridLayout.getConstraints(2, 0,2, 2));
		
		lDashboardPanel.add(lGroupPanel5, lGridLayout.getConstraints(0, 2,2, 2));
		
		lDashboardPanel.add(lGroupPanel6, lGridLayout.getConstraints(2, 2,2, 2));
		
		
		// As in the first generate, the panel is added to the centre and saved last, so the
		// designer receives the complete tree.
		lWorkScreen.add(lDashboardPanel, "Center");
		lDesigner.saveComponentChanges(lDashboardPanel); 
	}
	
}
