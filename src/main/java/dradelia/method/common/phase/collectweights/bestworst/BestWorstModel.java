/*
 * Computes criterion weights and a consistency ratio for each expert with the best-worst method by
 * generating R code and running it in an embedded JRI R engine with the Rglpk linear-programming
 * solver. Callers first store each expert's best-to-others and others-to-worst assessments as
 * strings through setBestComparison and setWorstComparison. execute then defines the R helper
 * functions, loads Rglpk and sets the criterion names. For each expert it writes the two vectors
 * into R globals, solves, and reads the weights and ratio back from the shared R variable solution
 * into maps keyed by expert.
 */
package dradelia.method.common.phase.collectweights.bestworst;

import dradelia.entity.method.phase.PhaseMethod;
import dradelia.entity.problemelement.entities.Criterion;
import dradelia.entity.problemelement.entities.Expert;
import dradelia.entity.problemelement.entities.ProblemElement;
import dradelia.helper.data.Pair;
import dradelia.method.common.phase.collectweights.bestworst.exception.ExecutionException;
import dradelia.model.problemelement.service.IProblemElementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.inject.Inject;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

/**
 * Model of the best worst method
 */
public class BestWorstModel extends PhaseMethod {
    /**
     * Source of the criteria and experts; getCriteria, getExperts and getCriteriaNames query it
     * again on every call rather than caching.
     */
    @Inject
    IProblemElementService problemService;
    /**
     * Filled by getCriteriaNames with name to criterion; criteria sharing a name collapse to one
     * entry, the last one put.
     */
    HashMap<String, ProblemElement> criterionMap = new HashMap<>();
    /**
     * Raw best-to-others assessment text per (expert, criterion); lookups build a fresh Pair, so
     * they find entries only if Pair compares by its contents.
     */
    HashMap<Pair<ProblemElement, ProblemElement>, String> bestMap = new HashMap<>();
    /**
     * Raw others-to-worst assessment text per (expert, criterion), sent to R as the othersToWorst
     * vector.
     */
    HashMap<Pair<ProblemElement, ProblemElement>, String> worstMap = new HashMap<>();
    /**
     * Weights per expert, in the order getCriteria returned the criteria when the R vectors were
     * built.
     */
    HashMap<ProblemElement, Double[]> criteriaWeights = new HashMap<>();
    /**
     * Ratio per expert: 0 for consistent input, otherwise the optimal ξ divided by the consistency
     * index for a_BW.
     */
    HashMap<ProblemElement, Double> consistencyRatios = new HashMap<>();

    @Override
    public String getName() {
        return "Best Worst";
    }

    /**
     * Created on the first execute call; --no-save keeps R from saving its workspace, false starts
     * no R event loop, and null installs no console callbacks.
     */
    Rengine rengine;

    @Override
    public boolean canBeExecuted() {
        return true;
    }

    @Override
    public void execute() throws ExecutionException {
        // The R engine must exist before any eval below, because every helper writes R code into
        // it.
        if (rengine == null)
            rengine = new Rengine(new String[]{"--no-save"}, false, null);

        // The R functions must be defined before any expert is solved, since evalResult calls
        // calculateWeights.
        evaluateFunctions();

        rengine.eval("library(Rglpk)");
        rengine.eval("criteriaNames <- " + formatCriteriaNames());

        // All experts share the R globals bestToOthers, worstToOthers and solution, so the two
        // compute calls must follow evalResult for the same expert before the next iteration
        // overwrites solution.
        for (final ProblemElement exp : getExperts()) {

            evalBestWorstVectors(exp);

            evalResult();

            computeCriteriaWeights(exp);

            computeConsistencyRatio(exp);
        }

        rengine.end();
        rengine.rniStop(0);
    }

    /**
     * Evaluate result in the R engine
     */
    private void evalResult() throws ExecutionException {
        // try() makes an R error come back as a value of class try-error instead of failing the
        // eval; the assignment's value, the error text in that case, is kept in result.
        final REXP result = rengine.eval("solution <- try(calculateWeights(criteriaNames, bestToOthers, worstToOthers))");

        final REXP solutionClass = rengine.eval("class(solution)");

        // On failure the R error message becomes the ExecutionException, which leaves the loop in
        // execute and skips the remaining experts.
        if (solutionClass.asString().equals("try-error")) {
            throw new ExecutionException(result.asString());
        }
    }

