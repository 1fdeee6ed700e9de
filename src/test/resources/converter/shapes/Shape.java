/*
 * Interface whose area() Base leaves abstract and Square implements.
 */
package shapes;

public interface Shape {
    short area();
}
