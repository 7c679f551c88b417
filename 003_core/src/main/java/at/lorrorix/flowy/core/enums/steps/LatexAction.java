package at.lorrorix.flowy.core.enums.steps;

/**
 * Holds the single LaTeX operation, GENERATE, that a step can request.
 */
public enum LatexAction {
    GENERATE
}
