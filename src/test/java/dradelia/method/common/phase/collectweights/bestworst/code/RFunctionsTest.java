/*
 * Evaluates every public field of RFunctions as R code in an embedded JRI engine. It then solves
 * the same three-criterion case as e1 in the command-line test and checks the weights and
 * consistency ratio.
 */
package dradelia.method.common.phase.collectweights.bestworst.code;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.rosuda.JRI.Rengine;

class RFunctionsTest {

    @Test
    void constantsDefineAWorkingModel() throws IllegalAccessException {
        final Rengine rengine = new Rengine(new String[]{"--no-save"}, false, null);
        // Each field is read with get(null) as a static string; a null result from eval is taken
        // to mean R did not accept the code.
        for (final Field function : RFunctions.class.getFields()) {
            assertNotNull(rengine.eval((String) function.get(null)), function.getName());
        }
        assertNotNull(rengine.eval("library(Rglpk)"));
        rengine.eval("solution <- calculateWeights(c('a', 'b', 'c'), c(1, 2, 4), c(4, 2, 1))");

        assertArrayEquals(new double[]{4.0 / 7, 2.0 / 7, 1.0 / 7},
                rengine.eval("solution$result$criteriaWeights").asDoubleArray(), 1e-9);
        assertEquals(0.0, rengine.eval("solution$result$consistencyRatio").asDouble(), 1e-9);
    }
}
