// Stand-in for an entry field of the install wizard (sguide.XElement), which cannot be had.
package sguide;

public class XElement
{
    private String currentValue = "";

    public String getCurrentValue()
    {
        return currentValue;
    }

    public void setCurrentValue(String value)
    {
        currentValue = value;
    }
}
