/*
 * GUI tests of the designer's customizers in a program prepared by ShopAfterSetup, plus two tests
 * that build customizers on standalone components. The program tests create a Customers screen
 * with the new-screen wizard and change it through the designer, by direct calls on the UI thread
 * or with Robot. They check the result by polling the generated source with written, by reading
 * private fields with GatePassed, and by sampling screen pixels. The helpers find buttons by text
 * or tool tip, turn component points into screen points, and drag slowly enough for the designer's
 * drag delay. inFront checks that a window shows a component uncovered by comparing painted
 * images. errors collects errors shown to the user, and in testMouse also logged exceptions, and
 * must end empty.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.AssignmentField;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.designer.DesignPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.AbstractCustomizer;
import com.obnodor.visionx.designer.customizer.AssignmentCustomizer;
import com.obnodor.visionx.designer.customizer.ChartCustomizer;
import com.obnodor.visionx.designer.customizer.ColorCustomizer;
import com.obnodor.visionx.designer.customizer.CustomizerButton;
import com.obnodor.visionx.designer.customizer.CustomizerFrame;
import com.obnodor.visionx.designer.customizer.CustomizerTitleCustomizer;
import com.obnodor.visionx.designer.customizer.FontCustomizer;
import com.obnodor.visionx.designer.customizer.FormLayoutCustomizer;
import com.obnodor.visionx.designer.customizer.TableCustomizer;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.ColorChooserPage;
import com.obnodor.visionx.wizards.designer.FilterEditorsDataControlPage;
import com.obnodor.visionx.wizards.popup.PopupMenuPage;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UIChart;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.control.ITable;
import com.obnodor.util.xml.XmlNode;

/**
 * Tests the designer's customizers in the running program behind the licence gate: a label dropped from
 * the palette on a screen from the new-screen wizard gets a colour and a font through the colour and font
 * customizers of the designer's customizer panel; the screen's source holds them and compiles, the reopened
 * screen's label shows them. Needs PostgreSQL and a display; skipped without.
 */
