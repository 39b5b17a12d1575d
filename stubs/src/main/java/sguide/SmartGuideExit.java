// Stand-in for the install wizard's exit interface (sguide.SmartGuideExit), which cannot be had.
// The wizard calls go() on each exit with its variables, its objects and the exit's argument string.
package sguide;

import java.util.Hashtable;

public interface SmartGuideExit
{
    String go(XVariableSet variables, Hashtable objects, String arguments);
}
