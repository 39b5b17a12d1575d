package com.ibm.fsm.javagen;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMCell;
import com.ibm.fsm.datamodel.FMCondValue;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMMatrix;
import com.ibm.fsm.datamodel.FMRow;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;
import com.ibm.fsm.datamodel.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Class FSMFile is responsible for generating the code that
 * uses the Framework FSM class.
 *
 */
public class FSMFile implements CodeGenConstants {
    FSMProject     project;
    String         projectName;
    PrintStream    out;
    CodeGenUtilities util;
    Indent indent = new Indent();

/**
 * Constructor for FSMFile.java
 *
 * @param fsmProject FSMProject
 */
public FSMFile(FSMProject fsmProject) {
    project     = fsmProject;
    projectName = project.GetName();
}

/**********************************************************************
 * Method GenerateCode is the entry point to generate one FSM subclass
 * for each matrix of the project.
 **********************************************************************
 */
public void GenerateCode() {
    Enumeration e;

    e = project.GetMatrixEnumeration();
    while (e.hasMoreElements()) {

        FMMatrix matrix = (FMMatrix) e.nextElement();
        String className = matrix.GetName() + "FSM";

        try {
            out    = new PrintStream(new FileOutputStream(className + ".java"));
        } catch (IOException ex) {
            Log.ErrorMessage("FSMFile: " + ex);
            continue;
        }

        util = new CodeGenUtilities(out, indent);

        out.println("/***********************************************************************************");
        out.println(" // This file is 100% machine generated.  ** Do Not Edit! ");
        out.println(" ***********************************************************************************/");
        out.println("");           

        out.println("package "+project.GetPackageName()+";");
        out.println("");
        out.println("import com.ibm.etill.framework.supervisor.FSM;");
        out.println("import com.ibm.etill.framework.payapi.ETillAbortOperation;");

        // Print the project imports, skipping the ones already written

        Enumeration enm1 = project.GetImportEnumeration();
        while(enm1.hasMoreElements()){
            String val1 = (String)enm1.nextElement();
            if (!val1.equals("com.ibm.etill.framework.supervisor.FSM")
                    && !val1.equals("com.ibm.etill.framework.payapi.ETillAbortOperation")) {
                out.println("import "+val1+";");
            }
        }
        out.println("");        

        StringBuffer sb = new StringBuffer("");

        sb.append("/***********************************************************************************");
        indent.Increment();
        indent.Increment();
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("This derived FSM class defines the state machine logic");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("as represented in the FSM project (.prj) file.");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("The project file is created by FSMEdit.");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("FSMEdit can be used to generate an html representation");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("of this state machine matrix from the project file.");
        sb.append("\n");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("This class extends the Framework's FSM class.");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("When the base class method processEvent() is called,");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("the following logic is invoked:");
        sb.append("\n");
        sb.append(indent.toString());        
        sb.append("        row = determineInputRow(input)");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("        state = currentState");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("        currentState = (matrix [row] [state]).getNextState");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("        action = (matrix [row] [state]).getAction");
        sb.append("\n");
        sb.append(indent.toString());
        sb.append("        And last, the FSMUser class' action method is called.");
        sb.append("\n");
        indent.Decrement();
        indent.Decrement();
        sb.append(" ***********************************************************************************/");
        out.println(sb);

        util.println("public class "+className+" extends FSM implements "+projectName+
            "FSMConstants")    ;
        util.println("{\n");
        indent.Increment();

        // Declare an instance variable for the User

        util.println("private "+projectName+"FSMUser theUser;");      
        util.println("");

        // Generate the constructor

        util.println("public "+className+" ("+projectName+"FSMUser fsmUser, int state)");
        util.println("{");
        indent.Increment();
        FMState stel = (FMState) matrix.GetStateEnumeration().nextElement();
        util.println("myState.setState(state);");
        util.println("theUser = fsmUser;");
        indent.Decrement();
        util.println("}");

        GenerateDetermineInputRowMethod(matrix);
        GeneratePerformActionMethod(matrix);
        GenerateGetNextStateMethod(matrix);
        GenerateGetActionMethod(matrix);
        GenerateValidStateMethod(matrix);

        GenerateStateTable(matrix);
        GenerateMatrixDefinition(matrix);

        indent.Decrement();
        util.println("}");
    }
}

/**********************************************************************
 * Method GenerateProcessEventMethod is responsible for generating the
 * method that processes an input.  It performs the FSM's processEvent()
 * method. 
 **********************************************************************
 */
private void GenerateProcessEventMethod(FMMatrix matrix) {
    util.println("");
    util.println("public Integer processEvent (int input, FSMUser theUser) throws ETillAbortOperation");
    util.println("{");
    indent.Increment();
    util.println("int row = determineInputRow (input, theUser);");
    util.println("Integer returnToken = performAction (row, myState.getState(), theUser);");
    util.println("myState.setState (getNextState (row, myState.getState()));");
    util.println("return returnToken;");
    indent.Decrement();
    util.println("}");
}

/**********************************************************************
 * Method GenerateDetermineInputRowMethod is responsible for generating 
 * the method that maps an input to a row of the matrix.
 *
 * Rows with the same input share one case of the switch statement.
 * A row with condition value pairs becomes an "if" statement on the
 * user's condition methods; a following row of the same input is
 * chained to it with "else".  A row without conditions sets the row
 * number unconditionally.  Rows that can never be reached are reported.
 **********************************************************************
 */
private void GenerateDetermineInputRowMethod(FMMatrix matrix) {
    StringBuffer  sb             = new StringBuffer("");
    Enumeration   e,f;

    util.println("");
    util.println("protected int determineInputRow (int input)");    
    util.println("{");
    indent.Increment();
    util.println("int rowNumber = INVALID_INPUT;");
    util.println("switch (input)");    
    util.println("{");
    indent.Increment();

    // Iterate over the rows, one case per unique input

    String  currentInput = "";
    int     groupindex = 0;
    boolean inOrderedGroup = false;
    e = matrix.GetRowEnumeration();

    while (e.hasMoreElements()) {

        FMRow rel = (FMRow) e.nextElement();
        if (rel.GetInput()==null) continue;
   
        String iName        = rel.GetInput().GetName();
        String iDescription = rel.GetInput().GetDescription();

        if (iName==null) continue; // Skip rows without an input name

        if (!iName.equals(currentInput)) {

            // Close out the last input generation

            if (!currentInput.equals("")) {

                indent.Decrement();
                util.println("}");
                util.println("break;");
            }

            if (iDescription!=null) {
                util.println("//---------------------------------------------------------------");
                util.println(util.formatComment(iName,iDescription));
                util.println("//---------------------------------------------------------------");
            }

            util.println("case "+rel.GetInput().GetName()+":");
            util.println("{");
            indent.Increment();
        } else if (inOrderedGroup) {

            // The previous row of this input was conditional,
            // so this row continues the "if" chain.

            util.println("else");
        } else {

            // The previous row of this input had no condition,
            // so this row can never be reached.

            Log.ErrorMessage("WARNING! This FSM defines an unreachable row.");
            Log.ErrorMessage("One of the rows with input "+iName+" is unreachable.");
            Log.ErrorMessage("FSM rows are evaluated top to bottom.");
            Log.ErrorMessage("Rows with the same input value must be grouped together.");
            Log.ErrorMessage("Only one row per input value can have no condition.");
            Log.ErrorMessage("A row with no condition must be the last row with that input value.");
        }

        if (rel.HasCVPs()) {

            // This row DOES have CVPs
            inOrderedGroup = true;
		
            // Start the "if" statement conditional

            sb.setLength(0);
            sb.append(indent.toString());
            sb.append("if (");
            f = rel.GetCVPEnumeration();

            while (f.hasMoreElements()) {

                com.ibm.fsm.datamodel.FMCondValue cond =
                    (com.ibm.fsm.datamodel.FMCondValue) f.nextElement();
                com.ibm.fsm.datamodel.FMItem cItem = cond.GetCondition();

                if (cItem==null) continue;

                boolean bValue =  cond.GetValue();
                String cs      = cItem.GetCodeFragment();

                if (cs==null) {
                    System.out.println("JavaGen found condition without code fragment.");
                    continue;
                }

                if (!bValue) sb.append("!");
                sb.append("theUser."+cs+"()");

                if (f.hasMoreElements()) sb.append(" && \n"+indent.toString()+"    ");
            }
       
            sb.append(")");
            out.println(sb.toString());    
            util.println("{");
            indent.Increment();
            util.println("rowNumber = "+groupindex+";");
            groupindex++;
            indent.Decrement();
            util.println("}");

        } else {

            // This row does NOT have any CVPs.

            inOrderedGroup = false;

            if (iName.equals(currentInput)) {
                indent.Increment();
                util.println("rowNumber = "+groupindex+";");
                indent.Decrement();
            } else {
                util.println("rowNumber = "+groupindex+";");
            }
            groupindex++;
        }
        currentInput = new String(iName);
    }

    indent.Decrement();
    util.println("}");
    util.println("break;");
    indent.Decrement();
    util.println("}");
    util.println("return rowNumber;");
    indent.Decrement();
    util.println("}");
}

/**********************************************************************
 * Method GeneratePerformActionMethod is responsible for generating the
 * method that takes an action determined from the current matrix row 
 * and invokes the appropriate action method in the
 * user class. 
 *
 * This method contains one case per each entry in the actions list.
 **********************************************************************
 */
public void GeneratePerformActionMethod(FMMatrix matrix) {
    Enumeration e;

    out.println("\n");

    util.println("protected Integer performAction (int row, int state) throws ETillAbortOperation");
    util.println("{");
    indent.Increment();
    util.println("Integer result = null;");

    util.println("switch (fsmMatrix [row][stateTable[state]][0])");
    util.println("{");
    indent.Increment();

    e = project.GetActionEnumeration();
    while (e.hasMoreElements()) {

        FMAction action = (FMAction) e.nextElement();
        String actionName = action.GetName();
        if (actionName==null) {
            Log.ErrorMessage("Action name is null.  Generated code will not compile.");
            Log.ErrorMessage("Make sure every action in the project file has a name.");
        }
       
        String descString = action.GetDescription();
        if (descString!=null) {
            util.println("//---------------------------------------------------------------");
            util.println(util.formatComment(actionName,descString));
            util.println("//---------------------------------------------------------------");
        }
        
        util.println("case "+actionName+":");
        util.println("{");
        indent.Increment();
        String sb = action.GetCodeFragment();
        if (sb==null) {
            Log.ErrorMessage("Action code fragment is null.  Generated code will not compile.");
            Log.ErrorMessage("Make sure every action in the project file has a code fragment");
            Log.ErrorMessage("which contains the action method name without parens.");
        }
        util.println("result = theUser."+sb+"();");
        indent.Decrement();
        util.println("}");
        util.println("break;");
    }
    indent.Decrement();
    util.println("}");
    util.println("return result;");
    indent.Decrement();
    util.println("}");
}

/**********************************************************************
 * Method GenerateGetNextStateMethod is responsible for generating the
 * method that takes an the current matrix row  
 * and determines the next state from the matrix.The user class holds
 * the current state. 
 **********************************************************************
 */
public void GenerateGetNextStateMethod(FMMatrix matrix) {
    util.println("");
    util.println("protected int getNextState (int row, int state)");

    util.println("{");
    indent.Increment();
    util.println("int matrixState;");
    util.println("int nextState;");
    util.println("");
    util.println("matrixState = stateTable [state];");
    util.println("nextState = fsmMatrix [row] [matrixState] [1];");
    util.println("if (nextState == NO_STATE_CHANGE)");
    indent.Increment();
    util.println("nextState = state;");
    indent.Decrement();
    util.println("return nextState;");
    indent.Decrement();
    util.println("}");

}

/**********************************************************************
 * Method GenerateGetActionMethod is responsible for generating the
 * method that takes the current matrix row and current state and
 * retrieves the action from the matrix.
 **********************************************************************
 */
public void GenerateGetActionMethod(FMMatrix matrix) {
    util.println("");
    util.println("protected int getAction (int row, int state)");

    util.println("{");
    indent.Increment();
    util.println("int matrixState;");
    util.println("");
    util.println("matrixState = stateTable [state];");
    util.println("return fsmMatrix [row] [matrixState] [0];");
    indent.Decrement();
    util.println("}");
}

/**********************************************************************
 * Method GenerateValidStateMethod is responsible for generating the
 * method that determines if the state machine can process an input.  
 **********************************************************************
 */
public void GenerateValidStateMethod(FMMatrix matrix) {
    util.println("");
    util.println("public boolean validState (int input)");
    util.println("{");
    indent.Increment();
    util.println("int row = determineInputRow (input);");
    util.println("return (getAction (row, myState.getState()) != UNREACHABLE_STATE_ACTION);");
    indent.Decrement();
    util.println("}");
}

/**********************************************************************
 * Method GenerateStateTable is responsible for generating the
 * state table "enum"  
 ***********************************************************************
 */
public void GenerateStateTable(FMMatrix matrix) {

    // Now do the state machine state table
     
    StringBuffer sb = new StringBuffer("");
    Enumeration e;
       
    util.println("");
    util.println("private static int [] stateTable =");
    indent.Increment();
    sb.append("{");

    // Walk through all the states
    
    e = project.GetStateEnumeration();
    while (e.hasMoreElements()) {

         FMState st = (FMState)e.nextElement(); 
         sb.append(matrix.GetID(st));
         if (e.hasMoreElements()) sb.append(", ");
    }
  
    sb.append("};");
    util.println(sb.toString());

    indent.Decrement();

}

/**********************************************************************
 * Method GenerateMatrixDefinition is responsible for generating the
 * matrix array and its associated comments.  Cells missing from a
 * row are filled in with UNREACHABLE_STATE_ACTION entries.
 ***********************************************************************
 */
public void GenerateMatrixDefinition(FMMatrix matrix) {
    StringBuffer rowString = new StringBuffer("");
    Enumeration  e;
    Enumeration  f;
    int          columns;
    int          numberOfColumns = matrix.NumberOfStates();

    String       lineSeparator = System.getProperty("line.separator");

    util.println("");
    util.println("private static int [][][] fsmMatrix =");
    util.println("{");
    indent.Increment();

    // Displays the matrix rows

    for (e = matrix.GetRowEnumeration(); e.hasMoreElements();) {

        FMRow rel = (FMRow) e.nextElement();
        FMItem input;
        
        util.println("//---------------------------------------------------------------");
        
        input     = rel.GetInput();
        FMCondValue cond;
        String cvpString = null;

        if (input!=null) {
            if (input.GetName() != null)
                cvpString = "Input:"+input.GetName();
            
            // Now build the CVP comment
            
            f = rel.GetCVPEnumeration();
            while (f.hasMoreElements()) {
                cond = (FMCondValue) f.nextElement();
                if (cond==null) continue;
                FMItem cd = cond.GetCondition();
		
                if (cd!=null) {
                    String condName = cd.GetName();
                    if (condName != null) {
                        cvpString = cvpString + lineSeparator +"Condition:"+condName;
                        boolean cval = cond.GetValue();
                        cvpString = cvpString + " Value:"+cval;
                    }
                }
            }
        }

        util.println(util.formatComment(null,cvpString));
	 
        util.println("//---------------------------------------------------------------");

        util.println("{");
        indent.Increment();

        columns  = 0;

        for (f=rel.GetCellEnumeration(); f.hasMoreElements();) {

            FMCell cell = (FMCell) f.nextElement();
            int index = matrix.GetIndex(cell.GetState());

            while(columns<index) {
                // Generate "blank" cells for any gaps

                rowString.append(indent.toString());
                rowString.append("{");
                rowString.append("UNREACHABLE_STATE_ACTION, NO_STATE_CHANGE");
                rowString.append("}");
                columns++;
                if (columns<numberOfColumns) rowString.append(",");

                out.println(rowString.toString());
                rowString.setLength(0);
            }

            // Display the cell with values
            
            rowString.append(indent.toString());
            rowString.append("{");
            if (cell.GetAction()!=null) {
                rowString.append(cell.GetAction().GetName()+", ");
            } else {
                Log.ErrorMessage("JavaGen found cell without action definition.");
            }
            if (cell.GetNextState()!=null) {
                rowString.append(cell.GetNextState().GetName()+"}");
            } else {
                Log.ErrorMessage("JavaGen found cell without action definition.");
            }
            columns++;
            if (columns!=numberOfColumns) rowString.append(",");
            out.println(rowString.toString());
            rowString.setLength(0);
        }

        if (!f.hasMoreElements()) {
            while(columns<numberOfColumns) {
              // Generate "blank" cells for any gaps
              rowString.append(indent.toString());
              rowString.append("{");
              rowString.append("UNREACHABLE_STATE_ACTION,NO_STATE_CHANGE");
              rowString.append("}");
              columns++;
              if (columns<numberOfColumns) rowString.append(",");
              out.println(rowString.toString());
              rowString.setLength(0);
            }
        }
        rowString.setLength(0);
        indent.Decrement();

        if (e.hasMoreElements())       
            util.println("},");
        else
            util.println("}");
    }

    indent.Decrement();
    util.println("};");
}

String BuildHTMLMatrix(FMMatrix matrix) {
    Enumeration     e,f,g;

    e = matrix.GetStateEnumeration();
    while (e.hasMoreElements()) {
        FMState st = (FMState)e.nextElement();
        if (st==null) {
            System.out.println("State is null");
        }
        if (st.GetName()!=null) {
            out.println(st.GetName());
        }
    }

    f = matrix.GetRowEnumeration();
    while (f.hasMoreElements()) {
        System.out.println("Processing Rows");
        FMRow rel = (FMRow) f.nextElement();
        g = rel.GetCVPEnumeration();

        while (g.hasMoreElements()) {
            System.out.println("Processing CVPs");
            FMCondValue cond = (FMCondValue) g.nextElement();
            if (cond.GetCondition()!=null && cond.GetCondition().GetName()!=null) {
                out.println(cond.GetCondition().GetName());
            }
        }
    }
    return null;
}
};
