// Stand-in for the dependency checker's engine (com.ibm.commerce.depchecker.engine.DepCheck). The
// check file is a properties file: "products" lists the products (comma separated); for each,
// "<product>.detect" says how to find it on this machine (see ITJToolkitInterface) and
// "<product>.version" the lowest version needed. check() finds each one, prints whether the
// dependency is met, traces it and returns the results.
package com.ibm.commerce.depchecker.engine;

import com.ibm.commerce.depchecker.engine.toolkit.ITJToolkitInterface;
import com.ibm.commerce.depchecker.trace.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class DepCheck {
    private final InputStream checkFile;
    private final Tracer tracer;
    private final String toolkitClass;

    public DepCheck(InputStream checkFile, Tracer tracer, String toolkitClass) {
        this.checkFile = checkFile;
        this.tracer = tracer;
        this.toolkitClass = toolkitClass;
    }

    public CheckResults check() throws DepCheckException {
        if (checkFile == null) throw new DepCheckException("No check file given");
        Properties deps = new Properties();
        try {
            deps.load(checkFile);
        } catch (IOException e) {
            throw new DepCheckException("Cannot read the check file", e);
        }
        ITJToolkitInterface toolkit;
        try {
            toolkit = (ITJToolkitInterface) Class.forName(toolkitClass).newInstance();
        } catch (Exception e) {
            throw new DepCheckException("Cannot load " + toolkitClass, e);
        }
        CheckResults results = new CheckResults();
        int unmet = 0;
        StringTokenizer products = new StringTokenizer(deps.getProperty("products", ""), ", ");
        while (products.hasMoreTokens()) {
            String product = products.nextToken();
            String how = deps.getProperty(product + ".detect");
            String required = deps.getProperty(product + ".version", "0");
            if (how == null) throw new DepCheckException("No " + product + ".detect entry in the check file");
            String detected = toolkit.detect(how);
            boolean met = detected != null && compare(detected, required) >= 0;
            Properties p = new Properties();
            p.setProperty("version_required", required);
            if (detected != null) p.setProperty("version_detected", detected);
            p.setProperty("met", String.valueOf(met));
            results.put(product, p);
            String line = product + ": required " + required + ", detected "
                + (detected == null ? "none" : detected) + (met ? ": met" : ": NOT met");
            System.out.println(line);
            tracer.trace(line + " (" + how + ")");
            if (!met) unmet++;
        }
        System.out.println(unmet == 0 ? "All dependencies are met." : unmet + " dependencies are not met.");
        return results;
    }

    // compares dotted versions number by number: 5.1.1.10 is above 5.1.1.3
    static int compare(String v1, String v2) {
        StringTokenizer a = new StringTokenizer(v1, ".");
        StringTokenizer b = new StringTokenizer(v2, ".");
        while (a.hasMoreTokens() || b.hasMoreTokens()) {
            long x = a.hasMoreTokens() ? Long.parseLong(a.nextToken()) : 0;
            long y = b.hasMoreTokens() ? Long.parseLong(b.nextToken()) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }
}
