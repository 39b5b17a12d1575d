/*
 * Copies the order.prj resource to a temporary directory, runs FileTest.main to read it and write
 * a copy, and requires the copy to match the input byte for byte.
 */
package com.ibm.fsm.datamodel;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class ProjectFileTest {

    /** FileTest reads a project file and writes it back unchanged. */
    @Test
    public void fileTestWritesProjectBackUnchanged() throws Exception {
        File dir = Files.createTempDirectory("fsm-filetest").toFile();
        File in = new File(dir, "order.prj");
        File out = new File(dir, "copy.prj");
        // The resource is copied to a real file because FileTest.main takes file paths, not
        // streams.
        try (InputStream is = getClass().getResourceAsStream("/fsm/order.prj")) {
            Files.copy(is, in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        FileTest.main(new String[] {in.getPath(), out.getPath()});

        // A byte comparison also fails on changes of layout or line endings, not only of content.
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }
}
