package com.obnodor.visionx.components.overlay.paint;

import com.obnodor.rad.ui.swing.ext.JVxFontIcon;
import com.obnodor.rad.ui.swing.ext.JVxUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

import jvx.rad.genui.UIImage;

/**
 * A round patch.
 */
public abstract class RoundPatch implements PaintableObject
{
    /** The color schemas of this component. */
    public static enum ColorSchema
    {
        /** An orange color schema. */
        Orange(0),

        /** A green color schema. */
        Green(1),

        /** A blue color schema. */
        Blue(2),

        /** A red color schema. */
        Red(3);

        /** The color index. */
        int index;

        /**
         * Creates a new instance of <code>ColorSchema</code>.
         * 
         * @param index the index
         */
        private ColorSchema(int index)
        {
            this.index = index;
        }
    }

    /** The used color palette. (the index is defined in the enum) */
    private Color[][] palette = 
    {
        {new Color(0xff, 0x8b, 0x08), new Color(0xff, 0xb8, 0x08), Color.darkGray},
        {new Color(0x08, 0xc4, 0x00), new Color(0x08, 0xff, 0x2b), Color.darkGray},
        {new Color(0x00, 0x58, 0xc4), new Color(0x00, 0x88, 0xd7), Color.darkGray},
        {new Color(0xda, 0x00, 0x00), new Color(0xff, 0x22, 0x00), Color.darkGray}
    };
    
    /** A simple image cache for gif images. */
    private static HashMap<String, Image> imageCache = new HashMap<String, Image>();

    /** The current selected color schema. */
    private ColorSchema colorSchema = ColorSchema.Red;
    
    //# Paint Constants
    /** The rendered text. */
    private String text;
    
    /** Outline stroke. */
    private Stroke outlineStroke = new BasicStroke(1.0f);
    
    /** Ring Stroke. */
    private Stroke ringStroke = new BasicStroke(3.0f);
    
    /** The font of the value. */
    private Font font = new Font("dialog", Font.BOLD, 23);
    
    /** The rendering information of the font. */
    private FontRenderContext fontRenderContext = new FontRenderContext(font.getTransform(), 
                                                                        true, 
                                                                        true);
    //# Paint Constants
    
    //# Properties
    /** The diameter of this patch. */
    private int diameter = 32;
    
    /** Horizontal alignment of the patch (1 = center, 2 = right, otherwise left). */
    private int horizontalAlignment = 0;

    /** Vertical alignment of the patch (1 = center, 2 = bottom, otherwise top). */
    private int verticalAlignment = 0;
    
    /** Flag for using an image (gif). */
    private boolean useImage = false;
    //# Properties

    /**
     * Creates a new instance of <code>RoundPatch</code>.
     * 
     * @param text the text to render
     */
    public RoundPatch(String text)
    {
        this.text = text;
    }
    
    /** {@inheritDoc} */
    @Override
    public void draw(Graphics2D g2d, Rectangle paintArea, float borderWidth)
    {
        paintPatch(g2d, 
                   paintArea, 
                   borderWidth, 
                   horizontalAlignment, 
                   verticalAlignment, 
                   useImage);
    }

    /** {@inheritDoc} */
    @Override
    public UIImage createImage()
    {
        //render the diameter and additional pixels for the outlines
        BufferedImage image = new BufferedImage(diameter + 6, 
                                                diameter + 6, 
                                                BufferedImage.TYPE_INT_ARGB);
        
        // The hints and the 0.65 composite are set on this image's own graphics, so they affect
        // only the generated PNG and never the caller's Graphics2D passed to draw.
        Graphics2D g2d = (Graphics2D)image.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, 
                             RenderingHints.VALUE_STROKE_PURE);
        
        //use 0.65f as the standard alpha value
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
        
        //centered horizontally and vertically
        paintPatch(g2d, 
                   new Rectangle(0, 0, diameter + 6, diameter + 6), 
                   0f, 
                   1, 
                   1, 
                   false);
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try
        {
            ImageIO.write(image, "png", bout);
            bout.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        
        return new UIImage(bout.toByteArray());
    }
    
