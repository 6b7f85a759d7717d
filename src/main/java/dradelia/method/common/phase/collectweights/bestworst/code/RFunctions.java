/*
 * Holds the source of R functions that compute best-worst criteria weights with a linear program.
 * The functions call one another by name, so all must be defined in one R session, with Rglpk
 * loaded, before calculateWeights runs. buildModel packs the inputs, tests consistency, builds
 * constraint rows over n weight columns plus one ksi column, and sets an objective that minimizes
 * ksi. solveLP solves it; the first n solution values become the weights, and ksi feeds the
 * consistency ratio.
 */
package dradelia.method.common.phase.collectweights.bestworst.code;

public class RFunctions {
	/**
	 * Packs the inputs into the model list whose bestToOthers, othersToWorst and criteriaNames
	 * fields the later functions read.
	 */
	public static final String VALIDATE_DATA =
			  "validateData <- function(bestToOthers, othersToWorst, criteriaNames){\n"
			+		"bestToOthersOneIndex <- match(1, bestToOthers)\n"
			+		"othersToWorstOneIndex <- match(1, othersToWorst)\n"
			+		"list(bestToOthers = bestToOthers, othersToWorst = othersToWorst, criteriaNames = criteriaNames)\n"
			+	"}";
	
	/**
	 * The worst criterion is the first 1 in othersToWorst, and a_bw is bestToOthers at that
	 * position; for example, c(1,2,4) with c(4,2,1) gives a_bw 4 and products 4,4,4, so the input
	 * is consistent.
	 */
	public static final String IS_CONSISTENT = 
			  "isConsistent <- function(model){\n"
			+		"worstCriterionIndex <- match(1, model$othersToWorst)\n"
			+		"bestOverWorstPreferenceValue <- model$bestToOthers[worstCriterionIndex]\n"
			+	"\n"
			+		"list(isConsistent = all(model$bestToOthers*model$othersToWorst == bestOverWorstPreferenceValue), a_bw = bestOverWorstPreferenceValue)\n"
			+	"}";

	/**
	 * An existing constraint with an empty setdiff against the new one blocks it; setdiff compares
	 * lhs, dir and rhs as whole values, so an exact duplicate is skipped. The added flag lets
	 * callers count new rows.
	 */
	public static final String COMBINE_CONSTRAINTS = 
			  "combineConstraints <- function(constraints, constraint){\n"
			+		"index <- length(constraints)+1\n"
			+		"for(x in constraints){\n"
			+			"if(length(setdiff(x, constraint)) == 0 ){\n"
			+				"return(list(constraints = constraints, added = FALSE))\n"
			+			"}\n"
			+		"}\n"
			+	"\n"
			+		"constraints[[index]] <- constraint\n"
			+		"list(constraints = constraints, added = TRUE)\n"
			+	"}";
	
	/**
	 * Negates the ksi coefficient and the rhs and swaps <= with >=, leaving == as it is: w_B -
	 * 2w_j - ksi <= 0 becomes w_B - 2w_j + ksi >= 0, so the pair bounds |w_B - 2w_j| by ksi.
	 */
	public static final String ABS_CONSTRAINT = 
			  "absConstraint <- function(constraint){\n"
			+		"lhs <- constraint$lhs\n"
			+		"lhs[length(lhs)] <- lhs[length(lhs)] * -1\n"
			+		"abs <- list(lhs = lhs,\n"
			+					"dir = ifelse(constraint$dir == \"<=\", \">=\", ifelse(constraint$dir == \">=\", \"<=\", \"==\")),\n "
			+					"rhs = constraint$rhs * (-1))\n"
			+	"}";
			
