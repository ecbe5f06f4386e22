package com.jallavan.io;

import java.io.IOException;

/**
 * A transaction represents some work to be done on the local system and the
 * symmetric work for undoing that work if necessary. A transaction is not a
 * facility for multi-threaded sequences, but rather for sequential transaction
 * streams that may need to be undone (rolled back) at some point.
 */
public interface Transaction {

    /**
     * Performs this transaction's work. This signals to this object that the
     * execution of this transaction has started. After a successful execution,
     * The only way this Transaction should be rolled back is by a call to
     * {@link #rollback()}
     */
    public void execute() throws IOException;

    /**
     * Commits this transaction and performs any cleanup necessary. After
     * calling this, this transaction should not be rolled back.
     */
    public void commit() throws IOException;

    /**
     * Undoes this transaction's work using what should be efficient heuristics.
     */
    public void rollback() throws IOException;

    /**
     * Invoked after transaction's have been executed, rolled back or committed.
     * Implementers should release resources here.
     */
    public void cleanup();

    /**
     * @return true if {@link #execute()} has already been called on this
     *         transaction.
     */
    public boolean wasExecuted();
    
    /**
     * @return true if {@link #commit()} has already been called on this
     *         transaction.
     */
    public boolean wasCommitted();
    
    /**
     * @return true if {@link #rollback()} has already been called on this
     *         transaction since the last {@link #commit()}
     */
    public boolean wasRolledBack();

}