    /**
     * Paints the patch.
     * 
     * @param g2d the graphics
     * @param paintArea the area which can be painted
     * @param borderWidth the border width
     * @param horizontalAlignment the horizontal alignment
     * @param verticalAlignment the vertical alignment
     * @param useImage use a gif image
     */
    private void paintPatch(Graphics2D  g2d, 
                            Rectangle   paintArea, 
                            float       borderWidth, 
                            int         horizontalAlignment,
                            int         verticalAlignment,
                            boolean     useImage)
    {
        //we draw relative to the middle of the ring
        int middle = Math.round(diameter / 2f);
        
        //#2. Draws the ring itself
        //The outline is only visible if the border width is lower than 0.7
        Composite oldComposite = g2d.getComposite();
        
        // Built now but applied only to the outline. A border width of 0.7 or more clamps the
        // alpha to 0, which hides the outline. A width of 0.2 gives 0.5.
        AlphaComposite alphaComposite = 
         AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                                    Math.max(0.7f - borderWidth, 0));
        
        //Start drawing relative to the center
        int centerX;
        int centerY;
        
        //Offset of the outline
        int correctionX;
        int correctionY;
        
        // Alignment decides which point of paintArea the patch is placed at. The correction moves
        // the disc 2 pixels outward at the right and bottom edges and 2 pixels inward at the left
        // and top, so the outline, which reaches 2 pixels beyond the disc, stays aligned with the
        // edge.
        switch (horizontalAlignment) 
        {
            case 1:
                //center
                correctionX = 0;
                centerX = paintArea.x + (paintArea.width / 2);
                break;
            case 2:
                //right
                correctionX = 2;
                centerX = paintArea.x + paintArea.width;
                break;
            default:
                //left
                correctionX = -2;
                centerX = paintArea.x;
                break;
        }
        
        switch (verticalAlignment) 
        {
            case 1:
                //center
                correctionY = 0;
                centerY = paintArea.y + (paintArea.height / 2);
                break;
            case 2:
                //bottom
                correctionY = 2;
                centerY = paintArea.y + paintArea.height;
                break;
            default:
                //top
                correctionY = -2;
                centerY = paintArea.y;
                break;
        }

        //keep the patch inside the left and top edge
        if (centerX - middle + correctionX - 2 < 0)
        {
            // If the outline, which starts 2 pixels left of the disc, would begin left of 0, the
            // center is pushed right. With diameter 32 (middle 16) and left alignment at x 0, the
            // center becomes 0 + 16 + 2 + 3 = 21, so the outline starts at 21 - 16 - 2 - 2 = 1. No
            // such clamp exists for the right or bottom edge.
            centerX = centerX + middle - correctionX + 3;
        }

        // This is the same clamp for the top edge, using the vertical correction.
        if (centerY - middle + correctionY - 2 < 0)
        {
            centerY = centerY + middle - correctionY + 3;
        }

        //#2.1 the big background ring
        g2d.setColor(palette[colorSchema.index][0]);
        // fillOval takes the top-left corner, so every shape subtracts middle from the center. For
        // odd diameters middle is rounded up, for example 33 gives 17.
        g2d.fillOval(centerX - middle + correctionX, 
                     centerY - middle + correctionY, 
                     diameter, 
                     diameter);

        //#2.2 the small, brighter ring
        g2d.setStroke(ringStroke);
        g2d.setColor(palette[colorSchema.index][1]);
        
        g2d.drawOval(centerX - middle + correctionX, 
                     centerY - middle + correctionY, 
                     diameter, 
                     diameter);

        if (useImage)
        {
            // The cache key and the resource name both depend on schema and diameter, for example
            // "red_32.gif". Every combination needs its own file.
            String imageName = colorSchema.name().toLowerCase() + "_" + diameter + ".gif";
            Image image;
            
            // A missing resource is cached as null as well, so a failed lookup is not retried. The
            // cache is static and unsynchronized, and it is shared by all patches.
            if (imageCache.containsKey(imageName))
            {
                image = imageCache.get(imageName);
            }
            else
            {
                //load a gif from the resources
                image = 
                    JVxUtil.getImage("/com/obnodor/visionx/components/images/overlay/" + imageName);

                imageCache.put(imageName, image);
            }
            
            if (image != null)
            {
                //make the image more transparent
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                                                            Math.max(0.5f - borderWidth, 0f)));
                
