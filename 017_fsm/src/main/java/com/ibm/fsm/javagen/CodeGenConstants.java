package com.ibm.fsm.javagen;

interface CodeGenConstants
{
  public final static String BeginFileHeader = "<FileHeader>";
  public final static String EndFileHeader = "</FileHeader>";

  public final static String BeginDIRHeader = "<DetermineInputRowHeader>";
  public final static String EndDIRHeader = "</DetermineInputRowHeader>";

  public final static String BeginPAHeader = "<PerformActionHeader>";
  public final static String EndPAHeader = "</PerformActionHeader>";

  public final static String NewLine = "\n";

  public final static String UNREACHABLE_STATE_ACTION = "UNREACHABLE_STATE_ACTION";
  public final static String NO_STATE_CHANGE = "NO_STATE_CHANGE";

  public final static String FileHeader = " // This file is 100% machine generated.  ** Do Not Edit! ";
  public final static String ConditionBanner = 
    "    All CONDITION EVALUATING METHODS return a boolean and take no parameters.";
  public final static String ActionBanner =
    "    All ACTION METHODS return an Integer and take no parameters.";
  public final static String StateDefinitionsBanner =
    "    STATE DEFINITIONS";
  public final static String InputDefinitionsBanner =
    "    INPUT DEFINITIONS";
  public final static String ActionDefinitionsBanner =
    "    ACTION DEFINITIONS";
  public final static String ActionDebugBanner =
    "    ACTION DEBUG STRINGS";
  public final static String StateDebugBanner =
    "    STATE DEBUG STRINGS";
  public final static String ClassCommentBoxTop =
    "/***********************************************************************************";
  public final static String ClassCommentBoxBottom =
    " ***********************************************************************************/";

  public final static String BannerTop =
    "  /**********************************************************************************";
  public final static String BannerBottom =
    "   *********************************************************************************/";

  public final static String CommentBox = "//---------------------------------------------------------------";
}
