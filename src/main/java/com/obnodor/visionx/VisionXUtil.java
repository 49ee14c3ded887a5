package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.ui.Webstart;
import com.obnodor.rad.ui.swing.impl.SwingApplet;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.IdentityKeyValueList;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.type.StringUtil.TextType;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

import javax.swing.UIManager;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication.Modality;
import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IImage.ImageType;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.IMouseListener;

/**
 * The {@link VisionXUtil} provides some utility methods for handling VisionX stuff using
 * predefined constants.
 */
public final class VisionXUtil extends ProjXUtil
{

    /**
     * The online help url.
     */
    public static final String URL_ONLINE_HELP = "https://docs.example/";
    
    /**
     * Video Channel url.
     */
    public static final String URL_VIDEOS =  "https://videos.example/";
    
    /**
     * The color used all over VisionX as default panel background.
     */
    public static final UIColor COLOR_PANELGRAY        = new UIColor(240, 240, 240);
    
    /**
     * The color used all over VisionX as default panel background, but for special compoents.
     */
    public static final UIColor COLOR_PANELGRAY_DARKER = new UIColor(225, 225, 225);
    
    /**
     * The background color of application thumbnails.
     */
    public static final UIColor COLOR_APP_THUMBNAIL_BACKGROUND = new UIColor(232, 237, 240);

    /**
     * The color used all over VisionX for info headers.
     */
    public static final UIColor COLOR_INFOBLUE          = new UIColor(0, 76, 135);
    
    /**
     * The color used all over VisionX for link texts.
     */
    public static final UIColor COLOR_LINK              = new UIColor(17, 34, 204);
    
    /**
     * The color used all over VisionX for link texts when hovered.
     */
    public static final UIColor COLOR_LINK_HOVER        = COLOR_LINK;
    
    /**
     * The color used all over VisionX for link texts.
     */
    public static final UIColor COLOR_LINK_DARK         = new UIColor(4, 18, 152);
    
    /**
     * The color used all over VisionX for link texts when hovered.
     */
    public static final UIColor COLOR_LINK_DARK_HOVER   = COLOR_LINK_DARK;
    
    /**
     * The color used all over VisionX for warning messages.
     */
    public static final UIColor COLOR_WARNING           = new UIColor(255, 60, 0);
    
    /**
     * The color used all over VisionX for error messages.
     */
    public static final UIColor COLOR_ERROR             = new UIColor(250, 232, 232);
    
    /**
     * The color used by font-awesome icons.
     */
    public static final UIColor COLOR_FONTICONS         = new UIColor("#2e5b9d");

    /** predefined cell editor for yes special no mode */
    public static final UIChoiceCellEditor YESSPECIALNO_EDITOR = createYSpecialNChoiceCellEditor();

    /** predefined cell editor for yes x mode */
    public static final UIChoiceCellEditor YESX_EDITOR           = createYXChoiceCellEditor();
    
    /** Report choice cell editor */
    public static final UIChoiceCellEditor REPORT_EDITOR = createReportChoiceCellEditor();
    
    /** Y/N/N! check icon */
    public static final UIChoiceCellEditor YESNOSPECIAL_EDITOR   = createYNSpecialChoiceCellEditor();
    
    public static final int SEARCH_THRESHOLD = 5;
    
    public static final String TEXT_RESTART = "Please restart VisionX to apply changes!";
    
    public static final String LABEL_SWING = "<html>Standard (<span style=\"color:#62727b\">Swing</span>)</html>";
    
    public static final String LABEL_JAVAFX = "<html>Modern (<span style=\"color:#e77003\">Java</span><span style=\"color:#3f7493\">FX</span>)</html>";
    
    /** the set of reserved sql keywords */
    private static Hashtable<String, String> sqlKeyWords;
    
    /**
     * Hand cursor mouse listener.
     */
    private static IMouseListener handCursorListener = new HandCursorMouseListener();

    /**
     * Creates a java package by mirroring the host part of an e-mail address and connecting the parts with a dot.
     * 
     * @param pEMail the e-mail address
     * @return the java package
     */
    public static String getJavaPackageFromEmail(String pEMail)
    {
        // Null, empty or whitespace-only input yields an empty string, so callers get no package
        // prefix rather than null.
        if (pEMail==null || pEMail.trim().length()==0)
        {
            return "";
        }
        
        // Without an '@', indexOf returns -1 and the whole input is treated as the host.
        String lHost = pEMail.substring(pEMail.indexOf('@')+1);
        StringBuilder lRet = new StringBuilder();
        List<String> lParts = StringUtil.separateList(lHost, ".", true);
        for (int i=lParts.size()-1; i>=0; i--)
        {
            if (lRet.length()>0)
            {
                lRet.append('.');
            }
            // Each part is reduced to letters and digits, so a hyphenated host part loses its
            // hyphen.
            lRet.append(StringUtil.getText(lParts.get(i), TextType.LettersDigits));
        }
        return lRet.toString();
    }
    
