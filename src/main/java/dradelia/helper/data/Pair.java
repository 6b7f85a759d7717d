package dradelia.helper.data;

/**
 * Two values used together as a map key. Pairs of equal values are equal and hash alike.
 *
 * @param left  first value
 * @param right second value
 */
public record Pair<L, R>(L left, R right) {
}
