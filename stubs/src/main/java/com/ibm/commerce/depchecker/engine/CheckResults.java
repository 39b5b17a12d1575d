// Stand-in for the dependency checker's results (com.ibm.commerce.depchecker.engine.CheckResults):
// per product, the properties version_required, version_detected (absent when not found) and met.
package com.ibm.commerce.depchecker.engine;

import java.util.Hashtable;
import java.util.Properties;

public class CheckResults {
    private final Hashtable products = new Hashtable();

    void put(String product, Properties properties) {
        products.put(product, properties);
    }

    public Properties getProductProperties(String product) {
        return (Properties) products.get(product);
    }
}
