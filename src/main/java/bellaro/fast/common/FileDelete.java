package bellaro.fast.common;

import java.io.File;

/**
 * Deletes the files directly in a folder, to be run on its own thread. Sub-folders and their
 * contents, such as the pictures saved from BigImage under "local", are kept.
 */
public class FileDelete implements Runnable {
	
	private File directory = null;
	
	public FileDelete(File directory){
		this.directory = directory;
	}
	
	@Override
	public void run() {
		// A missing folder gives null from listFiles.
		File[] files = directory.listFiles();
		if(files == null){
			return;
		}
		for(File file : files){
			if(file.isFile()){
				file.delete();
			}
		}
	}
}
