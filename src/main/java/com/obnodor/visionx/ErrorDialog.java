/*
 * Shows a throwable's message in a standalone modal Swing dialog, with a hidden details panel
 * holding its full dump. The constructor creates an invisible JFrame as owner and calls
 * initComponents, which builds the form-layout anchors, packs, centers and shows the dialog.
 * Because the dialog is modal, construction blocks until it is closed, and the owner frame is then
 * disposed. updateDetailsVisibility re-anchors the OK button, details button, message area and
 * details panel after the details panel's visibility has changed.
 */
package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.ext.JVxIcon;
import com.obnodor.rad.ui.swing.ext.JVxScrollPane;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.util.type.ExceptionUtil;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The <code>ErrorDialog</code> class shows an error message and its details.
 */
public class ErrorDialog extends JDialog
{
	/** the mainpanel-layout. */
	private JVxFormLayout mainLayout;
	
	/** the details panel. */
	JPanel detailsPanel;
	
	/** the okbutton. */
	private JButton okButton;
	
	/** the detailsbutton. */
	private JToggleButton detailsButton;
	
	/** the scrollpane. */
	private JScrollPane messageScrollPane;
	
	/** the shown throwable. */
	private Throwable throwable;
	
	/**
	 * Creates a new instance of <code>ErrorDialog</code>.
	 * 
	 * @param pThrowable the throwable
	 */
	public ErrorDialog(Throwable pThrowable)
	{
		// A fresh frame serves as owner, so the dialog needs no existing window and can carry its
		// own icon.
		super(new JFrame());
		
		super.setAlwaysOnTop(true);
		
		throwable = pThrowable;
		
		initComponents();
	}
	
