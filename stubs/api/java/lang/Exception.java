// Stand-in for the card platform's java.lang.Exception.
package java.lang;

public class Exception extends Throwable {
    public Exception() {
    }
}
