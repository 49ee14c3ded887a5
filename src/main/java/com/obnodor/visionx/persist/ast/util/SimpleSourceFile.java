/*
 * Loads one Java source text into a JDT syntax tree and a text document, exposes the first
 * top-level class's name, package, super class, interfaces, imports and class Javadoc as plain
 * strings, and writes changes back as edits to that text. Every constructor ends in parse, which
 * refreshes all cached values and clears the modified flag. Setters only record new values and set
 * the flag. apply runs from getSource and both saveAs methods; it turns the recorded values into
 * an ASTRewrite, applies and formats the text, renames whole-word mentions of the old class name
 * inside comments, and then parses again. The static helpers parse or edit a source independently
 * of any instance.
 */
package com.obnodor.visionx.persist.ast.util;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.type.StringUtil.CharacterType;
import com.obnodor.visionx.persist.ast.JavaSource;
import com.obnodor.visionx.util.ClassUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.Document;

public class SimpleSourceFile
{
    /**
     * Created once and reused for every later parse, including the temporary parses inside apply,
     * so each use must set its source again.
     */
    private ASTParser parser;
    
    private CompilationUnit unit;
    
    /**
     * Holds the current source text; apply edits it in place and parse reuses it so the same
     * Document instance survives reloads.
     */
    private org.eclipse.jface.text.Document document;

    /**
     * First top-level type of the unit when that type is a TypeDeclaration, otherwise null; apply
     * then creates one.
     */
    private TypeDeclaration typeDeclaration;

    private JavadocInfo javadocInfo;

    /**
     * Fully qualified name, for example "a.b.Foo"; a class in the default package has just its
     * simple name.
     */
    private String className;

    /**
     * Package as read by the last parse, empty for the default package; apply compares it with the
     * package derived from className to detect a move.
     */
    private String packageName;

    /**
     * Super class as it stood at the last parse, so apply can tell whether setSuperClass changed
     * it and which import belonged to the old one.
     */
    private String originalSuperClass;

    private String superClass;

    /**
     * Type argument text of the super class including the angle brackets, for example "<String>"
     * for "Base<String>", or null.
     */
    private String superClassTypes;

    /**
     * Comma-separated interface names without type arguments, each resolved through the imports
     * where possible.
     */
    private String interfaces;
    
    /**
     * Fully qualified names of the import declarations; on-demand imports appear as their package
     * name only.
     */
    private List<String> imports;

    /**
     * When true, apply rewrites the super class and its import on every run, not only when the
     * super class changed.
     */
    private boolean refactoringMode = true;

    /**
     * Set by the setters when a value differs from the stored one; apply does nothing while it is
     * false.
     */
    private boolean modified = false;

    /**
     * Starts from an empty source, so there is no type declaration and className, superClass and
     * packageName are null until set.
     */
    public SimpleSourceFile()
    {
        parse("");
    }
    
    /**
     * A file that does not exist yields the same empty state as the no-argument constructor. The
     * file is read using the platform default charset.
     */
    public SimpleSourceFile(File file) throws IOException
    {
        if (file.exists())
        {
            // When a JavaSource is registered for the same absolute path, reading is done while
            // holding its lock, the same lock saveAs takes while writing.
            JavaSource source = JavaSource.get(file.getAbsolutePath());
            if (source != null)
            {
                synchronized (source)
                {
                    parse(new String(FileUtil.getContent(file)));
                }
            }
            else
            {
                parse(new String(FileUtil.getContent(file)));
            }    
        }
        else
        {
            parse("");
        }
    }
    
    public SimpleSourceFile(InputStream isSource) throws IOException
    {
        this(isSource, true);
    }
    
    /**
     * bClose is passed to FileUtil.getContent together with the stream; the one-argument
     * constructor passes true.
     */
    public SimpleSourceFile(InputStream isSource, boolean bClose) throws IOException
    {
        parse(new String(FileUtil.getContent(isSource, bClose)));
    }
    
