/*
 * Shows a running search's stage, item counts and percent progress in a label and progress bar,
 * and hands growing result lists to the results area. When registered as a query listener,
 * queryStarted resets the display and starts a poll thread that calls update every 1250 ms. update
 * reads the search's phases on that thread, then sets the label and bar on the event thread.
 * queryEnded stops polling and, after a short delay, restores the idle text with the total result
 * count. The search, the poll flag and the last-seen result count are shared between the poll
 * thread and the event thread.
 */
package com.jallavan.gemini.client;

import com.jallavan.gemini.GeminiRuntime;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.QueryActionEvent;
import com.jallavan.gemini.QueryActionListener;
import com.jallavan.gemini.Search;
import com.jallavan.gemini.SearchPhase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class GStatusArea extends JPanel implements QueryActionListener {

  private static final String STAGE_PREFIX = "Current Stage: ";
  private static final String TIME_PREFIX  = "Time elapsed: ";
  private static final String LOADING_PREFIX = "Loading page ";
  private static final String EVAL_PREFIX    = "Evaluating page ";
  private static final String CRAWL_PREFIX   = "Crawling result ";

  private static final String LOADING = "Loading/Analyzing Pages ";
  private static final String CRAWLING = "Crawling Pages ";
  private static final String SS = "Contacting Search Services ";

  private static final String IDLE = "System Idle";

  private final String getStatusString(String prefix, int comp, int todo) {
    return new StringBuffer().append(prefix).append('(').append(comp)
                             .append('/').append(todo).append(')').toString();
  }

  /**
   * Formats the time since currentSearchStartTime as [h:]mm:ss, padding minutes and seconds to two
   * digits, with an hours part only from 3600 seconds on. Example: 3725 s gives 62 minutes, 5
   * seconds and 1 hour, minutes become 2, result "1:02:05"; 125 s gives "02:05".
   */
  private final String getSearchTimeStr(Search s) {
    int totalSeconds = (int)((System.currentTimeMillis() - currentSearchStartTime) / 1000);
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    int hours   = minutes / 60;
    StringBuffer sb = new StringBuffer();
    if ( hours > 0 ) {
      minutes %= 60;
      sb.append(Integer.toString(hours)).append(':');
    }
    if ( minutes < 10 ) { sb.append('0'); }
    sb.append(Integer.toString(minutes)).append(':');
    if ( seconds < 10 ) { sb.append('0'); }
    sb.append(Integer.toString(seconds));
    return sb.toString();
  }

  /**
   * Width in pixels the status label keeps as its minimum and preferred width, so the layout does
   * not shift as counts change.
   */
  private static int MIN_STATUS_LABEL_WIDTH;

  static {
    JLabel l = new JLabel();
    Font f = l.getFont();
    // Shrinks the font to 85% on Mac OS, the same scaling the constructor applies to the real
    // label, so the measurement matches it.
    if ( GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS ) {
      f = new Font(f.getName(), f.getStyle(), (int)(f.getSize() * 0.85));
      l.setFont(f);
    }
    FontMetrics fm = l.getFontMetrics(f);
    // Takes the wider of two sample texts, one with three-digit and one with two-digit counts,
    // plus 10 pixels of slack.
    MIN_STATUS_LABEL_WIDTH = fm.stringWidth("Loading/Analyzing Pages (999/999)") + 10;
    int tmp = fm.stringWidth("Contacting Search Services (99/99)") + 10;
    if ( MIN_STATUS_LABEL_WIDTH < tmp ) {
      MIN_STATUS_LABEL_WIDTH = tmp;
    }
  }

  private JDialog statusDetailsDlg;
  final ResultsDisplayArea resultsArea;

  private volatile Search searchObj;
  /**
   * Epoch milliseconds taken from the search ID in queryStarted.
   */
  private long currentSearchStartTime;

  /**
   * Result count already handed to the results area; update forwards results only when the search
   * reports more than this.
   */
  int lastResultsSize;
  SearchPhase lastPhase;
  volatile boolean runningUpdates;
  JLabel statusMsg;
  JProgressBar statusProg;

  public void queryStarted(QueryActionEvent e) {
    lastResultsSize = 0;
    searchObj = e.getSearch();
    // The search ID must be a decimal millisecond timestamp; otherwise Long.parseLong throws
    // NumberFormatException here, before polling starts.
    currentSearchStartTime = Long.parseLong(searchObj.getSearchID());
    runningUpdates = true;
    statusProg.setVisible(true);
    statusProg.setValue(0);
    statusMsg.setText(getStatusString(LOADING, 0, 0));
    // The loop stops once queryEnded clears runningUpdates, after at most one more update, or
    // once a newer search has its own poll thread.
    final Search polled = searchObj;
    // Polling runs off the event thread because update waits in invokeAndWait for each label
    // change.
    Thread updateThread = new Thread() {
      public final void run() {
        while ( runningUpdates && polled == searchObj ) {
          update();
          try { sleep(1250); } catch (InterruptedException ie) { }
        }
      }
    };
    updateThread.setPriority(GeminiRuntime.WORKER_THREAD_PRIORITY);
    updateThread.start();
  }

  public void queryEnded(QueryActionEvent e) {
    runningUpdates = false;
    // Resets after a 900 ms delay, so the last poll cycle can finish first; without the delay its
    // label could overwrite the idle text. The reset runs on the event thread, and not if a new
    // search has started meanwhile.
    Thread t = new Thread() {
      public final void run() {
        try { sleep(900); } catch (InterruptedException ie) { }
        SwingUtilities.invokeLater(new Runnable() {
          public final void run() {
            if ( runningUpdates ) return;
            lastResultsSize = 0;
            lastPhase = null;
            statusProg.setVisible(false);
            statusProg.setValue(0);
            statusMsg.setText(IDLE + ": " + resultsArea.getAllResultsCount() + " results found.");
          }
        });
      }
    };
    t.setPriority(GeminiRuntime.WORKER_THREAD_PRIORITY);
    t.start();
  }

  /**
   * The first phase picks the label. Progress is items completed times 100 over items to do,
   * integer-divided, or 0 when nothing is to do; 3 of 8 gives 37. Returns without changing
   * anything on null or empty phases or an unknown phase.
   */
  final void update() {
    boolean finished = false;
    final SearchPhase[] phases = searchObj.getPhases();
    if ( phases == null ) {
      if ( com.jallavan.Runtime.DEBUG ) Logger.log(8, "phases NULL in status Area!");
      return;
    }
    // An empty array has no current phase; the zero-length branch below returns.
    final SearchPhase currentPhase = phases.length > 0 ? phases[0] : null;
    boolean phaseChange = false;
    if ( currentPhase != lastPhase ) {
      lastPhase = currentPhase;
      phaseChange = true;
    }
    final String mainLabel;
    final int progVal;

    if (phases.length == 2 && statusDetailsDlg != null) {

      // Whichever of the two phases is LOADING supplies the counts; if neither is, phases[1] is
      // used.
      SearchPhase loading = (phases[0] == SearchPhase.LOADING ? phases[0] : phases[1]);
      SearchPhase eval = (phases[1] == SearchPhase.EVALUATING ? phases[1] : phases[0]);

      int itemsCompleted = loading.getItemsCompleted();
      int itemsToDo = loading.getItemsToDo();
      mainLabel = getStatusString( LOADING, itemsCompleted, itemsToDo );

      int pval = 0;
      if ( itemsToDo != 0 ) pval = (itemsCompleted*100)/itemsToDo;
      progVal=pval;
    }
    else if ( phases.length == 0 ) {
      if ( com.jallavan.Runtime.DEBUG ) Logger.log(8, "zero phases length in status area: " + phases.length);
      return;
    }
    else {
      int itemsCompleted = currentPhase.getItemsCompleted();
      int itemsToDo = currentPhase.getItemsToDo();

      int pval = 0;
      if ( itemsToDo != 0 ) pval = (itemsCompleted*100)/itemsToDo;
      progVal=pval;

      String label;
      // STARTED and SSERVICES both show the search-services text; FINISHED shows the idle text and
      // cancels the search once the label is set.
      if ( currentPhase == SearchPhase.STARTED || currentPhase == SearchPhase.SSERVICES ) {
        label = SS;
      } else if ( currentPhase == SearchPhase.LOADING ) {
        label = LOADING;
      } else if ( currentPhase == SearchPhase.CRAWLING ) {
        label = CRAWLING;
      } else if ( currentPhase == SearchPhase.FINISHED ) {
        label = IDLE;
        finished = true;
      } else {
        if ( com.jallavan.Runtime.DEBUG ) Logger.log(5, "currentPhase in status area not an established SearchPhase type");
        return;
      }
      mainLabel = getStatusString(label, itemsCompleted, itemsToDo);
    }

    if ( searchObj.getResultsCount() > lastResultsSize ) {
      lastResultsSize = searchObj.getResultsCount();
      resultsArea.newResults( searchObj.getResults() );
    }

    Runnable updateRunnable = new Runnable() {
      public final void run() {

        statusMsg.setText(mainLabel);
        statusProg.setValue(progVal);

      }
    };
    // Waits for the label change, so it is applied before the next poll or the cancel below.
    try {
      SwingUtilities.invokeAndWait(updateRunnable);
    } catch (Exception ex) {
      if ( com.jallavan.Runtime.DEBUG ) ex.printStackTrace();
      // fall back to an asynchronous update
      SwingUtilities.invokeLater(updateRunnable);
    }

    if ( finished ) GeminiClient.getGemini().cancelSearch();

  }

  private final void initFields() {
    lastResultsSize = 0;
    lastPhase = null;
    runningUpdates = false;

    this.statusMsg  = new JLabel();
    this.statusProg = new JProgressBar();
  }

  /**
   * With subResults true the label shows the current result count and no listener is registered,
   * so query events never drive this instance.
   */
  public GStatusArea(ResultsDisplayArea resultsArea, boolean subResults) {
    initFields();

    this.resultsArea = resultsArea;
    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

    if ( GeminiClient.CURRENT_PLATFORM == PlatformType.MAC_OS ) {
      Font f = statusMsg.getFont();
      statusMsg.setFont(new Font(f.getName(), f.getStyle(), (int)(f.getSize() * 0.85)));
    }
    statusMsg.setMinimumSize(new Dimension(MIN_STATUS_LABEL_WIDTH, statusMsg.getMinimumSize().height));
    // Pins the preferred width to the minimum, so the label does not resize with its text.
    statusMsg.setPreferredSize(statusMsg.getMinimumSize());

    this.add(Box.createRigidArea(new Dimension(3, 3)));
    this.add(statusMsg);
    this.add(Box.createRigidArea(new Dimension(3, 3)));
    this.add(statusProg);
    statusProg.setVisible(false);

    statusMsg.setText(subResults ?
                        IDLE + ": " + resultsArea.getAllResultsCount() + " results found." :
                        IDLE
                     );

    if ( !subResults ) GeminiClient.getGemini().addQueryActionListener(this);
  }

}
