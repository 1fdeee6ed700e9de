package shapes;

/** Leaves area() of Shape to its subclasses without declaring it. */
public abstract class Base implements Shape {
    public short twice() {
        return (short) (area() * 2);
    }
}
