/*
 * Abstract base whose before and after hooks take a project, library and rule and do nothing, so a
 * subclass overrides only the hook it needs.
 */
package com.solnero.rule;

public abstract class RunCallback {

	public void beforeRun(Project proj, Library lib, Rule rule) {
	}

	public void afterRun(Project proj, Library lib, Rule rule) {
	}
}