	/**
	 * Initializes the components.
	 */
	private void initComponents()
	{
		try
		{
			// The system look and feel is set for the whole process before any component is
			// created; a failure is ignored and the current look and feel stays.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch (Exception ex) {}
			
		JVxIcon icon = new JVxIcon(JVxUtil.getImage("/jvx/rad/genui/images/32x32/error.png"));

		JTextArea messageArea = new JTextArea();
		// The fixed 70-pixel height keeps a short message area, while word-wrapped lines avoid
		// horizontal scrolling for long messages.
		messageArea.setMinimumSize(new Dimension(0, 70));
		messageArea.setPreferredSize(new Dimension(470, 70));
		messageArea.setWrapStyleWord(true);
		messageArea.setLineWrap(true);
		messageArea.setEditable(false);
		messageArea.setText(throwable.getMessage());
		
		messageScrollPane = new JVxScrollPane(messageArea, JVxScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JVxScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		okButton = new JButton();
		okButton.addActionListener(new DialogCloseListener(this));
		okButton.setText("OK");
		
		detailsButton = new JToggleButton();
		detailsButton.addActionListener(new DetailsToggleListener(this));
		detailsButton.setText("Details");
		
		JVxFormLayout detailsLayout = new JVxFormLayout();
		detailsLayout.setMargins(new Insets(2, 2, 2, 2));
		
		detailsPanel = new JPanel();
		detailsPanel.setBorder(BorderFactory.createTitledBorder("Details"));
		detailsPanel.setLayout(detailsLayout);
		
		JTextArea detailsArea = new JTextArea();
		detailsArea.setWrapStyleWord(true);
		detailsArea.setEditable(false);
		// The details area does not wrap lines, so long dump lines stay intact and scroll
		// horizontally.
		detailsArea.setText(ExceptionUtil.dump(throwable, true));
		
		JVxScrollPane detailsScroll = new JVxScrollPane(detailsArea, JVxScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JVxScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		detailsScroll.setPreferredSize(new Dimension(400, 300));
		
		detailsPanel.add(detailsScroll, 
				new JVxFormLayout.Constraint(detailsLayout.getTopMarginAnchor(), detailsLayout.getLeftMarginAnchor(), 
						detailsLayout.getBottomMarginAnchor(), detailsLayout.getRightMarginAnchor()));
		
		mainLayout = new JVxFormLayout();
		mainLayout.setVerticalAlignment(SwingConstants.CENTER);
		mainLayout.setMargins(new Insets(7, 7, 7, 7));
		
		setLayout(mainLayout);
		getRootPane().setDefaultButton(okButton);
		
		add(icon);
		// The message area starts 5 pixels right of the icon; its bottom anchor is set only after
		// the OK button exists.
		add(messageScrollPane, 
				new JVxFormLayout.Constraint(mainLayout.getTopMarginAnchor(), 
						new JVxFormLayout.Anchor(mainLayout.getConstraint(icon).getRightAnchor(), 5), 
						null, mainLayout.getRightMarginAnchor()));

		add(okButton, new JVxFormLayout.Constraint(null, null, mainLayout.getBottomMarginAnchor(), mainLayout.getRightMarginAnchor()));
		// The details button sits 5 pixels left of the OK button on the bottom row.
		add(detailsButton, new JVxFormLayout.Constraint(null, null, mainLayout.getBottomMarginAnchor(), 
				new JVxFormLayout.Anchor(mainLayout.getConstraint(okButton).getLeftAnchor(), -5)));
		// The details panel gets no top anchor here; updateDetailsVisibility sets one when the
		// panel is shown.
		add(detailsPanel, new JVxFormLayout.Constraint(null, mainLayout.getLeftMarginAnchor(), mainLayout.getBottomMarginAnchor(), mainLayout.getRightMarginAnchor()));

		// The panel starts hidden, so the first pack sizes the dialog without it.
		detailsPanel.setVisible(false);
		
		mainLayout.getConstraint(messageScrollPane).setBottomAnchor(new JVxFormLayout.Anchor(mainLayout.getConstraint(okButton).getTopAnchor(), -7));
		
		setTitle("Error");
		setModal(true);
		((JFrame)getOwner()).setIconImage( JVxUtil.getImage("/com/obnodor/visionx/images/visionx_icon_32x32.png") );
		
		// pack runs before setLocationRelativeTo(null) so that centering on the screen uses the
		// final size.
		pack();
		
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		((JFrame)getOwner()).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Because the dialog is modal, this call blocks until it is closed, and only then is the
		// owner frame disposed.
		setVisible(true);
		((JFrame)getOwner()).dispose();		
	}

	/**
	 * Updates the anchors depending on the visibility of the details panel.
	 */
	final void updateDetailsVisibility()
	{
		JVxFormLayout.Constraint oKButtonViewCons = mainLayout.getConstraint(okButton);
		
		if (detailsPanel.isVisible())
		{
			// With the bottom anchor cleared, the message area keeps its preferred height instead
			// of stretching.
			mainLayout.getConstraint(messageScrollPane).setBottomAnchor(null);
		
			// The OK button moves to 7 pixels below the message area, and its bottom is released.
			oKButtonViewCons.setTopAnchor(new JVxFormLayout.Anchor(mainLayout.getConstraint(messageScrollPane).getBottomAnchor(), 7));
			oKButtonViewCons.setBottomAnchor(null);
			
			// The details panel starts 5 pixels below the OK button and, still pinned to the
			// bottom margin, fills the remaining height.
			mainLayout.getConstraint(detailsPanel).setTopAnchor(new JVxFormLayout.Anchor(mainLayout.getConstraint(okButton).getBottomAnchor(), 5));
		}
		else
		{
			// Hidden details restore the initial layout: OK at the bottom margin and the message
			// area ending 7 pixels above it.
			oKButtonViewCons.setBottomAnchor(mainLayout.getBottomMarginAnchor());
			oKButtonViewCons.setTopAnchor(null);
			
			mainLayout.getConstraint(messageScrollPane).setBottomAnchor(new JVxFormLayout.Anchor(oKButtonViewCons.getTopAnchor(), -7));
		}
			
		JVxFormLayout.Constraint dToggleViewCons = mainLayout.getConstraint(detailsButton);
		// The details button copies the OK button's anchors so both stay on one row in either
		// state.
		dToggleViewCons.setTopAnchor(oKButtonViewCons.getTopAnchor());
		dToggleViewCons.setBottomAnchor(oKButtonViewCons.getBottomAnchor());
	}

}
