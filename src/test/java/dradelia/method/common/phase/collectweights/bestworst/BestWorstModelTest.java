package dradelia.method.common.phase.collectweights.bestworst;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import dradelia.entity.problemelement.entities.Criterion;
import dradelia.entity.problemelement.entities.Expert;
import dradelia.model.problemelement.service.ProblemElementService;

import org.junit.jupiter.api.Test;

class BestWorstModelTest {

    @Test
    void criteriaNamesComeBackSortedAndOnceEach() {
        final ProblemElementService service = new ProblemElementService();
        service.add(new Criterion("quality"));
        service.add(new Expert("anna"));
        service.add(new Criterion("price"));
        service.add(new Criterion("quality"));
        final BestWorstModel model = new BestWorstModel();
        model.problemService = service;

        assertArrayEquals(new String[]{"price", "quality"}, model.getCriteriaNames());
    }
}
