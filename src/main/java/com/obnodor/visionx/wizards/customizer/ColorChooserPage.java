/*
 * A wizard page for choosing a color. The color can come from a clickable gradient image, from
 * grids of design, standard and used colors, or from RGB editors bound to a one-row DataRow. Every
 * input path goes through one of the doSelectColor overloads and ends in applyColor. applyColor
 * stores the result as the background of the "New" label and writes it back into the editors.
 * activatePage must run each time the page is shown: it loads the incoming color from wizard data,
 * copies it to the "Old" label, and refreshes the used-color cells from the desktop's components.
 */
package com.obnodor.visionx.wizards.customizer;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardPage;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.PixelGrabber;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.event.UIMouseEvent;

public class ColorChooserPage extends WizardPage implements MouseListener, MouseMotionListener
{

    /**
     * Ten rows of six colors each. The constructor turns each row into one grid column, with its
     * six entries stacked in grid rows 1 to 6.
     */
    public static final IColor[][] DESIGN_COLORS = {
        {UIColor.white, new UIColor(242, 242, 242),new UIColor(216, 216, 216), new UIColor(191, 191, 191), new UIColor(165, 165, 165), new UIColor(127, 127, 127)},
        {UIColor.black, new UIColor(127, 127, 127),new UIColor(89, 89, 89), new UIColor(63, 63, 63), new UIColor(38, 38, 38), new UIColor(12, 12, 12)},
        {new UIColor(238, 236, 225), new UIColor(221, 217, 195), new UIColor(196, 189, 151), new UIColor(147, 137, 83), new UIColor(73, 68, 41), new UIColor(29, 27, 16)},
        {new UIColor(31, 73, 125), new UIColor(198, 217, 240), new UIColor(141, 179, 226), new UIColor(84, 141, 212), new UIColor(23, 54, 93), new UIColor(15, 36, 62)},
        {new UIColor(79, 129, 189), new UIColor(219, 229, 241), new UIColor(184, 204, 228), new UIColor(149, 179, 215), new UIColor(54, 96, 146), new UIColor(36, 64, 97)},
        {new UIColor(192, 80, 77), new UIColor(242, 220, 219), new UIColor(229, 185, 183), new UIColor(217, 150, 148), new UIColor(149, 55, 52), new UIColor(99, 36, 35)},
        {new UIColor(155, 187, 89), new UIColor(235, 241, 221), new UIColor(215, 227, 188), new UIColor(195, 214, 155), new UIColor(118, 146, 60), new UIColor(79, 97, 40)},
        {new UIColor(128, 100, 162), new UIColor(229, 224, 236), new UIColor(204, 193, 217), new UIColor(178, 162, 199), new UIColor(95, 73, 122), new UIColor(63, 49, 81)},
        {new UIColor(75, 172, 198), new UIColor(219, 238, 243), new UIColor(183, 221, 232), new UIColor(146, 205, 220), new UIColor(49, 133, 155), new UIColor(32, 88, 103)},
        {new UIColor(247, 150, 70), new UIColor(253, 234, 218), new UIColor(251, 213, 181), new UIColor(250, 192, 143), new UIColor(227, 108, 9), new UIColor(151, 72, 6)}
    };

    /**
     * Ten colors that fill grid row 8, one per column.
     */
    public static final IColor[] STANDARD_COLORS = {
        new UIColor(192, 0, 0), UIColor.red, new UIColor(255, 192, 0), UIColor.yellow, new UIColor(146, 208, 80), new UIColor(0, 176, 80), new UIColor(0, 176, 240), new UIColor(0, 112, 192), new UIColor(0, 32, 96), new UIColor(112, 48, 160)
    };

    public static final IColor TITEL_COLOR = new UIColor(207, 221, 228);

    private static UIImage colorsImage = UIImage.getImage("/com/obnodor/visionx/designer/images/colors.png");
    private static UIImage crossImage = UIImage.getImage("/com/obnodor/visionx/designer/images/cross.png");

    /**
     * The picker image's pixels in row-major order, read from the packed int values as ARGB. They
     * are shared by all instances and loaded only once; they stay null if grabbing failed.
     */
    private static int[] pixels = null;
    private static int pixelWidth;
    private static int pixelHeight;

