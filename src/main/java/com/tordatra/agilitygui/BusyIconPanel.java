/*
 * Draws a 270-degree arc that turns by 30 degrees every 60 ms while its Swing timer runs, and
 * draws nothing otherwise. Start and stop repaint at once, so the change shows without waiting for
 * a tick.
 */
package com.tordatra.agilitygui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A small panel that draws its own busy animation, a turning arc, while animated.
 */
public class BusyIconPanel extends JPanel {

	private final Timer timer;
	private int angle = 0;

	public BusyIconPanel() {
		setOpaque(false);
		setPreferredSize(new Dimension(16, 16));
		timer = new Timer(60, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Twelve steps of 30 degrees make a full turn, about 720 ms.
				angle = (angle + 30) % 360;
				repaint();
			}
		});
	}

	public void startAnimation() {
		timer.start();
		repaint();
	}

	public void stopAnimation() {
		timer.stop();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The timer's state doubles as the visibility flag, so a stopped panel shows only its
		// transparent background.
		if (!timer.isRunning()) {
			return;
		}
		// Drawing on a copy keeps the antialiasing hint and the stroke out of the Graphics that
		// Swing goes on using for other components.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(2.5f));
		g2.setColor(getForeground());
		// At the preferred 16x16 size this gives a 12-pixel arc with a 2-pixel margin for the
		// 2.5-pixel stroke.
		int size = Math.min(getWidth(), getHeight()) - 4;
		// Java2D measures angles counterclockwise, so negating the growing angle makes the arc
		// turn clockwise.
		g2.drawArc((getWidth() - size) / 2, (getHeight() - size) / 2, size, size, -angle, 270);
		g2.dispose();
	}
}
