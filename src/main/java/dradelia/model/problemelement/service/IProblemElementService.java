package dradelia.model.problemelement.service;

import dradelia.entity.problemelement.entities.ProblemElement;

/**
 * Gives access to the elements of the decision problem
 */
public interface IProblemElementService {

    /**
     * Get the elements of a type
     *
     * @param type type of the elements, such as Criterion.Type
     * @return elements of that type, in the order they were added
     */
    ProblemElement[] getAll(Class<? extends ProblemElement> type);
}