    /**
     * Distinct foreground and background colors found on the desktop, rebuilt on every
     * activatePage.
     */
    private ArrayList<IColor> usedColors = new ArrayList<IColor>();
    /**
     * Holds the inner swatch labels of the used-color cells, not their border panels, so
     * activatePage can recolor the swatch itself.
     */
    private ArrayList<IComponent> usedColorCells = new ArrayList<IComponent>();

    private UIFormLayout mainLayout = new UIFormLayout();
    private UIPanel pickerPanel = new UIPanel();
    private UIIcon pickerIcon = new UIIcon();
    private UIIcon crossIcon = new UIIcon();
    private UILabel designTitle = new UILabel();
    private UILabel standardTitle = new UILabel();
    private UILabel usedTitle = new UILabel();

    private UIFormLayout rgbLayout = new UIFormLayout();
    private UIPanel rgbPanel = new UIPanel();
    private UILabel redLabel = new UILabel();
    private UILabel greenLabel = new UILabel();
    private UILabel blueLabel = new UILabel();
    private UILabel rgbLabel = new UILabel();
    private UIEditor redEditor = new UIEditor();
    private UIEditor greenEditor = new UIEditor();
    private UIEditor blueEditor = new UIEditor();
    private UIEditor rgbEditor = new UIEditor();
    private UILabel newColorLabel = new UILabel();
    private UILabel oldColorLabel = new UILabel();

    /**
     * Holds the editable RED, GREEN, BLUE and RGB values. Its change events feed
     * doSelectColor(DataRowEvent); applyColor writes into it with that listener detached.
     */
    private DataRow colorRow;

