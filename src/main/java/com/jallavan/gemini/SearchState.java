/*
 * Tracks one search's progress, namely its phase list, iteration count and result count, and fixes
 * its network limits at construction. The limits are final. They come straight from the expert
 * preferences when those are enabled; otherwise they are derived from the connection type and
 * scaled by a bandwidth factor. The mutators are package-private, so only code in this package can
 * advance the state.
 */
package com.jallavan.gemini;

public class SearchState 
{

  private boolean saved;
  private int resultsCount;
  private SearchPhase[] phases;
  private int currentIteration;

  private final int searchServiceTimeout;
  private final int standardPageTimeout;
  private final int maxDownloadSize;
  private final int maxSimConnections;

  /**
   * Moves on to the next search iteration.
   */
  void nextIteration() {
    this.currentIteration += 1;
  }

  void setPhases(SearchPhase[] phases) {
    this.phases = phases;
  }

  void setResultsCount(int size) {
    this.resultsCount = size;
  }

  int getSearchServiceTimeout() {
    return this.searchServiceTimeout;
  }

  int getStandardPageTimeout() {
    return this.standardPageTimeout;
  }

  int getMaxDownloadSize() {
    return this.maxDownloadSize;
  }

  int getMaxSimConnections() {
    return this.maxSimConnections;
  }

  int getResultsCount() {
    return this.resultsCount;
  }

  public int getIteration() {
    return this.currentIteration;
  }

  SearchPhase[] getPhases() {
    return this.phases;
  }



  private final void init() {
    this.saved = false;
    this.currentIteration = 0;
  }

  public SearchState() {

    this.init();

    // We start in the Started phase.
    this.phases = new SearchPhase[1];
    // SearchPhase.STARTED is a single shared object, so setting its item count here affects every
    // holder of that phase, not just this search.
    SearchPhase.STARTED.setItemsToDo(10);
    this.phases[0] = SearchPhase.STARTED;

    // Set connection values.
    boolean userIsExpert = GPreferences.isExpertConnectionSettingsUsed();
    if (userIsExpert) {
      if (com.jallavan.Runtime.DEBUG) Logger.log(0, "user is expert");
      // Preference values are multiplied by 1000 and 1024, turning seconds into milliseconds and
      // kilobytes into bytes.
      this.searchServiceTimeout = 1000 * GPreferences.getSSTimeout();
      this.standardPageTimeout = 1000 * GPreferences.getStandardTimeout();
      this.maxDownloadSize = 1024 * GPreferences.getMaximumLoadedPageLength();
      this.maxSimConnections = GPreferences.getMaximumConcurrentLoads();
    }
    else {
      String connectionType = GPreferences.getConnectionType();
      String bandwidthUtilization = GPreferences.getBandwidthUtilization();
      int tempSSTimeout; 
      int tempStandardTimeout;
      int tempMaxDownloadSize;
      int tempMaxSimConnections;
      double adjustFactor;

      // These are exact, case-sensitive matches; any other value, including an empty one, uses the
      // middle factor 2/3.
      if (bandwidthUtilization.equals("Maximum")) adjustFactor = 1.0;
      else if (bandwidthUtilization.equals("Minimum")) adjustFactor = 1/2.0;
      else adjustFactor = 2/3.0;

      // Only the exact string "56K modem" gets the slow-link values; every other connection type
      // gets the faster ones.
      if (connectionType.equals("56K modem")) {
        tempSSTimeout = 45000;
        tempStandardTimeout = 60000;
        tempMaxDownloadSize = 100 * 256;
        tempMaxSimConnections = 3;
      }
      else {
        tempSSTimeout = 17000;
        tempStandardTimeout = 25000;
        tempMaxDownloadSize = 120000;
        tempMaxSimConnections = 8;
      }

      // Lower bandwidth use lengthens the timeouts and shrinks size and connection count, and the
      // casts truncate. For example, "56K modem" with "Minimum" (factor 0.5) gives timeouts of
      // 90000 and 120000, a download size of 12800 and 1 connection (1.5 truncated).
      this.searchServiceTimeout = (int) (tempSSTimeout/adjustFactor);
      this.standardPageTimeout = (int) (tempStandardTimeout/adjustFactor);
      this.maxDownloadSize = (int) (tempMaxDownloadSize * adjustFactor);
      this.maxSimConnections = (int) (tempMaxSimConnections * adjustFactor);
    }
    if (com.jallavan.Runtime.DEBUG) Logger.log(0, "SearchState properties set:" +
                          "\n     SSTimeout: " + this.searchServiceTimeout +
                          "\n     Standard timeout: " + this.standardPageTimeout +
                          "\n     Max download size: " + this.maxDownloadSize +
                          "\n     Max Sim. Connections: " + this.maxSimConnections);
  }

}
