// Stand-in for the engine's application information (a host program that no registry serves);
// the module reads none of it.
package com.uzmap.pkg.uzcore.uzmodule;

public class AppInfo {
}
