/*
 * Reads a comma-separated problem file and builds one Expert or Criterion per distinct name. It
 * registers those elements in a ProblemElementService and gives each row's best and worst
 * comparison to a BestWorstModel. The model runs only when canBeExecuted returns true. An
 * ExecutionException prints its message and ends the process with status 1. Output is the model
 * name, then for each expert its name, indented "criterion: weight" lines and its consistency
 * ratio.
 */
package dradelia.method.common.phase.collectweights.bestworst;

import dradelia.entity.problemelement.entities.Criterion;
import dradelia.entity.problemelement.entities.Expert;
import dradelia.entity.problemelement.entities.ProblemElement;
import dradelia.method.common.phase.collectweights.bestworst.exception.ExecutionException;
import dradelia.model.problemelement.service.ProblemElementService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the best worst method on a problem file with lines {@code expert,criterion,best,worst}
 */
public class BestWorstMain {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: BestWorstMain <problem file with lines expert,criterion,best,worst>");
            System.exit(2);
        }
        // The limit of -1 keeps trailing empty fields, so "e1,a,1," still yields four fields with
        // an empty worst value; every line needs at least four fields or the indexing below
        // throws.
        final List<String[]> rows = Files.readAllLines(Path.of(args[0])).stream()
                .map(line -> line.split(",", -1)).toList();

        // One element per distinct name, in the order first seen.
        final Map<String, ProblemElement> experts = new LinkedHashMap<>();
        final Map<String, ProblemElement> criteria = new LinkedHashMap<>();
        // Keeping one object per name matters because elements compare by identity: a later row
        // for e1 must reach the model with the same Expert instance as the first.
        for (final String[] row : rows) {
            experts.computeIfAbsent(row[0], Expert::new);
            criteria.computeIfAbsent(row[1], Criterion::new);
        }
        final ProblemElementService service = new ProblemElementService();
        criteria.values().forEach(service::add);
        experts.values().forEach(service::add);

        final BestWorstModel model = new BestWorstModel();
        model.problemService = service;
        for (final String[] row : rows) {
            model.setBestComparison(experts.get(row[0]), criteria.get(row[1]), row[2]);
            model.setWorstComparison(experts.get(row[0]), criteria.get(row[1]), row[3]);
        }

        try {
            if (model.canBeExecuted())
                model.execute();
        } catch (ExecutionException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        System.out.println(model.getName());
        final ProblemElement[] modelCriteria = model.getCriteria();
        for (final ProblemElement expert : model.getExperts()) {
            System.out.println(expert.getName());
            final Double[] weights = model.criteriaWeights.get(expert);
            // weights[i] is printed next to modelCriteria[i], so the weight array is read in the
            // order getCriteria returns.
            for (int i = 0; i < modelCriteria.length; i++) {
                System.out.println("  " + modelCriteria[i].getName() + ": " + weights[i]);
            }
            System.out.println("  consistency ratio: " + model.getConsistencyRation(expert));
        }
    }
}
