package com.obnodor.visionx;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A {@link JFXPanel} that shows a {@link WebView}.
 */
public class WebPreview extends JFXPanel 
{
  /** The name of the class. */
  public static final String NAME    = WebPreview.class.getSimpleName();
  /** The version of the class. */
  public static final String VERSION = "1.0";
  
  /** {@link WebEngine} for JavaFX. */
  private WebEngine engine;
  
  /** The URL to load. */
  private String sURL;
  
  /**
   * Create new instance.
   */
  public WebPreview()
  {
    // Keeps the JavaFX runtime alive after its last window closes, so this panel can be hidden and
    // shown again without the FX thread exiting.
    Platform.setImplicitExit(false);
    
    // Scene and WebView must be built on the JavaFX Application Thread, so creation is queued;
    // engine stays null until this runs.
    Platform.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        StackPane layout = new StackPane();
        Scene scene = new Scene(layout);
        WebView wv = new WebView();

        engine = wv.getEngine();

        layout.getChildren().add(wv);
        
        setScene(scene);
      }
    });
  }
  
  /**
   * Sets the url to load.
   *
   * @param pSURL
   *          url to load.
   */
  public void setURL(String pSURL)
  {
    sURL = pSURL;
    
    // Loading runs on the FX thread after the constructor's queued task, so engine is already set;
    // it reads sURL when it runs, so rapid calls may load the latest URL twice.
    Platform.runLater(new Runnable() 
    {
      @Override
      public void run()
      {
        engine.load(sURL);
      }
    });
  }

  /**
   * Gets the current url.
   * 
   * @return the current url.
   */
  public String getURL()
  {
    return sURL;
  }
  
  /**
   * Unloads the current page and cancels any running load.
   */
  public void unload()
  {
    Platform.runLater(new Runnable() 
    {
      @Override
      public void run()
      {
        // Loading null clears the page before the cancel, which stops any load still in progress.
        engine.load(null);
        engine.getLoadWorker().cancel();
      }
    });
  }
}
