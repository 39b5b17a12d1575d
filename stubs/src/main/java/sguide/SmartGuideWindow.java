// Stand-in for the install wizard's window (sguide.SmartGuideWindow), which cannot be had.
// The exits find it in their objects under "sg-smartguide", read and set its entry fields by
// name and walk up from it to its Frame.
package sguide;

import java.awt.Container;
import java.util.Hashtable;

public class SmartGuideWindow extends Container implements SmartGuideInterface
{
    private Hashtable elements = new Hashtable();

    public XElement elementWithName(String name)
    {
        XElement element = (XElement) elements.get(name);
        if (element == null)
        {
            element = new XElement();
            elements.put(name, element);
        }
        return element;
    }
}