                // This needs at least one existing frame, otherwise indexing getFrames() fails.
                // The image is drawn 1 pixel up and left of the disc.
                g2d.drawImage(image, 
                              centerX - middle + correctionX - 1, 
                              centerY - middle + correctionY - 1, 
                              JFrame.getFrames()[0]);
            }
        }
        //#2.2 the small, brighter ring
        
        //#2.1 the outline
        g2d.setComposite(alphaComposite);
        
        g2d.setStroke(outlineStroke);
        g2d.setColor(palette[colorSchema.index][2]);
        
        // The outline circle is 4 pixels wider than the disc and starts 2 pixels before it, so it
        // surrounds the 3-pixel ring stroke.
        g2d.drawOval(centerX - middle + correctionX - 2, 
                     centerY - middle + correctionY - 2, 
                     diameter + 4, 
                     diameter + 4);
        // Restoring the composite here keeps the outline and image transparency from leaking into
        // the text and into the caller's later painting.
        g2d.setComposite(oldComposite);
        //#2.1 the outline
        
        g2d.setFont(font);
        
        // The bounds are measured even for icon texts, so text must never be null. An empty string
        // makes TextLayout throw.
        Rectangle bounds = new TextLayout(text, 
                                          font, 
                                          fontRenderContext).getPixelBounds(null, 0, 0);
        
        //use a font icon?
        if (text.startsWith("JIconFont."))
        {
            ImageIcon icon; 
                
            // "JIconFont." is 10 characters long, so substring(10) removes exactly that prefix.
            // White is used when the text specifies no color.
            if (text.indexOf("color=") < 0)
            {
                icon = JVxFontIcon.createIcon(text.substring(10) + ";color=white");
            }
            else
            {
                icon = JVxFontIcon.createIcon(text.substring(10));
            }
            
            // The icon is offset from the disc's corner by half of its own size, not by half of
            // the remaining space, so it is centered only when the icon is half the diameter. The
            // integer division happens before the rounding.
            g2d.drawImage(icon.getImage(), 
                          centerX - middle + correctionX + Math.round(icon.getIconWidth() / 2), 
                          centerY - middle + correctionY + 
                          Math.round(icon.getIconHeight() / 2), 
                          null);
        }
        else
        {
            //draw a normal text
            g2d.setPaint(Color.WHITE);
            // The text is centered using its pixel bounds. With diameter 32, width 12, x 1 and
            // height 16, this gives a left offset of (32 - 13) / 2 = 9 and a baseline at (32 + 16)
            // / 2 = 24. The division is integer division, so Math.round has no effect.
            g2d.drawString(text,
                           centerX - middle + correctionX + 
                           Math.round((diameter - bounds.width - bounds.x) / 2),
                           centerY - middle + correctionY + 
                           Math.round((diameter + bounds.height) / 2));
        }
    }
    
    /**
     * Sets the displayed text.
     * 
     * @param text the text to display
     */
    public void setText(String text)
    {
        this.text = text;
    }
    
    /**
     * Gets the displayed text.
     * 
     * @return the displayed text
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Sets the diameter of this patch.
     * 
     * @param diameter the diameter of this patch in pixels
     */
    public void setDiameter(int diameter)
    {
        this.diameter = diameter;
    }
    
    /**
     * Gets the diameter of this patch.
     * 
     * @return the diameter of this patch in pixels
     */
    public int getDiameter()
    {
        return diameter;
    }
    
    /**
     * Sets the displayed {@link ColorSchema}.
     * 
     * @param colorSchema the {@link ColorSchema} to display
     */
    public void setColorSchema(ColorSchema colorSchema)
    {
        this.colorSchema = colorSchema;
    }
    
    /**
     * Gets the displayed {@link ColorSchema}.
     * 
     * @return the displayed color schema
     */
    public ColorSchema getColorSchema()
    {
        return colorSchema;
    }
    
    /**
     * Sets the vertical alignment of the patch.
     * 
     * @param verticalAlignment the vertical alignment of the patch
     */
    public void setVerticalAlignment(int verticalAlignment)
    {
        this.verticalAlignment = verticalAlignment;
    }
    
    /**
     * Gets the vertical alignment of the patch.
     * 
     * @return the vertical alignment of the patch
     */
    public int getVerticalAlignment()
    {
        return verticalAlignment;
    }

    /**
     * Sets the horizontal alignment of the patch.
     * 
     * @param horizontalAlignment the horizontal alignment of the patch
     */
    public void setHorizontalAlignment(int horizontalAlignment)
    {
        this.horizontalAlignment = horizontalAlignment;
    }
    
    /**
     * Gets the horizontal alignment of the patch.
     * 
     * @return the horizontal alignment of the patch
     */
    public int getHorizontalAlignment()
    {
        return horizontalAlignment;
    }
}	// RoundPatch
