package com.jallavan.gemini.client;

import com.jallavan.gemini.GPreferences;
import com.jallavan.gemini.RawQueryProperties;
import com.jallavan.gemini.Search;

import java.util.ArrayList;

final class GFrame$SearchServiceTester$1 extends Thread {

final GFrame.SearchServiceTester owner;

public final void run() {
	Search s;
	try {
		// Each run tests the next service and advances the shared index; an out-of-range index is
		// caught below.
		owner.ssSpec = owner.services[owner.nextService];
		owner.nextService++;
		RawQueryProperties props = new RawQueryProperties();
		props.setPrimaryKeywords(owner.ssSpec.getGuaranteedKeywords());
		props.setRequirePrimaryKeywords(true);
		// Crawling is turned off, so the test covers only this one search service queried with its
		// guaranteed keywords.
		props.setCrawlingProperties(false, 0, 0);
		props.setSearchServicesProperties(true, true, "");
		props.setEvaluatorName(GPreferences.getCurrentEvaluator().getName());
		ArrayList al = new ArrayList();
		al.add(owner.ssSpec);
		props.setSelectedSearchServices(al);
		s = GeminiClient.getGemini().getSSI().newSearch(props, "testing");
	} catch (Exception e) {
		if (com.jallavan.Runtime.DEBUG) {
			e.printStackTrace();
		}
		// If the search cannot be set up, monitor is never called for this service.
		return;
	}
	
	owner.monitor(s);
}

GFrame$SearchServiceTester$1(GFrame.SearchServiceTester outer) {
owner = outer;
}
}
