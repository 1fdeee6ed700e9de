/*
 * Stands in for a program on the card VM behind the debug proxy. Run it under the JDK's own JDWP
 * agent, compiled with -g:none as a card VM keeps no debug information, and give the proxy's -c
 * the same source compiled with -g.
 */
public class Main {

    public static void main(String[] args) {
        int total = 0;
        for (int i = 1; i <= 3; i++) {
            total = Counter.add(total, i);
        }
        System.out.println("total " + total);
    }
}

class Counter {

    static int add(int sum, int value) {
        int next = sum + value;
        return next;
    }
}
