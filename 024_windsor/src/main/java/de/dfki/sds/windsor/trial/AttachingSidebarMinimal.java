/*
 * Shows a small non-focusable frame that docks beside whichever window has the focus, labelled
 * with that window's process name and showing its title. A background thread polls Windsor for the
 * foreground window and passes each result to the Swing event thread. There, Sider repositions
 * itself on the right or left of the window, depending on screen space.
 */
package de.dfki.sds.windsor.trial;

import de.dfki.sds.windsor.DesktopWindow;
import de.dfki.sds.windsor.Windsor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class AttachingSidebarMinimal {
	
	private Sider sider = new Sider();
	
	private static final String LOREM = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec fermentum "
			+ "mauris id dolor efficitur, vitae accumsan leo pulvinar. Cras venenatis, erat eget ullamcorper "
			+ "condimentum, purus enim posuere justo, ac ullamcorper nisl purus et elit. Sed tristique cursus erat, "
			+ "ac bibendum risus finibus viverra. Nullam tempus arcu eget velit feugiat sodales. Cras nisl eros, "
			+ "maximus sed nisl ultricies, pharetra viverra sem. Morbi non congue ipsum. Nullam felis nisi, "
			+ "mattis nec neque et, pellentesque aliquet metus. Aenean eget urna feugiat, interdum enim id, "
			+ "volutpat neque. Vivamus iaculis nibh sed lacus egestas placerat. ";
	
	public AttachingSidebarMinimal() {
		
		// Polls every 20 ms; the loop ends only if the thread is interrupted while it sleeps.
		Thread t = new Thread(()->{
			while(true) {
				observationTick();
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					break;
				}
			}
		});
		t.start();
		
	}
	
	private void observationTick() {
		DesktopWindow window = Windsor.getForegroundWindow();
		// Windows belonging to this process are ignored, so the sidebar never docks to itself.
		if(window != null && window.getPid() != ProcessHandle.current().pid()) {
			// The update runs on the event dispatch thread, because Swing components must not be
			// changed from the polling thread.
			SwingUtilities.invokeLater(() -> sider.update(window));
		}
	}
	
	public static void main(String[] args) {
		new AttachingSidebarMinimal();
	}
	
	class Sider extends JFrame{
		
		private JLabel label;
		private JTextArea text;
		/**
		 * Remembers the last side chosen, so the sidebar stays on that side until it no longer
		 * fits there.
		 */
		private boolean right = true;
		
		public Sider() {
			super("Sider");
			
			Container cp = this.getContentPane();
			cp.setLayout(new BorderLayout());
			label = new JLabel("           ");
			cp.add(label, BorderLayout.NORTH);
			text = new JTextArea();
			cp.add(text, BorderLayout.CENTER);
			
			this.setSize(150, 500);
			// never takes the focus from the window it docks to
			this.setFocusableWindowState(false);
			
			label.setBorder(new EmptyBorder(4, 8, 4, 8));
			text.setText(LOREM);
			text.setBorder(new EmptyBorder(4, 8, 4, 8));
			text.setWrapStyleWord(true);
			text.setLineWrap(true);
			
		}
		
		public void update(DesktopWindow window) {
			// Without a process name or bounds there is nothing to dock to, so the frame is
			// hidden.
			if(window == null || window.getProcessName() == null || window.getRect() == null) {
				setVisible(false);
				return;
			}
			
			label.setText(window.getProcessName());
			text.setText(window.getTitle() == null ? LOREM : window.getTitle());
			int border = 0;
			Rectangle rect = window.getRect();
			Dimension totalScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int y = rect.y - border;
			int left_x = rect.x - border - this.getWidth();
			int right_x = rect.x + rect.width + border;
			int x = right ? right_x : left_x;
			// Example with a 1920-pixel screen and the 150-pixel width: a window at x=1700 with
			// width 200 gives right_x=1900, which overflows, and left_x=1550, so the second check
			// flips to the left. A later window at x=0 with width 800 then gives left_x=-150, so
			// the first check flips back to the right at x=800.
			if(x < 0 && right_x + this.getWidth() < totalScreenSize.width){
				//flip to the right
				right = true;
				x = right_x;
			}
			if(x + this.getWidth() >= totalScreenSize.width && left_x >= 0){
				//flip to the left
				right = false;
				x = left_x;
			}
			setLocation(x, y);
			super.setVisible(true);
		}
		
	}
}
