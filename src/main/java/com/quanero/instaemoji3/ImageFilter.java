/*
 * Accepts file names ending in .gif, .jpg or .png, in any letter case, unless that exact name was
 * registered through addHiddenFile.
 */
package com.quanero.instaemoji3;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ImageFilter implements FilenameFilter{

	private ArrayList<String> mHiddenFiles;
	
	public ImageFilter(){
		mHiddenFiles = new ArrayList<String>();
	}
	
	public void addHiddenFile(String filePath){
		mHiddenFiles.add(filePath);
	}
	
	public boolean isGif(String filename){
		
		// Lowercasing first lets "A.GIF" match too.
		if(filename.toLowerCase().endsWith(".gif")){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isJpg(String filename){
		
		if(filename.toLowerCase().endsWith(".jpg")){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isPng(String filename){
		
		if(filename.toLowerCase().endsWith(".png")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Exact, case-sensitive match against the bare file name that accept receives, so hidden
	 * entries must be registered in that same form.
	 */
	private boolean isHiddenFile(String file){
		for(int i = 0; i < mHiddenFiles.size(); i++){
			if(mHiddenFiles.get(i).equals(file))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String filename) {
		if((isGif(filename) || isJpg(filename) || isPng(filename)) && !isHiddenFile(filename))
			return true;
		else
			return false;
	}

}
