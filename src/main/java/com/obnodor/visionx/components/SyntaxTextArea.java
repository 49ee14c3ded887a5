package com.obnodor.visionx.components;

import com.obnodor.util.type.CommonUtil;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextAreaUI;

/**
 * Textarea for syntax highlighting. It extends the original {@link RSyntaxTextArea}, clears the shared
 * keymaps and actions before the UI is updated and keeps the caret position when the text is set.
 */
public class SyntaxTextArea extends RSyntaxTextArea
{

	/**
	 * Creates a new instance of <code>SyntaxTextArea</code> with no content.
	 */
    public SyntaxTextArea()
    {
        super();    	
    }
    
    /**
     * Creates a new instance of <code>SyntaxTextArea</code> with the given text area size.
     * 
     * @param rows number of rows of the text area
     * @param cols number of columns of the text area
     */
    public SyntaxTextArea(int rows, int cols)
    {
        super(rows, cols);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
    	// The static keymap and UIManager maps are cleared before each UI update so that the new
    	// UI rebuilds them instead of reusing shared ones.
    	clearKeymapsAndActions();
    	
    	super.updateUI();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setRTextAreaUI(RTextAreaUI ui)
    {
    	clearKeymapsAndActions();
    	
    	super.setRTextAreaUI(ui);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setText(String text)
    {
    	// If the text is unchanged, nothing is done, which keeps the caret and scroll position and
    	// avoids extra document events.
    	if (!CommonUtil.equals(getText(), text))
    	{
	        int oldCaretPosition = getCaret().getDot();
	        super.setText(text);
	        try
	        {
	            // getLineOfOffset is used only to check the old offset; it throws if the offset
	            // lies outside the new text, and the caret then goes to 0.
	            getLineOfOffset(oldCaretPosition);
	            getCaret().setDot(oldCaretPosition);
	        }
	        catch (BadLocationException e)
	        {
	            getCaret().setDot(0);
	        }
	        
	        // This keeps the current viewport after replacing the text.
	        scrollRectToVisible(getVisibleRect());
    	}
    }

    /**
     * Removes all keymaps and clear actions.
     */
    private void clearKeymapsAndActions()
    {
    	// These are global removals, so they affect every text area sharing these keys.
    	JTextComponent.removeKeymap("RTextAreaKeymap");
    	UIManager.put("RSyntaxTextAreaUI.actionMap", null);
    	UIManager.put("RSyntaxTextAreaUI.inputMap", null);
    	UIManager.put("RTextAreaUI.actionMap", null);
    	UIManager.put("RTextAreaUI.inputMap", null);
    }
   
}
