/*
 * Converts between streams and byte arrays: toByte drains a stream in 1 KB chunks into memory, and
 * toStream wraps an array for reading.
 */
package com.norletor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataFormat {
	public static byte[] toByte(InputStream is){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] data=new byte[1024];
		int r;
		try {
			while((r=is.read(data))!=-1){
				out.write(data,0,r);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
    public static InputStream toStream(byte[] data){
    	return new ByteArrayInputStream(data);
    }
}
