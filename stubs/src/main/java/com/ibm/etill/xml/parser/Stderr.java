// Stand-in for the maker's XML library (com.ibm.etill.xml.parser): file name helpers.
package com.ibm.etill.xml.parser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Stderr {

    public static URL file2URL(String fileName) throws MalformedURLException {
        return new File(fileName).getAbsoluteFile().toURI().toURL();
    }
}