    /**
     * Rebuilds all cached values from sSource and clears modified; apply calls it at its end so
     * originalSuperClass then equals the newly written super class.
     */
    private void parse(String sSource)
    {
        if (parser == null)
        {
            parser = ASTUtil.createParser();
        }
        
        parser.setSource(sSource.toCharArray());
        unit = (CompilationUnit)parser.createAST(null);
        if (document != null)
        {
            document.set(sSource);
        }
        else
        {
            document = new Document(sSource);
        }
        List<?> lstTypes = unit.types();

        // Reset first so a source without a type declaration ends with an empty Javadoc.
        javadocInfo = new JavadocInfo();

        if (lstTypes.size() > 0 && lstTypes.get(0) instanceof TypeDeclaration)
        {
            typeDeclaration = (TypeDeclaration)lstTypes.get(0);
            
            String packageNamePrefix;
            if (unit.getPackage() != null)
            {
                packageName = unit.getPackage().getName().getFullyQualifiedName(); 
                packageNamePrefix = packageName + ".";
            }
            else
            {
                packageName = "";
                packageNamePrefix = "";
            }
            
            className = packageNamePrefix + typeDeclaration.getName().getFullyQualifiedName();

            if (typeDeclaration.getSuperclassType() != null)
            {
                Type type = typeDeclaration.getSuperclassType();
                
                if (type instanceof ParameterizedType)
                {
                    // For "Base<String>" toString gives "Base<String>" and the substring from "<"
                    // keeps "<String>"; the raw type "Base" is then used for the name.
                    superClassTypes = ((ParameterizedType)type).toString();

                    superClassTypes = superClassTypes.substring(superClassTypes.indexOf("<"));

                    type = ((ParameterizedType)type).getType();
                }
                
                String superClassName = type.toString();

                // resolveImport returns null when the name is simple and no import ends with it;
                // the class is then assumed to be in the same package, so "Base" in package "a.b"
                // becomes "a.b.Base".
                superClass = resolveImport(unit, superClassName);
                
                if (superClassName != null && superClass == null)
                {
                    superClass = packageNamePrefix + superClassName;
                }
            }
            else
            {
                superClassTypes = null;
                superClass = null;
            }

            
            // Snapshot taken after resolution so apply compares like with like against the value
            // later given to setSuperClass.
            originalSuperClass = superClass;

            if (typeDeclaration.superInterfaceTypes() != null)
            {
                StringBuilder sbInterfaces = new StringBuilder();
                
                // Type arguments are dropped; for "implements Comparable<Foo>,
                // java.io.Serializable" with an import of java.lang.Comparable the result is
                // "java.lang.Comparable,java.io.Serializable".
                for (Iterator<?> iter = typeDeclaration.superInterfaceTypes().iterator(); iter.hasNext(); )
                {
                    Type typeInterface = (Type)iter.next();
                    
                    if (typeInterface instanceof ParameterizedType)
                    {
                        typeInterface = ((ParameterizedType)typeInterface).getType();
                    }
                    
                    String intfc = typeInterface.toString();
                    
                    String resolved = resolveImport(unit, intfc);
                    
                    if (sbInterfaces.length() > 0)
                    {
                        sbInterfaces.append(",");
                    }
                    
                    if (resolved != null)
                    {
                        sbInterfaces.append(resolved);
                    }
                    else
                    {
                        sbInterfaces.append(intfc);
                    }
                }
                
                interfaces = sbInterfaces.toString();
            }
            
            // Built from the type's Javadoc node together with the full source text.
            javadocInfo = new JavadocInfo(typeDeclaration.getJavadoc(), sSource);
        }
        else
        {
            typeDeclaration = null;
            interfaces = null;
            className = null; 
            superClass = null;
            packageName = null;
        }  

        List<?> lstImports = unit.imports();
        
        if (lstImports != null)
        {
            // ArrayUtil is used here as the List implementation that collects the import names.
            imports = new ArrayUtil();
            
            for (int i = 0, cnt = lstImports.size(); i < cnt; i++)
            {
                ImportDeclaration imp = (ImportDeclaration)lstImports.get(i);
                
                String sImport = imp.getName().getFullyQualifiedName();
                
                imports.add(sImport);
            }
        }
        else
        {
            imports = null;
        }
        
        // The freshly parsed state counts as unmodified.
        modified = false;
    }

