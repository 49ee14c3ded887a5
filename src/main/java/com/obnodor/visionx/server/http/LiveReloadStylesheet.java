package com.obnodor.visionx.server.http;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.ui.vaadin.ext.ui.extension.UIExtension;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;

import java.io.File;

/**
 * This {@link Runnable} reload the stylesheet.
 */
class LiveReloadStylesheet implements Runnable
{
    /** the path to get the stylesheet */
    private final String path;
    
    /** the application name to clear the stylesheets from it */
    private final String applicationName;
    
    /** the previewUI */
    private final VaadinPreviewUI previewUi;
    
    /**
     * @param path the path to get the stylesheet
     * @param applicationName the application name to clear the stylesheets from it
     * @param previewUi the previewUI
     */
    LiveReloadStylesheet(String path, String applicationName, VaadinPreviewUI previewUi)
    {
        this.path = path;
        this.applicationName = applicationName;
        this.previewUi = previewUi;
    }
    
    @Override
    public void run()
    {
        String relPath = path;
        
        int idx = relPath.indexOf("/PUBLICAREA/");
        if (idx > 0)
        {
            // The offset 12 is the length of "/PUBLICAREA/", so relPath becomes the part after
            // that marker. A marker at index 0 is not stripped.
            relPath = path.substring(idx + 12);
        }
        
        try
        {
            File file = new File(Configuration.getApplicationZone(applicationName).getDirectory(), "/WebContent/" + relPath);
            
            UIExtension uiExtension = previewUi.getExtension();
            
            // The cached "livereload.css" resource is cleared before it is created again, so the
            // new content replaces the old one.
            VaadinUI.cleanupResourceCache("livereload.css");
            
            uiExtension.clearStylesheets();
            uiExtension.addStylesheet("livereload.css", previewUi.createCachedResource("livereload.css", VaadinPreviewFilter.replaceURLPath(FileUtil.getContent(file), applicationName)));
            // All stylesheets are cleared and only the reloaded one is added. "/application.css"
            // is then explicitly deleted as well.
            uiExtension.deleteStylesheet("/application.css");
        }
        catch (Exception e)
        {
            LoggerFactory.getInstance(VaadinPreviewUI.class).error(e);
        }
    }
}
