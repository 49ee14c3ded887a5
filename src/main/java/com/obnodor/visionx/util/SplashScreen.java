package com.obnodor.visionx.util;

import com.obnodor.rad.ui.swing.ext.JVxIcon;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Anchor;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.ScreenUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import jvx.rad.util.TranslationMap;

/**
 * A splash window which shows an image together with a title, a copyright notice
 * and the text of the current action.
 * 
 * All text can be translated with a given translation map.
 * 
 * @see TranslationMap
 */
public class SplashScreen extends JWindow implements Runnable
{
    
    /** The light blue color. */
    public static final Color LIGHTBLUE = new Color(230, 236, 255);
    
    /** The image. */
    private Image image;
    
    /** Font for the text. */
    private Font textFont;

    /** Font for the title. */
    private Font titleFont;

    /** Bold font for the current action. */
    private Font boldFont;
    
    /** The text. */
    private String text = null;
    
    /** The title. */
    private String title = null;
    
    /** The label showing the textual description. */
    private JLabel titleLabel = new JLabel();

    /** The label showing the current action. */
    private JLabel textLabel = new JLabel();
    
    /** The label for a copyright notice. */
    private JLabel copyrightLabel = new JLabel("(c) Example Company, 2011-2024");
    
    /** The label for a line. */
    private JLabel lineLabel = new JLabel();

    /** A worker thread. */
    private Thread thread;
    
    /** The translation map or null if the default text should be kept. */
    private TranslationMap translationMap;
    
    /** The image's width. */
    private int imageWidth;
    
    /** The image's height. */
    private int imageHeight;
    
    /**
     * Creates a new splash screen.
     * 
     * @param path The path to the image.
     */
    public SplashScreen(String path)
    {
        // A null owner frame makes the window independent of any application frame.
        super((JFrame)null);
        
        MediaTracker mediaTracker = new MediaTracker(this);

        image = JVxUtil.getImage(path);
        
        mediaTracker.addImage(image, 0);

        try
        {
            // Waiting here ensures the image is loaded, so width and height are known when the
            // window is sized; an interrupt only prints and continues.
            mediaTracker.waitForID(0);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }
        
        initComponents();
    }
    
    /**
     * Initializes the components.
     */
    private void initComponents()
    {
	    imageWidth  = image.getWidth(this);
	    imageHeight = image.getHeight(this);
	    
	    text = "";

	    String fontName = new JLabel().getFont().getName();
	    
	    textFont  = new Font(fontName, Font.PLAIN, 11);
	    titleFont = new Font(fontName, Font.PLAIN, 15);
	    boldFont  = new Font(fontName, Font.BOLD,  11);

	    titleLabel.setFont(titleFont);
	    titleLabel.setForeground(Color.darkGray);
	    
	    copyrightLabel.setFont(textFont);
	    copyrightLabel.setForeground(Color.darkGray);

	    textLabel.setFont(boldFont);
	    // A zero minimum lets the layout shrink the label instead of widening the window as dots
	    // accumulate.
	    textLabel.setMinimumSize(new Dimension(0, 0));

	    // A one pixel line, drawn by an html table with a black row.
	    lineLabel = new JLabel("<html>" +
	    		                   "<table style=\"padding: 0; margin: 0;\" width=\"800\" cellpadding=\"0\" cellspacing=\"0\">" +
	    		                       "<tr style=\"height: 1; background: #000000;\"><td style=\"height: 1;\"></td></tr>" +
	    		                   "</table>" +
	                           "</html>");
	    
	    lineLabel.setBackground(Color.white);
	    lineLabel.setOpaque(true);
	    lineLabel.setMinimumSize(new Dimension(0, 0));
	    lineLabel.setVerticalAlignment(SwingConstants.TOP);
	    
	    setBackground(Color.white);
	    // The window takes the exact image size, and the image is added last so it sits behind the
	    // labels.
	    setSize(imageWidth, imageHeight);
	    
	    ScreenUtil.center(this);

	    JVxFormLayout formLayout = new JVxFormLayout();
	    
	    formLayout.setMargins(new Insets(0, 10, 2, 2));
	    
	    setLayout(formLayout);
	    
	    add(titleLabel, formLayout.createConstraint(1, -3, -2, -3));
	    add(copyrightLabel, formLayout.createConstraint(1, -2, -2, -2));
	    add(textLabel, formLayout.createConstraint(1, -1, -2, -1));
	    
	    // The line starts 3 pixels above the action text and stretches to the window edges, giving
	    // the text a background band.
	    add(lineLabel, new JVxFormLayout.Constraint(new Anchor(formLayout.getConstraint(textLabel).getTopAnchor(), -3), 
	                                                new Anchor(formLayout.getLeftAnchor(), 1), 
	                                                new Anchor(formLayout.getBottomAnchor(), -1), 
	                                                new Anchor(formLayout.getRightAnchor(), -1)), -1);
	    
	    add(new JVxIcon(image), new JVxFormLayout.Constraint(formLayout.getTopAnchor(), formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), formLayout.getRightAnchor()));

	    // Make sure that bottom components etc. are layed on the same height.
	    formLayout.getConstraint(copyrightLabel).getBottomAnchor().setPosition(-8);
        formLayout.getConstraint(titleLabel).getBottomAnchor().setPosition(-4);
        formLayout.getConstraint(textLabel).getBottomAnchor().setPosition(-3);
    }     
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisible(boolean pVisible)
    {
        if (pVisible)
        {
            // The worker starts before showing so the dots animate from the first frame; hiding
            // stops it through ThreadHandler.
            thread = ThreadHandler.start(this);
        }
        else
        {
            thread = ThreadHandler.stop(thread);
        }
        
        if (!pVisible)
        {
            // Always-on-top is cleared before hiding and set after showing, so the window never
            // stays on top while hidden.
            setAlwaysOnTop(false);
        }
        
        super.setVisible(pVisible);
        
        if (pVisible)
        {
            toFront();
            setAlwaysOnTop(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        while (!ThreadHandler.isStopped())
        {
            // A dot is added every half second; when the text reaches the window width, it
            // restarts from the translated text with one dot.
            textLabel.setText(textLabel.getText() + " .");
            
            if (textLabel.getPreferredSize().width >= this.getWidth())
            {
                textLabel.setText((translationMap != null ? 
                                       translationMap.translate(text) : 
                                       text) + " .");                
            }
            
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException sleepException)
            {
                // nothing should happen
            }
        }
    }
    
    /**
     * Sets the text of the current action.
     * 
     * @param text The text.
     */
    public void setText(String text)
    {
        this.text = text;
        textLabel.setText(translationMap != null ? translationMap.translate(this.text) : this.text);
    }
    
    /**
     * Sets the text of the title.
     * 
     * @param title The text.
     */
    public void setTitle(String title)
    {
        this.title = title;
        titleLabel.setText(translationMap != null ? translationMap.translate(this.title) : this.title);
    }
    
    /**
     * Sets the background of the text.
     * 
     * @param color The color.
     */
    public void setTextBackground(Color color)
    {
        lineLabel.setBackground(color);
    }
    
    /**
     * Sets the current translation map.
     * 
     * @param translationMap The current translation map.
     */
    public void setTranslation(TranslationMap translationMap)
    {
        this.translationMap = translationMap;
        
        // Stored texts are reapplied so a later translation map takes effect on what is already
        // shown.
        if (text != null)
        {
            setText(text);
        }
        
        if (title != null)
        {
            setTitle(title);
        }
    }

}   // SplashScreen