    public ColorChooserPage(Wizard pWizard) throws ModelException
    {
        super(pWizard);
        setName("Choose Color");

        // Pixels must be loaded before any selection, because the nearest-pixel search and the
        // mouse handlers index into them.
        loadPixels();
        initColorRow();

        redLabel.setText("Red");
        redLabel.setMaximumSize(Integer.MAX_VALUE, 20);
        greenLabel.setText("Green");
        greenLabel.setMaximumSize(Integer.MAX_VALUE, 20);
        blueLabel.setText("Blue");
        blueLabel.setMaximumSize(Integer.MAX_VALUE, 20);
        rgbLabel.setText("RGB");
        rgbLabel.setMaximumSize(Integer.MAX_VALUE, 20);

        redEditor.setColumnName("RED");
        redEditor.setDataRow(colorRow);
        redEditor.setMaximumSize(33, 20);
        greenEditor.setColumnName("GREEN");
        greenEditor.setDataRow(colorRow);
        greenEditor.setMaximumSize(33, 20);
        blueEditor.setColumnName("BLUE");
        blueEditor.setDataRow(colorRow);
        blueEditor.setMaximumSize(33, 20);
        rgbEditor.setColumnName("RGB");
        rgbEditor.setDataRow(colorRow);
        rgbEditor.setMaximumSize(62, 20);

        rgbLayout.setMargins(1, 7, 1, 5);
        rgbLayout.setHorizontalGap(2);
        rgbLayout.setAnchorConfiguration("l2=7, l4=7, l6=16");
        rgbPanel.setLayout((ILayout)rgbLayout);
        rgbPanel.setBackground(null);
        rgbPanel.add(redLabel, rgbLayout.getConstraints(0, 0));
        rgbPanel.add(redEditor, rgbLayout.getConstraints(1, 0));
        rgbPanel.add(greenLabel, rgbLayout.getConstraints(2, 0));
        rgbPanel.add(greenEditor, rgbLayout.getConstraints(3, 0));
        rgbPanel.add(blueLabel, rgbLayout.getConstraints(4, 0));
        rgbPanel.add(blueEditor, rgbLayout.getConstraints(5, 0));
        rgbPanel.add(rgbLabel, rgbLayout.getConstraints(6, 0));
        rgbPanel.add(rgbEditor, rgbLayout.getConstraints(7, 0));

        pickerIcon.setImage(colorsImage);
        pickerIcon.setFocusable(true);
        ((JComponent)pickerIcon.getResource()).addMouseListener(this);
        ((JComponent)pickerIcon.getResource()).addMouseMotionListener(this);

        crossIcon.setImage(crossImage);

        // With no layout, the cross can be placed by absolute coordinates on top of the picker
        // image. It is added before the icon so it sits above it in Swing's stacking order.
        pickerPanel.setLayout(null);
        pickerPanel.add(crossIcon);
        pickerPanel.add(pickerIcon);

        IDimension preferredSize = pickerIcon.getPreferredSize();
        pickerPanel.setPreferredSize(preferredSize);
        // The panel is exactly the image's size, so a mouse coordinate on the icon maps one-to-one
        // to a pixel index.
        pickerIcon.setBounds(0, 0, preferredSize.getWidth(), preferredSize.getHeight());

        crossIcon.setSize(crossIcon.getPreferredSize());
        // The cross is always placed 7 pixels left of and above the chosen pixel; every later
        // setLocation uses the same offset.
        crossIcon.setLocation(-7, -7);

        UIBorderLayout pickerPanelLayout = new UIBorderLayout();
        pickerPanelLayout.setMargins(1, 1, 1, 1);
        UIPanel surroundingPanel = new UIPanel(pickerPanelLayout);
        surroundingPanel.setBackground(UIColor.lightGray);
        surroundingPanel.add(pickerPanel, UIBorderLayout.CENTER);

        designTitle.setText("  Design colors");
        designTitle.setBackground(TITEL_COLOR);
        standardTitle.setText("  Standard colors");
        standardTitle.setBackground(TITEL_COLOR);
        usedTitle.setText("  Used colors");
        usedTitle.setBackground(TITEL_COLOR);

        mainLayout.setAnchorConfiguration("t3=-1,t4=-1,t5=-1,t6=-1,l1=10, t1=7, t7=10, t8=7, t9=10, t10=7, t11=10");
        mainLayout.setHorizontalGap(4);
        setLayout((ILayout)mainLayout);
        add(designTitle, mainLayout.getConstraints(1, 0, -1, 0));
        // The outer index picks the grid column and the inner index the grid row. For example,
        // DESIGN_COLORS[3][2] lands in column 4, row 3.
        for(int i = 0; i < DESIGN_COLORS.length; i++)
        {
            IColor[] currentColor = DESIGN_COLORS[i];
            for(int j = 0; j < currentColor.length; j++)
            {
                add(createColorComponent(currentColor[j]), mainLayout.getConstraints(1 + i, 1 + j));
            }
        }
        add(standardTitle, mainLayout.getConstraints(1, 7, -1, 7));
        for(int i = 0; i < STANDARD_COLORS.length; i++)
        {
            add(createColorComponent(STANDARD_COLORS[i]), mainLayout.getConstraints(1 + i, 8));
        }
        add(usedTitle, mainLayout.getConstraints(1, 9, -1, 9));
        // Ten placeholder cells, one per standard-color column, all starting white until
        // activatePage fills them.
        for(int i = 0; i < STANDARD_COLORS.length; i++)
        {
            IComponent colorCell = createColorComponent(UIColor.white);
            // Child 0 of the returned cell panel is the swatch label built by
            // createColorComponent.
            usedColorCells.add(((IContainer)colorCell).getComponent(0));
            add(colorCell, mainLayout.getConstraints(1 + i, 10));
        }

        newColorLabel.setText("New");
        newColorLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);

