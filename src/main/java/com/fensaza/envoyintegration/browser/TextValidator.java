/*
 * Keeps a text field's content to letters, digits and the delimiter, starting with a letter.
 * keyTyped drops disallowed keystrokes, and keyReleased re-filters the whole text to catch
 * anything keyTyped did not block. Focus handling uses mPrev: focusGained saves and selects the
 * text, and focusLost puts it back if the field was left empty.
 */
package com.fensaza.envoyintegration.browser;

import com.treestar.lib.gui.text.FJTextField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class TextValidator extends KeyAdapter implements FocusListener {

	private String mPrev = "";
	
	@Override
	public void keyTyped(KeyEvent e)
	{
		char c = e.getKeyChar(); 
		if((!Character.isLetterOrDigit(c)) && (c != mUserDelimiter) && !e.isActionKey()) {
	    	e.consume();
	    }
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		if (!e.isActionKey()) {
			FJTextField field = (FJTextField)e.getSource();
			String text = field.getText();
			if (text.isEmpty()) {
				return;
			}
			String result="";
			for(int i = 0; i < text.length(); i++)
			{
			    char c = text.charAt(i);
			    if(Character.isLetterOrDigit(c) || c== mUserDelimiter)
			    {
			    	result += c;
			    }
			}
			
			// Leading non-letters are stripped, so "9_ab1" becomes "ab1" and text with no letters
			// ends up empty.
			while (!result.isEmpty() && !Character.isLetter(result.charAt(0))) {
				result = result.substring(1);
			}
			// The text is written back only when filtering changed it.
			if (!result.equals(text)) {
				field.setText(result);
			}
		}
		
	}
	private char mUserDelimiter = '_';
	
	@Override
	public void focusGained(FocusEvent e)
	{
		JTextField field = (JTextField)e.getSource();
		mPrev  = field.getText();
		field.setSelectionStart(0);
		field.setSelectionEnd( mPrev.length());
	}
	
	@Override
	public void focusLost(FocusEvent e)
	{
		JTextField field = (JTextField)e.getSource();
		String text = field.getText();
		if (text.isEmpty()) {
			// If mPrev was itself empty, the field stays empty.
			field.setText(mPrev);
		}
	}	
}
