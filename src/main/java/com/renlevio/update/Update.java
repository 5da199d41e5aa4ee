/*
 * Extracts a zip archive into a root directory, and overwrites an existing file only when the
 * source is newer. The archive can come from a local file, from a directory holding archives, from
 * a URL or from a raw stream. The file and URL paths record the source's modification time in a
 * shared field before handing over the stream, and the extractor stamps each written file with
 * that time. An optional callback receives start, begin, per-entry success, failure or skip, end
 * and finish events, and may throw UpdateBreakException to abort the run.
 */
package com.renlevio.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Update {
	/**
	 * Target directory; it is created on demand and canonicalized before each extraction so entry
	 * paths can be checked against it.
	 */
	File rootdir;
	public Update(String basedir){
		rootdir = new File(basedir);
	}
	
	/**
	 * Timestamp compared against existing files and stamped on written ones; it holds the
	 * construction time until a source supplies a positive one.
	 */
	long lastModified = System.currentTimeMillis();
	public void setLastModified(long time){
		// Zero or a negative value is ignored, so a source whose time is unknown keeps the
		// previous value; File.lastModified and URLConnection.getLastModified both return 0 in
		// that case.
		if(time>0){
			lastModified = time;
		}
	}
	public long lastModified(){
		return lastModified;
	}
	
	public void update(File f) throws IOException,UpdateBreakException{
		update(f,null);
	}
	
	public void update(File f,UpdateCallback ucb) throws IOException,UpdateBreakException{
		if(!f.exists()){
			throw new IOException(new StringBuffer().append("文件[").append(f.getPath()).append("]不存在").toString());
		}else if(!f.isFile()){
			// For a directory every child is processed and IOExceptions from children are dropped;
			// UpdateBreakException still stops the whole walk. A directory that cannot be listed
			// throws IOException.
			File[] files = f.listFiles();
			if(files==null){
				throw new IOException(new StringBuffer().append("目录[").append(f.getPath()).append("]无法读取").toString());
			}
			for(int i=0;i<files.length;i++){
				try{
					update(files[i],ucb);
				}catch(IOException e){
					// allow failure
				}
			}
		}else{
			// Each archive's time replaces the shared value before extraction, so in a directory
			// walk the last archive processed sets the value that remains afterwards.
			setLastModified(f.lastModified());
			FileInputStream fis = null;
			if(ucb!=null){
				ucb.begin(f.getPath());
			}
			try{
				fis = new FileInputStream(f);
				update(fis,ucb);
			}finally{
				try{
					fis.close();
				}catch(Exception e){
					
				}
				fis = null;
			}
			// end is reached only when extraction returned normally; an exception skips it.
			if(ucb!=null){
				ucb.end(f.getPath());
			}
			f = null;
		}
	}

	public void update(String path) throws IOException,UpdateBreakException{
		update(path,null);
	}

	public void update(String path, UpdateCallback ucb) throws IOException,UpdateBreakException{
		File f = new File(path);
		update(f,ucb);
	}
	
	public void updateFormUrl(String uri) throws IOException,UpdateBreakException{
		updateFromUrl(uri,null);
	}
	public void updateFromUrl(String uri, UpdateCallback ucb) throws IOException,UpdateBreakException{
		URL url = new URL(uri);
		update(url,ucb);
	}
	public void update(URL url) throws IOException,UpdateBreakException{
		update(url,null);
	}
	public void update(URL url, UpdateCallback ucb) throws IOException,UpdateBreakException{
		URLConnection conn = url.openConnection();
		conn.connect();
		InputStream is = null;
		try{
			is = conn.getInputStream();
			// begin fires only after the response stream has opened, and the header time (0 when
			// absent, and then ignored) is taken before any entry is compared.
			if(ucb!=null){
				ucb.begin(url.toString());
			}
			setLastModified(conn.getLastModified());
			update(is,ucb);
			if(ucb!=null){
				ucb.end(url.toString());
			}
		}finally{
			try{
				is.close();
			}catch(Exception e){
				
			}
		}
	}
	public void update(InputStream stream, UpdateCallback ucb) throws IOException,UpdateBreakException{
		if(!rootdir.exists()){
			rootdir.mkdirs();
		}
		if(ucb!=null){
			// start receives the root as given, while the containment checks below use its
			// canonical form.
			ucb.start(rootdir.getPath());
		}
		String rootpath = rootdir.getCanonicalPath();
		ZipInputStream zipStream = new ZipInputStream(stream);
		try{
			ZipEntry entry = zipStream.getNextEntry();
			while(entry!=null){
				File f = null;
				String name = entry.getName();
				
				// Any name beginning with META-INF is skipped silently: no callback fires and
				// nothing is written.
				if(name.startsWith("META-INF")){
					// ignore META-INF
				}else{
					f = new File(rootdir,name);
					String destpath = f.getCanonicalPath();
					// Both sides are canonical paths: with root /r, entry ../x resolves to /x and
					// is refused, and appending the separator also refuses a sibling like /rx that
					// merely shares the prefix.
					if(!destpath.equals(rootpath) && !destpath.startsWith(rootpath+File.separator)){
						// entry would be written outside the root directory
						if(ucb!=null){
							ucb.failure(f,isDirectory(name));
						}
					}else if(isDirectory(name)){
						// Directory entries are created along with their parents; an existing
						// directory is reported as a skip, not a success.
						if(!f.exists()){
							if(f.mkdirs()){
								if(ucb!=null){
									ucb.success(f,true);
								}
							}else{
								if(ucb!=null){
									ucb.failure(f,true);
								}
							}
						}else{
							if(ucb!=null){
								ucb.skip(f,true);
							}
						}
					}else if(!f.exists() || lastModified()>f.lastModified()){
						// Parent directories are created only for new files, from the path text up
						// to the last separator.
						if(!f.exists()){
							String dirpath = getDirectoryPath(f.getPath());
							File dir = new File(dirpath);
							if(!dir.exists()){
								dir.mkdirs();
							}
						}
						FileOutputStream fos = null;
						try{
							fos =  new FileOutputStream(f);
							// copy reads only until the zip stream reports the end of the current
							// entry, which leaves the stream positioned for getNextEntry, so it
							// must stay open here.
							copy(zipStream,fos);
							// Stamping with the source time makes reruns skip: with source time
							// 2000, a file stamped 2000 fails the newer-than test next time, while
							// a file at 1500 would be overwritten.
							f.setLastModified(lastModified());
							if(ucb!=null){
								ucb.success(f,false);
							}
						}catch(UpdateBreakException e){
							// A break from the success callback propagates and ends the whole
							// extraction; any other error only marks this entry failed, and the
							// loop moves on.
							throw e;
						}catch(Exception e){
							if(ucb!=null){
								ucb.failure(f,false);
							}
						}finally{
							try{
								fos.close();
							}catch(Exception e){
								
							}
							fos = null;
						}
					}else{
						if(ucb!=null){
							ucb.skip(f,false);
						}
					}
					f = null;
				}
				entry = zipStream.getNextEntry();
			}
		} finally{
			try{
				zipStream.close();
			}catch(Exception e){
				
			}
			// finish runs on every exit once the entry loop has been entered, including after a
			// break.
			if(ucb!=null){
				ucb.finish();
			}
		}
	}
    public  void copy(InputStream in, OutputStream out) throws IOException{
         byte[] buffer = new byte[4096];
         int len=in.read(buffer);
         // read returns -1 at end of input, which ends the loop; neither stream is closed here.
         while (len> 0) {
             out.write(buffer, 0, len);
             len=in.read(buffer);
         }
    }
 
    /**
     * Cuts at the last separator, trying the platform one, then '/', then '\\', so a/b/c.txt gives
     * a/b. A path already ending in a separator comes back unchanged, and one with no separator or
     * only a leading one, like /x, yields an empty string.
     */
    public String getDirectoryPath(String path){
    	if(isDirectory(path)){
    		return path;
    	}else{
    		int pos = path.lastIndexOf(File.separator);
    		if(pos<0){
    			pos = path.lastIndexOf('/');
    		}
    		if(pos<0){
    			pos = path.lastIndexOf('\\');
    		}
    		if(pos>0){
    			return path.substring(0,pos);
    		}else{
    			return "";
    		}
    	} 
    	
    }
    /**
     * A name counts as a directory only when it ends in the platform separator, '/' or '\\', which
     * is how zip entries mark folders.
     */
    public boolean isDirectory(String path){
    	if(path.endsWith(File.separator)){
    		return true;
    	}else if(path.endsWith("/")){
    		return true;
    	}else if(path.endsWith("\\")){
    		return true;
		}
    	return false;
    }
    
    /**
     * Joins with exactly one platform separator after trimming a trailing separator from the
     * parent and a leading one from the child, so a/ and /b give a, separator, b.
     */
    public String makePath(String parent,String child){
    	return new StringBuffer().append(normalizePath(parent)).append(File.separator).append(normalizeRelativePath(child)).toString();
    }
    /**
     * Null becomes empty; otherwise one trailing and one leading separator are removed, so /b/
     * becomes b.
     */
    public String normalizeRelativePath(String path){
    	if(path==null){
    		return "";
    	}else{
    		String newpath = normalizePath(path);
    		if(path.startsWith(File.separator)){
    			newpath = newpath.substring(File.separator.length());
    		}else if (path.startsWith("/")){
    			newpath = newpath.substring(1);
    		}else if (path.startsWith("\\")){
    			newpath = newpath.substring(1);
    		}
    		return newpath;
    	}
    }
    
    /**
     * Strips at most one trailing separator character, so a// becomes a/.
     */
    public String normalizePath(String path){
    	String newpath = path;
    	if(path.endsWith(File.separator)){
    		newpath = path.substring(0,path.length()-File.separator.length());
    	}else if(path.endsWith("/")){
    		newpath = path.substring(0,path.length()-1);
    	}else if(path.endsWith("\\")){
    		newpath = path.substring(0,path.length()-1);
		}
    	return newpath;
    }

	public static void main(String[] args) throws Exception{
		Update me = new Update("/tmp/test");
		File f = new File("/dtroot/develop/work/rule/target/rule.zip");
		// Applies the archive's own timestamp before streaming it, since a raw stream carries
		// none.
		me.setLastModified(f.lastModified());
		me.update(new FileInputStream(f),null);

	}
}
