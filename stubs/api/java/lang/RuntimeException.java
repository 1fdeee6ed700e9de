// Stand-in for the card platform's java.lang.RuntimeException.
package java.lang;

public class RuntimeException extends Exception {
    public RuntimeException() {
    }
}
