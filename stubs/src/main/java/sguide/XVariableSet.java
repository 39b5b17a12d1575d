// Stand-in for the install wizard's variable set (sguide.XVariableSet), which cannot be had.
// Holds the wizard's variables by name; an unknown variable reads as an empty string.
package sguide;

import java.util.Hashtable;

public class XVariableSet
{
    private Hashtable values = new Hashtable();

    public String variableValue(String name)
    {
        String value = (String) values.get(name);
        return value == null ? "" : value;
    }

    public void addOrReplaceVariable(String name, String value)
    {
        values.put(name, value == null ? "" : value);
    }
}
