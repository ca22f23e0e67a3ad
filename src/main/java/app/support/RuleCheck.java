/*
 * One check against the report settings; callers must cast the Object result to Boolean.
 */
package app.support;

/**
 * A check made before reports are sent; the answer is a Boolean.
 */
interface RuleCheck {
    Object evaluate(StateBundle settings);
}
