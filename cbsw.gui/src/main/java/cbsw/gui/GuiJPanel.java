package cbsw.gui;

import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/** A panel that keeps its preferences node and key prefix. */
public class GuiJPanel extends JPanel {
	protected Preferences prefs;
	protected String prefix;

	public GuiJPanel(Preferences prefs, String prefix) {
		this.prefs = prefs;
		this.prefix = prefix;
	}

	/* A frame holding the panel, with an empty menu bar */
	public static JFrame makeFrame(JPanel panel, String title) {
		JFrame jf = new JFrame(title);
		jf.setContentPane(panel);
		// An empty menu bar is set so callers can add menus to getJMenuBar() without a null check.
		jf.setJMenuBar(new JMenuBar());
		return jf;
	}
}
