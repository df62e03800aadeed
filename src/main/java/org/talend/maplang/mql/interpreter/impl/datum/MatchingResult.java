package org.talend.maplang.mql.interpreter.impl.datum;

/** Indicate the result of a matching operation.
 *
 */
public enum MatchingResult {
    /** No match at all. */
    NO_MATCH,
    
    /** This is a partial matching result: the result is valid while the full object has not been
     * visited. It may become an exact match, a weak match or no match at all.
     */
    PARTIAL_MATCH,
    
    /** A matching result exists. But there is another to check after.
     */
    WEAK_MATCH,
    
    /** Exactly the expected result. Nothing more to check.
     */
    EXACT_MATCH;
    
    public boolean matchesExactly() {
        return this.equals(EXACT_MATCH);
    }
    
    /**
     * Each of these tests compares against one constant only; a PARTIAL_MATCH does not match
     * weakly.
     */
    public boolean matchesWeakly() {
        return this.equals(WEAK_MATCH);
    }
    
    public boolean matchesPartially() {
        return this.equals(PARTIAL_MATCH);
    }
    
    /** Combine the last matching result with a new one.
     * @param last The last matching result.
     * @param result The new result.
     * @return {@code NO_MATCH} if either result is {@code NO_MATCH}, last result if the new result
     * is {@code EXACT_MATCH}, the new result otherwise.
     */
    public static MatchingResult updateResult(MatchingResult last, MatchingResult result) {
        // NO_MATCH in the new result always wins; an EXACT_MATCH leaves the previous result
        // unchanged, e.g. updateResult(WEAK_MATCH, EXACT_MATCH) gives WEAK_MATCH.
        if (NO_MATCH.equals(result)) {
            return result;
        } else if (EXACT_MATCH.equals(result)) {
            return last;
        } else if (WEAK_MATCH.equals(result)) {
            // A previous NO_MATCH sticks, so updateResult(NO_MATCH, WEAK_MATCH) stays NO_MATCH.
            return NO_MATCH.equals(last) ? last : result;
        } else if (PARTIAL_MATCH.equals(result)) {
            return NO_MATCH.equals(last) ? last : result;
        }
        // Reached only for a null result, which leaves the previous result as is.
        return last;
    }
}
