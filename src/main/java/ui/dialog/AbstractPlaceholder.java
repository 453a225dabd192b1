/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package ui.dialog;

public abstract class AbstractPlaceholder {

}
