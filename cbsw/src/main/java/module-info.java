/**
 * Exports the cbsw package, which holds TapBuilder, and declares no dependencies.
 */
module cbsw {
	exports cbsw;
}
