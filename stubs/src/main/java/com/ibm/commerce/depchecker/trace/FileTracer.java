// Stand-in for the dependency checker's file trace listener (com.ibm.commerce.depchecker.trace.FileTracer):
// writes each formatted trace line to the file it is given.
package com.ibm.commerce.depchecker.trace;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileTracer {
    private final PayManagerFormatter formatter;
    private PrintWriter out;

    public FileTracer(String path, PayManagerFormatter formatter) {
        this.formatter = formatter;
        try {
            out = new PrintWriter(new FileWriter(path));
        } catch (IOException e) {
            System.out.println("Cannot write trace file " + path + ": " + e.getMessage());
        }
    }

    void write(String message) {
        if (out != null) out.println(formatter.format(message));
    }

    void close() {
        if (out != null) out.close();
        out = null;
    }
}
