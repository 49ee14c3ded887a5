/*
 * Embeds a JavaFX WebView inside a Swing component. The view is built on the JavaFX thread, and
 * load and unload also hand their work to that thread. Platform.runLater runs tasks in the order
 * they were queued, so a load queued after construction runs once the view exists.
 */
package com.obnodor.visionx.components;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import jvx.rad.genui.component.UICustomComponent;

/**
 * The {@link Browser} is a web browser component (a JavaFX web view in Swing) for the web
 * preview of work screens.
 */
public class Browser extends UICustomComponent
{
	/** the Swing panel with the JavaFX scene. */
	private final JFXPanel panel;
	
	/** the web view, created in the JavaFX thread. */
	private volatile WebView webView;
	
	/**
	 * Creates a new {@link Browser}.
	 */
	public Browser()
	{
		this(new JFXPanel());
	}
	
	/**
	 * Creates a new {@link Browser} for a JavaFX panel.
	 * 
	 * @param pPanel the panel
	 */
	private Browser(JFXPanel pPanel)
	{
		super(pPanel);
		
		panel = pPanel;
		
		// Without this, closing the last JavaFX window would end the JavaFX runtime, and later
		// runLater tasks would no longer run.
		Platform.setImplicitExit(false);
		Platform.runLater(() -> 
		{
			WebView view = new WebView();
			
			panel.setScene(new Scene(view));
			
			// Assigned only after the scene is set, through a volatile field, so other threads see
			// either null or a view that is ready.
			webView = view;
		});
	}
	
	/**
	 * Loads a page.
	 * 
	 * @param pUrl the URL of the page
	 */
	public void load(String pUrl)
	{
		Platform.runLater(() -> 
		{
			// If the view doesn't exist yet, the request is dropped instead of being queued again.
			if (webView != null)
			{
				webView.getEngine().load(pUrl);
			}
		});
	}
	
	/**
	 * Unloads the current page (shows an empty page), to stop the page and release its resources.
	 */
	public void unload()
	{
		Platform.runLater(() -> 
		{
			if (webView != null)
			{
				webView.getEngine().load("about:blank");
			}
		});
	}
	
}	// Browser
