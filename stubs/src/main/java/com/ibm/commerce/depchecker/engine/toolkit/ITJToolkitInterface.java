// Stand-in for the dependency checker's system toolkit (com.ibm.commerce.depchecker.engine.toolkit.ITJToolkitInterface),
// which DepCheck loads by name: finds the version of a product on this machine from a detect
// entry "property:<system property>", "env:<variable>", "jdbc:<driver class>" (the JDBC driver's
// major.minor version) or "file:<path>" (the file's first line); null when not found.
package com.ibm.commerce.depchecker.engine.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Driver;

public class ITJToolkitInterface {
    public String detect(String how) {
        int colon = how.indexOf(':');
        if (colon < 0) return null;
        String kind = how.substring(0, colon).trim();
        String what = how.substring(colon + 1).trim();
        String found = null;
        try {
            if ("property".equals(kind)) {
                found = System.getProperty(what);
            } else if ("env".equals(kind)) {
                found = System.getenv(what);
            } else if ("jdbc".equals(kind)) {
                Driver d = (Driver) Class.forName(what).newInstance();
                found = d.getMajorVersion() + "." + d.getMinorVersion();
            } else if ("file".equals(kind) && new File(what).isFile()) {
                BufferedReader r = new BufferedReader(new FileReader(what));
                found = r.readLine();
                r.close();
            }
        } catch (Exception e) {
            found = null;
        }
        return found == null ? null : clip(found);
    }

    // the leading run of digits and dots: "1.8.0_151" gives "1.8.0"
    private static String clip(String s) {
        s = s.trim();
        int i = 0;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        return i == 0 ? null : s.substring(0, i);
    }
}
