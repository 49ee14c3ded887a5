/*
 * Builds a static dashboard preview: six titled group panels arranged on a four-by-four grid
 * inside a dashboard panel, which fills the centre of the screen's border layout. The six panels
 * hold two KPI tiles, a gauge, a navigation table and two charts. The constructor calls the
 * superclass first, then the empty sample-data hook, then buildLayout. buildLayout configures each
 * leaf component, nests it in its panel and group, and attaches the finished tree to the screen
 * last. No data row or data book is bound to any control here, so every label shows only its
 * placeholder text.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.DashboardPanel;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.NavigationTable;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIChart;
import jvx.rad.genui.control.UIGauge;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.layout.UIGridLayout;
import jvx.rad.remote.AbstractConnection;

/**
 * This class represents the {@link UniversalDashboardUIPreviewWorkScreen} Work Screen.
 */
public class UniversalDashboardUIPreviewWorkScreen extends AbstractPreviewWorkScreen 
{
	
	//-----DESIGN VARIABLES-----//
	
	private UIBorderLayout rootLayout = new UIBorderLayout();
	
	/**
	 * Sole child of the screen; the grid and all six groups live inside it.
	 */
	private DashboardPanel dashboardPanel = new DashboardPanel();
	
	/**
	 * Shared by every group placement below, so changing its row or column count changes where
	 * each span lands.
	 */
	private UIGridLayout gridLayout = new UIGridLayout();
	private UIGroupPanel firstKpiGroup = new UIGroupPanel();
	private UIGroupPanel secondKpiGroup = new UIGroupPanel();
	private UIGroupPanel gaugeGroup = new UIGroupPanel();
	private UIGroupPanel tableGroup = new UIGroupPanel();
	private UIGroupPanel chartGroup1 = new UIGroupPanel();
	private UIGroupPanel chartGroup2 = new UIGroupPanel();
	private UIFlowLayout firstGroupLayout = new UIFlowLayout();
	private UIFlowLayout secondGroupLayout = new UIFlowLayout();
	
	/**
	 * Each KPI tile gets its own panel and form layout, so editing one tile's constraints leaves
	 * the other untouched.
	 */
	private UIPanel firstKpiPanel = new UIPanel();
	private UIPanel secondKpiPanel = new UIPanel();
	private UIFormLayout firstKpiLayout = new UIFormLayout();
	private UIFormLayout secondKpiLayout = new UIFormLayout();
	
	private UIFormLayout gaugeLayout = new UIFormLayout();
	private UIFormLayout tableLayout = new UIFormLayout();
	private UIFormLayout chartLayout1 = new UIFormLayout();
	private UIFormLayout chartLayout2 = new UIFormLayout();
	
	private LabelControl valueLabel1 = new LabelControl();
	private LabelControl valueLabel2 = new LabelControl();
	private UILabel unitLabel1 = new UILabel();
	private UILabel descriptionLabel1 = new UILabel();
	private UILabel unitLabel2 = new UILabel();
	private UILabel descriptionLabel2 = new UILabel();
	
	private UIGauge gauge = new UIGauge();
	private NavigationTable navigationTable = new NavigationTable();
	private UIChart chart1 = new UIChart();
	private UIChart chart2 = new UIChart();
	
