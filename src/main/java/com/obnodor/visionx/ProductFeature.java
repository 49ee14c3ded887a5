package com.obnodor.visionx;

import com.obnodor.util.ArrayUtil;

import java.util.List;

/**
 * The <code>ProductFeature</code> describes a product feature or a limitation.
 */
public enum ProductFeature
{
    /** Oracle Forms functionality. */
    OracleForms("Oracle Forms"),
    
    /** XLS Reporting functionality. */
    XlsReporting("XLS Reporting"),
    
    /** XML Reporting functionality. */
    XmlReporting("XML Reporting"),
    
    /** XLS Import functionality. */
    XlsImport("XLS Import"),
    
    /** XML Import functionality. */
    XmlImport("XML Import"),
    
    /** PDF Reporting functionality. */
    PdfReporting("PDF Reporting"),
    
    /** Web Services functionality. */
    WebServices("Web Services"),
    
    /** Mobile functionality. */
    Mobile,
    
    /** Html5 functionality. */
    Html5,
    
    /** (L)CO Manager functionality. */
    StoreManager(true),

    /** Stored solutions from the store. */
    StoreSolutionManager(true),

    /** Development functionality. */
    Development,
    
    /** Access to the EPlug repository. */
    EPlug("E-Plug"),

    /** Installation functionality. */
    Installation,
    
    /** Templates. */
    Templates,
    
    /** <i>VisionX</i> as desktop application. */
    Desktop,
    
    /** Allows the use of the HANA database driver. */
    Hana,
    
    /** Allows the use of the OpenShift adapter. */
    OpenShift(true),

    /** IoT functionality */
    IoT,

    /** Debug functionality. */
    Debug(true),
    
    /** Allows the use of the Tibero database driver. */
    Tibero(true),
    
    /** Allows the use of the Informix database driver. */
    Informix(true),
    
    /** Allows access to the workflow editor. */
    Workflow,
    
    /** Allows access to the RESTful Services. */
    RESTServices("REST Services"),
    
    /** Allows the usage of the query editor. */
    QueryEditor("Query Editor"),
    
    /** Allows access to the VisionX Cloud. */
    VisionXCloud("VisionX Cloud"),

    /** Allows usage of the scheduler. */
    Scheduler,

    /** Allows usage of plugins **/
    Plugins(true),

    /** Allows application export */
    ApplicationExport(true),

    /** Allows application import */
    ApplicationImport(true),

    /** Limit: only a restricted access to the PostgreSql database is allowed. */
    LimitOnlyPostgreSql("Postgre Sql", Hana, Tibero, Informix),

    /** Limit: No Reports are allowed. */
    LimitNoReports("No Reports", true, XlsReporting, XmlReporting, XlsImport, XmlImport, PdfReporting),

    /** Limit: No installation is allowed. */
    LimitInstallation("Installation", false, new boolean[] {true, false, false, false}, Installation, Desktop, IoT, WebServices)
    ;

    /** The display name. */
    private String label;
    
    /** The flag that defines whether this feature is hidden. */
    private boolean hidden;
    
    /** The flags per excluded feature. <code>true</code> will remove the excluded ProductFeature. */
    private boolean[] excludeFlags;
    
    /** The array of {@link ProductFeature} which are incompatible with this one. */
    private ProductFeature[] excludes;
    
    /** All features without the limit features. */
    private static ProductFeature[] availableValues;
    
    static
    {
        // The limit entries must stay out of availableValues, so any new limit constant has to be
        // added to this list as well.
        availableValues = valuesWithout(LimitInstallation, LimitNoReports, LimitOnlyPostgreSql);
    }
    
    /**
     * Constructor of this instance
     */
    ProductFeature()
    {
        this(null);
    }
    
    /**
     * Constructor of this instance
     * @param pLabel the display name
     */
    ProductFeature(String pLabel)
    {
        // The explicit casts to ProductFeature[] pick the varargs constructor and pass a null
        // array, so getExcludes returns null rather than an empty array.
        this(pLabel, false, (ProductFeature[])null);
    }
    
    /**
     * Constructor of this instance
     * @param pHidden the indicator whether hidden to the outside world
     */
    ProductFeature(boolean pHidden)
    {
        this(null, pHidden, (ProductFeature[])null);
    }
    
    /**
     * Constructor of this instance
     * @param pLabel the display name
     * @param pExcludes the array of {@link ProductFeature} that are contradictory to this one
     */
    ProductFeature(String pLabel, ProductFeature... pExcludes)
    {
        this(pLabel, false, pExcludes);
    }
    
