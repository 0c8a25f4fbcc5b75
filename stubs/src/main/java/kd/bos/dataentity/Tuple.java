// Stand-in for the host platform's pair of values.
package kd.bos.dataentity;

public class Tuple<T1, T2> {
    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
