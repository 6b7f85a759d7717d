package dradelia.entity.problemelement.entities;

/**
 * Named element of a decision problem. Elements are compared by identity.
 */
public abstract class ProblemElement {
    private final String name;

    protected ProblemElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