	/**
	 * The reference is the first 1 in the chosen vector; every other j gives the row w_ref -
	 * v_j*w_j (best) or w_j - v_j*w_ref (worst). Without a 1, match returns NA and the if fails.
	 * model$ksiIndex must already be set.
	 */
	public static final String CREATE_BASE_MODEL_CONSTRAINTS =
			  "createBaseModelConstraints <- function(model, constraints, vectorType, dir, rhs = 0, ksiIndexValue = 0){\n"
			+		"vector <- if(vectorType == \"best\") model$bestToOthers else model$othersToWorst\n"
			+	"\n"
			+		"weightWithOneIndex <- match(1, vector)\n"
			+	"\n"
			+		"numberOfAddedConstraints <-0\n"
			+	"\n"
			+		"for(j in seq(length(vector))){\n"
			+			"if(j != weightWithOneIndex){\n"
			+				"lhs <- rep(0, length(vector) + 1)\n"
			+		"\n"
			+				"if(vectorType == \"best\"){\n"
			+					"lhs[weightWithOneIndex] <- 1\n"
			+					"lhs[j] <- -vector[j]\n"
			+				 "} else {\n"
			+					"lhs[weightWithOneIndex] <- -vector[j]\n"
			+					"lhs[j] <- 1\n"
			+				"}\n"
			+		"\n"
			+	"\n"
			+				"lhs[model$ksiIndex] <- ksiIndexValue\n"
			+				"result <- combineConstraints(constraints, list(lhs = lhs, dir = dir, rhs = rhs))\n"
			+				"if(result$added){\n"
			+					"constraints <- result$constraints\n"
			+					"numberOfAddedConstraints <- numberOfAddedConstraints + 1\n"
			+				"}\n"
			+			"}\n"
			+		"}\n"
			+	"list(constraints = constraints, numberOfAddedConstraints = numberOfAddedConstraints)\n"
			+"}\n";
	
	/**
	 * 1:length(lhs)-1 parses as 0:n and index 0 is ignored, so only the n weight columns get 1;
	 * the rows make the weights sum to 1 and keep each one >= 0.
	 */
	public static final String BUILD_BASIC_CONSTRAINTS =
			  "buildBasicConstraints <- function(model){\n"
			+		"numberOfVariables <- length(model$bestToOthers) + 1\n"
			+	"\n"
			+		"lhs <- rep(0, numberOfVariables)\n"
			+		"lhs[1:length(lhs)-1] <- 1\n"
			+		"dir <- \"==\"\n"
			+		"rhs <- 1\n"
			+	"\n"
			+		"constraints <- list()\n"
			+		"constraints <- combineConstraints(constraints, list(lhs = lhs, dir = dir, rhs = rhs))$constraints\n"
			+		"for(j in seq(length(model$bestToOthers))){\n"
			+			"lhs <- rep(0, numberOfVariables)\n"
			+			"lhs[j] <- 1\n"
			+			"constraints <- combineConstraints(constraints, list(lhs = lhs, dir = \">=\", rhs = 0))$constraints\n"
			+		"}\n"
			+		"constraints\n"
			+	"}";

	/**
	 * Takes the result's list only when rows were added, then adds the mirror of each of those
	 * last rows; <<- updates this function's constraints from inside lapply.
	 */
	public static final String ADD_CONSTRAINTS_FROM_RESULT =
			  "addConstraintsFromResult <- function(constraints, result){\n"
			+		"if(result$numberOfAddedConstraints > 0){\n"
			+			"constraints <- result$constraints\n"
			+			"constraintsToScale <- tail(constraints, n=result$numberOfAddedConstraints)\n"
			+			"lapply(constraintsToScale, function(x){\n"
			+				"constraints <<- combineConstraints(constraints, absConstraint(x))$constraints # '<<-' refers to outer scope\n"
			+			"})\n"
			+		"}\n"
			+		"constraints\n"
			+	"}";
	
	/**
	 * sapply gives one column per constraint, so t yields one row per constraint with n+1 columns
	 * for Rglpk_solve_LP.
	 */
	public static final String CONSTRAINTS_LIST_TO_MATRIX =
			 "constraintsListToMatrix <- function(constraints){\n"
			+		"result <- list()\n"
			+		"result$lhs <- t(sapply(constraints, function(x){\n"
			+			"x$lhs\n"
			+		"}))\n"
			+		"result$dir <- sapply(constraints, function(x){\n"
			+			"x$dir\n"
			+		"})\n"
			+		"result$rhs <- unlist(sapply(constraints, function(x){\n"
			+			"x$rhs\n"
			+		"}))\n"
			+		"result\n"
			+	"}";
	
