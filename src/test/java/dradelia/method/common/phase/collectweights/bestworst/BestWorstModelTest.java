/*
 * Checks two BestWorstModel behaviours against a hand-built ProblemElementService: how criteria
 * names are collected and how a blank comparison comes back as an ExecutionException.
 */
package dradelia.method.common.phase.collectweights.bestworst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dradelia.entity.problemelement.entities.Criterion;
import dradelia.entity.problemelement.entities.Expert;
import dradelia.method.common.phase.collectweights.bestworst.exception.ExecutionException;
import dradelia.model.problemelement.service.ProblemElementService;

import org.junit.jupiter.api.Test;

class BestWorstModelTest {

    @Test
    void criteriaNamesComeBackSortedAndOnceEach() {
        final ProblemElementService service = new ProblemElementService();
        service.add(new Criterion("quality"));
        service.add(new Expert("anna"));
        service.add(new Criterion("price"));
        // This second "quality" is a separate object, and anna is not a criterion, so the expected
        // array shows names deduplicated, experts left out and the result sorted.
        service.add(new Criterion("quality"));
        final BestWorstModel model = new BestWorstModel();
        model.problemService = service;

        assertArrayEquals(new String[]{"price", "quality"}, model.getCriteriaNames());
    }

    @Test
    void blankComparisonFailsWithRError() {
        final ProblemElementService service = new ProblemElementService();
        final Expert expert = new Expert("anna");
        final Criterion[] criteria = {new Criterion("a"), new Criterion("b"), new Criterion("c")};
        service.add(expert);
        final BestWorstModel model = new BestWorstModel();
        model.problemService = service;
        // Criterion b gets an empty best comparison while every worst value is filled in.
        final String[] best = {"1", "", "4"};
        final String[] worst = {"4", "2", "1"};
        for (int i = 0; i < criteria.length; i++) {
            service.add(criteria[i]);
            model.setBestComparison(expert, criteria[i], best[i]);
            model.setWorstComparison(expert, criteria[i], worst[i]);
        }

        // execute is called directly without canBeExecuted; the expected prefix wraps an R-style
        // "Error in" message from the model code.
        final String message = assertThrows(ExecutionException.class, model::execute).getMessage();
        assertTrue(message.startsWith("Execution failed: Error in if (model$isConsistent)"), message);
    }
}
