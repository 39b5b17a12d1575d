/*
 * Saves and loads an FSM project as a text file of begin and end tag pairs taken from
 * ProjectFileConstants. WriteFile prints the project header, then states, inputs, conditions,
 * actions and matrices, and refers to other objects inside matrices by the IDs fsmProject.GetID
 * returns. ReadFile loads the whole file into one string and runs each Read method over it. Each
 * of them finds its sections with GetToken, which returns the text between a begin and end tag and
 * reports where the end tag finishes through a one-element int array. ReadMatrices runs last
 * because it turns stored IDs back into objects by indexing the state, input, condition and action
 * vectors passed to it.
 */
package com.ibm.fsm.datamodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps no parse state in fields; every search offset lives in locals of the method using it, so
 * the only shared state is the project reference.
 */
public class ProjectFile
    implements ProjectFileConstants{

    /**
     * Supplies the file name for both directions and, when writing, every name, description, code
     * fragment, enumeration and ID that goes into the file.
     */
    FSMProject fsmProject;

    ProjectFile(FSMProject fsmProject){
        this.fsmProject=fsmProject;
    }

    /**
     * Appends the file's values to the caller's buffers and vectors and returns true, or logs and
     * returns false when an IOException occurs. The StringBuffers are appended to, not replaced,
     * so a caller passing non-empty buffers gets the file's text after what was already there.
     * Exceptions other than IOException are not caught, for example a NumberFormatException from a
     * non-numeric ID inside a matrix.
     */
    boolean ReadFile(StringBuffer projectName,
                     StringBuffer projectDescription,
                     StringBuffer projectPackage,
                     Vector importList,
                     Vector states,
                     Vector inputs,
                     Vector conditions,
                     Vector actions,
                     Vector matrices){
        try {
            File file=new File(fsmProject.GetProjectFileName());
            // The file's length sizes a single buffer so the whole content can be held in one
            // string, decoded with the platform default charset, that every Read method searches
            // independently.
            int size=(int)file.length();
            byte[] data = new byte[size];
            FileInputStream input = new FileInputStream(file);

            input.read(data, 0, size);
            String stringData=new String(data);
    
            // The three header readers each search from offset 0, so each takes the first
            // occurrence of its tag wherever it sits in the file.
            ReadProjectName(stringData,projectName);
            ReadProjectDescription(stringData,projectDescription);
            ReadProjectPackage(stringData,projectPackage);
            ReadImportPackages(stringData,importList);
            ReadStates(stringData,states);
            ReadInputs(stringData,inputs);
            ReadConditions(stringData,conditions);
            ReadActions(stringData,actions);
            // Must come after the four list readers, because matrix entries hold numeric IDs that
            // are looked up by position in states, inputs, conditions and actions.
            ReadMatrices(stringData,matrices,states,inputs,conditions,actions);
            return true;
        } catch (IOException e) {
            // error opening the file, return false
            Log.ErrorMessage("Error opening project file."+e);
            return false;
        }
    }
    
    /**
     * Appends the text between the first pair of project-name tags; when the tag is absent
     * GetToken returns null and StringBuffer.append(String) adds the four characters null.
     */
    void ReadProjectName(String data,StringBuffer projectName){
        String token=null;
        int[] startingPosition = new int[1];

        token=GetToken(data, 0, startingPosition,BeginPrjName, EndPrjName);
        projectName.append(token);
    }

    /**
     * Same first-occurrence lookup as ReadProjectName, using the description tags.
     */
    void ReadProjectDescription(String data,StringBuffer projectDescription){
        String token=null;
        int[] startingPosition = new int[1];

        token=GetToken(data, 0, startingPosition,BeginPrjDesc, EndPrjDesc);
        projectDescription.append(token);
    }

    /**
     * Same first-occurrence lookup, using the package tags.
     */
    void ReadProjectPackage(String data,StringBuffer projectPackage){
        String token=null;
        int[] startingPosition = new int[1];

        token=GetToken(data, 0, startingPosition,BeginPrjPackage,EndPrjPackage);
        projectPackage.append(token);
    }

    /**
     * Collects every import element in file order by feeding each call's end offset into the next
     * call as its start, stopping at the first call that finds no further begin tag.
     */
    void ReadImportPackages(String data,Vector importList){
        String importName=null;
        boolean gotList=true;
        int startingPosition=0;
        int[] endingPosition = new int[1];

        while(gotList){
            importName=GetToken(data, startingPosition, endingPosition,
                                  BeginImport,EndImport);
            // Updated before the null test; on a null result GetToken leaves endingPosition
            // unchanged, which does no harm because the loop then stops.
            startingPosition=endingPosition[0];
            if(importName!=null){
                importList.addElement(importName);
            } else {
                gotList=false;
            }
        }
    }

    /**
     * Extracts each state element and builds an FMState from its name and description fields;
     * those field lookups search only inside the element's own text, so a state with no name tag
     * cannot pick up a neighbour's name.
     */
    void ReadStates(String data,Vector states){
        String tempData=null;
        FMState tmpState=null;
        int startingPosition=0;
        int[] endingPosition = new int[1];
        endingPosition[0]=0;
        boolean gotList=true;

        while(gotList){
            tempData=GetToken(data, startingPosition, endingPosition,
                              BeginState,EndState);
            // The outer offset is saved at this point because the field lookups below reuse
            // endingPosition and overwrite it with offsets inside tempData.
            startingPosition=endingPosition[0];
            if(tempData==null){
                gotList=false;
            } else {
                tmpState=new FMState(fsmProject);
                // A missing name or description tag yields null from GetToken, and that null is
                // passed to the setter unchanged.
                tmpState.SetName(GetToken(tempData,0, endingPosition,
                                          BeginStateName,EndStateName));
                tmpState.SetDescription(GetToken(tempData, 0, endingPosition,
                                           BeginStateDesc,EndStateDesc));
            }
        }
    }

    /**
     * Follows the same element walk as ReadStates, adding a third field that holds the input's
     * code fragment.
     */
    void ReadInputs(String data,Vector inputs){
        String tempData=null;
        FMInput tmpInput=null;
        int startingPosition=0;
        int[] endingPosition = new int[1];
        endingPosition[0]=0;
        boolean gotList=true;

        while(gotList){
            tempData=GetToken(data, startingPosition, endingPosition,
                              BeginInput,EndInput);
            startingPosition=endingPosition[0];
            if(tempData==null){
                gotList=false;
            } else {
                tmpInput=new FMInput(fsmProject);
                tmpInput.SetName(GetToken(tempData,0, endingPosition,
                                          BeginInputName,EndInputName));
                tmpInput.SetDescription(GetToken(tempData, 0, endingPosition,
                                           BeginInputDesc,EndInputDesc));
                tmpInput.SetCodeFragment(GetToken(tempData, 0, endingPosition,
                                           BeginInputCode,EndInputCode));
            }
        }
    }

    /**
     * Mirrors ReadInputs for condition elements; the lowercase <condition> tag differs in case
     * from the <ConditionName> field tag, and indexOf is case-sensitive, so the outer search never
     * stops on a field tag.
     */
    void ReadConditions(String data,Vector conditions){
        String tempData=null;
        FMCondition tmpCond=null;
        int startingPosition=0;
        int[] endingPosition = new int[1];
        endingPosition[0]=0;
        boolean gotList=true;

        while(gotList){
            tempData=GetToken(data, startingPosition, endingPosition,
                              BeginCondition,EndCondition);
            startingPosition=endingPosition[0];
            if(tempData==null){
                gotList=false;
            } else {
                tmpCond=new FMCondition(fsmProject);
                tmpCond.SetName(GetToken(tempData,0, endingPosition,
                                          BeginConditionName,EndConditionName));
                tmpCond.SetDescription(GetToken(tempData, 0, endingPosition,
                                           BeginConditionDesc,EndConditionDesc));
                tmpCond.SetCodeFragment(GetToken(tempData, 0, endingPosition,
                                           BeginConditionCode,EndConditionCode));
            }
        }
    }

    /**
     * Mirrors ReadConditions for action elements, reading the name, description and code fragment
     * of each one.
     */
    void ReadActions(String data,Vector actions){
        String tempData=null;
        FMAction tmpAction=null;
        int startingPosition=0;
        int[] endingPosition = new int[1];
        endingPosition[0]=0;
        boolean gotList=true;

        while(gotList){
            tempData=GetToken(data, startingPosition, endingPosition,
                              BeginAction,EndAction);
            startingPosition=endingPosition[0];
            if(tempData==null){
                gotList=false;
            } else {
                tmpAction=new FMAction(fsmProject);
                tmpAction.SetName(GetToken(tempData,0, endingPosition,
                                          BeginActionName,EndActionName));
                tmpAction.SetDescription(GetToken(tempData, 0, endingPosition,
                                           BeginActionDesc,EndActionDesc));
                tmpAction.SetCodeFragment(GetToken(tempData, 0, endingPosition,
                                           BeginActionCode,EndActionCode));
            }
        }
    }

    /**
     * Rebuilds each matrix from its element: name and description, the MatrixState IDs, then rows.
     * Each row has an optional input ID, condition/value pairs, and cells whose state, next state
     * and action are IDs. Every ID is parsed with Integer.parseInt and used as a Vector index, so
     * an ID outside the vector's range throws ArrayIndexOutOfBoundsException and a non-numeric one
     * throws NumberFormatException.
     */
    void ReadMatrices(String data,Vector matrices,Vector states,Vector inputs,
                      Vector conditions,Vector actions){
        String matrixName=null;
        String tempData=null;
        String matrixData=null;
        String rowData=null;
        String cvpData=null;
        FMMatrix tmpMatrix=null;
        // Each nesting level keeps its own offset because endingPosition is shared by every
        // GetToken call and is overwritten by lookups at deeper levels.
        int startingPosition=0;
        int rowEndPosition = 0;
        int cvpEndPosition = 0;
        int cellEndPosition = 0;
        int[] endingPosition = new int[1];
        endingPosition[0]=0;
        boolean gotMatrices=true;
        boolean gotRows;
        boolean gotList;
        int index;

        while(gotMatrices){
            matrixData=GetToken(data, startingPosition, endingPosition,
                              BeginMatrix,EndMatrix);
            startingPosition=endingPosition[0];
            if(matrixData==null){
                gotMatrices=false;
            } else {
                matrixName=GetToken(matrixData, 0, endingPosition,
                                       BeginMatrixName,EndMatrixName);
                // The matrix is constructed from its name, so a matrix element without a name tag
                // is created with null.
                tmpMatrix=new FMMatrix(matrixName);
                tmpMatrix.SetDescription(GetToken(matrixData, 0, endingPosition,
                                       BeginMatrixDesc,EndMatrixDesc));
                // Read in the matrix's states
                gotList=true;
                // Reset because the name and description lookups left endingPosition pointing into
                // matrixData, and the state loop below uses endingPosition[0] directly as its
                // start.
                endingPosition[0]=0;
                while(gotList){
                    // Walks the MatrixState tags in order; for example
                    // <MatrixState>2</MatrixState> gives index 2, so states.elementAt(2) is added
                    // to the matrix.
                    tempData=GetToken(matrixData,endingPosition[0],
                                      endingPosition, BeginMatrixState,
                                      EndMatrixState);
                    if(tempData==null){
                        gotList=false;
                    } else {
                        index=Integer.parseInt(tempData);
                        tmpMatrix.AddState((FMState)states.elementAt(index));
                    }
                }
                // Read in the rows for this matrix
                rowEndPosition=0;
                gotRows=true;
                while(gotRows){
                    rowData=GetToken(matrixData,rowEndPosition, endingPosition,
                                      BeginRow,EndRow);
                    // Saved before the row's own lookups reuse endingPosition for offsets inside
                    // rowData.
                    rowEndPosition=endingPosition[0];
                    if(rowData==null){ // No more rows
                        gotRows=false;
                    } else {
                        FMRow tmpRow=new FMRow();
                        // the row may have an input assigned to it.
                        tempData=GetToken(rowData,0,
                                          endingPosition,BeginRowInput,
                                          EndRowInput);
                        // Only a present RowInput ID is resolved; a row without one skips the
                        // setter.
                        if(tempData!=null){
                            tmpRow.SetInput((FMInput)
                                 inputs.elementAt(Integer.parseInt(tempData)));
                        }
                        // Each condition/value pair is written as its own
                        // element, so the pairs are collected from the whole row.
                        cvpData=GetToken(rowData,0,endingPosition,
                                          BeginCVP, EndCVP);
                        cvpEndPosition=0;
                        // cvpData serves only to detect that the row has at least one pair; its
                        // own text is not parsed.
                        if(cvpData!=null){
                            gotList=true;
                            while(gotList){
                                String temp2=GetToken(rowData,cvpEndPosition,
                                                      endingPosition,BeginCVPCond,
                                                      EndCVPCond);
                                // The value is searched from the end of its condition tag, and the
                                // next condition from the end of that value, so tags are read as
                                // alternating condition and value in row order. For example
                                // <RowCondition>1</RowCondition><RowConditionValue>T</RowConditionValue>
                                // adds conditions element 1 paired with true.
                                int valuePosition=endingPosition[0];
                                if(temp2==null){
                                    gotList=false;
                                } else {
                                    FMCondition tmpCond=(FMCondition)
                                      conditions.elementAt(Integer.parseInt(temp2));
                                    temp2=GetToken(rowData,valuePosition,
                                                   endingPosition,BeginCVPValue,
                                                   EndCVPValue);
                                    cvpEndPosition=endingPosition[0];
                                    // A condition with no value tag after it ends the pair loop,
                                    // and that condition is not added to the row.
                                    if(temp2==null){
                                        gotList=false;
                                    } else {
                                        boolean bTemp;
                                        // Only the exact string T counts as true; F or any other
                                        // text becomes false, which matches the two strings
                                        // BoolToChar writes.
                                        if(temp2.equals("T")){
                                            bTemp=true;
                                        } else {
                                            bTemp=false;
                                        }
                                        tmpRow.
                                            AddConditionValuePair(tmpCond,bTemp);
                                    }
                                }
                            }
                        }
                        // Read in the row's cells
                        cellEndPosition=0;
                        // Cells are searched from the start of rowData; the <cell> tag differs in
                        // case from <CellState> and from the input and pair tags, so only cell
                        // elements match.
                        gotList=true;
                        while(gotList){
                            tempData=GetToken(rowData,cellEndPosition,
                                              endingPosition, BeginCell,EndCell);
                            cellEndPosition=endingPosition[0];
                            if(tempData==null){ // No more cells
                                gotList=false;
                            } else {
                                FMCell tmpCell=new FMCell();
                                String aString=GetToken(tempData,0,
                                                  endingPosition, BeginCellState,
                                                  EndCellState);
                                // Each cell field is optional, and an absent tag leaves its setter
                                // uncalled.
                                if(aString!=null){
                                    tmpCell.SetState((FMState)
                                        states.elementAt(Integer.parseInt(aString)));
                                }
                                aString=GetToken(tempData,0,
                                                 endingPosition,BeginNextState,
                                                 EndNextState);
                                if(aString!=null){
                                    tmpCell.SetNextState((FMState)
                                        states.elementAt(Integer.parseInt(aString)));
                                }
                                aString=GetToken(tempData,0,
                                                 endingPosition,BeginCellAction,
                                                 EndCellAction);
                                if(aString!=null){
                                    tmpCell.SetAction((FMAction)
                                        actions.elementAt(Integer.parseInt(aString)));
                                }
                                tmpRow.AddCell(tmpCell);
                            }
                        }
                        // Rows and their cells are added in the order they appear in the file,
                        // which is the order WriteMatrix printed them.
                        tmpMatrix.addRow(tmpRow);
                    }
                }
                matrices.addElement(tmpMatrix);
            }
        }
    }
    
    /**
     * Overwrites the project file with the current model. PrintStream does not throw IOException
     * from println, so the only IOException caught here comes from opening the output file, in
     * which case nothing is written.
     */
    void WriteFile(){
        try {
            String fname=fsmProject.GetProjectFileName();
            PrintStream out =
                new PrintStream(new FileOutputStream(fname));

            // Write the project data
            WriteProjectData(out);
            
            // Write the states
            WriteStates(out);
            
            // Write the inputs
            WriteInputs(out);
            
            // Write the conditions
            WriteConditions(out);
            
            // Write the actions
            WriteActions(out);
    
            // Write the Matrix
            WriteMatrix(out);
            // also handles Rows, Cells, and their contained objects
    
        } catch (IOException e) { // did not create a file to save to...
            Log.ErrorMessage("FMFileParser constructor caught: "+e);
        } // end catch
    }

    /**
     * Writes one line for each header field and one import line for each entry in the project's
     * import enumeration; string concatenation turns a null header value into the text null.
     */
    void WriteProjectData(PrintStream out){
        String tempData=null;

        tempData=fsmProject.GetName();
        out.println(BeginPrjName+tempData+EndPrjName);
        tempData=fsmProject.GetProjectDescription();
        out.println(BeginPrjDesc+tempData+EndPrjDesc);
        tempData=fsmProject.GetPackageName();
        out.println(BeginPrjPackage+tempData+EndPrjPackage);
        Enumeration enumeration=fsmProject.GetImportEnumeration();
        String packageName;
        while(enumeration.hasMoreElements()){
            packageName=(String)enumeration.nextElement();
            out.println(BeginImport+packageName+EndImport);
        }
    }

    /**
     * Each state becomes a block with its begin and end tags on their own lines and one line for
     * each non-null field; an omitted field reads back as null through GetToken.
     */
    void WriteStates(PrintStream out){
        FMState tmpState;
        String tempData=null;
        Enumeration enumeration=fsmProject.GetStateEnumeration();

        while(enumeration.hasMoreElements()){
            tmpState=(FMState)enumeration.nextElement(); 
            out.println(BeginState);
            tempData=tmpState.GetName();
            if(tempData!=null){
                out.println(BeginStateName+tempData+EndStateName);
            }
            tempData=tmpState.GetDescription();
            if(tempData!=null){
                out.println(BeginStateDesc+tempData+EndStateDesc);
            }
            out.println(EndState);
        }
    }

    /**
     * Uses the same layout as WriteStates plus an InputCode line; a code fragment spanning several
     * lines is written as is, and GetToken reads it back because indexOf searches across line
     * breaks.
     */
    void WriteInputs(PrintStream out){
        FMInput tmpInput;
        String tempData=null;
        Enumeration enumeration=fsmProject.GetInputEnumeration();

        while(enumeration.hasMoreElements()){
            tmpInput=(FMInput)enumeration.nextElement(); 
            out.println(BeginInput);
            tempData=tmpInput.GetName();
            if(tempData!=null){
                out.println(BeginInputName+tempData+EndInputName);
            }
            tempData=tmpInput.GetDescription();
            if(tempData!=null){
                out.println(BeginInputDesc+tempData+EndInputDesc);
            }
            tempData=tmpInput.GetCodeFragment();
            if(tempData!=null){
                out.println(BeginInputCode+tempData+EndInputCode);
            }
            out.println(EndInput);
        }
    }

    /**
     * Condition blocks use the same layout as WriteInputs, with the condition tag set.
     */
    void WriteConditions(PrintStream out){
        FMCondition tmpCondition;
        String tempData=null;
        Enumeration enumeration=fsmProject.GetConditionEnumeration();

        while(enumeration.hasMoreElements()){
            tmpCondition=(FMCondition)enumeration.nextElement(); 
            out.println(BeginCondition);
            tempData=tmpCondition.GetName();
            if(tempData!=null){
                out.println(BeginConditionName+tempData+EndConditionName);
            }
            tempData=tmpCondition.GetDescription();
            if(tempData!=null){
                out.println(BeginConditionDesc+tempData+EndConditionDesc);
            }
            tempData=tmpCondition.GetCodeFragment();
            if(tempData!=null){
                out.println(BeginConditionCode+tempData+EndConditionCode);
            }
            out.println(EndCondition);
        }
    }

    /**
     * Action blocks use the same layout as WriteInputs, with the action tag set.
     */
    void WriteActions(PrintStream out){
        FMAction tmpAction;
        String tempData=null;
        Enumeration enumeration=fsmProject.GetActionEnumeration();

        while(enumeration.hasMoreElements()){
            tmpAction=(FMAction)enumeration.nextElement(); 
            out.println(BeginAction);
            tempData=tmpAction.GetName();
            if(tempData!=null){
                out.println(BeginActionName+tempData+EndActionName);
            }
            tempData=tmpAction.GetDescription();
            if(tempData!=null){
                out.println(BeginActionDesc+tempData+EndActionDesc);
            }
            tempData=tmpAction.GetCodeFragment();
            if(tempData!=null){
                out.println(BeginActionCode+tempData+EndActionCode);
            }
            out.println(EndAction);
        }
    }

    /**
     * Writes each matrix as name and description lines, then all its state IDs on one line, then a
     * row block for each row. A row block holds an optional input line, one line per
     * condition/value pair and one line per cell. Objects are written as fsmProject.GetID values
     * that ReadMatrices later uses as Vector indices, so those IDs must match each object's
     * position in the lists the reader rebuilds.
     */
    void WriteMatrix(PrintStream out){
        FMMatrix tmpMatrix;
        FMRow tmpRow;
        FMCell tmpCell;
        String tempData=null;
        Enumeration enumeration=fsmProject.GetMatrixEnumeration();

        while(enumeration.hasMoreElements()){
            tmpMatrix=(FMMatrix)enumeration.nextElement();
            out.println(BeginMatrix);
            tempData=tmpMatrix.GetName();
            if(tempData!=null){
                out.println(BeginMatrixName+tempData+EndMatrixName);
            }
            tempData=tmpMatrix.GetDescription();
            if(tempData!=null){
                out.println(BeginMatrixDesc+tempData+EndMatrixDesc);
            }
            // The state list goes on a single line, for example
            // <MatrixState>0</MatrixState><MatrixState>3</MatrixState> for two states; an empty
            // list still prints an empty line.
            StringBuffer dataBuffer=new StringBuffer("");
            Enumeration enum2=tmpMatrix.GetStateEnumeration();
            FMState tmpState;
            while(enum2.hasMoreElements()){
                tmpState=(FMState)enum2.nextElement();
                dataBuffer.append(BeginMatrixState+
                                  fsmProject.GetID(tmpState)+EndMatrixState);
            }
            out.println(dataBuffer.toString());

            enum2=tmpMatrix.GetRowEnumeration();
            while(enum2.hasMoreElements()){
                out.println(BeginRow);
                tmpRow=(FMRow)enum2.nextElement();
                FMInput tmpInput=tmpRow.GetInput();
                if(tmpInput!=null){
                    out.println(BeginRowInput+fsmProject.GetID(tmpInput)+
                                EndRowInput);
                }
                Enumeration enum3=tmpRow.GetCVPEnumeration();
                FMCondValue tmpCondValue;
                while(enum3.hasMoreElements()){
                    tmpCondValue=(FMCondValue)enum3.nextElement();
                    // The RowConditionValuePair wrapper is only used by the reader to detect that
                    // the row has pairs; the inner condition and value tags carry the data.
                    out.println(BeginCVP+BeginCVPCond+
                                fsmProject.GetID(tmpCondValue.GetCondition())+
                                EndCVPCond+
                                BeginCVPValue+
                                BoolToChar(tmpCondValue.GetValue())+
                                EndCVPValue+
                                EndCVP);
                }
                enum3=tmpRow.GetCellEnumeration();
                while(enum3.hasMoreElements()){
                    tmpCell=(FMCell)enum3.nextElement();
                    // A fresh buffer is used for each cell so that every cell is printed on its
                    // own line, with the state, next state and action tags included only when set.
                    dataBuffer=new StringBuffer("");
                    dataBuffer.append(BeginCell);
                    FMState state=tmpCell.GetState();
                    if(state!=null){
                        dataBuffer.append(BeginCellState);
                        dataBuffer.append(fsmProject.GetID(state));
                        dataBuffer.append(EndCellState);
                    }
                    state=tmpCell.GetNextState();
                    if(state!=null){
                        dataBuffer.append(BeginNextState);
                        dataBuffer.append(fsmProject.GetID(state));
                        dataBuffer.append(EndNextState);
                    }
                    FMAction action=tmpCell.GetAction();
                    if(action!=null){
                        dataBuffer.append(BeginCellAction);
                        dataBuffer.append(fsmProject.GetID(action));
                        dataBuffer.append(EndCellAction);
                    }
                    dataBuffer.append(EndCell);
                    out.println(dataBuffer.toString());
                }
                out.println(EndRow);
            }
            out.println(EndMatrix);
        }
    }

    /**
     * Encodes a condition value as T or F; ReadMatrices treats only T as true.
     */
    String BoolToChar(boolean b){
        String result;
        
        if(b==true){
            result="T";
        } else {
            result="F";
        }

        return result;
    }

    /**
     * Returns the text between the first beginToken at or after start and the next endToken after
     * it, and stores the offset just past that endToken in end[0]. When source is null or no
     * beginToken is found, it returns null and leaves end[0] untouched. Example: for
     * <import>a</import><import>b</import> and start 0, the begin tag is at 0, the end tag at 9,
     * the result is substring(8, 9) = a, and end[0] = 9 + 9 = 18.
     */
    String GetToken(String source,int start, int[] end, String beginToken,
                  String endToken){
        int tokenStartPosition;
        int tokenEndPosition;
        String tempData=null;

        if(source!=null){
            // Searching from start lets callers walk repeated elements by passing back the
            // previous end[0].
            tokenStartPosition=source.indexOf(beginToken,start);
            if(tokenStartPosition==-1){
                return null;            // at the end of data
            } else {
                // The end tag is expected to follow the begin tag.
                tokenEndPosition=source.indexOf(endToken,tokenStartPosition);
                tempData=source.substring(
                    tokenStartPosition+beginToken.length(),tokenEndPosition);
                // Points past the end tag rather than at it, so a following search from here
                // cannot find the same element again.
                end[0]=tokenEndPosition+endToken.length();
            }
        }

        return tempData;
    }
}
