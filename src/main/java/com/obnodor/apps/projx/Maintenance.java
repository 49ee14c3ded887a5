package com.obnodor.apps.projx;

import com.obnodor.util.ThreadHandler;

import java.text.DecimalFormat;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.util.ExceptionHandler;

/**
 * This class is the dialog that reports information about next occurring maintenance job.
 */
public class Maintenance extends UIPanel
{
	/** warning color to show during delay. */
	private static final UIColor COLOR_WARNING = new UIColor(255, 239, 182);
	
	/** the decimal number formatter. */
	private transient DecimalFormat df00 = new DecimalFormat("00");

	/** the reference to the {@link ProjX} application. */
	private transient ProjX projx;
	
	/** the center panel. */
	private transient UIPanel panCenter;
	
	/** the automatic logout panel. */
	private transient UIPanel panAutomaticLogout;
	
	/** the border layout. */
	private transient UIBorderLayout blThis;
	
	/** the frame containing this maintenance. */
	private transient UIInternalFrame iframe;
	
	/** the OK button. */
	private transient UIButton butOK = new UIButton("OK");
	
	/** the message to display. */
	private transient UILabel lblMessage = new UILabel();
	
	/** the label showing the time. */
	private transient UILabel lblAutoLogoutTimer = new UILabel();
	
	/** the label indicating automatic logout. */
	private transient UILabel lblAutoLogout = new UILabel("Automatic logout in");
	
	/** the message. */
	private transient String sMessage;
	
	/** the delay thread. */
	private transient volatile Thread thDelayCheck;
	
	/** the delay in minutes. */
	private transient int iDelay;
	
	/** the remaining seconds. */
	private transient int iSeconds;

	/**
	 * Creates a new <code>Maintenance</code>.
	 */
	public Maintenance()
	{
	}
	
