// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): the system identifier of an
// external document type.
package com.ibm.etill.xml.parser;

public class ExternalID {

    private String systemId;

    public ExternalID(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemLiteral() {
        return systemId;
    }
}
