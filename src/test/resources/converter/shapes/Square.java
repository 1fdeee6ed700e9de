package shapes;

public class Square extends Base {
    private short side = 3;

    public short area() {
        return (short) (side * side);
    }

    /** Overrides a method that Base inherits without declaring it. */
    public boolean equals(Object o) {
        return o == this;
    }
}
