/*
 * Combines the Named and Tagged contracts without adding any members.
 */
package app.support;

public interface Sourced extends Named, Tagged  {

}
