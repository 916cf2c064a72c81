/*
 * Static helpers for a file cache under Data's root path: reading a whole file, writing one,
 * wiping a folder, and keeping a version marker file named verison. Failures are logged and
 * swallowed. Callers see this only as null from readText, or as a file that saveData did not
 * write.
 */
package com.norletor.util;

import android.util.Log;

import com.norletor.Data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The cache on external storage, kept in files under Data's root.
 */
public class DataBase {
	/**
	 * Returns the whole file as text, or null when it can't be read.
	 */
	public static String readText(File f){
		try {
			FileInputStream in=new FileInputStream(f);
			// new String here decodes the bytes with the platform's default charset.
			String text=new String(DataFormat.toByte(in));
			in.close();
			return text;
		} catch (IOException e) {
			Log.w("readText", f.getAbsolutePath());
			return null;
		}
	}
	/**
	 * Empties the cache root and makes it again.
	 */
	public static void init(){
		String root=Data.getRootPath();
		delAllFile(root);
		new File(root).mkdirs();
	}
	/**
	 * Deletes everything under path; path itself stays.
	 */
	public static void delAllFile(String path){
		// listFiles gives null for a path that is missing or not a folder, so wiping a root that
		// does not exist yet does nothing.
		File[] files=new File(path).listFiles();
		if(files==null)
			return;
		for(File f:files){
			// Children are removed first because File.delete fails on a folder that still has
			// entries.
			if(f.isDirectory())
				delAllFile(f.getAbsolutePath());
			f.delete();
		}
	}
	/**
	 * Writes one file, making its folders first.
	 */
	public static void saveData(String path,byte[] data){
		File f=new File(path);
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out=new FileOutputStream(f);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.w("saveData", path);
		}
	}
	/**
	 * Writes the data version that Start reads on the next run.
	 */
	public static void writeVersion(String v){
		saveData(Data.getRootPath()+File.separator+"verison",v.getBytes());
	}
}
