/*
 * Runs BestWorstMain end to end on a two-expert file, captures standard output and checks the
 * printed weights and consistency ratios.
 */
package dradelia.method.common.phase.collectweights.bestworst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BestWorstMainTest {

    @Test
    void printsWeightsAndRatiosOfEachExpert(@TempDir Path dir) throws Exception {
        final Path problem = Files.writeString(dir.resolve("problem.csv"),
                "e1,a,1,4\ne1,b,2,2\ne1,c,4,1\ne2,a,2,2\ne2,b,1,3\ne2,c,3,1\n");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Output goes to a buffer and is restored in finally, so later tests print to the real
        // stream even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            BestWorstMain.main(new String[]{problem.toString()});
        } finally {
            System.setOut(stdout);
        }

        final String[] lines = out.toString().split("\n");
        assertEquals("Best Worst", lines[0]);
        // expert name -> (criterion or "consistency ratio" -> value)
        final Map<String, Map<String, Double>> printed = new LinkedHashMap<>();
        Map<String, Double> current = null;
        // A line without the two-space indent starts a new expert; an indented line is split at
        // its last ": " into a label and a number.
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].startsWith("  ")) {
                current = new LinkedHashMap<>();
                printed.put(lines[i], current);
            } else {
                final int colon = lines[i].lastIndexOf(": ");
                current.put(lines[i].substring(2, colon), Double.parseDouble(lines[i].substring(colon + 2)));
            }
        }

        // For e1, a is best and c is worst with best values 1, 2, 4, so a is twice b and four
        // times c, giving 4/7, 2/7 and 1/7; b's 2 × 2 = 4 equals the best-to-worst value, hence
        // ratio 0.
        assertEquals(4.0 / 7, printed.get("e1").get("a"), 1e-9);
        assertEquals(2.0 / 7, printed.get("e1").get("b"), 1e-9);
        assertEquals(1.0 / 7, printed.get("e1").get("c"), 1e-9);
        assertEquals(0.0, printed.get("e1").get("consistency ratio"), 1e-9);

        final Map<String, Double> e2 = printed.get("e2");
        // For e2, b is best and c worst, and a gives 2 × 2 = 4 against a best-to-worst of 3, so
        // only the sum and a positive ratio are checked.
        assertEquals(1.0, e2.get("a") + e2.get("b") + e2.get("c"), 1e-9);
        assertTrue(e2.get("consistency ratio") > 0);
    }
}
