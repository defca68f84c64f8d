/**
 * Declares this module's dependencies on cbsw, desktop, preferences and XML binding modules and
 * exports its package.
 */
module cbsw.adept.xilinx {
    requires cbsw;
    requires cbsw.adept;
    requires cbsw.gui;
    requires java.prefs;
    requires java.desktop;
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.activation;
    exports cbsw.adept.xilinx;
}
