package com.ibm.etill.framework.payapi.validation;

import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * A check of one Payment API keyword: the value is validated, converted and
 * inserted into the result table under the parameter name (or the override name).
 */
public interface IParameterValidator
{
    /**
     * values holds every value given for the keyword. In ParameterValidator, the returned object
     * is the one inserted, and it is null for an allowed empty value.
     */
    public Object validateAndInsert(String[] values,
                                    ParameterTable resultTable,
                                    String overrideParameterName)
    throws ETillAbortOperation;
}
