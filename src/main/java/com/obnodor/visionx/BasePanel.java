package com.obnodor.visionx;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.visionx.wizard.WizardManager;

import javax.swing.JComponent;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UITree;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.INodeFormatter;

/**
 * Base panel of the wizard with a tree and two tables.
 */
public class BasePanel extends UIPanel implements INodeFormatter
{

	//---------------------------------------------------------------------------------
	// Constants
	
	/** tree node icon application */
	private final static IImage applicationImage = UIImage.getImage("/com/obnodor/visionx/images/tree/application.png");
	/** tree node icon applicationScreen */
	private final static IImage screenImage = UIImage.getImage("/com/obnodor/visionx/images/tree/screen.png");
	/** tree node icon applicationData */
	private final static IImage dataImage = UIImage.getImage("/com/obnodor/visionx/images/tree/data.png");

	
	//---------------------------------------------------------------------------------
	// Members
	
	/** back end data management */
	protected WizardManager wizardManager;

	//---------------------------------------------------------------------------------
	// Members - UI Components
	/** split top */
	protected UISplitPanel splitTop = new UISplitPanel();
	
	/** split middle bottom */
	protected UISplitPanel splitMiddleBottom = new UISplitPanel();
	
	/** tree top */
	protected UITree treeTop = new UITree();
	
	/** table middle */
	protected NavigationTable tabMiddle = new NavigationTable();
	
	/** table bottom */
	protected NavigationTable tabBottom = new NavigationTable();
	
	
	//---------------------------------------------------------------------------------
	// Initialization of this object
	
	/**
	 * Creates a new instance of <code>BasePanel</code>.
	 * 
	 * @param pWizard the wizard
	 * @throws Throwable if something happens while creating this panel
	 */
	public BasePanel(WizardManager pWizard) throws Throwable
	{
		// Must be set before initializeUI(), because subclass overrides read wizardManager.
		wizardManager = pWizard;
		
		initializeUI();
	}
	
	/**
	 * Call initialize of GUI elements
	 * 
	 * @throws Throwable if an error occurs
	 */
	protected void initializeUI() throws Throwable
	{
		// TREE TOP
		treeTop.setNodeFormatter(this);
		// Nodes are not checked for children in advance.
		treeTop.setDetectEndNode(false);
		
		// TABLE MIDDLE
		tabMiddle.setAutoResize(false);
		
		// TABLE BOTTOM
		tabBottom.setAutoResize(false);
		
		// Subclasses rearrange these splits.
		splitMiddleBottom.setOrientation(UISplitPanel.SPLIT_LEFT_RIGHT);
		splitMiddleBottom.setDividerAlignment(UISplitPanel.DIVIDER_BOTTOM_RIGHT);
		splitMiddleBottom.setFirstComponent(tabMiddle);
		splitMiddleBottom.setSecondComponent(tabBottom);
		// Divider 200 pixels from the top, between the middle and bottom tables.
		splitMiddleBottom.setDividerPosition(200);
	
		splitTop.setOrientation(UISplitPanel.SPLIT_LEFT_RIGHT);
		splitTop.setDividerAlignment(UISplitPanel.DIVIDER_BOTTOM_RIGHT);
		splitTop.setFirstComponent(treeTop);
		splitTop.setSecondComponent(splitMiddleBottom);
		// Divider 260 pixels from the top, below the tree.
		splitTop.setDividerPosition(260);
		
		// Borders are only removed when the Swing implementation is in use.
		if (splitMiddleBottom.getResource() instanceof JComponent)
		{
			((JComponent)treeTop.getResource()).setBorder(null);
			((JComponent)splitMiddleBottom.getResource()).setBorder(null);
		}
		
		// The layout is set after the splits are built. Only splitTop is added.
		setLayout(new UIBorderLayout());
		add(splitTop, "Center");
	}
	
	//---------------------------------------------------------------------------------
	// Implementation of INodeFormatter
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getNodeImage(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColName, int pIndex, boolean pExpanded, boolean pSelected)
	{
		// The icon is chosen by the tree level of the data book: level 0 is applications, 1
		// screens, 2 data. Deeper levels get no icon. This assumes at least three data books are
		// set.
		if (pDataBook == treeTop.getDataBooks()[0])
		{
			return applicationImage;
		}
		else if (pDataBook == treeTop.getDataBooks()[1])
		{
			return screenImage;
		}
		else if (pDataBook == treeTop.getDataBooks()[2])
		{
			return dataImage;
		}
		
		return null;
	}
	
}
