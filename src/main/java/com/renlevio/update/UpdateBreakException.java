/*
 * Checked exception that a callback throws to abort an extraction in progress.
 */
package com.renlevio.update;

public class UpdateBreakException extends Exception{

}