    /**
     * Creates a suitable package name.
     * <pre>
     * [package.]apps[.classname]
     * </pre>
     * <li>package: Built from the e-mail address. eg user@example.com -- com.example
     * <li>apps is a fixed name.
     * <li>classname: Provided from the method parameter in lower case. It is optional.
     * 
     * @param pClassName the name of the class (e.g. MyClass)
     * @param pEMail the e-mail address
     * @return the complete package name (e.g. com.example.apps.myclass)
     */
    public static String getPackageName(String pClassName, String pEMail)
    {
        StringBuilder lRet = new StringBuilder();
        lRet.append(getJavaPackageFromEmail(pEMail));
        // The separator is added only when a prefix exists, so an empty e-mail yields "apps"
        // rather than ".apps".
        if (lRet.length()>0)
        {
            lRet.append(".");
        }
        lRet.append("apps");
        // A null class name leaves the result as "[package.]apps" with no trailing segment.
        String lClassName = StringUtil.getText(pClassName, TextType.LettersDigits);
        if (lClassName != null) 
        {
            lRet.append(".");
            lRet.append(lClassName.toLowerCase());
        }
        return lRet.toString();
    }

    /**
     * Formats a package (e.g. com.Example.bla1.bli2 -> com.example.bla1.bli2).
     * 
     * @param pPackage the package to format
     * @return the formatted package 
     */
    public static String formatPackage(String pPackage)
    {
        if (pPackage == null)
        {
            return null;
        }
        
        ArrayUtil lPackages = StringUtil.separateList(pPackage, ".", false);
        
        StringBuilder lSB = new StringBuilder();
        for (int i = 0; i < lPackages.size(); i++)
        {
            if (i > 0)
            {
                lSB.append(".");
            }
            
            // Each segment is lowercased after non-alphanumeric characters are stripped, e.g.
            // "Bla-1" becomes "bla1".
            lSB.append(StringUtil.getText((String)lPackages.get(i), TextType.LettersDigits).toLowerCase());
        }
        return lSB.toString();
    }
    
    /**
     * Replaces the package of a classname by forcing it to a new one. 
     * If the given class does not have a package at all or it 
     * doesn't match to the given one, nothing is done.
     * If oldPackage matches the package of the given class, it is replaced by newPackage.
     * 
     * @param pClassName the class name (with or without package)
     * @param pOldPackage the old package name
     * @param pNewPackage the new package name
     * @return the fixed classname
     */
    public static String changePackage(String pClassName, String pOldPackage, String pNewPackage)
    {
        if (pClassName == null)
        {
            return null;
        }
        
        int lIndex = pClassName.lastIndexOf('.');
        // An index of 0 means a leading dot with no package text, so that case is returned
        // unchanged like a class without a package.
        if (lIndex > 0)
        {
            String lPackage = pClassName.substring(0, lIndex);

            // The package must match exactly, including case; a null old package never matches.
            if (!lPackage.equals(pOldPackage))
            {
                return pClassName;
            }
            
            lPackage = pNewPackage;

            // If no new package was provided, the class gets no package.
            if (lPackage == null || lPackage.trim().length() == 0)
            {
                lPackage = "";
            }
            
            if (lPackage.length() > 0)
            {
                return lPackage + "." + pClassName.substring(lIndex + 1);
            }
            else
            {
                // No new package was provided.
                return pClassName.substring(lIndex + 1);
            }
        }
        else 
        {
            return pClassName;
        }
    }
        
    /**
     * Formats the given object name to a suitable name for a java constant. Removes invalid characters, 
     * for example, whitespace and beginning digits from the name.
     * 
     * @param pObjectName the object name
     * @return the corrected object name
     */
    public static String formatObjectName(String pObjectName)
    {
        // The name is converted first and leading digits are removed afterwards, so "1st value"
        // loses its leading "1".
        return StringUtil.getText(StringUtil.convertToName(pObjectName), TextType.WithoutLeadingDigits);
    }
    
    
    /**
     * Formats a SQL object name (table or jdbcColumn).
     * 
     * @param pObjectName the object name
     * @return the formatted object name
     */
    public static String formatSQLName(String pObjectName)
    {
        return buildSQLName(pObjectName, true, true, false);
    }
    
    /**
     * Formats a SQL object name (table or jdbcColumn).
     * 
     * @param pObjectName the object name
     * @param pPlainName <code>true</code> to convert without allowing <code>$</code>
     * @return the formatted object name
     */
    public static String formatSQLName(String pObjectName, boolean pPlainName)
    {
        return buildSQLName(pObjectName, true, true, pPlainName);
    }
    
    /**
     * Formats a SQL object name (table or jdbcColumn).
     * 
     * @param pObjectName the object name
     * @param pUpperCase <code>true</code> to uppercase the formatted text
     * @param pCheckIsReserved <code>true</code> to perform sql keyword check
     * @return the formatted object name
     */
    public static String formatSQLName(String pObjectName, boolean pUpperCase, boolean pCheckIsReserved)
    {
        return buildSQLName(pObjectName, pUpperCase, pCheckIsReserved, false);
    }
    
