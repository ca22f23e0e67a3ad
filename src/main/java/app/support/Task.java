/*
 * A single-method unit of work run through execute(), with no arguments and no result.
 */
package app.support;

public interface Task {

    void execute();
}