	/**
	 * Constructs the {@link UniversalDashboardUIPreviewWorkScreen} Work Screen.
	 */
	public UniversalDashboardUIPreviewWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> parameter) throws Throwable 
	{
		super(pApplication, pConnection, parameter);
		
		// Runs before buildLayout, so any data added to this hook exists before components are
		// wired.
		initSampleData();
		
		//-----BUILD LAYOUT-----//
		buildLayout();	
	}
	
	/**
	 * Hook for sample data; this screen has none.
	 * 
	 * @throws Throwable thrown if anything goes wrong
	 */
	private void initSampleData() throws Throwable {
		
	}
	
	/**
	 * Builds the layout of this screen.
	 * 
	 * @throws Throwable thrown if anything goes wrong
	 */
	private void buildLayout() throws Throwable 
	{	
		//gridLayout setup
		gridLayout.setVerticalGap(10);
		// Four rows and four columns match the spans used in the grid placements further down;
		// fewer cells would clip the two-cell spans.
		gridLayout.setRows(4);
		gridLayout.setMargins(new UIInsets(10, 10, 10, 10));
		gridLayout.setHorizontalGap(10);
		gridLayout.setColumns(4);
		
		firstKpiLayout.setResponsive(Boolean.FALSE);

		secondKpiLayout.setResponsive(Boolean.FALSE);

		// The value font (50) is larger than the unit (25) and description (18) fonts, which sets
		// the tile's visual hierarchy.
		valueLabel1.setFont(new UIFont("Default", 0, 50));

		valueLabel2.setFont(new UIFont("Default", 0, 50));

		unitLabel1.setVerticalAlignment(1);
		unitLabel1.setText("Unit");
		unitLabel1.setFont(new UIFont("Default", 0, 25));
		
		descriptionLabel1.setText("Description");
		descriptionLabel1.setHorizontalAlignment(1);
		descriptionLabel1.setFont(new UIFont("Default", 0, 18));
		
		unitLabel2.setVerticalAlignment(1);
		unitLabel2.setText("Unit");
		unitLabel2.setFont(new UIFont("Default", 0, 25));
		
		descriptionLabel2.setText("Description");
		descriptionLabel2.setHorizontalAlignment(1);
		descriptionLabel2.setFont(new UIFont("Default", 0, 18));

		gauge.setMinimumSize(new UIDimension(75, 50));
		gauge.setGaugeStyle(2);

		navigationTable.setToolBarVisible(false);
		navigationTable.setMinimumSize(new UIDimension(75, 50));
		// The maximum size caps how far the table grows inside its two-by-two grid span.
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setEditable(false);

		chart1.setMinimumSize(new UIDimension(75, 50));
		chart1.setChartStyle(2);

		chart2.setMinimumSize(new UIDimension(75, 50));

		firstKpiPanel.setMinimumSize(new UIDimension(75, 50));
		firstKpiPanel.setLayout(firstKpiLayout);
		firstKpiPanel.setBackground(null);
		// Negative form-layout indexes count from the right edge, so the value spans from column 0
		// to the second-to-last column. The unit at -1 then takes the last column of the same row,
		// and the description spans the full width of row 1.
		firstKpiPanel.add(valueLabel1, firstKpiLayout.getConstraints(0, 0, -2, 0));
		firstKpiPanel.add(unitLabel1, firstKpiLayout.getConstraints(-1, 0));
		firstKpiPanel.add(descriptionLabel1, firstKpiLayout.getConstraints(0, 1, -1, 1));
		
		firstKpiGroup.setText("Title");
		firstKpiGroup.setLayout(firstGroupLayout);
		firstKpiGroup.add(firstKpiPanel);

		secondKpiPanel.setMinimumSize(new UIDimension(75, 50));
		secondKpiPanel.setLayout(secondKpiLayout);
		secondKpiPanel.setBackground(null);
		secondKpiPanel.add(valueLabel2, secondKpiLayout.getConstraints(0, 0, -2, 0));
		secondKpiPanel.add(unitLabel2, secondKpiLayout.getConstraints(-1, 0));
		secondKpiPanel.add(descriptionLabel2, secondKpiLayout.getConstraints(0, 1, -1, 1));
		
		secondKpiGroup.setText("Title");
		secondKpiGroup.setLayout(secondGroupLayout);
		secondKpiGroup.add(secondKpiPanel);

		gaugeGroup.setText("Title");
		gaugeGroup.setLayout(gaugeLayout);
		// The (0, 0, -1, -1) constraint stretches the single child from the first anchor to the
		// last in both directions, filling the group; the table and chart groups use the same
		// pattern.
		gaugeGroup.add(gauge, gaugeLayout.getConstraints(0, 0, -1, -1));

		tableGroup.setText("Title");
		tableGroup.setLayout(tableLayout);
		tableGroup.add(navigationTable, tableLayout.getConstraints(0, 0, -1, -1));

		chartGroup1.setText("Title");
		chartGroup1.setLayout(chartLayout1);
		chartGroup1.add(chart1, chartLayout1.getConstraints(0, 0, -1, -1));
		
		chartGroup2.setText("Title");
		chartGroup2.setLayout(chartLayout2);
		chartGroup2.add(chart2, chartLayout2.getConstraints(0, 0, -1, -1));

		dashboardPanel.setLayout(gridLayout);
		// Grid constraints are column, row, then optional width and height in cells. The KPIs take
		// column 0, rows 0 and 1, and the gauge takes column 1 over both rows. The table covers
		// columns 2–3 and rows 0–1, and the charts split rows 2–3 into columns 0–1 and 2–3.
		// Together these fill all 16 cells exactly once.
		dashboardPanel.add(firstKpiGroup, gridLayout.getConstraints(0, 0));
		dashboardPanel.add(secondKpiGroup, gridLayout.getConstraints(0, 1));
		dashboardPanel.add(gaugeGroup, gridLayout.getConstraints(1, 0, 1, 2));
		dashboardPanel.add(tableGroup, gridLayout.getConstraints(2, 0, 2, 2));
		dashboardPanel.add(chartGroup1, gridLayout.getConstraints(0, 2, 2, 2));
		dashboardPanel.add(chartGroup2, gridLayout.getConstraints(2, 2, 2, 2));

		// The root layout must be set before add, because the CENTER constraint is only meaningful
		// to a border layout.
		setLayout(rootLayout);

		add(dashboardPanel, UIBorderLayout.CENTER);
	}
	
}
