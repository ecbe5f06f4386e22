package com.jallavan.client.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public final class IOTransaction {
    private ArrayList elts;
    private Random RANDOM;
    private boolean executed;


    /**
     * Adds a single transaction to this transaction UNIT.
     * @param t The FileTransaction to add to the transaction.
     */
    public final void addTransaction(FileTransaction t) {
        if (t == null) {
            throw new IllegalArgumentException("Cannot execute null transaction.");
        }
        
        elts.add(t);
        // Every member shares this unit's Random, which is why Write synchronizes on it when
        // naming backups.
        t.setRandom(RANDOM);
    }
    
    /**
     * Adds a set of transactions to this transaction UNIT, for execution in
     * the order provided.
     * @param tt The array of FileTransactions to add to the transaction.
     */
    public final void addTransactions(FileTransaction[] tt) {
        if (tt == null) {
            throw new IllegalArgumentException("Cannot execute null " +
                "set of transactions.");
        }
        
        // A null element makes addTransaction throw partway through, leaving the earlier elements
        // already added.
        for (int i = 0, len = tt.length; i < len; i++) {
            addTransaction(tt[i]);
        }
    }
    
    /**
     * Calls <code>cleanup()</code> on every transaction in this unit.
     * @throws IOException
     */
    public final synchronized void cleanup() throws IOException {
        int len = elts.size();
        FileTransaction[] wts = (FileTransaction[]) elts.toArray(
            new FileTransaction[len]);
      
        for (int m = 0; m < len; m++) {
        	wts[m].cleanup();
        }
    }

    /**
     * Executes all mutatable file operations in a transactional manner.
     * @throws IOException
     */
    public final synchronized void execute() throws IOException {
        // The flag is set before any step runs, so a failed run also blocks a retry on this
        // instance.
        if (executed) {
            throw new IOException("Cannot execute the same transaction more than once.");
        }

        executed = true;

        int i;
        int len = elts.size();
        // Copying to an array keeps the loop bounds fixed at the count taken when execution
        // starts.
        FileTransaction[] wts = (FileTransaction[]) elts.toArray(
            new FileTransaction[len]);
      
        for (i = 0; i < len; i++) {
            try {
                wts[i].execute();
            } catch (IOException ex) {
                if (com.jallavan.Runtime.DEBUG) {
                	ex.printStackTrace();
                }

                // Attempt to roll back all transactions, including the one that
                // caused this execution block to catch an exception.  Redundancy
                // won't hurt.
                String rbMsg = "";
                // Rolls back from the failing index down to 0 in reverse order; the failing step
                // is included, and steps that never reached setExecuted(true) return without
                // acting.
                for (int m = i; m > -1; m--) {
                    try {
                        wts[m].rollback();
                    } catch (IOException rbEx) {
                        if (com.jallavan.Runtime.DEBUG) {
                        	rbEx.printStackTrace();
                        }
                        
                        // Rollback failures are collected rather than thrown, so the remaining
                        // steps still get their rollback attempt.
                        rbMsg = rbMsg + "\nRollback failed: " + rbEx.getMessage();
                    }
                }
                                
                if (rbMsg.length() > 0) {
                    throw new IOException("Execution failed: " + ex.getMessage() + rbMsg);
                }
                
                throw new IOException("Execution failed: " + ex.getMessage() +
                	"\nRollback successful.");
            }
        }

        // Every transaction executed; commit them all.
        for (int m = 0; m < len; m++) {
            wts[m].commit();
        }
    }

    private final void initFields() {
    	elts = new ArrayList();
    	RANDOM = new Random();
    	executed = false;
    }
    
    public IOTransaction() {
    	initFields();
    }
}
