/*
 * Adds export and import items to a menu, and both go through transfer. transfer asks for a file,
 * then writes the cbsw preferences subtree to it or reads preferences back from it. Cancelling the
 * dialog does nothing, and any failure is shown in a dialog instead of being thrown.
 */
package cbsw.gui;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Export and import of the user's preferences under /cbsw as XML. */
public class GuiPreferences {
	public static void addMenuItems(JMenu jm) {
		JMenuItem jmi = new JMenuItem("Export preferences...");
		jmi.addActionListener((e) -> transfer(true));
		jm.add(jmi);

		jmi = new JMenuItem("Import preferences...");
		jmi.addActionListener((e) -> transfer(false));
		jm.add(jmi);
	}

	static void transfer(boolean export) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Preferences (XML)", "xml"));
		// Save dialog for export, open dialog for import; the filter only limits what is listed
		// and adds no extension.
		int returnValue = export ? fc.showSaveDialog(null) : fc.showOpenDialog(null);
		if (returnValue != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		try {
			if (export) {
				try (OutputStream os = Files.newOutputStream(f.toPath())) {
					Preferences.userRoot().node("cbsw").exportSubtree(os);
				}
			}
			else {
				try (InputStream is = Files.newInputStream(f.toPath())) {
					Preferences.importPreferences(is);
				}
			}
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.toString(), "Preferences", JOptionPane.ERROR_MESSAGE);
		}
	}
}
