/*
 * Callback notified when a query starts and when it ends.
 */
package com.jallavan.gemini;

import java.util.EventListener;

public interface QueryActionListener extends EventListener
{
    void queryStarted (QueryActionEvent qae);
    
    void queryEnded (QueryActionEvent qae);
}