    /**
     * Constructor of this instance.
     * @param pLabel the display name
     * @param pHidden the indicator whether hidden to the outside world
     * @param pExcludes the array of {@link ProductFeature} that are contradictory to this one
     */
    ProductFeature(String pLabel, boolean pHidden, ProductFeature... pExcludes)
    {
        // Without flags, the excludes only describe contradictions; values(List) removes nothing
        // for them.
        this(pLabel, pHidden, null, pExcludes);
    }

    /**
     * Constructor of this instance.
     * @param pLabel the display name
     * @param pHidden the indicator whether hidden to the outside world
     * @param pContradictoryFlags the flags whether the given contradictory features are removed
     * @param pExcludes the array of {@link ProductFeature} that are contradictory to this one
     */
    ProductFeature(String pLabel, boolean pHidden, boolean[] pContradictoryFlags, ProductFeature... pExcludes)
    {
        label = pLabel;
        hidden = pHidden;
        excludeFlags = pContradictoryFlags;
        excludes = pExcludes;
    }

    /**
     * Returns the array of excluded / contradictory {@link ProductFeature}s.
     * @return the array
     */
    public ProductFeature[] getExcludes()
    {
        return excludes;
    }

    /**
     * Finds a product feature by name, but in a case insensitive way.
     * @param pName the name of the product feature
     * @return the product feature
     * @throws IllegalArgumentException if the name does not match with a known product feature
     */
    public static ProductFeature find(String pName)
    {
        // Matching is by constant name, not display name, and ignores case; with duplicates in
        // mixed case, the first declared constant wins.
        for (ProductFeature pf : ProductFeature.class.getEnumConstants())
        {
            if (pf.toString().equalsIgnoreCase(pName))
            {
                return pf;
            }
        }
        
        throw new IllegalArgumentException("No enum const " + ProductFeature.class.getSimpleName() + "." + pName);
    }

    /**
     * Returns an array of object from this enum, but respecting contradictory incompatible features.
     * @param pFeatures the current list of features that should respect contradictory features
     * @return the features without the removed contradictory ones
     */
    public static ProductFeature[] values(List<ProductFeature> pFeatures)
    {
        // Each call starts from a fresh values() copy, so the removals do not change the enum's
        // own array.
        ProductFeature[] ret = values();
        ProductFeature f;
        ProductFeature[] ex;
        
        for (int i = 0, cnt = pFeatures.size(); i < cnt; i++)
        {
            f = pFeatures.get(i);
            ex = f.getExcludes();
            if (ex != null && f.excludeFlags != null)
            {
                for (int j = 0; j < ex.length; j++)
                {
                    // The flags line up by position with the excludes. A missing or false flag
                    // keeps that feature, and hidden features are never removed. For
                    // LimitInstallation, only Installation is removed.
                    if (!ex[j].isHidden() && f.excludeFlags.length > j && f.excludeFlags[j])
                    {
                        ret = (ProductFeature[])ArrayUtil.remove(ret, ex[j]);
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Returns the display name.
     * @return the name
     */
    public String displayName()
    {
        if (label == null)
        {
            return name();
        }
        return label;
    }
    
    /**
     * Indicator whether hidden to the outside world.
     * @return true hidden
     */
    public boolean isHidden()
    {
        return hidden;
    }
    
    /**
     * Returns a list of all features without the given exceptions.
     * @param pExcludes a list of all features which shouldn't be in the output
     * @return all features, except the given ones
     */
    public static ProductFeature[] valuesWithout(ProductFeature... pExcludes)
    {
        if (pExcludes != null && pExcludes.length > 0)
        {
            // The result is a new array. The no-argument branch also returns a fresh values()
            // copy.
            return (ProductFeature[])ArrayUtil.removeAll(values(), pExcludes);
        }
        return values();
    }

    /**
     * Returns a list of all features without limit entries and the given exceptions.
     * @param pExcludes a list of all features which shouldn't be in the output
     * @return all features, except the given and limit ones
     */
    public static ProductFeature[] valuesWithoutLimits(ProductFeature... pExcludes)
    {
        if (pExcludes != null && pExcludes.length > 0)
        {
            return (ProductFeature[])ArrayUtil.removeAll(availableValues, pExcludes);
        }
        // This returns the shared static array itself, so a caller that changes it changes every
        // later result.
        return availableValues;
    }
}   // ProductFeature
