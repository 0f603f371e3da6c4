/*
 * Minimal AbstractJob subclass that prints the current formatted time to standard output.
 */
package org.selvevia.job;

import org.selvevia.utils.Tools;

public class TestJob extends AbstractJob {

	@Override
	public void execute() {
		System.out.println("Job runs at "+ Tools.formatTime(System.currentTimeMillis()));
	}
	
}