    /**
     * Format names of the criteria so that they can be put in the R code
     *
     * @return R vector expression with the criteria names
     */
    private String formatCriteriaNames() {
        final StringBuilder sb = new StringBuilder("c(");

        for (final String name : getCriteriaNames()) {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again; a'b becomes 'a\'b'.
            sb.append("'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'" + ",");
        }
        // Drops the trailing comma left by the loop before closing the vector.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    /**
     * Evaluate best and worst vectors in the R engine
     *
     * @param exp the expert
     */
    private void evalBestWorstVectors(ProblemElement exp) {
        final StringBuilder sbBest = new StringBuilder("bestToOthers <- c(");
        final StringBuilder sbWorst = new StringBuilder("worstToOthers <- c(");

        // Both vectors follow the order getCriteria returns, so position j means the same
        // criterion in bestToOthers, worstToOthers and the returned weights.
        for (final ProblemElement crit : this.getCriteria()) {
            sbBest.append(formatAssessment(bestMap.get(new Pair<>(exp, crit))) + ",");
            sbWorst.append(formatAssessment(worstMap.get(new Pair<>(exp, crit))) + ",");
        }

        // Removes the last comma; with criteria A, B and C and best values 1, 2, 4, the R line is
        // bestToOthers <- c(1.0,2.0,4.0).
        sbBest.deleteCharAt(sbBest.length() - 1).append(")");
        sbWorst.deleteCharAt(sbWorst.length() - 1).append(")");

        rengine.eval(sbBest.toString());
        rengine.eval(sbWorst.toString());
    }

    /**
     * Format an assessment as an R numeric literal
     *
     * @param assessment the assessment
     * @return numeric literal, or NA if the assessment is not a finite number
     */
    private String formatAssessment(String assessment) {
        if (assessment == null)
            return "NA";
        try {
            // A missing, unparseable, infinite or NaN assessment becomes R's NA; " 3 " becomes
            // 3.0, and "abc" or "Infinity" become NA.
            final double value = Double.parseDouble(assessment.trim());
            return Double.isInfinite(value) || Double.isNaN(value) ? "NA" : Double.toString(value);
        } catch (NumberFormatException e) {
            return "NA";
        }
    }

    /**
     * Compute criteria weights to the expert.
     *
     * @param expert expert
     */
    private void computeCriteriaWeights(ProblemElement expert) {
        final REXP result = rengine.eval("print(solution$result$criteriaWeights)");

        String weights = result.toString();

        // Keeps the text between the first opening parenthesis and the last two characters; for a
        // printed form ending in (0.5, 0.3, 0.2)] this leaves 0.5, 0.3, 0.2.
        weights = weights.substring(weights.indexOf("(") + 1, weights.length() - 2);
        // Parts such as " 0.3" keep a leading space, which Double.parseDouble accepts.
        String[] splitWeights = weights.split(",");

        final ArrayList<Double> criteriaWeights = new ArrayList<>();

        for (final String weight : splitWeights) {
            criteriaWeights.add(Double.parseDouble(weight));
        }

        // Replaces any earlier weights stored for this expert.
        this.criteriaWeights.put(expert, criteriaWeights.toArray(new Double[criteriaWeights.size()]));
    }

    /**
     * Compute consistency ratio for the expert
     *
     * @param exp the expert
     */
    private void computeConsistencyRatio(ProblemElement exp) {
        final REXP consistencyRatio = rengine.eval("print(solution$result$consistencyRatio)");

        // Reads the ratio computed by calculateWeights from the same solution object as the
        // weights.
        consistencyRatios.put(exp, consistencyRatio.asDouble());
    }

    /**
     * Get criterion names
     *
     * @return sorted criterion names
     */
    public String[] getCriteriaNames() {
        final ProblemElement[] criteria = problemService.getAll(Criterion.Type);
        // The name list comes from the map's keys, so duplicate names appear once and the result
        // is alphabetical, not the getCriteria order.
        Arrays.stream(criteria).forEach(k -> criterionMap.put(k.getName(), k));
        String[] arr = criterionMap.keySet().toArray(new String[0]);
        Arrays.sort(arr);
        return arr;
    }

    /**
     * Get criteria of the problem
     *
     * @return criteria
     */
    public ProblemElement[] getCriteria() {
        return problemService.getAll(Criterion.Type);
    }

    /**
     * Get the experts of the problem
     *
     * @return experts
     */
    public ProblemElement[] getExperts() {
        return problemService.getAll(Expert.Type);
    }

    /**
     * Save best comparison of expert and criterion
     *
     * @param expert     expert
     * @param criterion  criterion
     * @param assessment assessment
     */
    public void setBestComparison(ProblemElement expert, ProblemElement criterion, String assessment) {
        // Storing again for the same expert and criterion replaces the earlier assessment.
        bestMap.put(new Pair<>(expert, criterion), assessment);
    }

    /**
     * Get best comparison of expert and criterion
     *
     * @param expert    expert
     * @param criterion criterion
     * @return assessment
     */
    public String getBerstComparison(ProblemElement expert, ProblemElement criterion) {
        // Returns null when nothing was stored for this pair.
        return bestMap.get(new Pair<>(expert, criterion));
    }

    /**
     * Save worst comparison of expert and criterion
     *
     * @param expert     expert
     * @param criterion  criterion
     * @param assessment assessment
     */
    public void setWorstComparison(ProblemElement expert, ProblemElement criterion, String assessment) {
        worstMap.put(new Pair<>(expert, criterion), assessment);
    }

    /**
     * Get worst comparison of the expert and criterion
     *
     * @param expert    expert
     * @param criterion criterion
     * @return assessment
     */
    public String getWorstComparison(ProblemElement expert, ProblemElement criterion) {
        return worstMap.get(new Pair<>(expert, criterion));
    }

    /**
     * Get consistency ratio for expert
     *
     * @param expert expert
     * @return consistency ratio
     */
    public Double getConsistencyRation(ProblemElement expert) {
        return consistencyRatios.get(expert);
    }

    /**
     * Define all necessary functions in the R engine
     */
    private void evaluateFunctions() {
        // Packs the three inputs into a list under the names that isConsistent and the constraint
        // builders read.
        rengine.eval("validateData <- function(bestToOthers, othersToWorst, criteriaNames){\n" +
                "bestToOthersOneIndex <- match(1, bestToOthers)\n" +
                "othersToWorstOneIndex <- match(1, othersToWorst)\n" +
                "list(bestToOthers = bestToOthers, othersToWorst = othersToWorst, criteriaNames = criteriaNames)\n" +
                "}");

        // Takes the worst criterion as the first position where othersToWorst equals 1, and a_BW
        // as the best vector's value there. Input is consistent when every a_Bj * a_jW equals
        // a_BW; best (1,2,4) with worst (4,2,1) gives a_BW 4 and products 4,4,4.
        rengine.eval("isConsistent <- function(model){\n" +
                "worstCriterionIndex <- match(1, model$othersToWorst)\n" +
                "bestOverWorstPreferenceValue <- model$bestToOthers[worstCriterionIndex]\n" +
                "\n" +
                "list(isConsistent = all(model$bestToOthers*model$othersToWorst == bestOverWorstPreferenceValue), a_bw = bestOverWorstPreferenceValue)\n" +
                "}");

        // Appends constraint unless an existing one has no component missing from it; added tells
        // the caller whether the list grew.
        rengine.eval("combineConstraints <- function(constraints, constraint){\n" +
                "index <- length(constraints)+1\n" +
                "for(x in constraints){\n" +
                "if(length(setdiff(x, constraint)) == 0 ){\n" +
                "return(list(constraints = constraints, added = FALSE))\n" +
                "}\n" +
                "}\n" +
                "\n" +
                "constraints[[index]] <- constraint\n" +
                "list(constraints = constraints, added = TRUE)\n" +
                "}");

        // Negates the ξ coefficient (last lhs entry) and the rhs and flips <= and >=, turning w_B
        // - a*w_j - ξ <= 0 into w_B - a*w_j + ξ >= 0; together the two bound |w_B - a*w_j| by ξ.
        rengine.eval("absConstraint <- function(constraint){\n" +
                "lhs <- constraint$lhs\n" +
                "lhs[length(lhs)] <- lhs[length(lhs)] * -1\n" +
                "abs <- list(lhs = lhs,\n" +
                "dir = ifelse(constraint$dir == \"<=\", \">=\", ifelse(constraint$dir == \">=\", \"<=\", \"==\")),\n" +
                " rhs = constraint$rhs * (-1))\n" +
                "}");

        // For every criterion j other than the one rated 1, the best form has lhs w_B - a_Bj*w_j
        // and the worst form w_j - a_jW*w_W. The ξ column gets ksiIndexValue, and the count of new
        // constraints lets the caller find them at the tail.
        rengine.eval("createBaseModelConstraints <- function(model, constraints, vectorType, dir, rhs = 0, ksiIndexValue = 0){\n" +
                "vector <- if(vectorType == \"best\") model$bestToOthers else model$othersToWorst\n" +
                "\n" +
                "weightWithOneIndex <- match(1, vector)\n" +
                "\n" +
                "numberOfAddedConstraints <-0\n" +
                "\n" +
                "for(j in seq(length(vector))){\n" +
                "if(j != weightWithOneIndex){\n" +
                "lhs <- rep(0, length(vector) + 1)\n" +
                "\n" +
                "if(vectorType == \"best\"){\n" +
                "lhs[weightWithOneIndex] <- 1\n" +
                "lhs[j] <- -vector[j]\n" +
                "} else {\n" +
                "lhs[weightWithOneIndex] <- -vector[j]\n" +
                "lhs[j] <- 1\n" +
                "}\n" +
                "\n" +
                "\n" +
                "lhs[model$ksiIndex] <- ksiIndexValue\n" +
                "result <- combineConstraints(constraints, list(lhs = lhs, dir = dir, rhs = rhs))\n" +
                "if(result$added){\n" +
                "constraints <- result$constraints\n" +
                "numberOfAddedConstraints <- numberOfAddedConstraints + 1\n" +
                "}\n" +
                "}\n" +
                "}\n" +
                "list(constraints = constraints, numberOfAddedConstraints = numberOfAddedConstraints)\n" +
                "}\n");

        // With n criteria there are n+1 variables; 1:length(lhs)-1 is 0..n, index 0 is dropped, so
        // weights 1..n sum to 1 and ξ is excluded. Each weight also gets w_j >= 0.
        rengine.eval("buildBasicConstraints <- function(model){\n" +
                "numberOfVariables <- length(model$bestToOthers) + 1\n" +
                "\n" +
                "lhs <- rep(0, numberOfVariables)\n" +
                "lhs[1:length(lhs)-1] <- 1\n" +
                "dir <- \"==\"\n" +
                "rhs <- 1\n" +
                "\n" +
                "constraints <- list()\n" +
                "constraints <- combineConstraints(constraints, list(lhs = lhs, dir = dir, rhs = rhs))$constraints\n" +
                "for(j in seq(length(model$bestToOthers))){\n" +
                "lhs <- rep(0, numberOfVariables)\n" +
                "lhs[j] <- 1\n" +
                "constraints <- combineConstraints(constraints, list(lhs = lhs, dir = \">=\", rhs = 0))$constraints\n" +
                "}\n" +
                "constraints\n" +
                "}");

        // For each constraint just added, appends its absConstraint mirror; <<- updates the
        // constraints variable of this function from inside the lapply callback.
        rengine.eval("addConstraintsFromResult <- function(constraints, result){\n" +
                "if(result$numberOfAddedConstraints > 0){\n" +
                "constraints <- result$constraints\n" +
                "constraintsToScale <- tail(constraints, n=result$numberOfAddedConstraints)\n" +
                "lapply(constraintsToScale, function(x){\n" +
                "constraints <<- combineConstraints(constraints, absConstraint(x))$constraints # '<<-' refers to outer scope\n" +
                "})\n" +
                "}\n" +
                "constraints\n" +
                "}");

        // Each constraint becomes one row of the lhs matrix, with its direction and rhs at the
        // same position.
        rengine.eval("constraintsListToMatrix <- function(constraints){\n" +
                "result <- list()\n" +
                "result$lhs <- t(sapply(constraints, function(x){\n" +
                "x$lhs\n" +
                "}))\n" +
                "result$dir <- sapply(constraints, function(x){\n" +
                "x$dir\n" +
                "})\n" +
                "result$rhs <- unlist(sapply(constraints, function(x){\n" +
                "x$rhs\n" +
                "}))\n" +
                "result\n" +
                "}");

        // All-zero cost vector with objectiveValue at objectiveIndex; buildModel puts 1 on ξ, so
        // minimizing it minimizes ξ.
        rengine.eval("createModelsObjective <- function(model, objectiveIndex, objectiveValue = 1){\n" +
                "objective <- rep(0, length(model$bestToOthers) + 1)\n" +
                "objective[objectiveIndex] <- objectiveValue\n" +
                "objective\n" +
                "}");

        // Consistent input gets only equalities w_B = a_Bj*w_j with no ξ term. Otherwise both
        // vectors give pairs bounding each deviation by ξ, and ξ, at position n+1, is minimized.
        rengine.eval("buildModel <- function(bestToOthers, othersToWorst, criteriaNames){\n" +
                "model <- validateData(bestToOthers, othersToWorst, criteriaNames)\n" +
                "consistency <- isConsistent(model)\n" +
                "model$isConsistent <- consistency$isConsistent\n" +
                "model$a_bw <- consistency$a_bw\n" +
                "\n" +
                "constraints <- buildBasicConstraints(model)\n" +
                "\n" +
                "model$ksiIndex <- length(model$bestToOthers)+1\n" +
                "\n" +
                "if(model$isConsistent){\n" +
                "result <- createBaseModelConstraints(model, constraints, vectorType = \"best\", dir = \"==\")\n" +
                "if(result$numberOfAddedConstraints > 0){\n" +
                "constraints <- result$constraints\n" +
                "}\n" +
                "} else {\n" +
                "result <- createBaseModelConstraints(model, constraints, vectorType = \"best\", dir = \"<=\", ksiIndexValue = -1)\n" +
                "constraints <- addConstraintsFromResult(constraints, result)\n" +
                "\n" +
                "result <- createBaseModelConstraints(model, constraints, vectorType = \"worst\", dir = \"<=\", ksiIndexValue = -1)\n" +
                "constraints <- addConstraintsFromResult(constraints, result)\n" +
                "}\n" +
                "\n" +
                "model$constraints = constraintsListToMatrix(constraints)\n" +
                "model$objective <- createModelsObjective(model, model$ksiIndex)\n" +
                "model$maximize <- FALSE\n" +
                "\n" +
                "model\n" +
                "}");

        // Consistent input has ratio 0. Otherwise consistencyIndex is indexed by as.integer(a_bw), so
        // a_bw has to be in 1..9. Example: a_bw = 4 gives CI 1.63, and ξ = 0.163 gives a ratio of
        // 0.1. In R, 1:model$ksiIndex-1 is 0..n, and index 0 is dropped, so only the n weights are
        // taken.
        rengine.eval("calculateWeights <- function(criteriaNames, bestToOthers, othersToWorst){\n" +
                "model <- buildModel(bestToOthers, othersToWorst, criteriaNames)\n" +
                "consistencyIndex <- c(0, .44, 1.0, 1.63, 2.3, 3., 3.73, 4.47, 5.23)\n" +
                "\n" +
                "result <- solveLP(model)\n" +
                "weights <- result$solution[1:model$ksiIndex-1]\n" +
                "consistencyRatio <- if(model$isConsistent) 0 else result$solution[model$ksiIndex] / consistencyIndex[as.integer(model$a_bw)]\n" +
                "\n" +
                "result <- list(criteriaNames = criteriaNames, criteriaWeights = weights, consistencyRatio = consistencyRatio)\n" +
                "list(result = result, model = model)\n" +
                "}");

        // Passes the model's objective and constraint matrix to Rglpk_solve_LP, minimizing because
        // maximize is FALSE.
        rengine.eval("solveLP <- function(model){\n" +
                "Rglpk_solve_LP(model$objective, model$constraints$lhs, model$constraints$dir, model$constraints$rhs, max = model$maximize)\n" +
                "}");
    }
}