	/**
	 * buildModel puts 1 on the ksi column, so the solver minimizes ksi.
	 */
	public static final String CREATE_MODELS_OBJECTIVE = 
			  "createModelsObjective <- function(model, objectiveIndex, objectiveValue = 1){\n"
			+		"objective <- rep(0, length(model$bestToOthers) + 1)\n"
			+		"objective[objectiveIndex] <- objectiveValue\n"
			+		"objective\n"
			+	"}";
	
	/**
	 * ksiIndex must be set before createBaseModelConstraints reads it. Consistent input gets
	 * equalities with a zero ksi column; otherwise both vectors give <= rows with ksi at -1, plus
	 * their mirrors.
	 */
	public static final String BUILD_MODEL = 
			  "buildModel <- function(bestToOthers, othersToWorst, criteriaNames){\n"
			+		"model <- validateData(bestToOthers, othersToWorst, criteriaNames)\n"
			+		"consistency <- isConsistent(model)\n"
			+		"model$isConsistent <- consistency$isConsistent\n"
			+		"model$a_bw <- consistency$a_bw\n"
			+	"\n"
			+		"constraints <- buildBasicConstraints(model)\n"
			+	"\n"
			+		"model$ksiIndex <- length(model$bestToOthers)+1\n"
			+	"\n"
			+		"if(model$isConsistent){\n"
			+			"result <- createBaseModelConstraints(model, constraints, vectorType = \"best\", dir = \"==\")\n"
			+			"if(result$numberOfAddedConstraints > 0){\n"
			+				"constraints <- result$constraints\n"
			+			"}\n"
			+		"} else {\n"
			+			"result <- createBaseModelConstraints(model, constraints, vectorType = \"best\", dir = \"<=\", ksiIndexValue = -1)\n"
			+			"constraints <- addConstraintsFromResult(constraints, result)\n"
			+	"\n"
			+			 "result <- createBaseModelConstraints(model, constraints, vectorType = \"worst\", dir = \"<=\", ksiIndexValue = -1)\n"
			+			"constraints <- addConstraintsFromResult(constraints, result)\n"
			+		"}\n"
			+	"\n"
			+		"model$constraints = constraintsListToMatrix(constraints)\n"
			+		"model$objective <- createModelsObjective(model, model$ksiIndex)\n"
			+		"model$maximize <- FALSE\n"
			+	"\n"
			+		"model\n"
			+	"}";
	
	/**
	 * Consistent input has ratio 0. Otherwise a_bw is truncated to an integer and used as a 1-based
	 * position in consistencyIndex.
	 */
	public static final String CALCULATE_WEIGHTS = 
			  "calculateWeights <- function(criteriaNames, bestToOthers, othersToWorst){\n"
			+		"model <- buildModel(bestToOthers, othersToWorst, criteriaNames)\n"
			+		"consistencyIndex <- c(0, .44, 1.0, 1.63, 2.3, 3., 3.73, 4.47, 5.23)\n"
			+	"\n"
			+		"result <- solveLP(model)\n"
			+		"weights <- result$solution[1:model$ksiIndex-1]\n"
			+		"consistencyRatio <- if(model$isConsistent) 0 else result$solution[model$ksiIndex] / consistencyIndex[as.integer(model$a_bw)]\n"
			+	"\n"
			+		"result <- list(criteriaNames = criteriaNames, criteriaWeights = weights, consistencyRatio = consistencyRatio)\n"
			+		"list(result = result, model = model)\n"
			+	"}";
	
	/**
	 * Minimizes while model$maximize is FALSE; the last entry of $solution is ksi.
	 */
	public static final String SOLVE_LP = 
			  "solveLP <- function(model){\n"
			+		"Rglpk_solve_LP(model$objective, model$constraints$lhs, model$constraints$dir, model$constraints$rhs, max = model$maximize)\n"
			+	"}";
}
