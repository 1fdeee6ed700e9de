package com.sun.javacard.normalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.javacard.ChildJvm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalizerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String MAIN = "com.sun.javacard.normalizer.Main";

    @Test
    public void helpAndCopyright() throws Exception {
        ChildJvm r = ChildJvm.run(MAIN, "help", "normalize");
        assertEquals(0, r.status);
        assertTrue(r.out, r.out.contains("--keepall"));
        r = ChildJvm.run(MAIN, "copyright");
        assertEquals(0, r.status);
        assertTrue(r.out, r.out.contains("rights"));
    }

    @Test
    public void refusesMissingInputsAndExportFiles() throws Exception {
        File cap = tmp.newFile("some.cap");
        String none = new File(tmp.getRoot(), "none").getPath();
        String[][] runs = {
            { "-v" },
            { "-i", none },
            { "-i", cap.getPath(), "-f", none },
            { "-i", cap.getPath(), "-p", none },
            { "-i", cap.getPath(), "-p", cap.getPath() } };
        String[] messages = { "not given or does not exist", "not given or does not exist",
            "export file given with -f does not exist", "export path " + none + " does not exist",
            cap.getPath() + " is not a folder" };
        for (int i = 0; i < runs.length; i++) {
            List<String> a = new ArrayList<String>(Arrays.asList("normalize"));
            a.addAll(Arrays.asList(runs[i]));
            ChildJvm r = ChildJvm.run(MAIN, a.toArray(new String[0]));
            assertEquals(1, r.status);
            assertTrue(r.err, r.err.contains(messages[i]));
        }
    }
}
