/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package fendelor.map;

public class Map3D {
}
