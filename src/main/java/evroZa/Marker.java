/*
 * Declares an empty final class with no fields or methods.
 */
package evroZa;

public final class Marker {
}
