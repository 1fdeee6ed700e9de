// Stand-in for the card platform's javacard.framework.Shareable.
package javacard.framework;

public interface Shareable {
}
