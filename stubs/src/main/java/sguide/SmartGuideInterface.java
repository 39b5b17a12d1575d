// Stand-in for the install wizard's page interface (sguide.SmartGuideInterface), which cannot be had.
// Gives the entry field of the given name, or null.
package sguide;

public interface SmartGuideInterface
{
    XElement elementWithName(String name);
}
