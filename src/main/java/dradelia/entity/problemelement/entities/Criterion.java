package dradelia.entity.problemelement.entities;

/**
 * A criterion of the decision problem
 */
public class Criterion extends ProblemElement {
    /**
     * Type to ask the problem element service for
     */
    public static final Class<Criterion> Type = Criterion.class;

    public Criterion(String name) {
        super(name);
    }
}
