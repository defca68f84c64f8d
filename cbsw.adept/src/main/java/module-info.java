/**
 * Exports cbsw.adept, and its readers also read cbsw.
 */
module cbsw.adept {
	requires transitive cbsw;
	requires java.desktop;
	exports cbsw.adept;
}