public class DesignerCustomizerTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * A dropped label's colour and font are set through the customizers; the frame-only customizers stay hidden. A
	 * screen from the Web form generator keeps the styles of itself and of its buttons in its source. The
	 * assignment customizer turns the table into an assignment field, whose select button shows its arrow.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testColorFont() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Errors shown by the program go into the errors list, which is checked at the end.
		ShopAfterSetup shop = new ShopAfterSetup("cst", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			// The new-screen wizard creates the Customers screen that the designer then edits.
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			
			NewWorkScreenWizardTest.run(() ->
			{
				// The first element of the designer configuration's element groups is created and
				// added at the north of the designed screen. endDraggingComponent completes it the
				// way a drop would, and the label is then found as labelMain.
				XmlNode element = designer.getDesignerConfig().getNodes("/designer/elementgroup/element").get(0);
				UIComponent<?> label = designer.createComponent(element);
				((IContainer)designer.getWorkScreenInstances().getFieldValue("this")).add(label, UIBorderLayout.NORTH);
				designer.endDraggingComponent(label);
			});
			
			NewWorkScreenWizardTest.run(() ->
			{
				// Selecting the label first makes openCustomizer build its customizers for a
				// label.
				designer.doSelectComponent((IComponent)designer.getWorkScreenInstances().getFieldValue("labelMain"));
				designer.openCustomizer();
				
				List<String> visible = new ArrayList<String>();
				
				// A single pass records the simple names of the visible customizers and makes the
				// changes: foreground red through the colour wizard, and font size 20 through the
				// font customizer's editor.
				for (AbstractCustomizer customizer : ((UniversalComponentCustomizer)designer.getCustomizer()).getCustomizers())
				{
					if (customizer.isVisible())
					{
						visible.add(customizer.getClass().getSimpleName());
					}
					
					if (customizer instanceof ColorCustomizer)
					{
						((ColorCustomizer)customizer).doShowForeground();
						
						// doShowForeground opens a colour wizard; picking red and finishing it
						// returns control to the customizer loop.
						WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
						((ColorChooserPage)frame.getCurrentWizardPage()).doSelectColor(UIColor.red);
						frame.finishWizard();
					}
					else if (customizer instanceof FontCustomizer)
					{
						((UIEditor)customizer.getComponent(1)).getDataRow().setValue("SIZE", BigDecimal.valueOf(20));
					}
				}
				
				// a label gets the colour and font customizers, not the action customizer of buttons
				assertTrue(visible.contains("ColorCustomizer") && visible.contains("FontCustomizer"), visible.toString());
				assertFalse(visible.contains("ActionCustomizer"), visible.toString());
				
				// Finishing the customizer writes the changes into the screen's source.
				designer.getCustomizer().finishCustomizing();
			});
			
			// The source is read only after the wizard is closed, so the read sees the written
			// changes.
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			// Generated sources lie under apps/shop below the configured base directory.
			File base = new File(System.getProperty("Configuration.basedir"), "apps/shop");
			String source = new String(Files.readAllBytes(new File(base, "src.client/apps/shop/screens/CustomersWorkScreen.java").toPath()));
			// The font line must be followed directly by the foreground line, two tabs in, so the
			// order and layout of the generated code matter as well as the values.
			assertTrue(source.contains("labelMain.setFont(new jvx.rad.genui.UIFont(\"Dialog\", 0, 20));\n\t\tlabelMain.setForeground(UIColor.red);"), source);
			
			// the assignment customizer turns the table into an assignment field, whose select button shows its arrow
			NewWorkScreenWizardTest.run(() ->
			{
				designer.doSelectComponent((IComponent)designer.getWorkScreenInstances().getFieldValue("tableCustomers"));
				designer.openCustomizer();
			});
			// The helper waits until the customizer shows before taking its assignment part.
			AssignmentCustomizer assignment = customizer(designer, AssignmentCustomizer.class);
			JComponent field = (JComponent)((IComponent)GatePassed.get(assignment, AssignmentCustomizer.class, "assignFieldButton")).getResource();
			// Scrolled into view first, because the robot clicks at the field's screen position.
			NewWorkScreenWizardTest.run(() -> field.scrollRectToVisible(new Rectangle(field.getSize())));
			NewWorkScreenWizardTest.click(new Robot(), field, null);
			// The click replaces the customizer's component with an AssignmentField; the wait
			// lasts until that field shows.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(assignment.getComponent() instanceof AssignmentField && ((Component)assignment.getComponent().getResource()).isShowing()));
			UIButton select = (UIButton)GatePassed.get(assignment.getComponent(), AssignmentField.class, "butSelect");
			Component button = (Component)select.getResource();
			// The select button must have an image and be at least as wide and as tall as that
			// image, so the arrow isn't clipped; the message supplier gives both sizes.
			assertTrue(MarketplaceTest.onEdt(() -> select.getImage() != null && button.isShowing() && button.getWidth() >= select.getImage().getWidth()
			                                       && button.getHeight() >= select.getImage().getHeight()), () -> select.getImage() + " " + button.getSize());
			// Cancelled so the next part starts with no customizer open.
			NewWorkScreenWizardTest.run(designer.getCustomizer()::cancelCustomizing);
			
			// a screen from the Web form generator: its source sets the styles of the screen and of its Cancel and Save
			// buttons, which the screen keeps after the designer reloaded it
			int count = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens().length;
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doNewScreen();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				// The TEXT of the wizard's workScreens book names the new screen Orders.
				frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", "Orders");
				frame.nextWizardPage();
				
				DecisionWizardPage page = (DecisionWizardPage)frame.getCurrentWizardPage();
				// The entry whose group text and own text, joined with "/", read "Web/Form" is
				// chosen; get throws when there is none.
				page.selectDecisionEntry(Arrays.stream(page.getDecisionEntries()).filter(pEntry -> "Web/Form".equals(pEntry.getGroup().getText() + "/" + pEntry.getText())).findFirst().get());
				
				while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
				{
					frame.nextWizardPage();
				}
				
				// The data page's book lists the screen's columns, and the last one is given the
				// label Amount.
				IDataBook columns = ((WorkScreenDataPageNew)frame.getCurrentWizardPage()).getDataBook();
				columns.setSelectedRow(columns.getRowCount() - 1);
				columns.setValue("LABEL", "Amount");
				
				frame.finishWizard();
			});
			
			IComponent orders = NewWorkScreenWizardTest.opened(visionX, errors, "Orders", count);
			source = new String(Files.readAllBytes(new File(base, "src.client/apps/shop/screens/OrdersWorkScreen.java").toPath()));
			List<String> styles = List.of("nopadding", "morphpanel-navigation-button morphpanel-navigation-button-cancel", "morphpanel-navigation-button morphpanel-navigation-button-save");
			
			for (String style : styles)
			{
				// A multi-part style is split at its spaces into separate quoted arguments: "a b"
				// must appear as setStyle(new jvx.rad.ui.Style("a", "b"));
				assertTrue(source.contains("setStyle(new jvx.rad.ui.Style(\"" + style.replace(" ", "\", \"") + "\"));"), source);
			}
			
			NewWorkScreenWizardTest.run(designer::doReloadAllWorkScreens);
			// The reload has finished once enableMerge is true again and the designed screen is
			// another instance than the one opened before.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Boolean.TRUE.equals(GatePassed.get(designer, UIDesigner.class, "enableMerge")) && designer.getWorkScreenInstances().getFieldValue("this") != orders));
			// styles walks the tree depth first, parent before children, so the screen's own style
			// must come first, then Cancel's, then Save's, with no others.
			assertEquals(styles, MarketplaceTest.onEdt(() -> styles((IComponent)designer.getWorkScreenInstances().getFieldValue("this"), new ArrayList<String>())));
			
			// the compiled screen reopens with the label's colour and font
			NewWorkScreenWizardTest.run(() ->
			{
				// Leaving design mode makes the compiled screen the one opened in the application.
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
				// The label is expected as the second component of the reopened Customers screen.
				IComponent label = ((IContainer)app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen")[0]).getComponent(1);
				
				assertEquals(UIColor.red, label.getForeground());
				assertEquals(20, label.getFont().getSize());
			});
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * Gets the styles of a component and of the components in it, in the UI thread.
	 * 
	 * @param pComponent the component
	 * @param pStyles the styles found before
	 * @return the styles
	 */
	private static List<String> styles(IComponent pComponent, List<String> pStyles)
	{
		// A component without a style adds nothing, but its children are still searched.
		if (pComponent.getStyle() != null)
		{
			pStyles.add(pComponent.getStyle().toString());
		}
		
		// The instanceof test in the loop condition ends at once for a plain component, so only
		// containers recurse.
		for (int i = 0; pComponent instanceof IContainer && i < ((IContainer)pComponent).getComponentCount(); i++)
		{
			styles(((IContainer)pComponent).getComponent(i), pStyles);
		}
		
		return pStyles;
	}
	
	/**
	 * The designer takes the real mouse: a palette title shows its page, two of its entries dragged onto
	 * the screen are added and written; a split panel's divider dragged 40 px is written without a save error; the
	 * chart customizer shows a bar chart's style and writes the style picked in it; the table customizer, the popup
	 * menu wizard and the data tab's wizards open without an exception in the log, from the data tab's buttons, which
	 * lie whole in their panel; the popup menu wizard and the colour chooser opened from the customizer stand whole
	 * in front of it, which shows again after Cancel; the colour chooser shows its fields in their colours and
	 * a colour picked in it is written; the colour customizer's squares show red and yellow picked;
	 * a column's label typed in the table customizer shows in the table's header at once.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMouse() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("dsm", errors);
		// The handler publishes nothing; it only adds the exception of any logged record to
		// errors, so logged exceptions fail the test too.
		Handler log = new ConsoleHandler()
		{
			@Override
			public void publish(LogRecord pRecord)
			{
				if (pRecord.getThrown() != null)
				{
					errors.add(pRecord.getThrown());
				}
			}
		};
		// Added to the root logger so that it gets records from the program's loggers; it is
		// removed again in finally.
		Logger.getLogger("").addHandler(log);
		
		try
		{
			VisionX visionX = shop.visionX;
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(Guide.getCurrent() != null));
			// The guide is stopped so that its overlay does not take the robot's clicks.
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
			
			UIDesigner designer = visionX.getWizardManager().getDesigner();
			StackPanel palette = designer.getStackPanel();
			IContainer screen = (IContainer)designer.getWorkScreenInstances().getFieldValue("this");
			Robot robot = new Robot();
			
			// The palette must show before its title is clicked; the click shows the Containers
			// page, which is the palette's component 1.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(((Component)palette.getResource()).isShowing()));
			NewWorkScreenWizardTest.click(robot, button((Container)palette.getResource(), "Containers"), null);
			IContainer page = (IContainer)palette.getComponent(1);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(((Component)page.getResource()).isShowing()));
			
			// the split panel to the screen's top, the panel to its bottom
			drag(robot, at(page.getComponent(3), 0.5), at(screen, 0.1));
			drag(robot, at(page.getComponent(0), 0.5), at(screen, 0.9));
			written("add(splitPanelMain, UIBorderLayout.NORTH);\n\t\tadd(tableCustomers, UIBorderLayout.CENTER);\n\t\tadd(panelMain, UIBorderLayout.SOUTH);");
			
			// a bar chart in the split panel's second panel
			UISplitPanel split = (UISplitPanel)screen.getComponent(0);
			UIChart chart = new UIChart();
			
			NewWorkScreenWizardTest.run(() ->
			{
				chart.setChartStyle(UIChart.STYLE_BARS);
				UIPanel second = new UIPanel(new UIBorderLayout());
				second.add(chart);
				
				// An empty panel is added first, then the one with the chart. Each is completed
				// with endDraggingComponent, so the chart ends up in the second side.
				for (UIPanel panel : new UIPanel[] {new UIPanel(), second})
				{
					split.add(panel);
					designer.endDraggingComponent(panel);
				}
			});
			
			// Waits until the chart is laid out taller than 100 px, so the divider has a settled
			// position to drag.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(((Component)chart.getResource()).getHeight() > 100));
			int position = MarketplaceTest.onEdt(split::getDividerPosition).intValue();
			// The press point is the middle of the divider component of the split pane's basic UI.
			Point divider = at(((BasicSplitPaneUI)((JSplitPane)split.getResource()).getUI()).getDivider(), 0.5);
			drag(robot, divider, new Point(divider.x + 40, divider.y));
			// The written position is the old one plus the 40 px dragged; 200 becomes 240.
			written("splitPanelMain.setDividerPosition(" + (position + 40) + ");");
			
			customize(robot, designer, chart);
			UIEditor style = (UIEditor)GatePassed.get(customizer(designer, ChartCustomizer.class), ChartCustomizer.class, "chartStyleEditor");
			// The chart customizer keeps the style in its CHARTSTYLE column as a BigDecimal.
			assertEquals(BigDecimal.valueOf(UIChart.STYLE_BARS), MarketplaceTest.onEdt(() -> style.getDataRow().getValue("CHARTSTYLE")));
			
			// the customizer's content shows one background with its headlines: below the title the viewport shows the title's cream
			Component title = (Component)((IComponent)GatePassed.get(customizer(designer, CustomizerTitleCustomizer.class), CustomizerTitleCustomizer.class, "titleLabel")).getResource();
			Rectangle band = MarketplaceTest.onEdt(() -> new Rectangle(title.getLocationOnScreen(), title.getSize()));
			// The pixels sampled lie three quarters across the title: one at half its height, one
			// 3 px below it, and both must show the content background.
			int x = band.x + band.width * 3 / 4;
			MarketplaceTest.waitFor(() -> Boolean.valueOf(CustomizerFrame.CONTENT_BACKGROUND.getResource().equals(robot.getPixelColor(x, band.y + band.height / 2))));
			assertEquals(CustomizerFrame.CONTENT_BACKGROUND.getResource(), robot.getPixelColor(x, band.y + band.height + 3));
			
			// the next style, Stacked Bars
			NewWorkScreenWizardTest.click(robot, (Component)style.getResource(), null);
			
			// Down then Enter in the open style editor picks the entry after bars; finishing
			// writes the number that the source is then expected to hold.
			for (int key : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_ENTER})
			{
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			
			robot.waitForIdle();
			NewWorkScreenWizardTest.run(designer.getCustomizer()::finishCustomizing);
			written("chart1.setChartStyle(102);");
			
			// the popup menu wizard and the colour chooser stand whole in front of the customizer, which shows again after Cancel
			customize(robot, designer, screen.getComponent(1));
			customizer(designer, TableCustomizer.class);
			// The customizer frame's component is what must show in front again after each wizard
			// is cancelled.
			Component shown = (Component)((IComponent)GatePassed.get(designer, UIDesigner.class, "customizerFrame")).getResource();
			
			// "<Create New>" opens the popup menu wizard and "Foreground..." the colour chooser.
			// Each is checked whole in front, cancelled, and then the customizer must be in front
			// again.
			for (String tip : new String[] {"<Create New>", "Foreground..."})
			{
				JComponent edit = (JComponent)MarketplaceTest.onEdt(() -> button((Container)shown, tip));
				NewWorkScreenWizardTest.run(() -> edit.scrollRectToVisible(new Rectangle(edit.getSize())));
				wizard(visionX, edit, tip.startsWith("<") ? PopupMenuPage.class : ColorChooserPage.class);
				MarketplaceTest.waitFor(() -> Boolean.valueOf(inFront(shown)));
			}
			
			// the colour chooser shows its fields in their colours, the red one red on screen, and the colour picked is written;
			// red and yellow picked, the colour customizer's squares show them on screen
			for (UIColor pick : new UIColor[] {UIColor.red, UIColor.yellow})
			{
				// Red is picked through Foreground... and yellow through Background....
				NewWorkScreenWizardTest.click(robot, MarketplaceTest.onEdt(() -> button((Container)shown, pick == UIColor.red ? "Foreground..." : "Background...")), null);
				MarketplaceTest.waitFor(() -> Boolean.valueOf(visionX.getWizardManager().isWizardOpen()));
				WizardFrame colors = visionX.getWizardManager().getCurrentWizardFrame();
				ColorChooserPage chooser = (ColorChooserPage)MarketplaceTest.onEdt(colors::getCurrentWizardPage);
				// The colour field is the chooser's panel that has exactly one child, whose
				// background equals the colour to pick; get throws when none matches.
				IComponent field = MarketplaceTest.onEdt(() -> IntStream.range(0, chooser.getComponentCount()).mapToObj(chooser::getComponent).filter(pCell -> pCell instanceof UIPanel
				                                               && ((UIPanel)pCell).getComponentCount() == 1 && pick.equals(((UIPanel)pCell).getComponent(0).getBackground())).findFirst().get());
				Point middle = at(field, 0.5);
				// Waits until the screen pixel at the field's middle shows that colour, so the
				// field's painted colour is checked on screen, not only its property.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(pick.getResource().equals(robot.getPixelColor(middle.x, middle.y))));
				GuideTest.click(robot, field);
				GuideTest.click(robot, colors.getFinishButton());
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			}
			
			ColorCustomizer squares = customizer(designer, ColorCustomizer.class);
			
			for (String square : new String[] {"foregroundIcon", "backgroundIcon"})
			{
				// Each square is sampled at its middle; foreground must show red and background
				// yellow.
				Point middle = at(GatePassed.get(squares, ColorCustomizer.class, square), 0.5);
				Color color = square.startsWith("fore") ? Color.red : Color.yellow;
				MarketplaceTest.waitFor(() -> Boolean.valueOf(color.equals(robot.getPixelColor(middle.x, middle.y))));
			}
			
			// with two rows, the second selected and NAME clicked, NAME's label typed in the customizer and confirmed shows in the designed table's header at once
			GatePassed.execute(shop.adminUrl.replace("/postgres", "/dsm_shop"), "insert into customers (name) values ('Anna'), ('Ben')");
			IDataBook customers = ((ITable)screen.getComponent(1)).getDataBook();
			JTable designed = NewWorkScreenWizardTest.table(customers).getJTable();
			// The model index of NAME among the table's column names is turned into its view
			// index, so the column selection and the header refer to the shown order.
			int name = MarketplaceTest.onEdt(() -> Integer.valueOf(designed.convertColumnIndexToView(Arrays.asList(NewWorkScreenWizardTest.table(customers).getColumnNames()).indexOf("NAME")))).intValue();
			IDataBook labels = (IDataBook)GatePassed.get(customizer(designer, TableCustomizer.class), TableCustomizer.class, "columnBook");
			NewWorkScreenWizardTest.run(() ->
			{
				// The reload shows the two new rows; row 1 and the NAME column are selected to
				// check that the label change keeps them.
				customers.reload();
				customers.setSelectedRow(1);
				designed.getColumnModel().getSelectionModel().setSelectionInterval(name, name);
				
				JTable table = NewWorkScreenWizardTest.table(labels).getJTable();
				// the customizer lists the table's columns in their order
				labels.setSelectedRow(Arrays.asList(NewWorkScreenWizardTest.table(customers).getColumnNames()).indexOf("NAME"));
				table.editCellAt(labels.getSelectedRow(), table.convertColumnIndexToView(Arrays.asList(NewWorkScreenWizardTest.table(labels).getColumnNames()).indexOf("COLUMN")));
				((JTextComponent)table.getEditorComponent()).setText("Full name");
				// stopCellEditing commits the typed label into the book, which is what should
				// change the header.
				table.getCellEditor().stopCellEditing();
			});
			MarketplaceTest.waitFor(() -> Boolean.valueOf("Full name".equals(designed.getColumnModel().getColumn(name).getHeaderValue())));
			// Two rows, row 1 still selected and NAME still the lead column: the header changed
			// without a reload of the table.
			assertEquals("[2, 1, " + name + "]", MarketplaceTest.onEdt(() -> Arrays.toString(new int[] {designed.getRowCount(), designed.getSelectedRow(), designed.getColumnModel().getSelectionModel().getLeadSelectionIndex()})));
			// Finishing writes the colours picked earlier and the new label.
			NewWorkScreenWizardTest.run(designer.getCustomizer()::finishCustomizing);
			written("tableCustomers.setForeground(UIColor.red);");
			written("rdbCustomers.getRowDefinition().getColumnDefinition(\"NAME\").setLabel(\"Full name\");");
			written("tableCustomers.setBackground(UIColor.yellow);");
			
			// the data tab's buttons of the table, of its Editors (Options) and of the NEW table tab
			JTabbedPane tabs = (JTabbedPane)((UIComponent<?>)GatePassed.get(designer, UIDesigner.class, "tabsetPanel")).getResource();
			
			// The tool tips name the data tab's buttons; "Create New table" shows only once the
			// NEW table tab has been clicked.
			for (String tip : new String[] {"Edit table", "Edit documentation", "Delete table", "Options", "Create New table"})
			{
				if (tip.startsWith("Create"))
				{
					// The tab is clicked in the middle of its bounds on the tab strip.
					NewWorkScreenWizardTest.click(robot, tabs, MarketplaceTest.onEdt(() -> tabs.getBoundsAt(tabs.indexOfTab("NEW table"))));
				}
				
				Component button = MarketplaceTest.onEdt(() -> button(tabs, tip));
				// Each button must lie whole within its parent panel.
				assertTrue(MarketplaceTest.onEdt(() -> new Rectangle(button.getParent().getSize()).contains(button.getBounds())), tip);
				// Object.class accepts any wizard page; only Options has to open the filter
				// editors page.
				wizard(visionX, button, tip.equals("Options") ? FilterEditorsDataControlPage.class : Object.class);
			}
			
			// a reference error of the screen's data book shows the hint, with Fix References whole beside its text
			NewWorkScreenWizardTest.run(() ->
			{
				// The private method registers a reference error for NAME of rdbCustomers, and the
				// update then shows the hint with Fix References.
				Method add = UIDesigner.class.getDeclaredMethod("addFieldToDataBookErrorList", SimpleJavaSource.class, String.class, Object.class);
				add.setAccessible(true);
				add.invoke(designer, designer.getWorkScreenInstances(), "rdbCustomers", "NAME");
				designer.updateDataControlsForScreen();
			});
			MarketplaceTest.waitFor(() -> Boolean.valueOf(button((Container)designer.getResource(), "Fix References") != null));
			Component fix = MarketplaceTest.onEdt(() -> button((Container)designer.getResource(), "Fix References"));
			// Fix References must lie whole within its parent and be no narrower than its
			// preferred width, so its text is not cut.
			assertTrue(MarketplaceTest.onEdt(() -> new Rectangle(fix.getParent().getSize()).contains(fix.getBounds()) && fix.getWidth() >= fix.getPreferredSize().width));
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// The handler is removed before closing, so later tests in the same JVM don't report
			// into this list.
			Logger.getLogger("").removeHandler(log);
			shop.close();
		}
	}
	
	/**
	 * The table customizer opens and cancels on a table without a data book, and leaves the table as it was.
	 * Needs a display; skipped without.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTableWithoutDataBook() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The results are written into an array because the lambda may only use effectively final
		// locals.
		boolean[] shown = new boolean[3];
		
		NewWorkScreenWizardTest.run(() ->
		{
			// Makes the Swing factory current, so that the UI components created below have Swing
			// resources.
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			NavigationTable table = new NavigationTable();
			// With auto resize off, the customizer's box must start unselected.
			table.setAutoResize(false);
			
			TableCustomizer customizer = new TableCustomizer(new WizardManager(null));
			customizer.setComponent(table);
			
			// the auto size box shows the table's state, and a click on it changes the table
			AbstractButton autoSize = (AbstractButton)((IComponent)GatePassed.get(customizer, TableCustomizer.class, "autoSizeBox")).getResource();
			shown[0] = autoSize.isSelected();
			// doClick(0) toggles the box without a press delay, and the table must follow at once.
			autoSize.doClick(0);
			shown[1] = table.isAutoResize();
			
			// Cancel must undo the toggle, leaving auto resize off again.
			customizer.cancelCustomizing();
			shown[2] = table.isAutoResize();
		});
		
		assertFalse(shown[0]);
		assertTrue(shown[1]);
		assertFalse(shown[2]);
	}
	
	/**
	 * Converting a form layout with a column of labels into an advanced form layout takes the labels of that column
	 * as the editors' labels and keeps a label that stands in a column of editors. Needs a display;
	 * skipped without.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testConvertFormLayout() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		List<String> texts = new ArrayList<String>();
		
		NewWorkScreenWizardTest.run(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			UIFormLayout layout = new UIFormLayout();
			UIPanel panel = new UIPanel(layout);
			
			// Name and City stand in column 0 beside text fields in column 1. Note stands in
			// column 1, a column of editors, with a button beside it.
			panel.add(new UILabel("Name"), layout.getConstraints(0, 0));
			panel.add(new UITextField(), layout.getConstraints(1, 0));
			panel.add(new UILabel("City"), layout.getConstraints(0, 1));
			panel.add(new UITextField(), layout.getConstraints(1, 1));
			panel.add(new UILabel("Note"), layout.getConstraints(1, 2));
			panel.add(new UIButton("OK"), layout.getConstraints(2, 2));
			
			UIPanel parent = new UIPanel(new UIBorderLayout());
			parent.add(panel, UIBorderLayout.CENTER);
			
			JFrame frame = new JFrame();
			
			try
			{
				frame.getContentPane().add((Component)parent.getResource());
				frame.setSize(400, 200);
				// The frame is shown and validated so that the components have real layout
				// positions before the conversion.
				frame.setVisible(true);
				frame.validate();
				
				FormLayoutCustomizer customizer = new FormLayoutCustomizer(new WizardManager(null));
				customizer.setComponent(panel);
				// After the conversion Name and City are no longer components of the panel, as
				// they became the editors' labels; only Note stays a UILabel.
				customizer.doConvertLayout();
				
				for (int i = 0; i < panel.getComponentCount(); i++)
				{
					if (panel.getComponent(i) instanceof UILabel)
					{
						texts.add(((UILabel)panel.getComponent(i)).getText());
					}
				}
				
				// The last entry records whether the panel now uses an AdvancedFormLayout.
				texts.add(String.valueOf(panel.getLayout() instanceof AdvancedFormLayout));
			}
			finally
			{
				frame.dispose();
			}
		});
		
		assertEquals(Arrays.asList("Note", "true"), texts);
	}
	
	/**
	 * Waits until the screen's source holds a text.
	 * 
	 * @param pText the text
	 * @throws Exception if the source does not hold it
	 */
	private static void written(String pText) throws Exception
	{
		// Always looks in the Customers screen's source below the configured base directory.
		File source = new File(System.getProperty("Configuration.basedir"), "apps/shop/src.client/apps/shop/screens/CustomersWorkScreen.java");
		
		// The whole file is reread on every poll until it contains the text.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(new String(Files.readAllBytes(source.toPath())).contains(pText)));
	}
	
	/**
	 * Selects a component and opens its customizer with the mouse.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pDesigner the designer
	 * @param pComponent the component
	 * @throws Exception if a click fails
	 */
	private static void customize(Robot pRobot, UIDesigner pDesigner, IComponent pComponent) throws Exception
	{
		Component designPanel = (Component)pDesigner.getDesignPanel().getResource();
		
		// The first click selects the component; the second hits the customize button, whose
		// rectangle the design panel keeps.
		NewWorkScreenWizardTest.click(pRobot, (Component)pComponent.getResource(), null);
		NewWorkScreenWizardTest.click(pRobot, designPanel, ((CustomizerButton)GatePassed.get(designPanel, DesignPanel.class, "customizeButton")).getRectangle());
	}
	
	/**
	 * Gets one of the shown customizers of the open customizer.
	 * 
	 * @param <T> the customizer's type
	 * @param pDesigner the designer
	 * @param pClass the customizer's class
	 * @return the customizer
	 * @throws Exception if the customizer is not shown
	 */
	private static <T> T customizer(UIDesigner pDesigner, Class<T> pClass) throws Exception
	{
		// Waits until a customizer exists and shows; findFirst().get() then throws
		// NoSuchElementException when no visible customizer of the class is found.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(pDesigner.getCustomizer() != null && ((Component)pDesigner.getCustomizer().getResource()).isShowing()));
		
		return MarketplaceTest.onEdt(() -> Arrays.stream(((UniversalComponentCustomizer)pDesigner.getCustomizer()).getCustomizers())
		                                         .filter(pCustomizer -> pCustomizer.isVisible() && pClass.isInstance(pCustomizer)).map(pClass::cast).findFirst().get());
	}
	
	/**
	 * Clicks a button, waits for the wizard it opens, checks its page and that it stands whole in front, and cancels it
	 * with the mouse.
	 * 
	 * @param pVisionX the program
	 * @param pButton the button
	 * @param pPage the class of the wizard's page
	 * @throws Throwable if the wizard fails
	 */
	private void wizard(VisionX pVisionX, Component pButton, Class<?> pPage) throws Throwable
	{
		NewWorkScreenWizardTest.click(new Robot(), pButton, null);
		
		// Returns on an open wizard or on an error, and the next assertion reports any error.
		MarketplaceTest.waitFor(() -> Boolean.valueOf(pVisionX.getWizardManager().isWizardOpen() || !errors.isEmpty()));
		assertEquals(new ArrayList<Throwable>(), errors);
		
		WizardFrame frame = pVisionX.getWizardManager().getCurrentWizardFrame();
		// The first page of the opened wizard must be of the given class.
		assertTrue(pPage.isInstance(MarketplaceTest.onEdt(frame::getCurrentWizardPage)));
		MarketplaceTest.waitFor(() -> Boolean.valueOf(inFront((Component)frame.getResource())));
		// Cancel is clicked with the real mouse, and the next line waits until the wizard is
		// closed.
		GuideTest.click(new Robot(), frame.getCancelButton());
		
		NewWorkScreenWizardTest.waitForWizard(pVisionX, errors);
	}
	
	/**
	 * Tells whether a component shows whole in front in its window, in the UI thread: the window's image holds the
	 * component's own image where that is opaque.
	 * 
	 * @param pComponent the component
	 * @return <code>true</code> if the component is in front
	 */
	private static boolean inFront(Component pComponent)
	{
		JRootPane root = ((RootPaneContainer)SwingUtilities.getWindowAncestor(pComponent)).getRootPane();
		// at is the component's origin in the coordinates of the root pane.
		Point at = SwingUtilities.convertPoint(pComponent, 0, 0, root);
		
		// A component reaching beyond the root pane is never counted as in front.
		if (!new Rectangle(root.getSize()).contains(new Rectangle(at, pComponent.getSize())))
		{
			return false;
		}
		
		BufferedImage window = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_ARGB);
		BufferedImage own = new BufferedImage(pComponent.getWidth(), pComponent.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		// The whole root pane and the component alone are painted into separate ARGB images, which
		// shows what covers the component.
		root.paint(window.createGraphics());
		pComponent.paint(own.createGraphics());
		
		for (int x = 0; x < own.getWidth(); x++)
		{
			for (int y = 0; y < own.getHeight(); y++)
			{
				// Only fully opaque pixels, alpha 255, are compared. One that differs at the
				// matching window position means something covers the component; an own pixel
				// 0xFFFF0000 must also be 0xFFFF0000 in the window.
				if (own.getRGB(x, y) >>> 24 == 255 && own.getRGB(x, y) != window.getRGB(at.x + x, at.y + y))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Finds the shown button with a text or tool tip.
	 * 
	 * @param pContainer the container of the button
	 * @param pText the text or tool tip
	 * @return the button or <code>null</code>
	 */
	private static Component button(Container pContainer, String pText)
	{
		for (Component comp : pContainer.getComponents())
		{
			// Depth first: a button matches by its text or tool tip. Anything else that is a
			// Container, including a button that doesn't match, is searched for a match inside it.
			Component found = comp instanceof AbstractButton && (pText.equals(((AbstractButton)comp).getText()) || pText.equals(((AbstractButton)comp).getToolTipText())) ? comp 
			                  : comp instanceof Container ? button((Container)comp, pText) : null;
			
			// A match that doesn't show is passed over, so the search goes on to the next
			// component.
			if (found != null && found.isShowing())
			{
				return found;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a point of a component on the screen, in the middle of its width.
	 * 
	 * @param pComponent the component or its resource
	 * @param pY the point's height in the component, as a part of its height
	 * @return the point
	 * @throws Exception if the component is not shown
	 */
	private static Point at(Object pComponent, double pY) throws Exception
	{
		// Takes either an IComponent, whose Swing resource is used, or a Component itself.
		Component comp = (Component)(pComponent instanceof IComponent ? ((IComponent)pComponent).getResource() : pComponent);
		
		return MarketplaceTest.onEdt(() -> 
		{
			// For a 200 by 100 component and pY 0.1 the point is (100, 10), which is then turned
			// into screen coordinates.
			Point point = new Point(comp.getWidth() / 2, (int)(comp.getHeight() * pY));
			SwingUtilities.convertPointToScreen(point, comp);
			
			return point;
		});
	}
	
	/**
	 * Drags with the mouse from a point to another, moving slowly as the designer drags only after 250 ms.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pFrom the point to press
	 * @param pTo the point to release
	 */
	private static void drag(Robot pRobot, Point pFrom, Point pTo)
	{
		pRobot.mouseMove(pFrom.x, pFrom.y);
		pRobot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// the designer counts its 250 ms from when it takes the press, also when the UI thread is busy
		pRobot.waitForIdle();
		// 300 ms is more than the designer's 250 ms drag delay.
		pRobot.delay(300);
		
		// Ten steps of 30 ms each; from x 0 to x 40 every step moves 4 px, and the last step lands
		// exactly on the target.
		for (int i = 1; i <= 10; i++)
		{
			pRobot.mouseMove(pFrom.x + (pTo.x - pFrom.x) * i / 10, pFrom.y + (pTo.y - pFrom.y) * i / 10);
			pRobot.delay(30);
		}
		
		pRobot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits for the release to be handled before the caller checks the result.
		pRobot.waitForIdle();
	}
	
}	// DesignerCustomizerTest
