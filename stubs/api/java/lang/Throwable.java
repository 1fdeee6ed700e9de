// Stand-in for the card platform's java.lang.Throwable.
package java.lang;

public class Throwable {
    public Throwable() {
    }
}