    public void setClassComment(String sClassComment)
    {
        // The flag is only raised, never cleared, so an earlier change stays recorded after a
        // later identical value.
        modified |= !CommonUtil.equals(sClassComment, javadocInfo.getDescription());
        
        javadocInfo.setDescription(sClassComment);
    }

    public String getClassComment()
    {
        return javadocInfo.getDescription();
    }

    /**
     * className is fully qualified; apply splits it into package and simple name to rename the
     * type, its constructors and the package declaration.
     */
    public void setClassName(String className)
    {
        if (className == null)
        {
            throw new IllegalArgumentException("It is not allowed to remove the class definition (class name = null)!");
        }
        
        modified |= !CommonUtil.equals(className, this.className);
        
        this.className = className;
    }

    public String getClassName()
    {
        return className;
    }

    /**
     * Splits off type arguments: "a.Base<T>" stores superClass "a.Base" and superClassTypes "<T>".
     * Only the raw name is compared for the modified flag, so a change in type arguments alone
     * does not set it. null removes the super class.
     */
    public void setSuperClass(String sSuperClass)
    {
        String sSuperClassTypes = null;
        
        int typesIndex = sSuperClass != null ? sSuperClass.indexOf("<") : -1;
        if (typesIndex >= 0)
        {
            sSuperClassTypes = sSuperClass.substring(typesIndex);
            sSuperClass = sSuperClass.substring(0, typesIndex);
        }
        
        modified |= !CommonUtil.equals(sSuperClass, superClass);
        
        superClass = sSuperClass;
        superClassTypes = sSuperClassTypes;
    }
    
    public String getSuperClassTypes()
    {
        return superClassTypes;
    }

    public String getSuperClass()
    {
        return superClass;
    }
    
    public String getInterfaces()
    {
        return interfaces;
    }
    
    public List<String> getImports()
    {
        return imports;
    }
    
    /**
     * Does not set modified; the stored list is compared against the source imports only in an
     * apply run that another change started.
     */
    public void setImports(List<String> lstImports)
    {
        imports = lstImports;
    }
    
    public void setRefactoringMode(boolean refactoringMode)
    {
        this.refactoringMode = refactoringMode;
    }

    public boolean isRefactoringMode()
    {
        return refactoringMode;
    }

