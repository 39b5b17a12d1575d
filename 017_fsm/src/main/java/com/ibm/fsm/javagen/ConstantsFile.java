/*
 * Generates a Java interface named after the project with the suffix FSMConstants, holding int
 * constants and name arrays for the project's states, inputs and actions. GenerateCode opens the
 * output file and writes the header, package and imports. It then calls the six section writers in
 * a fixed order inside the interface braces. Those writers share the stream out, the Indent and
 * the CodeGenUtilities helper, which GenerateCode creates first, so they rely on it having run.
 */
package com.ibm.fsm.javagen;

import com.ibm.fsm.datamodel.FMAction;
import com.ibm.fsm.datamodel.FMInput;
import com.ibm.fsm.datamodel.FMItem;
import com.ibm.fsm.datamodel.FMState;
import com.ibm.fsm.datamodel.FSMProject;
import com.ibm.fsm.datamodel.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

class ConstantsFile implements CodeGenConstants
{
  FSMProject project;
  String projectName;
  PrintStream out;
  /**
   * Shared with u, so Increment and Decrement here change the prefix u adds to every line.
   */
  Indent indent = new Indent();
  CodeGenUtilities u;

  public ConstantsFile(FSMProject project)
  {
    this.project = project;
    projectName = this.project.GetName();
  }

  public void GenerateCode()
  {
    try
    {
      // The file is written to the current working directory under the project name. If opening
      // fails, a log entry is made and nothing is written.
      out = new PrintStream(new FileOutputStream(projectName+"FSMConstants.java"));
    }
    catch(IOException e)
    {
      Log.ErrorMessage("ConstantsFile constructor file error: "+e);
      return;
    }

    u = new CodeGenUtilities(out, indent);
    out.println(FileHeader);
    out.println("");
    out.println("package "+project.GetPackageName()+";");
    out.println("");
    // PaymentAPIConstants is always imported. The loop below skips it if the project also lists
    // it, so it is not imported twice.
    out.println("import com.ibm.etill.framework.payapi.PaymentAPIConstants;");
    Enumeration e = project.GetImportEnumeration();
    while(e.hasMoreElements())
    {
      String text = (String)e.nextElement();
      if(text.equals("com.ibm.etill.framework.payapi.PaymentAPIConstants") == true)
        continue; // already imported above
      out.println("import "+text+";");
    }
    out.println("");

    u.println("public interface "+projectName+"FSMConstants");
    u.println("{");
    indent.Increment();

    GenerateStateDefinitions();
    GenerateStateDebugStrings();
    GenerateInputDefinitions();
    GenerateInputDebugStrings();
    GenerateActionDefinitions();
    GenerateActionDebugStrings();

    indent.Decrement();
    u.println("}");
  }

  void GenerateStateDefinitions()
  {
    // Banner strings carry their own leading spaces, so they go straight to out without the indent
    // prefix.
    out.println(BannerTop);
    out.println(StateDefinitionsBanner);
    out.println(BannerBottom);

    Enumeration e = project.GetStateEnumeration();
    while(e.hasMoreElements())
    {
      FMState state = (FMState)e.nextElement();
      String name = state.GetName();
      String id = project.GetID(state);
      u.println("/** "+state.GetDescription()+"*/");
      u.println("public final int "+name+" = "+id+";");
      u.println("");
    }
    // The extra NO_STATE_CHANGE constant takes the state count; for example, 4 states give
    // NO_STATE_CHANGE = 4.
    int numStates = project.NumberOfStates();
    u.println("/** No State Change  */");
    u.println("public final int NO_STATE_CHANGE = "+numStates+";");
    u.println("");
  }

  void GenerateStateDebugStrings()
  {
    out.println(BannerTop);
    out.println(StateDebugBanner);
    out.println(BannerBottom);

    // Names follow the same enumeration order as the state definitions, then NO_STATE_CHANGE and
    // INVALID_STATE. The last entry has no trailing comma.
    u.println("public String [] stateStrings =");
    u.println("{");
    indent.Increment();
    Enumeration e = project.GetStateEnumeration();
    while(e.hasMoreElements())
    {
      FMState state = (FMState)e.nextElement();
      String title = state.GetName();
      u.println("\""+title+"\",");
    }
    u.println("\"NO_STATE_CHANGE\",");
    u.println("\"INVALID_STATE\"");
    indent.Decrement();
    u.println("};");
    u.println("");
  }

  void GenerateInputDefinitions()
  {
    out.println(BannerTop);
    out.println(InputDefinitionsBanner);
    out.println(BannerBottom);

    Enumeration e = project.GetInputEnumeration();
    while(e.hasMoreElements())
    {
      FMItem input = (FMInput)e.nextElement();
      String title = input.GetName();
      // The input's code fragment is emitted verbatim as the constant's initializer, so it must be
      // a valid int expression in the generated file.
      String code = input.GetCodeFragment();
      u.println("/** "+input.GetDescription()+"*/");
      u.println("public final int "+title+" = "+code+";");
      u.println("");
    }
    u.println("public final int INVALID_INPUT = -1;");
  }

  /**
   * Writes nothing, so no input name array is generated.
   */
  void GenerateInputDebugStrings()
  {
  }

  void GenerateActionDefinitions()
  {
    out.println(BannerTop);
    out.println(ActionDefinitionsBanner);
    out.println(BannerBottom);

    Enumeration e = project.GetActionEnumeration();
    while(e.hasMoreElements())
    {
      FMAction action= (FMAction)e.nextElement();
      String title = action.GetName();
      String id = project.GetID(action);
      u.println("/** "+action.GetDescription()+"*/");
      u.println("public final int "+title+" = "+id+";");
      u.println("");
    }
    u.println("/** The input and state have evaluated in a way that should never happen. */");
    // Like NO_STATE_CHANGE, this takes the count; for example, 5 actions give
    // UNREACHABLE_STATE_ACTION = 5. Its name is also the last entry of actionStrings.
    u.println("public final int UNREACHABLE_STATE_ACTION = "+project.NumberOfActions()+";");
    u.println("");
  }

  void GenerateActionDebugStrings()
  {
    out.println(BannerTop);
    out.println(ActionDebugBanner);
    out.println(BannerBottom);

    u.println("public String [] actionStrings =");
    u.println("{");
    indent.Increment();
    Enumeration e = project.GetActionEnumeration();
    while(e.hasMoreElements())
    {
      FMAction action = (FMAction)e.nextElement();
      String title = action.GetName();
      u.println("\""+title+"\",");
    }
    u.println("\"UNREACHABLE_STATE_ACTION\"");
    indent.Decrement();
    u.println("};");
    u.println("");
  }

}
