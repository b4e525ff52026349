package com.tordatra.agilitygui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Routes every kind of document change to a single update method.
 */
public abstract class DocChangeListener implements DocumentListener {
	
	public abstract void update(DocumentEvent evt);
	/**
	 * These are final so that all three event kinds always go through update().
	 */
	public final void changedUpdate(DocumentEvent evt) { update(evt); }
	public final void insertUpdate (DocumentEvent evt) { update(evt); }
	public final void removeUpdate (DocumentEvent evt) { update(evt); }
	
}
