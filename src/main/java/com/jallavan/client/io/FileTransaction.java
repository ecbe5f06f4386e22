package com.jallavan.client.io;

import com.jallavan.io.Transaction;

import java.io.IOException;
import java.util.Random;

/**
 * Base for one reversible file step run by IOTransaction; subclasses set the executed, committed
 * and rolled-back flags themselves, since the base never changes them.
 */
abstract class FileTransaction implements Transaction {
    private Random rnd;
    private boolean executed;
    private boolean committed;
    private boolean rolledBack;


    /**
     * Sets the Random with which all file operations will be conducted.
     */
    public void setRandom(Random rnd) {
        // Stays null until IOTransaction.addTransaction supplies its shared Random; subclasses
        // that lock or draw on it need it set before execute().
        this.rnd = rnd;
    }
	
	Random getRandom() {
		return rnd;
	}
	
	public FileTransaction() {}
	
    /**
     * Cleans up any mess generated during <code>execute()</code> or
     * <code>rollback()</code> calls.
     */
    public abstract void cleanup();
    
    /**
     * Commits the transaction.
     * @throws IOException
     */
    public abstract void commit() throws IOException;
    
    /**
     * Executes the transaction.
     * @throws IOException
     */
    public abstract void execute() throws IOException;
    
    /**
     * Rolls back the transaction.
     * @throws IOException
     */
    public abstract void rollback() throws IOException;
    
    
    public boolean wasExecuted() {
        return executed;
    }
    
    public boolean wasCommitted() {
        return committed;
    }
    
    public boolean wasRolledBack() {
    	return rolledBack;
    }
    
    /**
     * Package-private so only subclasses in this package record state; rollback() in Write relies
     * on this flag to decide whether to undo anything.
     */
    void setExecuted(boolean isExecuted) {
        executed = isExecuted;
    }
    
    void setCommitted(boolean isCommitted) {
        committed = isCommitted;
    }
    
    void setRolledBack(boolean isRolledBack) {
    	rolledBack = isRolledBack;
    }
}
