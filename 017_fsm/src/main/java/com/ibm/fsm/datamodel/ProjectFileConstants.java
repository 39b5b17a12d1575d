/*
 * Defines the begin and end tag strings that ProjectFile writes around every value in the project
 * file and searches for with String.indexOf when reading it back. Tags come in pairs, grouped into
 * the project header, inputs, states, conditions, actions, matrices, rows and cells.
 */
package com.ibm.fsm.datamodel;

/**
 * The reader finds tags by plain substring search, not XML parsing, so no tag may occur inside
 * another. Element tags such as <state> and <row> are lowercase while field tags such as
 * <StateName> and <RowInput> start with a capital, and the closing > stops <RowCondition> from
 * matching the longer <RowConditionValue>.
 */
public interface ProjectFileConstants {
    
    static final public String BeginPrjName="<ProjectName>";
    static final public String EndPrjName="</ProjectName>";
    static final public String BeginPrjDesc="<ProjectDescription>";
    static final public String EndPrjDesc="</ProjectDescription>";
    static final public String BeginPrjPackage="<ProjectPackage>";
    static final public String EndPrjPackage="</ProjectPackage>";
    /**
     * One import element is written for each imported package, and the reader collects all of them
     * in file order.
     */
    static final public String BeginImport="<import>";
    static final public String EndImport="</import>";

    static final public String BeginInput="<input>";
    static final public String EndInput="</input>";
    static final public String BeginInputName="<InputName>";
    static final public String EndInputName="</InputName>";
    static final public String BeginInputDesc="<InputDescription>";
    static final public String EndInputDesc="</InputDescription>";
    static final public String BeginInputCode="<InputCode>";
    static final public String EndInputCode="</InputCode>";

    static final public String BeginState="<state>";
    static final public String EndState="</state>";
    static final public String BeginStateName="<StateName>";
    static final public String EndStateName="</StateName>";
    static final public String BeginStateDesc="<StateDescription>";
    static final public String EndStateDesc="</StateDescription>";

    static final public String BeginCondition="<condition>";
    static final public String EndCondition="</condition>";
    static final public String BeginConditionName="<ConditionName>";
    static final public String EndConditionName="</ConditionName>";
    static final public String BeginConditionDesc="<ConditionDescription>";
    static final public String EndConditionDesc="</ConditionDescription>";
    static final public String BeginConditionCode="<ConditionCode>";
    static final public String EndConditionCode="</ConditionCode>";

    static final public String BeginAction="<action>";
    static final public String EndAction="</action>";
    static final public String BeginActionName="<ActionName>";
    static final public String EndActionName="</ActionName>";
    static final public String BeginActionDesc="<ActionDescription>";
    static final public String EndActionDesc="</ActionDescription>";
    static final public String BeginActionCode="<ActionCode>";
    static final public String EndActionCode="</ActionCode>";

    static final public String BeginMatrix="<matrix>";
    static final public String EndMatrix="</matrix>";
    static final public String BeginMatrixName="<MatrixName>";
    static final public String EndMatrixName="</MatrixName>";
    static final public String BeginMatrixDesc="<MatrixDescription>";
    static final public String EndMatrixDesc="</MatrixDescription>";
    /**
     * Holds a numeric index into the project's state list, not a state name; all of a matrix's
     * entries are written together on one line.
     */
    static final public String BeginMatrixState="<MatrixState>";
    static final public String EndMatrixState="</MatrixState>";

    static final public String BeginRow="<row>";
    static final public String EndRow="</row>";
    static final public String BeginRowInput="<RowInput>";
    static final public String EndRowInput="</RowInput>";
    /**
     * Wraps a single pair; the reader only checks that one exists before reading the inner
     * condition and value tags.
     */
    static final public String BeginCVP="<RowConditionValuePair>";
    static final public String EndCVP="</RowConditionValuePair>";
    static final public String BeginCVPCond="<RowCondition>";
    static final public String EndCVPCond="</RowCondition>";
    /**
     * Its text is T or F, as produced by BoolToChar.
     */
    static final public String BeginCVPValue="<RowConditionValue>";
    static final public String EndCVPValue="</RowConditionValue>";

    static final public String BeginCell="<cell>";
    static final public String EndCell="</cell>";
    /**
     * The cell state, next state and action tags all hold numeric IDs rather than names.
     */
    static final public String BeginCellState="<CellState>";
    static final public String EndCellState="</CellState>";
    static final public String BeginNextState="<CellNextState>";
    static final public String EndNextState="</CellNextState>";
    static final public String BeginCellAction="<CellAction>";
    static final public String EndCellAction="</CellAction>";

}
