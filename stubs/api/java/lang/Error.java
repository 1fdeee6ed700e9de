// Stand-in for java.lang.Error, which the Java compiler needs for its analysis of throws.
package java.lang;

public class Error extends Throwable {
    public Error() {
    }
}
