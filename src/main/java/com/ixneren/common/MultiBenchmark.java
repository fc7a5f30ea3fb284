/*
 * Records named wall-clock timestamps in call order and renders the gaps between consecutive ones
 * as a one-line summary. Callers call mark before each phase and markEnd after the last one, then
 * toString. Each split is labelled with the mark that opens it, so the end mark's own label is
 * never printed.
 */
package com.ixneren.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class MultiBenchmark {
	
	private String name;
	private List<Pair<String, Long> > marks;
	
	/**
	 * @param name name of this benchmark. Also used as the name of the Log to ouput to.
	 */
	public MultiBenchmark(String name) {
		this.name = name;
		Logger.getLogger(name);
		marks = new ArrayList<Pair<String, Long> >();
	}
	
	public MultiBenchmark markEnd() {
		marks.add(Pair.of("___EnD", System.currentTimeMillis()));
		return this;
	}
	
	public void mark(String markName) {
		marks.add(Pair.of(markName, System.currentTimeMillis()));				
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		final List<Long> splits = new ArrayList<Long>(marks.size());
		long totalDuration = 0;
		// With marks at 0, 100 and 400 ms, this gives splits of 100 and 300 and a total of 400,
		// printed as 25.00% and 75.00%. Fewer than two marks leave the total at 0.
		for (int i=0; i<marks.size()-1; i++) {
			long split = marks.get(i+1).getSecond() - marks.get(i).getSecond();
			totalDuration+=split;
			splits.add(i, split);
		}
		sb.append(name);
		sb.append(": ");
		sb.append(String.format(Locale.US, "Total {%s} ", TimeUtil.formatLong(Locale.US, totalDuration)));
		for (int i=0; i<marks.size()-1; i++) {
			long split = splits.get(i);
			sb.append(String.format(Locale.US, "%s %s {%.2f%%} ", marks.get(i).getFirst(), TimeUtil.formatLong(Locale.US, split), (((double)split)/totalDuration)*100));
		}
		
		return sb.toString().trim();
	}
}
