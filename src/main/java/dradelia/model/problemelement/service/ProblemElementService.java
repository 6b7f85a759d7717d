package dradelia.model.problemelement.service;

import dradelia.entity.problemelement.entities.ProblemElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the elements of one decision problem in memory
 */
public class ProblemElementService implements IProblemElementService {
    private final List<ProblemElement> elements = new ArrayList<>();

    /**
     * Add an element to the problem
     *
     * @param element the element
     */
    public void add(ProblemElement element) {
        elements.add(element);
    }

    @Override
    public ProblemElement[] getAll(Class<? extends ProblemElement> type) {
        return elements.stream().filter(type::isInstance).toArray(ProblemElement[]::new);
    }
}
