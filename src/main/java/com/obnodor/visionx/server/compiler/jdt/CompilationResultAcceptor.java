/*
 * Gathers each JDT compilation result into the shared state of the parent JDTCompiler. Problems go
 * into its problem list, and the names of files that have errors go into its forced-file list.
 * Each produced class is analyzed into one ClassInfo per source and recorded by its dotted name.
 * The class bytes are then written below the source's output directory when there is one. Lists on
 * the parent are created on first use, but the maps sourceFileByClass, classInfos and
 * classFilesBySource must already exist. All bookkeeping runs before any write, so a failed write
 * still leaves the records in place.
 */
package com.obnodor.visionx.server.compiler.jdt;

import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.server.compiler.dependency.ClassAnalzyer;
import com.obnodor.visionx.server.compiler.dependency.ClassInfo;
import com.obnodor.visionx.util.Problem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.util.Util;

/**
 * A container to collect all compiled class files. This class implements Eclipse's ICompilerRequestor
 * interface. 
 * 
 */
class CompilationResultAcceptor implements ICompilerRequestor {

    /** Parent JDT compiler instance. */
    final JDTCompiler compiler;
    
    /**
     * Create a new instance of CompilationResultAcceptor.
     * 
     * @param pCompiler Parent JDT compiler instance.
     */
    CompilationResultAcceptor(JDTCompiler pCompiler) {
        compiler = pCompiler;
    }

    /**
     * {@inheritDoc}
     */
    public void acceptResult(CompilationResult result) {
        ClassFile[]             classes;
        ClassAnalzyer           analyzer;
        ClassInfo               classInfo;
        CategorizedProblem[]    problems  = null;
        String                  source    = null;
        String                  sourceDir = null;
        List                    classNames;
        StringBuilder           buffer = null;
        char[][]                charArray = null;
        RuntimeException        writeException;
        int                     index;
        int                     count;
        
        classes  = result.getClassFiles();
        problems = result.getAllProblems();

        if (problems != null)
        {
            if (compiler.problems == null)
            {
                // The list is sized for the first result's problems only; later results append to
                // it and let it grow.
                compiler.problems = new ArrayUtil(problems.length);
            }
            
            count = problems.length;
            for (index = 0; index < count; index++)
            {
                compiler.problems.add(new Problem(problems[index], 700));
                if (problems[index].isError())
                {
                    // Each file that has an error is added to forcedFiles once, because the
                    // indexOf check skips a name that is already present, for example when one
                    // file reports three errors.
                    if (compiler.forcedFiles == null)
                    {
                        compiler.forcedFiles = new ArrayUtil();
                    }
                    String fileName = new String(problems[index].getOriginatingFileName());
                    if (compiler.forcedFiles.indexOf(fileName) < 0)
                    {
                        compiler.forcedFiles.add(fileName);
                    }
                }
            }
        }

        source    = new String(result.getFileName());
        // When this returns null, the classes are recorded with a null path and nothing is written
        // to disk.
        sourceDir = compiler.getOutputDirectory(source);
        
        analyzer   = new ClassAnalzyer();
        // A single ClassInfo is shared by all classes of this source, so each analyze call adds to
        // the same instance.
        classInfo  = new ClassInfo(source);
        classNames = null;

        count = classes.length;
        for (index = 0; index < count; index++)
        {
            analyzer.analyze(classes[index].getBytes(), classInfo);
            
            charArray = classes[index].getCompoundName();

            // Joins the compound name with dots, e.g. {"com","a","B"} becomes "com.a.B".
            buffer = new StringBuilder();
            for (int part = 0, partCount = charArray.length; part < partCount; part++) {
                if (part > 0) {
                    buffer.append('.');
                }
                buffer.append(charArray[part]);
            }

            if (compiler.compiledClasses == null)
            {
                compiler.compiledClasses = new ArrayUtil();
            }
            
            // classNames stays null when the result has no class files, so classFilesBySource then
            // maps this source to null.
            if (classNames == null)
            {
                classNames = new ArrayUtil();
            }

            if (sourceDir != null)
            {
                // Dots become slashes, so "com.a.B" gives the absolute path
                // sourceDir/com/a/B.class, the same file written by the loop further down.
                String path = new File(sourceDir, buffer.toString().replace('.', '/') + ".class").getAbsolutePath();

                compiler.compiledClasses.add(new CompiledClass(path, buffer.toString()));

                classNames.add(new String[] {path, buffer.toString()});
            }
            else
            {
                compiler.compiledClasses.add(new CompiledClass(null, buffer.toString()));

                classNames.add(new String[] {null, buffer.toString()});
            }

            // If two sources produce the same class name, the source recorded last wins.
            compiler.sourceFileByClass.put(buffer.toString(), source);
        }

        compiler.classInfos.put(source, classInfo);
        // put replaces any earlier list for the same source, so recompiling a file replaces its
        // class list.
        compiler.classFilesBySource.put(source, classNames);

        if (sourceDir != null)
        {
            for (int i = 0, s = classes.length; i < s; i++) {
                ClassFile classFile = classes[i];
                charArray = classFile.getCompoundName();
                buffer = new StringBuilder();
                // Builds the relative path "com/a/B.class" that writeToDisk resolves against
                // sourceDir.
                for (int j = 0, jc = charArray.length; j < jc; j++) {
                    if (j > 0) {
                        buffer.append('/');
                    }
                    buffer.append(charArray[j]);
                }

                buffer.append(".class");

                try {
                    Util.writeToDisk(true, sourceDir, buffer.toString(), classFile);
                } catch (IOException e) {
                    // The IOException is wrapped because acceptResult declares no checked
                    // exceptions, and the throw stops the loop, so classes after the failing one
                    // are not written.
                    writeException = new RuntimeException("Class write error!", e);
                    throw writeException;
                }
            }
        }
    }
    
}
