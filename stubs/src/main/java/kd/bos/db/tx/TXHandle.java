// Stand-in for the host platform's transaction handle: the run's store has no transactions, a rollback is only marked.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
