package com.ibm.fsm.javagen;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMCondition;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FSMProject;
import com.ibm.fsm.datamodel.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * Class UserFile is responsible for generating the interface
 * which the user of the FSM MUST implement.
 * Specifically, all action and condition evaluation methods
 * are declared for the user.
 *
 */
class UserFile implements CodeGenConstants {
    FSMProject     project;
    PrintStream    out;
    Indent indent = new Indent();
    CodeGenUtilities util;
    
/**
 * Constructor for UserFile.
 *
 * @param p FSMProject
 */
public UserFile(FSMProject p) {
    project = p;
}

/**
 * Generate the code using the FSM configuration information
 * associated with this object (the parsed FSM project file).
 **/
public void GenerateCode() {
    Enumeration myEnum;
    String classNameString;

    Indent indent = new Indent();
       
    classNameString = project.GetName()+"FSMUser";

    try {
	out = new PrintStream(new FileOutputStream(classNameString + ".java"));
    } catch (IOException e) {
	Log.ErrorMessage("UserFile constructor file error: "+e);
	return;
    }

    util = new CodeGenUtilities(out, indent);
    
    // Write the comment at the top of the file
    
    out.println(" // This file is 100% machine generated.  ** Do Not Edit! ");
    out.println("");           
    out.println("package "+project.GetPackageName()+";");
    out.println("");
       
    out.println("import com.ibm.etill.framework.payapi.ETillAbortOperation;");  

    // Print the project imports, skipping the one already written

    Enumeration enm = project.GetImportEnumeration();
    while(enm.hasMoreElements()){
       String  val = (String)enm.nextElement();
       if (!val.equals("com.ibm.etill.framework.payapi.ETillAbortOperation")) {
            out.println("import "+val+";");
       }
    }
    
    // Declare the FSMUser interface
    
    out.println("");
    
    StringBuffer sb1 = new StringBuffer("");

    sb1.append("/***********************************************************************************");
    indent.Increment();
    indent.Increment();
    sb1.append("\n");
    sb1.append(indent.toString());
    sb1.append("This interface defines all the action and condition-evaluation");
    sb1.append("\n");
    sb1.append(indent.toString());
    sb1.append("methods associated with the ");
    sb1.append(project.GetName()+" FSM Project.");
    sb1.append("\n");
    sb1.append(indent.toString());
    sb1.append("This interface must be implemented by one class, the user of this FSM.\n");
    indent.Decrement();
    indent.Decrement();
    sb1.append(" ***********************************************************************************/");
    out.println(sb1);

    util.println("public interface "+classNameString);
    util.println("{");
    indent.Increment();
    util.println("public Integer performAction (int action) throws ETillAbortOperation;");
    out.println("");
    out.println("  /**********************************************************************************");
    out.println("    All CONDITION EVALUATING METHODS return a boolean and take no parameters.");  
    out.println("   *********************************************************************************/");
    
    // Iterate over the conditions and declare a method for each condition

    myEnum = project.GetConditionEnumeration(); 

    while(myEnum.hasMoreElements()){
       FMItem condition = (FMCondition) myEnum.nextElement();
       util.println("public boolean "+condition.GetCodeFragment()+"();");

	}   

    out.println("\n");
    out.println("  /**********************************************************************************");
    out.println("    All ACTION METHODS return an Integer and take no parameters.");                  
    out.println("   *********************************************************************************/");

    myEnum = project.GetActionEnumeration(); 

    while(myEnum.hasMoreElements()){
        FMItem action = (FMAction) myEnum.nextElement();

        util.println("public Integer "+action.GetCodeFragment()+"() throws ETillAbortOperation;");

    }

    util.println("");

    indent.Decrement();
    util.println("}");
    util.println("");
    }
}