	/**
     * {@inheritDoc}
     */
    public synchronized void setVisible(boolean pVisible)
	{
	    // projx and iframe are set only in configure, so configure must run before the first call
	    // here.
	    IDesktopPanel dpanDesktop;
	    
		dpanDesktop = projx.getDesktopPane();

		// Each showing or hiding stops a running countdown, which then ends without logging out.
		thDelayCheck = ThreadHandler.stop(thDelayCheck);
		
		if (pVisible)
        {
            // after the delay -OK is possible
            butOK.setEnabled(iDelay <= 0);
            
            // defines the message
            lblMessage.setText(sMessage);

		    // The frame is added to the desktop only while it has no parent, so repeated showings
		    // never add it twice.
		    if (iframe.getParent() == null)
            {
                // The bounds are read before add and applied again after it, so the frame keeps
                // the position and size it had.
                IRectangle bounds;
                bounds = iframe.getBounds();
                
                dpanDesktop.add(iframe);

                iframe.setBounds(bounds);
            }
			
			// The countdown row only appears for a positive delay. Zero or a negative delay shows
			// OK enabled at once and starts no timer.
			panAutomaticLogout.setVisible(iDelay > 0);
			
			// if we have a delay, we start the waiting action
			if (iDelay > 0)
            {
                // we abuse the center panel to make a yellow background for delay maintenances
                panCenter.setBackground(COLOR_WARNING);
                
                // a minute has 60 seconds
                iSeconds = iDelay * 60;
                
                // The full time is shown before the first tick. For example, a delay of 5 gives
                // 300 seconds and shows 05:00.
                doUpdateTime();
                
                // we create a Thread that counts the time and then logs out the user automatically
                thDelayCheck = UIComponent.invokeInThread(new Runnable()
                    {
                        /**
                         * {@inheritDoc}
                         */
                        public void run()
                        {
                            try
                            {
                                // setVisible stores this thread under its lock: waiting for that lock
                                // lets the first test below see this thread in thDelayCheck.
                                synchronized (Maintenance.this)
                                {
                                    // waits only until the caller has stored this thread
                                }
                                
                                // The loop runs only while this thread is still the one held in
                                // thDelayCheck. Each pass waits one second and then counts down by
                                // one.
                                while (Thread.currentThread() == thDelayCheck && iSeconds > 0)
                                {
                                    Thread.sleep(1000);
                                    
                                    iSeconds--;
                                    
                                    // The update is posted to the UI thread by method name, so
                                    // renaming doUpdateTime breaks this call without a compile
                                    // error.
                                    UIComponent.invokeLater(Maintenance.this, "doUpdateTime");
                                }
                                
                                // Reached once the loop ends. A countdown that a new showing or a hide
                                // has replaced ends here without logging out.
                                if (Thread.currentThread() != thDelayCheck)
                                {
                                    return;
                                }
                                
                                AbstractConnection con = projx.getConnection();
                                if (con instanceof MasterConnection)
                                {
                                    //everything should be done, now we enable the MasterConnection again
                                    try
                                    {
                                        ((MasterConnection)con).setAndCheckAlive();
                                    }
                                    catch (Throwable th)
                                    {
                                        //we only log it, since it is maybe our last call
                                        error(new Object[]{th});
                                    }
                                }
                                
                                // if the maintenance is still visible we press the ok button now
                                if (isVisible())
                                {
                                    // Logout runs on the UI thread through doOk, which is also
                                    // named by string here.
                                    UIComponent.invokeLater(Maintenance.this, "doOk");
                                }
                            }
                            catch (InterruptedException iue)
                            {
                                // A new showing or a hide has stopped this countdown: it ends without
                                // logging out, and leaves the OK button and thDelayCheck to them.
                            }
                            catch (Throwable th)
                            {
                                ExceptionHandler.show(th);
                            }
                        }
                    });
            }
			else
			{
                // White resets a warning colour left over from an earlier showing with a delay.
                panCenter.setBackground(UIColor.white);
				
			}
			
			// now it is important to set all states of the iframe
            iframe.setModal(iDelay <= 0);
			// Packing comes after the message text and the countdown row's visibility are set, so
			// the size fits the final content.
			iframe.pack();
			iframe.centerRelativeTo(projx.getDesktopPane());
        }
        else
        {
            // Hiding takes the frame off the desktop, and the parent check re-adds it on the next
            // showing.
            dpanDesktop.remove(iframe);
        }
        
        iframe.setVisible(pVisible);
        
        // brings the frame to the front
        if (pVisible)
        {
            // Bringing the frame to the front is deferred until after it has been made visible.
            UIComponent.invokeLater(iframe, "toFront");
        }
		
	}
	
	/**
     * {@inheritDoc}
     */
    public boolean isVisible()
	{
		// Visibility is that of the enclosing frame, not of this panel.
		return iframe.isVisible();
	}
	
