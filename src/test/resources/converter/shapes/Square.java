package shapes;

public class Square extends Base {
    private short side = 3;

    public short area() {
        return (short) (side * side);
    }
}