    /**
     * Formats a plain SQL object name (no dots or spaces allowed).
     * 
     * @param pObjectName the object name
     * @param pUpperCase <code>true</code> to uppercase the formatted text
     * @param pCheckIsReserved <code>true</code> to perform sql keyword check
     * @param pPlainName <code>true</code> to convert without allowing <code>$</code>
     * @return the formatted object name
     */
    private static String buildSQLName(String pObjectName, boolean pUpperCase, boolean pCheckIsReserved, boolean pPlainName)
    {
        // A null name stays null through every step and is returned as null.
        String lObjectName = pObjectName != null ? pObjectName.trim() : null;
        // Dots, spaces and '#' become underscores before conversion, so "a.b c" maps to "a_b_c"
        // instead of being dropped.
        lObjectName = StringUtil.replace(lObjectName, ".", "_");
        lObjectName = StringUtil.replace(lObjectName, " ", "_");
        lObjectName = StringUtil.replace(lObjectName, "#", "_");
        
        if (pPlainName)
        {
            lObjectName = StringUtil.convertToName(lObjectName);
        }
        else
        {
            // Allow $ in names
            lObjectName = StringUtil.convertToName(lObjectName, null, "$");
        }
        
        // Leading digits are stripped after conversion, because SQL identifiers may not start with
        // a digit.
        lObjectName = StringUtil.getText(lObjectName, TextType.WithoutLeadingDigits);
        if (lObjectName != null)
        {
            if (pUpperCase)
            {
                lObjectName = lObjectName.toUpperCase();
            }
 
            // Reserved words get a trailing underscore, e.g. "ORDER" becomes "ORDER_"; the keyword
            // check ignores case.
            if (lObjectName.length() > 0 && pCheckIsReserved && isSQLKeyWord(lObjectName))
            {
                lObjectName += "_";
            }
        }
        
        return lObjectName;
    }
    
    /**
     * Determines if the given image name is a font awesome image name.
     * 
     * @param pImageName the name of the image (can be also #imagemapping#)
     * @return <code>true</code> if font awesome
     */
    public static boolean isFontAwesome(String pImageName)
    {
        if (pImageName == null)
        {
            return false;
        }
        
        // A mapping is resolved first, so a mapped name such as #imagemapping# is judged by its
        // target.
        String lImageName = UIImage.getImageMapping(pImageName);
        if (lImageName == null)
        {
            lImageName = pImageName;
        }
        
        return lImageName.startsWith("FontAwesome.");
    }
    
    /**
     * Formats the name of an image. If the image is displayed as text field in the designer of a property,
     * the text field presents only the simple filename. Packages and further information is cut off
     * from the given image name.
     *
     * @param pImage the image
     * @return the image name, <code>null</code> if the image is <code>null</code>
     */
    public static String formatImageName(IImage pImage)
    {
        if (pImage == null)
        {
            return null;
        }
        
        return getImageFileName(pImage.getImageName(), false);
    }
    
    /**
     * Formats the name of an image. If the image is displayed as text field in the designer of a property,
     * the text field presents only the simple filename. Packages and further information is cut off
     * from the given image name.
     *
     * @param pImageName the image name, also #imagemapping#
     * @return the image name, <code>null</code> if the image is <code>null</code>
     */
    public static String formatImageName(String pImageName)
    {
        return getImageFileName(pImageName, true);
    }
    
    /**
     * Formats the name of an image. If the image is displayed as text field in the designer of a property,
     * the text field presents only the simple filename. Packages and further information is cut off
     * from the given image name.
     *
     * @param pImageName the image name, also #imagemapping#
     * @param pUseImageMapping <code>true</code> to check if mapped image name exists
     * @return the image name, <code>null</code> if the image is <code>null</code>
     */
    private static String getImageFileName(String pImageName, boolean pUseImageMapping)
    {
        if (pImageName == null)
        {
            return null;
        }
        
        String lImageMapping = null;
        
        if (pUseImageMapping)
        {
            lImageMapping = UIImage.getImageMapping(pImageName);
        }

        if (lImageMapping == null)
        {
            lImageMapping = pImageName;
        }
        
        String  lImageFileName;
        // Font-awesome names drop the "FontAwesome." prefix, and anything after ';' is removed.
        boolean lFontAwesome = lImageMapping != null && lImageMapping.startsWith("FontAwesome.");
        
        if (lFontAwesome)
        {
            int lIndex = lImageMapping.indexOf(";");
            // The part before ';' is kept whole and is not passed through FileUtil.getName.
            if (lIndex >= 0)
            {
                // name without the part after the semicolon
                lImageFileName = lImageMapping.substring("FontAwesome.".length(), lIndex);
            }
            else
            {
                lImageFileName = FileUtil.getName(lImageMapping.substring("FontAwesome.".length()));
            }
        }
        else
        {
            lImageFileName = FileUtil.getName(lImageMapping);
        }
        
        return lImageFileName;
    }