	/**
     * This method is for runtime configuration and is only used by the system.
     * 
     * @param pApplication the main {@link ProjX} application
     */
    public void configure(IApplication pApplication)
	{
		// Any application that is not a ProjX fails here with a ClassCastException.
		projx = (ProjX) pApplication;

		lblMessage.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 14));
		lblAutoLogout.setFont(UIFont.getDefaultFont().deriveFont(UIFont.PLAIN, 13));
		lblAutoLogoutTimer.setFont(UIFont.getDefaultFont().deriveFont(UIFont.PLAIN, 13));
		
		iframe = new UIInternalFrame(projx.getDesktopPane());
		iframe.setLayout(new UIBorderLayout());
		Style.addStyleNames(iframe, new String[]{"internalframe-maintenance"});
		iframe.setResizable(false);
        iframe.setClosable(false);
        iframe.setMaximizable(false);
        iframe.setIconifiable(false);
        iframe.setIconImage(null);
        iframe.setTitle("Information");
        projx.configureFrame(iframe);
        
		iframe.add(this, UIBorderLayout.CENTER);
		
        // The action listener is bound only to this new button instance.
        butOK = new UIButton("OK");
        // doOk is referenced by name, so renaming it breaks this binding at runtime.
        butOK.eventAction().addListener(this, "doOk");
        butOK.setImageTextGap(10);
        butOK.setPreferredSize(new UIDimension(80, 25));
        butOK.setImage(UIImage.getImage("OK_SMALL"));
        
        // panel which contains the automatic logout informations
        UIFormLayout flAutomaticLogout = new UIFormLayout();
        flAutomaticLogout.setMargins(10, 0, 0, 0);
        
        panAutomaticLogout = new UIPanel(flAutomaticLogout);
        panAutomaticLogout.setBackground(null);
        panAutomaticLogout.add(lblAutoLogout, flAutomaticLogout.getConstraints(-2, 0));
        panAutomaticLogout.add(lblAutoLogoutTimer, flAutomaticLogout.getConstraints(-1, 0));
        
        UIIcon ico = new UIIcon();
        // With a width of 0 and a height of 1, the anchors below stretch this icon into a
        // one-pixel line.
        ico.setPreferredSize(0, 1);
        ico.setBackground(UIColor.gray);
        
        // creates a center panel to display all informations
        UIFormLayout flCenter = new UIFormLayout();
        flCenter.setMargins(10, 10, 10, 10);
        
        panCenter = new UIPanel(flCenter);
        panCenter.add(lblMessage, flCenter.getConstraints(0, 0, -1, -2));

        panCenter.add(panAutomaticLogout, flCenter.getConstraints(0, -1, -1, -1));
        
        // a 1 pixel separator line along the bottom edge of the center panel
        panCenter.add(ico,
                      flCenter.getConstraints(flCenter.createAnchor(flCenter.getBottomAnchor(), -1), flCenter.getLeftAnchor(),
                                              flCenter.getBottomAnchor(), flCenter.getRightAnchor()), 0);
        
        // panel which contains the OK button
        UIFlowLayout flButtons = new UIFlowLayout();
        flButtons.setHorizontalAlignment(UIFlowLayout.ALIGN_CENTER);
        flButtons.setMargins(8, 10, 8, 10);
        
        UIPanel panButtons;
        panButtons = new UIPanel(flButtons);
        panButtons.add(butOK);

        blThis = new UIBorderLayout();
        blThis.setMargins(0, 0, 0, 0);
        setLayout(blThis);
        
        add(panCenter, UIBorderLayout.CENTER);
        add(panButtons, UIBorderLayout.SOUTH);
	}

	/**
     * Sets the message.
     * 
     * @param pMessage the message to display
     */
    public void setMessage(String pMessage)
	{
		sMessage = pMessage;
	}

    /**
     * Gets the message.
     * 
     * @return the message 
     */
    public String getMessage()
	{
		return sMessage;
	}

    /**
     * Sets the delay.
     * 
     * @param pDelay the delay in minutes
     */
	public void setDelay(int pDelay)
	{
		// The value is read only on the next setVisible(true), so changing it while shown does not
		// alter a running countdown.
		iDelay = pDelay;
	}
	
    /**
     * Gets the delay.
     * 
     * @return the delay in minutes
     */
	public int getDelay()
	{
		return iDelay;
	}
	
	/**
	 * OK was pressed by the user.
	 */
	public void doOk()
	{
        // Logs out regardless of how much countdown remains.
        projx.logout();
    }
	
	/**
	 * Updates the automatic logout time.
	 */
	public void doUpdateTime()
	{
	    // For example, 125 seconds gives 2 and 5 and shows 02:05. 6000 seconds or more gives three
	    // minute digits, because the "00" pattern only pads and never truncates.
	    int iCurrMinute = iSeconds / 60;
	    int iCurrSeconds = iSeconds % 60;
	    
	    lblAutoLogoutTimer.setText(df00.format(iCurrMinute) + ":" + df00.format(iCurrSeconds));
	}
}
