/**
 * Exports cbsw.gui and passes java.desktop and java.prefs on to its readers.
 */
module cbsw.gui {
	requires transitive java.desktop;
	requires transitive java.prefs;
	exports cbsw.gui;
}
