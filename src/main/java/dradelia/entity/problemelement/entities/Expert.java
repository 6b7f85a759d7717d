package dradelia.entity.problemelement.entities;

/**
 * An expert of the decision problem
 */
public class Expert extends ProblemElement {
    /**
     * Type to ask the problem element service for
     */
    public static final Class<Expert> Type = Expert.class;

    public Expert(String name) {
        super(name);
    }
}
