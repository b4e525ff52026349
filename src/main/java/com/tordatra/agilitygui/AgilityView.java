/*
 * Main frame view: builds a MainFrame at construction and passes the application's shutdown
 * preparation on to it.
 */
package com.tordatra.agilitygui;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The application's main frame.
 */
public class AgilityView extends FrameView {
	
	public AgilityView(SingleFrameApplication app) {
		super(app);
		setFrame( new MainFrame(this) );
	}
	
	public void prepareForApplicationShutdown() {
		((MainFrame)getFrame()).prepareForApplicationShutdown();
	}
	
}
