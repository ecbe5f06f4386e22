/*
 * One labelled, single-line text field for an email setting (to, cc, bcc, from, subject or host),
 * made only through the static factories. Its text starts as the stored default for its
 * MailFieldType, and saveInput writes the current text back as that default. attachListener lets
 * Enter in the field press a send button.
 */
package com.jallavan.gemini.client;

import com.jallavan.client.ui.LeftJLabel;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.MailFieldType;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.Document;

class MailFieldComponent extends JPanel
{
	private final MailFieldType type;
	private       LeftTextField input;
	
	public static MailFieldComponent createToComponent()
	{
		return new MailFieldComponent(MailFieldType.TO);
	}
	
	public static MailFieldComponent createCcComponent()
	{
		return new MailFieldComponent(MailFieldType.CC);
	}

	public static MailFieldComponent createBccComponent()
	{
		return new MailFieldComponent(MailFieldType.BCC);
	}
	
	public static MailFieldComponent createFromComponent()
	{
		return new MailFieldComponent(MailFieldType.FROM);
	}
	
	public static MailFieldComponent createSubjectComponent()
	{
		return new MailFieldComponent(MailFieldType.SUBJECT);
	}
	
	public static MailFieldComponent createHostComponent()
	{
		return new MailFieldComponent(MailFieldType.HOST);
	}
	
	public MailFieldType getType()
	{
		return this.type;
	}
	
	public String getInput()
	{
		return this.input.getText();
	}
	
	public void saveInput() throws FileIOException
	{
		GPreferences.setResultsEmailDefault(this.type, this.input.getText());
	}
	
	/**
	 * A failed read leaves the field empty instead of passing on FileIOException, so construction
	 * does not fail on preferences.
	 */
	public void resetInput()
	{
		String def = "";
		
		try 
		{
			def = GPreferences.getResultsEmailDefault(this.type);
		}
		catch (final FileIOException e)
		{
			def = "";
		}
		
		this.input.setText(def);
	}
	
	public void clearInput()
	{
		this.input.setText("");
	}
	
	public void attachListener(final JButton sendButton)
	{
		// Both '\n' and '\r' count as Enter; doClick fires the button's action listeners as a real
		// press would.
		this.input.addKeyListener(new KeyAdapter(){
				public final void keyTyped(final KeyEvent e)
				{
					final int typed = e.getKeyChar();
					
					// If enter is hit...
					if (typed == '\n' || typed == '\r') sendButton.doClick();
				}
			}
		);
	}
	
	public Document getDocument()
	{
		return this.input.getDocument();
	}
	
	private MailFieldComponent(final MailFieldType t)
	{
		// The text field must exist before the layout below uses it, and type is set before
		// resetInput reads it.
		this.initFields();
		
		this.type = t;
		this.setAlignmentX(LEFT_ALIGNMENT);
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Caps the height at the preferred height so the horizontal BoxLayout widens the field but
		// does not stretch it vertically.
		this.input.setMaximumSize(new Dimension(this.input.getMaximumSize().width, this.input.getPreferredSize().height));
		this.add(new LeftJLabel(this.type.getLabel()));
		this.add(this.input);
		this.add(Box.createHorizontalGlue());
		this.add(Box.createRigidArea(new Dimension(4,1)));
		this.resetInput();
	}

	private final void initFields()
	{
		this.input = new LeftTextField(20);
	}
}