        oldColorLabel.setText("Old");
        oldColorLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);

        // An invisible zero-size label centered in the panel acts as a divider. "New" is anchored
        // to its left and "Old" to its right, which splits the panel into two halves.
        UILabel fakeLabel = new UILabel();
        fakeLabel.setPreferredSize(0, 0);

        UIFormLayout resultTitle = new UIFormLayout();
        resultTitle.setMargins(1, 1, 1, 1);
        UIPanel resultPanel = new UIPanel(resultTitle);
        resultPanel.setBackground(UIColor.lightGray);
        resultPanel.add(fakeLabel, resultTitle.getHCenterConstraints(0, 0, -1,-1));
        resultPanel.add(newColorLabel, resultTitle.getLeftSpaceConstraints(fakeLabel));
        resultPanel.add(oldColorLabel, resultTitle.getRightSpaceConstraints(fakeLabel));

        // Column 0 holds the picker at the top, the New/Old preview beside the used-color rows 9
        // and 10, and the RGB editors across row 11.
        add(surroundingPanel, mainLayout.getTopAlignedConstraints(0, 0));
        add(resultPanel, mainLayout.getConstraints(0, 9, 0, 10));
        add(rgbPanel, mainLayout.getConstraints(0, 11, -1, 11));
    }

    @Override
    public void activatePage() throws Throwable
    {
        // The incoming color is selected first, so the next two lines copy its colors to the "Old"
        // label. A null entry selects no color, which leaves both labels empty with dark gray
        // text.
        doSelectColor((IColor)getWizardData("COLORCHOOSER_COLOR"));
        oldColorLabel.setBackground(newColorLabel.getBackground());
        oldColorLabel.setForeground(newColorLabel.getForeground());
        // The entry is cleared after it is read.
        setWizardData("COLORCHOOSER_COLOR", null);

        ProjX projx = (ProjX)getWizardManager().getApplication();
        UIDesktopPanel desktop = projx.getDesktopPane();
        usedColors.clear();
        collectColors(desktop);
        // White and black are dropped from the list, so the ten cells show other colors first.
        // Since collectColors adds no duplicates, one remove per color is enough.
        usedColors.remove(UIColor.white);
        usedColors.remove(UIColor.black);

        // Cells beyond the number of collected colors are reset to white, so colors from an
        // earlier activation do not linger.
        for (int i = 0; i < usedColorCells.size(); i++)
        {
            if (i < usedColors.size())
            {
                usedColorCells.get(i).setBackground(usedColors.get(i));
            }
            else
            {
                usedColorCells.get(i).setBackground(UIColor.white);
            }
        }

        invokeLater(pickerIcon, "requestFocus");
    }

    /**
     * Walks the component tree depth-first and appends each background and then each foreground
     * color not already in usedColors, compared with equals. A WizardFrame's own colors are
     * recorded, but its children are skipped.
     */
    private void collectColors(IComponent component)
    {
        if (!usedColors.contains(component.getBackground()))
        {
            usedColors.add(component.getBackground());
        }
        if (!usedColors.contains(component.getForeground()))
        {
            usedColors.add(component.getForeground());
        }

        if (component instanceof IContainer && !(component instanceof WizardFrame))
        {
            IContainer container = (IContainer)component;
            for (int i = 0; i < container.getComponentCount(); i++)
            {
                collectColors(container.getComponent(i));
            }
        }

    }

    /**
     * Grabs the whole picker image; the -1 width and height mean the full image. If grabPixels
     * returns false or is interrupted, pixels stays null and the next construction tries again.
     */
    private static void loadPixels()
    {
        if (pixels == null)
        {
            try
            {
                PixelGrabber pg = new PixelGrabber(((ImageIcon)colorsImage.getResource()).getImage(), 0, 0, -1, -1, false);
                if (pg.grabPixels())
                {
                    pixels = (int[])pg.getPixels();
                    pixelWidth = pg.getWidth();
                    pixelHeight = pg.getHeight();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three number columns accept unsigned whole numbers of up to three digits, so values up
     * to 999 pass the data type. doSelectColor(DataRowEvent) then caps them at 255. RGB is a
     * string of at most 7 characters.
     */
    private void initColorRow() throws ModelException
    {
        BigDecimalDataType number = new BigDecimalDataType();
        number.setPrecision(3);
        number.setScale(0);
        number.setSigned(false);
        StringDataType stringType = new StringDataType();
        stringType.setSize(7);

        RowDefinition rowDefinition = new RowDefinition();
        // Column order matters: RED, GREEN and BLUE get definition indexes 0, 1 and 2, which
        // doSelectColor(DataRowEvent) uses directly as the rgb array index.
        rowDefinition.addColumnDefinition(new ColumnDefinition("RED", number));
        rowDefinition.addColumnDefinition(new ColumnDefinition("GREEN", number));
        rowDefinition.addColumnDefinition(new ColumnDefinition("BLUE", number));
        rowDefinition.addColumnDefinition(new ColumnDefinition("RGB", stringType));

        colorRow = new DataRow(rowDefinition);
        colorRow.eventValuesChanged().addListener(this, "doSelectColor");
    }

    /**
     * Builds a 16x16 swatch wrapped in a panel with a 1-pixel light gray margin that serves as its
     * border. Hover listeners recolor that margin, and a press selects the swatch's color.
     */
    public IComponent createColorComponent(IColor color)
    {
        UILabel colorField = new UILabel();
        colorField.setBackground(color);
        colorField.setPreferredSize(16, 16);

        UIBorderLayout colorLayout = new UIBorderLayout();
        colorLayout.setMargins(1, 1, 1, 1);
        UIPanel surroundingPanel = new UIPanel(colorLayout);
        surroundingPanel.setBackground(UIColor.lightGray);

        surroundingPanel.eventMouseEntered().addListener(this, "doHighlightBorder");

        surroundingPanel.eventMouseExited().addListener(this, "undoHighlightBorder");

        surroundingPanel.eventMousePressed().addListener(this, "doSelectColor");

        surroundingPanel.add(colorField, UIBorderLayout.CENTER);

        return surroundingPanel;
    }

    public void doHighlightBorder(UIMouseEvent event)
    {
        // The border change is handed to a SetOrangeBackgroundTask that runs later, not applied
        // here.
        invokeLater(new SetOrangeBackgroundTask(this, event));
    }

    public void undoHighlightBorder(UIMouseEvent event)
    {
        event.getSource().setBackground(UIColor.lightGray);
    }

    /**
     * The event source is the border panel, so the color is read from its child 0. A double click
     * restores the light gray border and finishes the wizard with the color just selected.
     */
    public void doSelectColor(UIMouseEvent event) throws Throwable
    {
        pickerIcon.requestFocus();

        doSelectColor(((UIPanel)event.getSource()).getComponent(0).getBackground());

        if (event.getClickCount() == 2)
        {
            event.getSource().setBackground(UIColor.lightGray);
            getWizardFrame().finishWizard();
        }
    }

    /**
     * Only the first changed column is examined. If it was emptied, the original value is put
     * back. That setValue runs with the listener attached, so it fires another change event that
     * re-applies the restored value.
     */
    public void doSelectColor(DataRowEvent pEvent) throws ModelException
    {

        IColor currentColor = newColorLabel.getBackground();
        String changedColumnName = pEvent.getChangedColumnNames()[0];
        if (colorRow.getValue(changedColumnName) == null)
        {
            colorRow.setValue(changedColumnName, pEvent.getOriginalDataRow().getValue(changedColumnName));
        }
        else
        {
            try
            {
                if (pEvent.isChangedColumnName("RGB"))
                {
                    doSelectColor(UIColor.createColor(colorRow.getValueAsString("RGB")));
                }
                else
                {
                    // Changes to a single channel start from the current "New" color, or from
                    // black when none is set. For example, current (10, 20, 30) with GREEN set to
                    // 300 gives index 1 and the result [10, 255, 30].
                    int[] rgb = currentColor == null ? new int[3] : new int[] {currentColor.getRed(), currentColor.getGreen(), currentColor.getBlue()};
                    int colorRowIndex = colorRow.getRowDefinition().getColumnDefinitionIndex(changedColumnName);
                    debug(new Object[] {colorRowIndex + "  " + Math.max(255, ((BigDecimal)colorRow.getValue(changedColumnName)).intValue())});
                    rgb[colorRowIndex] = Math.min(255, ((BigDecimal)colorRow.getValue(changedColumnName)).intValue());
                    doSelectColor(new UIColor(rgb[0], rgb[1], rgb[2]));
                }
            }
            catch(Exception ex)
            {
                colorRow.setValue(changedColumnName, pEvent.getOriginalDataRow().getValue(changedColumnName));
            }
        }
    }

    /**
     * Coordinates are clamped into the image, so dragging outside the picker still selects an edge
     * pixel. With a width of 200, x = -5 becomes 0 and x = 203 becomes 199. The index is then y *
     * width + x.
     */
    public void doSelectColor(MouseEvent pEvent)
    {
        int x = pEvent.getX();
        if (x < 0)
        {
            x = 0;
        }
        else if (x >= pixelWidth)
        {
            x = pixelWidth - 1;
        }
        int y = pEvent.getY();
        if (y < 0)
        {
            y = 0;
        }
        else if (y >= pixelHeight)
        {
            y = pixelHeight - 1;
        }
        crossIcon.setLocation(x - 7, y - 7);
        int position = y * pixelWidth + x;
        int color = pixels[position];
        applyColor(new UIColor(color));
    }

    /**
     * Moves the cross to the opaque picker pixel nearest to pColor, by squared RGB distance, then
     * applies pColor itself rather than that pixel's color. Ties keep the first pixel in scan
     * order. A null color, or an image without opaque pixels, leaves position 0, the top-left
     * corner.
     */
    public void doSelectColor(IColor pColor)
    {
        int position = 0;
        if (pColor != null)
        {
            // find the opaque pixel of the picker image closest to the color
            int pRed = pColor.getRed();
            int pGreen = pColor.getGreen();
            int pBlue = pColor.getBlue();
            int minimumDistance = Integer.MAX_VALUE;
            for (int i = 0; i < pixels.length; i++)
            {
                int color = pixels[i];
                int alpha = (color >> 24 & 0xff);
                if (alpha == 255)
                {
                    int red = (color >> 16 & 0xff);
                    int green = (color >> 8 & 0xff);
                    int blue = (color & 0xff);
                    int store = (red - pRed);
                    // Squared distance needs no square root and fits easily in an int: the maximum
                    // is 3 * 255 * 255 = 195075.
                    int distance = store * store;
                    store = (green - pGreen);
                    distance += store * store;
                    store = (blue - pBlue);
                    distance += store * store;
                    if (distance < minimumDistance)
                    {
                        minimumDistance = distance;
                        position = i;
                    }
                }
            }
        }
        // Converts the row-major index back to coordinates. With a width of 200, index 1005 gives
        // x = 5 and y = 5.
        int x = position % pixelWidth;
        int y = position / pixelWidth;
        crossIcon.setLocation(x - 7, y - 7);
        applyColor(pColor);
    }

    private void applyColor(IColor color)
    {
        try
        {
            // Detaching the listener keeps the setValue calls below from re-entering
            // doSelectColor(DataRowEvent). The finally block always re-attaches it, even when a
            // ModelException occurs.
            colorRow.eventValuesChanged().removeListener(this);

            newColorLabel.setBackground(color);
            if (color == null)
            {
                newColorLabel.setForeground(UIColor.darkGray);
                colorRow.setValues(null, null);
            }
            else
            {
                int red = color.getRed();
                int green = color.getGreen();
                int blue = color.getBlue();
                // dark colors get a white text, light colors a dark one
                int pixelAverage = red * red + green * green + blue * blue;
                if (pixelAverage < 35000)
                {
                    newColorLabel.setForeground(UIColor.white);
                }
                else
                {
                    newColorLabel.setForeground(UIColor.darkGray);
                }
                colorRow.setValue("RED", BigDecimal.valueOf(red));
                colorRow.setValue("GREEN", BigDecimal.valueOf(green));
                colorRow.setValue("BLUE", BigDecimal.valueOf(blue));
                colorRow.setValue("RGB", UIColor.toHex(color));
            }
        }
        catch(ModelException ex)
        {
            error(new Object[] {ex});
        }
        finally
        {
            colorRow.eventValuesChanged().addListener(this, "doSelectColor");
        }
    }

    /**
     * The "New" label's background is the only place the current selection is stored.
     */
    public IColor getSelectedColor()
    {
        return newColorLabel.getBackground();
    }

    @Override
    public void mousePressed(MouseEvent pEvent)
    {
        // Focus moves to the picker before selecting; swatch presses do the same.
        pickerIcon.requestFocus();

        doSelectColor(pEvent);
    }

    @Override
    public void mouseReleased(MouseEvent pEvent)
    {
        // Press, release and drag all select, so the final color follows the pointer until the
        // button is released.
        doSelectColor(pEvent);
    }

    @Override
    public void mouseClicked(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseEntered(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseExited(MouseEvent pEvent)
    {
    }

    @Override
    public void mouseDragged(MouseEvent pEvent)
    {
        doSelectColor(pEvent);
    }

    @Override
    public void mouseMoved(MouseEvent pEvent)
    {
    }

}