    /**
     * Determines if the given object name is a reserved sql keyword.
     * 
     * @param pKeyWord the object name
     * @return <code>true</code> if the object name is a reserved sql keyword, otherwise <code>false</code>
     */
    public static boolean isSQLKeyWord(String pKeyWord)
    {
        // Until setSQLKeyWords has been called, no name counts as reserved.
        if (pKeyWord != null && sqlKeyWords != null)
        {
            // Keys are looked up in upper case, so the table passed to setSQLKeyWords must use
            // upper-case keys.
            String lKeyWord = pKeyWord.toUpperCase();
            if (sqlKeyWords.get(lKeyWord) != null)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Sets the list of all reserved sql keywords.
     * 
     * @param pKeyWords the sql keywords
     */
    public static void setSQLKeyWords(Hashtable<String, String> pKeyWords)
    {
        sqlKeyWords = pKeyWords;
    }
    
    /**
     * Removes the work screen suffix at the end of the screen or bean name. If the suffix is 
     * followed by parameters, the parameters are removed as well. If there is no suffix,
     * the name is returned unchanged.
     * 
     * @param pName the work screen name or bean name
     * @return the work screen name or bean name without the work screen specific suffix
     */
    public static String removeWorkScreenSuffix(String pName)
    {
        if (pName != null)
        {
            String lNameLowerCase = pName.toLowerCase();
            
            // The suffix is matched case-insensitively; 10 is the length of "workscreen".
            if (lNameLowerCase.endsWith("workscreen"))
            {
                return pName.substring(0, pName.length()-10);
            }
            
            // This handles parameters after the suffix, e.g. "OrderWorkScreen?id=1" becomes
            // "Order".
            int lIndex = lNameLowerCase.indexOf("workscreen?");
            if (lIndex >= 0)
            {
                return pName.substring(0, lIndex);
            }
        }
        
        return pName;
    }
    
    /**
     * Creates a beta indicator icon.
     * 
     * @return the icon
     */
    public static UIIcon createBetaIcon()
    {
        return new UIIcon();
    }
    
    /**
     * Gets the current launch mode of the designer. It is partially calculated from 
     * the connection class and whether we are running from WebStart or not.
     * 
     * @param pApp the launched applicaiton
     * @return the current launch mode
     */ 
    public static LaunchMode getLaunchMode(RemoteApplication pApp)
    {
        String lConnectionClass = null;
        
        // Request the class name directly from the connection.
        if (pApp.isConnected())
        {
            lConnectionClass = pApp.getConnection().getConnection().getClass().getName();
        }
        else
        {
            lConnectionClass = pApp.getLauncher().getParameter("Application.connectionClass");
        }

        // A direct server connection wins over every applet or Webstart check that follows.
        if ("com.obnodor.rad.server.DirectServerConnection".equals(lConnectionClass))
        {
            return LaunchMode.Direct;
        }

        Object lResource = pApp.getLauncher().getResource();
        if (lResource instanceof SwingApplet)
        {
            if (Webstart.isJnlp())
            {
                if (((SwingApplet)lResource).isJavaScriptAvailable())
                {
                    // browser, jnlp
                    return LaunchMode.BrowserJnlp;
                }
                else
                {
                    // applet, jnlp
                    return LaunchMode.JnlpApplet;
                }
            }
            else
            {
                // only the applet
                return LaunchMode.Browser;
            }
        }
        
        if (lResource instanceof SwingApplication && Webstart.isJnlp())
        {
            // application, jnlp
            return LaunchMode.JnlpApplication;
        }

        // only the application
        return LaunchMode.Desktop;
    }
    
    /**
     * Gets the resulting size when a image with the given (src) dimension
     * is supposed to fit into the target dimension.
     * 
     * @param pSrcWidth the width of the source dimension
     * @param pSrcHeight the height of the source dimension
     * @param pTargetWidth the with of the target dimension
     * @param pTargetHeight the height of the target dimension
     * @return the resulting dimension
     */
    public static IDimension getRecalculatedSize(int pSrcWidth, int pSrcHeight, int pTargetWidth, int pTargetHeight)
    {
        int lWidth  = pSrcWidth;
        int lHeight = pSrcHeight;

        // Zero source height gives an infinite or NaN ratio; callers must pass positive sizes.
        float lRatio  = (float)lWidth / lHeight;
        
        // Only the longer side is clamped, e.g. 800x400 into 200x200 gives 200x100. A square
        // source uses the portrait branch.
        if (lWidth > lHeight)
        {
            // Landscape
            if (lWidth > pTargetWidth)
            {
                lWidth  = pTargetWidth;
                lHeight = (int)(lWidth / lRatio);
            }
        }
        else 
        {
            // Portrait
            if (lHeight > pTargetHeight)
            {
                lHeight = pTargetHeight;
                lWidth  = (int)(lHeight * lRatio);
            }
        }
        
        return new UIDimension(lWidth, lHeight);
    }

    /**
     * Creates an image for the given Work Screen.
     * 
     * @param pApp the application
     * @param pWorkScreen the name of the work screen
     * @param pWorkScreenWidth the width of the work screen for capturing
     * @param pWorkScreenHeight the height of the work screen for capturing
     * @param pWidth the width of the image
     * @param pHeight the height of the image
     * @param pResizeToHeight <code>true</code> to scale the captured image to the given image size
     * @return the image info
     * @throws Throwable if something goes wrong 
     */
    public static ImageInfo createWorkScreenImage(IApplication pApp, String pWorkScreen, 
                                                  int pWorkScreenWidth, int pWorkScreenHeight, int pWidth, int pHeight,
                                                  boolean pResizeToHeight)
        throws Throwable
    {
        if (pApp instanceof ProjX)
        {
            ProjX lApp = (ProjX)pApp;
            
            IInternalFrame lInternalFrame;
            IWorkScreen lWorkScreen = null;
            
            IContainer lParent;
            
            // Remembered so the finally block closes only a screen this method opened itself.
            boolean lWasOpen = lApp.isOpen(pWorkScreen);
            
            try
            {
                // an open screen is captured as it is, no second copy is opened
                lWorkScreen = lApp.openWorkScreen(pWorkScreen, Modality.WorkScreen, null, null, true);
                
                if (lWorkScreen instanceof IInternalFrame)
                {
                    lParent = (IInternalFrame)lWorkScreen;
                }
                else
                {
                    lParent = lWorkScreen.getParent();
                    // The work screen is walked up to its enclosing internal frame; if none is
                    // found, lParent stays null.
                    while (lParent != null && !(lParent instanceof IInternalFrame))
                    {
                        lParent = lParent.getParent();
                    }
                }
                
                lInternalFrame = (IInternalFrame)lParent;
        
                // Scale the image resulting from the capture process.
                ImageInfo lInfo = new ImageInfo();
                IImage lImage;

                // Only screens opened here and not modal are resized to the capture size. Resizing
                // an already open screen would change what the user sees.
                if (!lWasOpen && lInternalFrame.isModal() == false)
                {
                    // Use the given dimension of the work screen to capture.
                    lInternalFrame.setSize(new UIDimension(pWorkScreenWidth, pWorkScreenHeight));
                    
                    lImage = lInternalFrame.capture(pWorkScreenWidth, pWorkScreenHeight);
                    
                    lInfo.width = pWidth;
                    lInfo.height = pHeight;
                }
                else
                {
                    IDimension lFrameSize = lInternalFrame.getSize();
                    
                    // Use the current dimension of the work screen to capture.
                    lImage = lInternalFrame.capture(lFrameSize.getWidth(), lFrameSize.getHeight());

                    // Open or modal work screens keep their size, the info size keeps the aspect ratio.
                    IDimension lCalculated = getRecalculatedSize(lFrameSize.getWidth(), lFrameSize.getHeight(), pWidth, pHeight);
                        
                    lInfo.width = lCalculated.getWidth();
                    lInfo.height = lCalculated.getHeight();
                }

                ByteArrayOutputStream lBAOS = new ByteArrayOutputStream();
                
                try
                {
                    lImage.saveAs(lBAOS, ImageType.PNG);
                }
                finally
                {
                    try 
                    {
                        lBAOS.close();
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                }
                
                // Scaling works on the encoded PNG bytes, so the stream is reset and refilled with
                // the scaled image.
                if (pResizeToHeight)
                {
                    byte[] lByteArray = lBAOS.toByteArray();
                    
                    lBAOS.reset();
                    
                    ByteArrayInputStream lBAIS = new ByteArrayInputStream(lByteArray);
                    ImageUtil.createScaledImage(lBAIS, pWidth, pHeight, true, lBAOS, "PNG");
                }
                
                lInfo.data = lBAOS.toByteArray();
                
                return lInfo;
            }
            finally
            {
                // The screen is closed on both success and failure, but only if it was opened by
                // this call.
                if (lWorkScreen != null && !lWasOpen)
                {
                    lApp.close(lWorkScreen);
                }
            }
        }
        else
        {
            // Non-ProjX applications get an empty info with null data and -1 sizes.
            return new ImageInfo();
        }
    }

    /**
     * Gets a list of bound data books for the given work screen. The key is the bound data book and the value
     * is the concrete column name.
     *  
     * @param pWorkScreen the work screen
     * @return the list of bound data books
     */
    public static IdentityKeyValueList<IDataBook, String> getUsedDataBooks(IWorkScreen pWorkScreen)
    {
        IdentityKeyValueList<IDataBook, String> lUsedDataBooks = new IdentityKeyValueList<IDataBook, String>();

        if (pWorkScreen instanceof IContainer)
        {
            getUsedDataBooks((IContainer)pWorkScreen, lUsedDataBooks);
        }

        return lUsedDataBooks;
    }
    
    /**
     * Collects the bound data books and columns of all components in the given container, recursively.
     * 
     * @param pContainer the container
     * @param pUsedDataBooks the list to fill
     */
    private static void getUsedDataBooks(IContainer pContainer, IdentityKeyValueList<IDataBook, String> pUsedDataBooks)
    {
        int lComponentCount = pContainer.getComponentCount();

        for (int i = 0; i < lComponentCount; i++)
        {
            IComponent lUIComponent = pContainer.getComponent(i);

            // A container is only recursed into, so a control that is also a container never has
            // its own bindings collected.
            if (lUIComponent instanceof IContainer)
            {
                getUsedDataBooks((IContainer)lUIComponent, pUsedDataBooks);
            }
            else if (lUIComponent instanceof ITableControl)
            {
                IDataBook lDataBook = ((ITableControl)lUIComponent).getDataBook();
                if (lDataBook != null)
                {
                    String lColumnNames[] = lDataBook.getRowDefinition().getColumnView(
                            ITableControl.class).getColumnNames(); 
        
                    for (String lColumn : lColumnNames)
                    {
                        // A key-value pair is added only once, but one data book can map to many
                        // columns.
                        if (!pUsedDataBooks.contains(lDataBook, lColumn))
                        {
                            pUsedDataBooks.put(lDataBook, lColumn);
                        }
                    }
                }
            }
            else if (lUIComponent instanceof IEditorControl)
            {
                IDataRow lDataRow = ((IEditorControl)lUIComponent).getDataRow();
                
                if (lDataRow instanceof IDataBook)
                {
                    IDataBook lDataBook = (IDataBook)lDataRow;
                    String lColumn = ((IEditorControl)lUIComponent).getColumnName();
                    
                    if (lColumn != null)
                    {
                        if (!pUsedDataBooks.contains(lDataBook, lColumn)) 
                        {
                            // Editors bound to a plain data row rather than a data book are
                            // skipped.
                            pUsedDataBooks.put(lDataBook, ((IEditorControl)lUIComponent).getColumnName());
                        }
                    }
                }
            }
            else if (lUIComponent instanceof ITreeControl)
            {
                IDataBook[] lDataBooks = ((ITreeControl)lUIComponent).getDataBooks();
              
                for (IDataBook lDataBook : lDataBooks)
                {
                    String lColumnNames[] = lDataBook.getRowDefinition().getColumnView(
                        ITreeControl.class).getColumnNames(); 
    
                    for (String lColumn : lColumnNames)
                    {
                        if (!pUsedDataBooks.contains(lDataBook, lColumn))
                        {
                            pUsedDataBooks.put(lDataBook, lColumn);
                        }
                    }
                }
            }              
        }
    }
    
    /**
     * Helper method to get the appropriate data source name for a given possible dataSource like
     * <i>getDBAccessTest()</i>, <i>getDBAccessProjectDS1()</i>, ...
     * 
     * @param pManager the wizard manager
     * @param pDataSource the value like <i>getDBAccessTest()</i>
     * @return the data source name or <code>null</code> if the value is not a data source access
     */
    public static String getDataSource(WizardManager pManager, String pDataSource)
    {
        // A null argument throws here. 11 is the length of "getDBAccess", so "getDBAccessTest()"
        // yields "Test".
        if (pDataSource.startsWith("getDBAccess") && 
                pDataSource.endsWith("()"))
        {
            String lDataSourceName = pDataSource.substring(11, pDataSource.length()-2);
            
            IDataBook lDSDataBook = pManager.getDataBook("dataSources");

            try
            {
                lDSDataBook.fetchAll();
                
                int lRowCount = lDSDataBook.getRowCount();
                
                for (int i = 0; i < lRowCount; i++)
                {
                    String lName = (String)lDSDataBook.getDataRow(i).getValue("NAME");
                    
                    // Stored names are compared after convertToName, so the returned value is the
                    // stored name, which may contain spaces.
                    if (lDataSourceName.equals(StringUtil.convertToName(lName)))
                    {
                        return lName;
                    }
                }
                
                // Without a match, or when the fetch fails, the name taken from the method name is
                // returned.
                return lDataSourceName;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return lDataSourceName;
            }
        }
        
        return null;
    }
    
    /**
     * Gets an array of strings by splitting the given string at commas.<br/>
     * <br/>
     * For example: 
     * <code>abc, de, fgh</code> &#8658; <code>{ abc, de, fgh }</code>
     * 
     * @param pColumnString the jdbcColumn string
     * @return the jdbcColumn array
     */
    public static String[] convertStringToColumnList(String pColumnString)
    {
        ArrayUtil lArray = new ArrayUtil();
        
        int lIndex = 0;
        
        lIndex = pColumnString.indexOf(",");
        // A trailing comma ends the loop, so "a,b," gives {a, "b,"}. A null argument throws.
        while (lIndex != -1 && lIndex + 1 < pColumnString.length())
        {
            lArray.add(pColumnString.substring(0, lIndex).trim());
           
            pColumnString = pColumnString.substring(lIndex + 1);
            
            lIndex = pColumnString.indexOf(",");
        }
        
        lArray.add(pColumnString.trim());
        
        return (String[])lArray.toArray(new String[lArray.size()]);
    }

    /**
     * Searches through a list for a given string ignoring the whitespaces.
     * If found the index will be returned otherwise -1.
     * 
     * @param pList the list to search within
     * @param pSearch the string which will be search in the list
     * @return either the index of the found list entry or -1
     */
    public static int indexOfIgnoreWhiteSpace(List<String> pList, String pSearch)
    {
        // A null search string throws on equals when whitespace removal returns null.
        pSearch = StringUtil.removeWhitespaces(pSearch);
        
        String lListEntry;
        
        for (int lIndex = 0, lCount = pList.size(); lIndex < lCount; lIndex++)
        {
            lListEntry = pList.get(lIndex);

            lListEntry = StringUtil.removeWhitespaces(lListEntry);
            
            if (pSearch.equals(lListEntry))
            {
                return lIndex;
            }
        }
        
        return -1;
    }
    
    /**
     * Gets a unique name based on all entries in the data book.
     * 
     * @param pDataBook the data book with all entries 
     * @param pColumnName the jdbcColumn with the unique entries
     * @param pName the base name of the request entry
     * @return the unique entry
     * @throws ModelException forwarded from fetch
     */
    public static String getUniqueName(IDataBook pDataBook, String pColumnName, String pName) throws ModelException
    {
        pDataBook.fetchAll();

        boolean lEntryValid = false;
        
        String lNewEntry = pName;
        int    lCount = 1;
        
        int lRowCount = pDataBook.getRowCount();
        
        while(!lEntryValid)
        {
            lEntryValid = true;
            
            for (int i = 0; i < lRowCount && lEntryValid; i++)
            {
                if (lNewEntry.equalsIgnoreCase(pDataBook.getDataRow(i).getValueAsString(pColumnName)))
                {
                    lEntryValid = false;
                    // Suffixes start at 2, e.g. "Name", then "Name2", "Name3". The outer loop
                    // rescans all rows after each change, and matching ignores case.
                    lNewEntry = pName + ++lCount;
                }
            }
        }
        
        return lNewEntry;
    }
    
    /**
     * Gets a company name from the first part of the host of an e-mail address.
     * E.g.: user@example.com -> example
     * 
     * @param pEMail the e-mail address
     * @return the company name
     */
    public static String getCompanyName(String pEMail)
    {
        if (pEMail == null || pEMail.trim().length() == 0)
        {
            return null;
        }
        
        String lHost  = pEMail.substring(pEMail.indexOf('@') + 1);
        List<String>  lParts = StringUtil.separateList(lHost, ".", true);

        // separateList trims its parts. With no '.', the single host part is returned.
        if (lParts.size() >= 1)
        {
            return lParts.get(0);
        }
        else
        {
            return lHost;
        }
    }
    
    /**
     * Gets the {@link UIChoiceCellEditor} for the yes 'Y' special 'Y!'
     * no  'N' combination.
     * 
     * @return the editor for the right check icons
     */
    public static UIChoiceCellEditor createYSpecialNChoiceCellEditor()
    {
        Object[] lValues      = new Object[] {"Y", "Y!", "N"};
        // Values and image names are paired by index, so both arrays must keep the same order and
        // length.
        String[] lRINameMapping = new String[] {"CHECK_YES_SMALL", "IMAGE_CHECK_YES_SMALL_GRAY", "CHECK_SMALL"};

        return new UIChoiceCellEditor(lValues, lRINameMapping , "IMAGE_INVALID");
    }
    
    /**
     * Gets the {@link UIChoiceCellEditor} for the yes 'Y' no 'N'
     * special 'N!' combination.
     * 
     * @return the editor for the special icons
     */
    public static UIChoiceCellEditor createYNSpecialChoiceCellEditor()
    {
        Object[] lValues      = new Object[] {"Y", "N", "N!"};
        String[] lRINameMapping = new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", "IMAGE_CHECK_SMALL_GRAY"};

        return new UIChoiceCellEditor(lValues, lRINameMapping);
    }
    
    /**
     * Gets the {@link UIChoiceCellEditor} for the yes 'Y' 
     * no  'X' combination.
     * 
     * @return the editor for the special icons
     */
    public static UIChoiceCellEditor createYXChoiceCellEditor()
    {
        Object[] lValues      = new Object[] {"Y", "X"};
        String[] lRINameMapping = new String[] {"CHECK_YES_SMALL", "CHECK_NO_SMALL"};

        return new UIChoiceCellEditor(lValues, lRINameMapping);
    }
    
    /**
     * Gets the {@link UIChoiceCellEditor} for a report choice in table.
     * 
     * @return the choice cell editor
     */
    public static UIChoiceCellEditor createReportChoiceCellEditor()
    {
        Object[] lValues      = new Object[] {"rtf", "xls", "xml", "rtfpdf", "xlspdf", "xlsx"};
        // The two PDF variants deliberately share one icon; the array order must match the values.
        String[] lRINameMapping = new String[] {"/com/obnodor/visionx/images/16x16/doc.png", 
                                                     "/com/obnodor/visionx/images/16x16/xls.png", 
                                                     "/com/obnodor/visionx/images/16x16/xml.png", 
                                                     "/com/obnodor/visionx/images/16x16/pdf2014.png", 
                                                     "/com/obnodor/visionx/images/16x16/pdf2014.png",
                                                     "/com/obnodor/visionx/images/16x16/xlsx.png"
        };

        return new UIChoiceCellEditor(lValues, lRINameMapping);
    }
    
    /**
     * Determines if the given text is a class from a VisionX module.
     * 
     * @param pText the text
     * @return <code>true</code> if module class
     */
    public static boolean isModuleClass(String pText)
    {
        if (pText == null)
        {
            return false;
        }
        
        return pText.startsWith("com.obnodor.module.");
    }

    /**
     * Sets that the hand cursor is shown while the mouse hovers over the given component. 
     * Internally eventMouseEntered and eventMouseExited listener are used.
     * 
     * @param pComponent the component where the hand cursor should be shown on mouse over
     */
    public static void setShowHandCursorOnMouseOver(IComponent pComponent)
    {
        // One shared listener instance is registered for both enter and exit events.
        pComponent.eventMouseEntered().addListener(handCursorListener);
        pComponent.eventMouseExited().addListener(handCursorListener);
    }
    
    /**
     * Determines if the runtime debugger is enabled, i.e. the AWT/Swing runtime features are shown in
     * VisionX.
     * 
     * @param pManager the wizard manager
     * @return <code>true</code> if the runtime debugger is enabled
     */
    public static boolean isRuntimeDebugEnabled(WizardManager pManager)
    {
        return isRuntimeDebugEnabled(pManager.getVisionX());
    }
    
    /**
     * Determines if the runtime debugger is enabled, i.e. the AWT/Swing runtime features are shown in
     * VisionX.
     * 
     * @param pVisionX the VisionX instance
     * @return <code>true</code> if the runtime debugger is enabled
     */
    public static boolean isRuntimeDebugEnabled(AbstractVisionX pVisionX)
    {
        // Runtime debugging is offered only on the Swing factory. Either the debug feature or IDE
        // mode enables it.
        if (pVisionX.getFactory() instanceof SwingFactory)
        {
            if (pVisionX.isDebugFeatureEnabled())
            {
                return true;
            }
            else
            {
                return SharedUtil.isIDEMode();
            }
        }
        
        return false;
    }

    /**
     * Determines if VisionX runs with a Java8 SDK.
     * 
     * @return <code>true</code> if Java8 SDK
     */
    public static boolean isJava8()
    {
        try
        {
            float fJavaVersion = Float.parseFloat(System.getProperty("java.class.version"));

            // Class file version 52 is Java 8. A missing or unparsable property yields false.
            if (fJavaVersion == 52.0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        
        return false;
    }
    
    /**
     * Determines if the OS of the server is case sensitive. 
     * 
     * @param pConnectable the connectable
     * @return <code>true</code> if the OS is case sensitive
     */
    public static boolean isServerOSCaseSensitive(IConnectable pConnectable)
    {
        try
        {
            String lServerOSName = (String)pConnectable.getConnection()
                .getProperty("server.sysprop.os.name");
            
            // Any OS name not containing "windows" counts as case sensitive. A missing property or
            // connection error yields false.
            return lServerOSName.toLowerCase().indexOf("windows") < 0;
        }
        catch (Throwable ex)
        {
            // ignore
        }
        
        return false;
    }
    
    /**
     * Handles request of a restart by requesting user input before triggering
     * a restart via a message into the desktop of given screen.
     * <p>
     * If supported the according restart method is invoked shutting down
     * VisionX and starting it again, otherwise just a standard message popup
     * showing up informing about changes which will only take effect after
     * application restart. 
     * 
     * @param pDataSourceWorkScreen the data source screen which applied the changes
     * @param pComment a comment about why the restart is necessary
     * @throws Throwable any error while trying to restart
     */
    public static void showRestartInformation(DataSourceWorkScreen pDataSourceWorkScreen, String pComment) throws Throwable 
    {
        ProjX lApplication = pDataSourceWorkScreen.getApplication();

        // check if restart is supported
        if (((VisionX)lApplication).canRestartVisionX())
        {
            Message lMessage = new Message(lApplication.getDesktopPane(), 0, 
                                           4, pComment,
                                           "doRestartVisionX", null);
            
            lMessage.getCancelButton().setText("Later");
            lMessage.getOKButton().setText("Restart now");
            lMessage.getOKButton().setPreferredSize(null);
            // Re-adding the OK button to its parent moves it to the last position in the button
            // panel.
            lMessage.getOKButton().getParent().add(lMessage.getOKButton());
            lApplication.showMessage(lApplication, lMessage);
        }
        else
        {
            lApplication.showInformation(pDataSourceWorkScreen, pComment);
        }
    }
    
    /**
     * Creates a guide template with links to the tutorial videos and the documentation.
     * 
     * @param pTitle the title
     * @param pColumns the number of columns
     * @param pHintText the hint text
     * @return the template
     */
    public static Guide.Template createHelpTemplate(String pTitle, int pColumns, String pHintText)
    {
        // The template gets two additional areas, which are filled below at indexes 0 and 1.
        Guide.Template lTemplate = Guide.createTemplate(pTitle, pColumns, 2, pHintText);

        Guide.add(lTemplate.additional[0], Guide.createText("Watch Tutorials"),     0, 0, -1, 0);
        Guide.add(lTemplate.additional[0], Guide.createLink("Video channel", URL_VIDEOS), 0, 1);
        
        Guide.add(lTemplate.additional[1], Guide.createText("Manual & More"),       0, 0, -1, 0);
        Guide.add(lTemplate.additional[1], Guide.createLink("Documentation", URL_ONLINE_HELP), 0, 1);

        return lTemplate;
    }
    
	/**
	 * Determines if FlatLaf is used as LaF.
	 * 
	 * @return <code>true</code> if FlatLaf is used
	 */
	public static boolean isFlatLaF()
	{
		return UIManager.getLookAndFeel().getClass().getName().startsWith("com.formdev.flatlaf.");
	}
	
	/**
	 * Determines what kind of style/palette is used
	 * for icons.
	 * 
	 * @return <code>true</code> if white, <code>false</code> otherwise
	 */
        public static boolean isWhiteStyle()
        {
                // The mapping key "#imagemapping#" holds the icon style name rather than an image.
                return "white".equals(UIImage.getImageMapping("#imagemapping#"));
        }

    /**
     * Simple helper class to store the data of an image and its dimension.
     */
    public static final class ImageInfo
    {
        /** the data of the captured image */
        public byte[] data;
        
        /** the width of the image */
        public int width = -1;
        
        /** the height of the image */
        public int height = -1;
    }
}
