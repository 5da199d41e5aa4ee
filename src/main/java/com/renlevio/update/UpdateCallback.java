/*
 * No-op base for extraction events: subclasses override the hooks they need, and every hook except
 * finish may throw UpdateBreakException to stop the run.
 */
package com.renlevio.update;

import java.io.File;

public class UpdateCallback{
	
	public void begin(String uri) throws UpdateBreakException{
		
	}
	public void end(String uri)throws UpdateBreakException{
		
	}
	public void start(String basedir) throws UpdateBreakException{
		
	}
	public void finish(){
		
	}
	public void success(File f, boolean isDirectory)throws UpdateBreakException{
		
	}
	public void failure(File f, boolean isDirectory)throws UpdateBreakException{
		
	}
	public void skip(File f, boolean isDirectory)throws UpdateBreakException{
		
	}
}
