// Stand-in for the card platform's java.lang.Object (see README.md).
package java.lang;

public class Object {
    public Object() {
    }

    public boolean equals(Object obj) {
        return this == obj;
    }
}
