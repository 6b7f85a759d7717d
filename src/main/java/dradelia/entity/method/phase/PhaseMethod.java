package dradelia.entity.method.phase;

import dradelia.method.common.phase.collectweights.bestworst.exception.ExecutionException;

/**
 * A method that runs as one phase of solving a decision problem
 */
public abstract class PhaseMethod {

    /**
     * Get the name of the method
     *
     * @return name
     */
    public abstract String getName();

    /**
     * Tell whether the method can run on the problem as it is
     *
     * @return true if execute can be called
     */
    public abstract boolean canBeExecuted();

    /**
     * Run the method
     *
     * @throws ExecutionException if the method fails
     */
    public abstract void execute() throws ExecutionException;
}
