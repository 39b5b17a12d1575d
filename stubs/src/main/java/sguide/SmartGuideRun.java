// Stand-in for the install wizard's run of its exits: fills an XVariableSet, then calls each
// exit's go() with it and the wizard window (objects key "sg-smartguide"), printing what it returns.
// Arguments, in order:  -name=value  sets a wizard variable;  ?name  prints a window field;
// any other argument names an exit class, followed by its argument string (optional for the last).
package sguide;

import java.util.Hashtable;

public class SmartGuideRun
{
    public static void main(String[] args) throws Exception
    {
        XVariableSet variables = new XVariableSet();
        SmartGuideWindow window = new SmartGuideWindow();
        Hashtable objects = new Hashtable();
        objects.put("sg-smartguide", window);
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                int eq = args[i].indexOf('=');
                variables.addOrReplaceVariable(args[i].substring(1, eq), args[i].substring(eq + 1));
            }
            else if (args[i].startsWith("?"))
            {
                String name = args[i].substring(1);
                System.out.println("field " + name + " = " + window.elementWithName(name).getCurrentValue());
            }
            else
            {
                String exitName = args[i];
                String arguments = i + 1 < args.length ? args[++i] : "";
                SmartGuideExit exit = (SmartGuideExit) Class.forName(exitName).newInstance();
                System.out.println(exitName + " returned: " + exit.go(variables, objects, arguments));
            }
        }
    }
}
