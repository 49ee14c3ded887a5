package com.obnodor.visionx.server.compiler.jdt;

import org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.eclipse.jdt.internal.compiler.IErrorHandlingPolicy;
import org.eclipse.jdt.internal.compiler.IProblemFactory;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;

/**
 * This class is a patched {@link org.eclipse.jdt.internal.compiler.Compiler} class of JDT.
 * 
 */
class JDTCompilerEngine extends org.eclipse.jdt.internal.compiler.Compiler {

    /** Parent JDT compiler instance. */
    final JDTCompiler compiler;
    
    /**
     * Create a new instance of JDTCompilerEngine.
     * 
     * @param pCompiler Parent JDT compiler instance.
     * @param environment Namespace
     * @param policy {@link IErrorHandlingPolicy} for this compiler
     * @param options {@link CompilerOptions} for this compiler 
     * @param requestor {@link ICompilerRequestor} for this compiler
     * @param problemFactory {@link IProblemFactory} for this compiler
     */
    JDTCompilerEngine(JDTCompiler pCompiler, INameEnvironment environment,
            IErrorHandlingPolicy policy, CompilerOptions options,
            ICompilerRequestor requestor, IProblemFactory problemFactory) {
        super(environment, policy, options, requestor, problemFactory);
        
        compiler = pCompiler;
    }
    
    /**
     * Runs before every compile, so the environment sees this round's units and the previous
     * round's results are cleared before new ones arrive.
     */
    @Override
    protected void beginToCompile(ICompilationUnit[] iCompilationUnits) {
        // Set all compilation units for this compilation.
        compiler.environment.setCompilationUnits((CompilationUnit[])iCompilationUnits);
        
        // Must come before super.beginToCompile, which can already deliver results to the
        // requestor.
        compiler.clearResults();
        super.beginToCompile(iCompilationUnits);
    }
}