    /**
     * All edits are recorded against the unit as parsed and applied to document in one rewrite;
     * positions in the original tree stay valid only until that rewrite is applied, which is why
     * the text is parsed again before comments are edited.
     */
    protected void apply() throws Exception
    {
        if (!modified)
        {
            return;
        }
     
        // Apply modifications to AST
        
        AST ast = unit.getAST();
        
        ASTRewrite rewrite = ASTRewrite.create(ast);

        
        String packageName = null;

        // pckClass[0] is the package part or null for a simple name, pckClass[1] the simple name;
        // for "a.b.Foo" that is "a.b" and "Foo".
        String[] pckClass = ClassUtil.splitName(className); 
        SimpleName name;
        
        if (pckClass[0] != null)
        {
            if (unit.getPackage() != null)
            {
                rewrite.set(unit.getPackage(), PackageDeclaration.NAME_PROPERTY, ast.newName(pckClass[0]), null);

                packageName = pckClass[0];
            }
            else
            {
                PackageDeclaration pack = ast.newPackageDeclaration();

                pack.setName(ast.newName(pckClass[0]));

                rewrite.set(unit, CompilationUnit.PACKAGE_PROPERTY, pack, null);

                packageName = pckClass[0];
            }
        }
        else
        {
            // No package part in className moves the class into the default package by dropping
            // the package declaration.
            rewrite.set(unit, CompilationUnit.PACKAGE_PROPERTY, null, null);
     
            packageName = null;
        }
        
        // A source without a type gets a new declaration inserted as the first type; otherwise the
        // existing one keeps its body and only its name changes.
        if (typeDeclaration == null)
        {
            typeDeclaration = ast.newTypeDeclaration();

            name = ast.newSimpleName(pckClass[1]);
            
            typeDeclaration.setName(name);

            ListRewrite listRewrite = rewrite.getListRewrite(unit, CompilationUnit.TYPES_PROPERTY);

            listRewrite.insertFirst(typeDeclaration, null);
        }
        else
        {
            name = ast.newSimpleName(pckClass[1]);
            
            rewrite.set(typeDeclaration, TypeDeclaration.NAME_PROPERTY, name, null);
            
            MethodDeclaration[] methods = typeDeclaration.getMethods();
            
            if (methods != null)
            {
                // Constructors carry the class name, so each one is renamed together with the
                // type.
                for (MethodDeclaration method : methods)
                {
                    if (method.isConstructor())
                    {
                        rewrite.set(method, MethodDeclaration.NAME_PROPERTY, name, null);
                    }
                }
            }
        }
        List<?> imports = unit.imports();
        
        // Imports missing from the imports field are dropped. The loop runs from the end so
        // removing entry i leaves the indices of the unvisited entries unchanged.
        if (this.imports != null && imports != null)
        {
            // Remove the imports that are not in the imports field.
            
            int i = imports.size() - 1;
            while (i >= 0)
            {
                ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                
                String importName = imp.getName().getFullyQualifiedName();
                
                if (!this.imports.contains(importName))
                {
                    rewrite.remove((ASTNode)imports.get(i), null);
                    
                    imports.remove(i);
                }
                
                --i;
            }
        }
        
        if ((refactoringMode) || (!CommonUtil.equals(originalSuperClass, superClass)))
        {
            // Only the import exactly equal to the old super class name is removed, searching from
            // the end and stopping at the first match.
            if (originalSuperClass != null && imports != null)
            {
                // Remove the original imports of the old super class.
                
                boolean found = false;
                
                int i = imports.size() - 1;
                while (!found && i >= 0)
                {
                    ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                    
                    String importName = imp.getName().getFullyQualifiedName();
                    
                    if (originalSuperClass.equals(importName))
                    {
                        found = true;
                    
                        rewrite.remove((ASTNode)imports.get(i), null);
                        
                        imports.remove(i);
                    }
                    
                    --i;
                }
            }
            
            if (superClass == null)
            {
                rewrite.set(typeDeclaration, TypeDeclaration.SUPERCLASS_TYPE_PROPERTY, null, null);
            }
            else
            {
                String[] pckClassSuper = ClassUtil.splitName(superClass); 
                
                // A super class with a package part needs an import unless it is in the class's
                // new package or an import with its exact name is still present.
                if (pckClassSuper[0] != null)
                {
                    boolean found = false;
                    if (packageName != null)
                    {
                        found = pckClassSuper[0].equals(packageName); 
                    }
                    
                    if (!found && imports != null)
                    {
                        int i = 0;
                        
                        int cnt = imports.size();
                        
                        while (!found && i < cnt)
                        {
                            ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                            
                            String sImportName = imp.getName().getFullyQualifiedName();
                            
                            found = this.superClass.equals(sImportName);
                            
                            i++;
                        }
                    }
                    if (!found)
                    {
                        ImportDeclaration imp = ast.newImportDeclaration();
                        
                        imp.setName(ast.newName(this.superClass));

                        ListRewrite listRewrite = rewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);

                        listRewrite.insertLast(imp, null);
                    }
                }
                // Without type arguments a simple type of the bare name suffices; the import added
                // above makes it resolvable.
                if (superClassTypes == null)
                {
                    SimpleType stype = ast.newSimpleType(ast.newName(pckClassSuper[1]));
                    
                    rewrite.set(typeDeclaration, TypeDeclaration.SUPERCLASS_TYPE_PROPERTY, stype, null);
                }
                else
                {
                    // Type arguments are kept as text, so a throwaway class "class A extends
                    // Base<T> {}" is parsed to get a Type node with the same argument structure.
                    parser.setSource(("class A extends " + pckClassSuper[1] + superClassTypes + " {}").toCharArray());
                    
                    CompilationUnit tmpUnit = (CompilationUnit)parser.createAST(null);
                    
                    Type tmpType = ((TypeDeclaration)tmpUnit.types().get(0)).getSuperclassType();
                    
                    rewrite.set(typeDeclaration, TypeDeclaration.SUPERCLASS_TYPE_PROPERTY, tmpType, null);
                }
            }
        }
        else
        {
            // Reached when refactoring mode is off and the super class did not change, so only the
            // class's own package move has to be handled.
            if (!refactoringMode)
            {
                // Keep the super class reachable when the class is moved into or out of its package.
                
                String[] pckClassSuper = ClassUtil.splitName(superClass);
                
                if (pckClassSuper[0] == null)
                {
                    // Treats a super class without package part as being in the default package,
                    // so it compares equal to an empty packageName.
                    pckClassSuper[0] = "";
                }
                
                // The class moves from a named package into the default package while its super
                // class stays behind in that package, so an import is needed; the import uses the
                // fully qualified super class name.
                if (className.indexOf(".") < 0 && pckClassSuper[0].equals(this.packageName) && !StringUtil.isEmpty(this.packageName))
                {
                    ImportDeclaration imp = ast.newImportDeclaration();
                    
                    imp.setName(ast.newName(this.superClass));

                    ListRewrite listRewrite = rewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);

                    listRewrite.insertLast(imp, null);
                }
                else if (className.indexOf(".") >= 0 && pckClassSuper[0].equals(this.packageName) && StringUtil.isEmpty(this.packageName) 
                         && originalSuperClass != null && imports != null)
                {
                    boolean found = false;
                    
                    int i = imports.size() - 1;
                    while (!found && i >= 0)
                    {
                        ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                        
                        String importName = imp.getName().getFullyQualifiedName();
                        
                        if (originalSuperClass.equals(importName))
                        {
                            found = true;
                        
                            rewrite.remove((ASTNode)imports.get(i), null);
                            
                            imports.remove(i);
                        }
                        
                        --i;
                    }
                }
            }
        }
        
        // An empty Javadoc removes the class comment; otherwise a new Javadoc node is built from
        // javadocInfo in the unit's AST.
        if (StringUtil.isEmpty(javadocInfo.toString()))
        {
            rewrite.set(typeDeclaration, TypeDeclaration.JAVADOC_PROPERTY, null, null);
        }
        else
        {
            rewrite.set(typeDeclaration, TypeDeclaration.JAVADOC_PROPERTY, javadocInfo.createJavadoc(typeDeclaration.getAST()), null);
        }
        
        // Finally apply the changes to the document.
        
        rewrite.rewriteAST(document, null).apply(document);

        ASTUtil.applyFormat(document);
        
        //Refresh AST and see what the comments have to say ...
        
        parser.setSource(document.get().toCharArray());
      
        // The reparsed unit supplies comment positions that match the rewritten and formatted
        // text.
        unit = (CompilationUnit)parser.createAST(null);

        // Search comments and replace the original name by new name. 
        
        int index;
        int lastIndex;
        
        int offset = 0;
        
        List<?> comments = unit.getCommentList();
        
        if (comments != null)
        {
            // typeDeclaration still belongs to the tree from before the rewrite, so its name is
            // the old simple name; for a newly created declaration it is already the new name and
            // the replacements change nothing.
            String sOriginalName = typeDeclaration.getName().getFullyQualifiedName();
            
            for (Iterator<?> iter = comments.iterator(); iter.hasNext();)
            {
                Comment comment = (Comment)iter.next();
                
                // Comment positions come from the text before any of these replacements;
                // subtracting offset moves them to where the text now is.
                String sComment = document.get(comment.getStartPosition() - offset, comment.getLength());
                  
                index = 0;
                lastIndex = 0;
                
                // Each replacement shifts later text by the new length minus the old length.
                // Renaming "Foo" to "BarBaz" gives offsetChange -3, so after one replacement
                // offset is -3 and later positions are moved 3 characters right.
                int offsetChange = sOriginalName.length() - pckClass[1].length();
                
                while ((index = sComment.indexOf(sOriginalName, lastIndex)) >= 0)
                {
                    CharacterType ctypePre = CharacterType.OnlySpecial;
                    CharacterType ctypePost = CharacterType.OnlySpecial;
                    
                    // A match at the start or end of the comment counts as having a special
                    // neighbour on that side.
                    if (index > 0)
                    {
                        ctypePre = StringUtil.getCharacterType(sComment.charAt(index - 1) + "");
                    }
                    
                    int indexPost = index + sOriginalName.length();
                    
                    if (indexPost <= sComment.length() - 1)
                    {
                        ctypePost = StringUtil.getCharacterType(sComment.charAt(indexPost) + "");
                    }
                    
                    // The name is replaced only when both neighbours are special characters or
                    // whitespace, so a match embedded among other character types stays as it is.
                    if ((ctypePre == CharacterType.OnlySpecial || ctypePre == CharacterType.OnlyWhitespace) &&
                        (ctypePost == CharacterType.OnlySpecial || ctypePost == CharacterType.OnlyWhitespace))
                    {
                        // index is relative to the comment text read before this comment's
                        // replacements; offset already includes those replacements, so the
                        // position lines up in the updated document.
                        document.replace(comment.getStartPosition() + index - offset, sOriginalName.length(), pckClass[1]);
                        
                        offset += offsetChange;
                        
                        lastIndex = index + pckClass[1].length();
                    }
                    else
                    {
                        lastIndex = indexPost;
                    }
                }
            }
        }
        
        
        // Refreshes every cached value from the final text and clears modified.
        parse(document.get());
        
        modified = false;        
    }
    
    /**
     * Applies pending changes first and writes the text using the platform default charset. With a
     * registered JavaSource the write and its reload happen under the same lock the File
     * constructor reads under.
     */
    public void saveAs(File fClass) throws Exception
    {
        apply();
        
        JavaSource source = JavaSource.get(fClass.getAbsolutePath());
        
        if (source != null)
        {
            synchronized (source)
            {
                FileUtil.save(fClass, document.get().getBytes());
                
                source.reload();
            }
        }
        else
        {
            FileUtil.save(fClass, document.get().getBytes());
        }
    }
    
    /**
     * The stream is flushed but left open for the caller.
     */
    public void saveAs(OutputStream os) throws Exception
    {
        apply();
        
        os.write(document.get().getBytes());
        
        os.flush();
    }

    /**
     * Triggers apply, so asking for the text also commits any pending changes into the document.
     */
    protected String getSource() throws Exception
    {
        apply();
        
        return document.get();
    }

    /**
     * Replaces the return type and body of the first method named methodName that takes no
     * parameters, adds missing required imports and saves the formatted result to fClass. A method
     * with parameters is never matched.
     */
    public static void replaceMethod(File fClass, String methodName, 
                                     String returnTypeName, String sourceCode, 
                                     List<String> requiredImports) throws Exception
    {
        String source = new String(FileUtil.getContent(fClass));

        ASTParser parser = ASTUtil.createParser();
        
        parser.setSource(source.toCharArray());
        
        CompilationUnit unit = (CompilationUnit)parser.createAST(null);
        Document document = new Document(source);
        
        // Apply modifications to AST
        AST ast = unit.getAST();
        
        ASTRewrite rewrite = ASTRewrite.create(ast);

        // Only the first top-level type is searched, and it must be a TypeDeclaration.
        TypeDeclaration typeDeclaration = (TypeDeclaration)unit.types().get(0);
        
        MethodDeclaration[] methods = typeDeclaration.getMethods();
        
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().getIdentifier().equals(methodName) && methods[i].parameters().isEmpty())
            {
                if (returnTypeName != null)
                {
                    Type type = null;
                    
                    try
                    {
                        // Names such as "int" are keywords and are rejected by newSimpleName, so
                        // the primitive type is created instead. The simple type takes a simple
                        // name only.
                        type = ast.newSimpleType(ast.newSimpleName(returnTypeName));
                    }
                    catch (Exception e)
                    {
                        type = ast.newPrimitiveType(PrimitiveType.toCode(returnTypeName));
                    }
                    
                    rewrite.set(methods[i], MethodDeclaration.RETURN_TYPE2_PROPERTY, type, null);
                }
                parser.setSource(sourceCode.toCharArray());
                // The parser is set again here because creating the file's tree reset its
                // settings; K_STATEMENTS makes sourceCode parse as a statement sequence whose
                // result is a Block.
                parser.setKind(ASTParser.K_STATEMENTS);
                ASTNode body = parser.createAST(null);
                // A node from the statements parse belongs to another AST and must be copied into
                // the unit's AST before the rewrite can use it.
                body = ASTNode.copySubtree(unit.getAST(), body);
                
                rewrite.set(methods[i], MethodDeclaration.BODY_PROPERTY, body, null);
                
                // Ends the loop after the first match.
                i = methods.length;
            }
        }

        if (requiredImports != null && !requiredImports.isEmpty())
        {
            List<?> imports = unit.imports();
            
            if (imports != null)
            {
                boolean notFound;
                
                // cnt counts the imports already in the file, so each required name is checked
                // only against the original imports.
                int cnt = imports.size();
                
                for (String requiredImport : requiredImports)
                {
                    notFound = true;
                    
                    int i = 0;
                    
                    while (i < cnt && notFound)
                    {
                        ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                        
                        notFound = !requiredImport.equals(imp.getName().getFullyQualifiedName());
                        
                        i++;
                    }
                    
                    if (notFound)
                    {
                        ImportDeclaration imp = ast.newImportDeclaration();
                        
                        imp.setName(ast.newName(requiredImport));

                        ListRewrite listRewrite = rewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);

                        listRewrite.insertLast(imp, null);
                    }
                }
            }
        }

        // Finally apply the changes to the document.
        
        rewrite.rewriteAST(document, null).apply(document);

        ASTUtil.applyFormat(document);
        
        // Saves without the JavaSource lock that saveAs uses, using the platform default charset.
        FileUtil.save(fClass, document.get().getBytes());
    }
    
    /**
     * A name with a dot after its first character is taken as fully qualified and returned
     * unchanged. Otherwise the first import ending in "." plus the name wins: "List" resolves to
     * "java.util.List". Returns null when no import matches.
     */
    private String resolveImport(CompilationUnit unit, String className)
    {
        if (className.indexOf('.') > 0)
        {
            // Fqn
            return className;
        }
        
        List<?> imports = unit.imports();
        if (imports != null)
        {
            String lookup = "." + className;
            int cnt = imports.size();
            
            for (int i = 0; i < cnt; i++)
            {
                ImportDeclaration imp = (ImportDeclaration)imports.get(i);
                
                if (imp.getName().getFullyQualifiedName().endsWith(lookup))
                {
                    return ((ImportDeclaration)imports.get(i)).getName().getFullyQualifiedName();
                }
            }
        }
        
        return null;
    }

    /**
     * Parses source with a fresh parser and returns the tree without caching it.
     */
    public static final CompilationUnit getCompilationUnit(String source) throws IOException
    {
        ASTParser parser = ASTUtil.createParser();
        
        parser.setSource(source.toCharArray());
        
        return (CompilationUnit)parser.createAST(null);
    }

    /**
     * Keys are simple method names taken from the first top-level type, so for overloaded methods
     * the one appearing last in the type replaces the earlier ones.
     */
    public static final HashMap<String, MethodDeclaration> getMethods(CompilationUnit unit)
    {
        TypeDeclaration typeDeclaration = (TypeDeclaration)unit.types().get(0);
        
        MethodDeclaration[] methods = typeDeclaration.getMethods();

        HashMap<String, MethodDeclaration> hmMethods = new HashMap<String, MethodDeclaration>();
        
        for (int i = 0; i < methods.length; i++)
        {
            hmMethods.put(methods[i].getName().getIdentifier(), methods[i]);
        }
        
        return hmMethods;
    }
}
