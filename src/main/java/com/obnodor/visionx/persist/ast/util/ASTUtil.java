package com.obnodor.visionx.persist.ast.util;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.util.HeadlessUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Class contains some convenient functions for usage with {@link org.eclipse.jdt.core.dom.ASTParser}.
 *
 */ 
public final class ASTUtil
{

	/** The default compiler options. */
	private static Hashtable<String, String> options;
	
	/** All cached formatter. */
	private static HashMap<String, FormatterConfig> formatterCache = new HashMap<String, FormatterConfig>();
	
	static
	{
		options = JavaCore.getOptions();
		
		try
		{
	        String lSource = Configuration.getApplicationZone("visionx").getProperty("/application/options/java/source");
	        
	        if (StringUtil.isEmpty(lSource))
	        {
	            // Java source level 1.8 is the fallback when the "visionx" zone has no source
	            // option.
	            options.put(JavaCore.COMPILER_SOURCE, "1.8");
	        }
	        else
	        {
	            options.put(JavaCore.COMPILER_SOURCE, lSource);
	        }
		}
		catch (Exception e)
		{
		    // Any failure while reading the configuration falls back to the same 1.8 source level,
		    // so class loading never fails here.
		    options.put(JavaCore.COMPILER_SOURCE, "1.8");
		}
	}
	
	/**
	 * Creates a new instance of ASTUtil.
	 */
	private ASTUtil()
	{
	}

	/**
	 * Creates an {@link ASTParser} with some default settings
     *
     * @return The created parser
	 */
	public static ASTParser createParser()
	{
		// The parser always uses the JLS8 API level; the configured source level only reaches it
		// through the compiler options.
		ASTParser lResult = ASTParser.newParser(AST.JLS8);
		
		lResult.setCompilerOptions(options);
		
		return lResult;
	}

	/**
	 * Loads the formatter of the given name.
	 *
	 * @param psFormatter the name of the formatter
     * @return The loaded formatter
     * @throws IOException If the formatter couldn't be loaded
	 */
	private static FormatterConfig loadFormatter(String psFormatter) throws IOException
	{
		// Formatters are cached by file name for the life of the class; a changed prefs file is
		// not reread. The map is not synchronized.
		FormatterConfig lResult = formatterCache.get(psFormatter);
		
		if (lResult == null)
		{
			Properties      lProp        = new Properties();
			InputStream     lInputStream = null;

			String lsConf = HeadlessUtil.getConfDirectory();
			
			if (lsConf != null)
		    {
		    	// A file in the configuration directory takes precedence over the copy bundled
		    	// next to this class.
		    	lInputStream = ResourceUtil.getResourceAsStream(new File(lsConf, psFormatter).getAbsolutePath());
		    }

		    if (lInputStream == null)
		    {
		    	lInputStream = ResourceUtil.getResourceAsStream("/" + ResourceUtil.getPackage(ASTUtil.class).replace('.', '/')  + "/" + psFormatter);
		    }
		    
		    if (lInputStream == null)
		    {
		    	// With no prefs found, a null map is passed so the formatter uses its defaults;
		    	// the settings stay null and the javadoc pass below is skipped.
		    	lProp = null;
		    }
		    else
		    {
		    	lProp.load(lInputStream);
		    	// The stream is closed only when loading succeeds; an IOException from load leaves
		    	// it open and propagates.
		    	lInputStream.close();
		    }

		    lResult = new FormatterConfig(ToolFactory.createCodeFormatter(lProp), lProp);
		    
		    formatterCache.put(psFormatter, lResult);
		} 
		
		return lResult;
	}
	
	/**
	 * Applies the current used formatter to the given document.
	 *
	 * @param pDocument the document to format
	 * @throws Exception if the format triggers an exception
	 */
	public static void applyFormat(Document pDocument) throws Exception
	{
	    applyFormat(pDocument, CodeFormatter.K_COMPILATION_UNIT | CodeFormatter.F_INCLUDE_COMMENTS);
	}

    /**
     * Applies the current used formatter to the given document.
     *
     * @param pDocument the document to format
     * @param pnKind The formater kind
     * @throws Exception if the format triggers an exception
     */
    public static void applyFormat(Document pDocument, int pnKind) throws Exception
    {
        FormatterConfig lFormatter = loadFormatter("org.eclipse.jdt.core.prefs");
        
        // A null edit means the formatter could not format the text, and the document is left as
        // it is.
        TextEdit lTextEdit = lFormatter.formatter.format(pnKind, pDocument.get(), 0, pDocument.getLength(), 0, null);
        
        if (lTextEdit != null)
        {
            lTextEdit.apply(pDocument);
        }
        
        // The second pass runs only when javadoc comment formatting is switched off in the loaded
        // settings.
        if (lFormatter.settings != null && !Boolean.parseBoolean(lFormatter.settings.getProperty(DefaultCodeFormatterConstants.FORMATTER_COMMENT_FORMAT_JAVADOC_COMMENT)))
        {
            // maybe might be that some tags switch into tag + comment into multilines. To avoid that, check for tags in the javadoc and
            // use the JavaDoc Formatter if the tag section is a single line
            
            ASTParser lParser = createParser();
            
            // The formatted text is reparsed so that javadoc positions match the document after
            // the first edit.
            lParser.setSource(pDocument.get().toCharArray());
            
            CompilationUnit lCUnit = (CompilationUnit)lParser.createAST(null);
            
            List<TypeDeclaration> lList = lCUnit.types();
            
            FormatterConfig lFormatterJavaDoc = loadFormatter("org.eclipse.jdt.javadoc.prefs");
            
            CodeFormatter lFormatCodeJavaDoc = lFormatterJavaDoc.formatter;
            
            for (TypeDeclaration lDeclaration : lList)
            {
                FieldDeclaration[] lFieldDeclarations = lDeclaration.getFields();
                
                if (lFieldDeclarations != null)
                {
                    //start from the buttom to avoid that the change of positions affects the for loop
                    for (int i = lFieldDeclarations.length - 1; i >= 0; i--)
                    {
                        Javadoc        lJavaDoc = lFieldDeclarations[i].getJavadoc();
                        
                        if (lJavaDoc != null)
                        {
                            List<TagElement> lTags = lJavaDoc.tags();
                            
                            // Only a javadoc made of one tag with one fragment, that is a single
                            // line of text, is reformatted.
                            if (lTags.size() == 1 && lTags.get(0).fragments().size() == 1)
                            {
                                String lsJavaDocSource = pDocument.get(lJavaDoc.getStartPosition(), lJavaDoc.getLength());
                                
                                // A single-line comment that the first pass spread over several
                                // lines is formatted again with the javadoc settings.
                                if (lsJavaDocSource.contains("\n"))
                                {
                                    lTextEdit = lFormatCodeJavaDoc.format(pnKind, pDocument.get(), lJavaDoc.getStartPosition(), lJavaDoc.getLength(), 0, null);
                                    
                                    if (lTextEdit != null)
                                    {
                                        lTextEdit.apply(pDocument);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        //cut all empty char at the start
        
        String lsSource = pDocument.get();
        
        for (int i = 0, anz = lsSource.length(); i < anz; i++)
        {
            // Leading whitespace is dropped; a document of whitespace only is left unchanged.
            if (!Character.isWhitespace(lsSource.charAt(i)))
            {
                lsSource = lsSource.substring(i);
                // Setting i to the length ends the loop after the first non-whitespace character.
                i = anz;
            }
        }
        
        pDocument.set(lsSource);
    }
}
