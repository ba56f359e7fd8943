/*
 * Rewrites remote book URLs to the configured local server and reads a bundled book asset into a
 * list of lines.
 */
package sr.daiv.bits.nce.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;

public class BookAssets {
	
    public static String remoteBookPrefix="http://f1.m.hjfile.cn/resource/nce/android/all/";
	// The system property nce.bookServer (read once, when this class loads) points it elsewhere.
	public static String localServerUrl = System.getProperty("nce.bookServer", "http://203.0.113.1:8080/");
	
	public static String toLocalUrl(String url){
		// The second replace changes every "hj" anywhere in the rewritten URL, not only the
		// extension.
		return url.replace(remoteBookPrefix, localServerUrl).replace("hj", "zip");
        //*b_lj_40029.hj
        //*b_lj_40029.zip
	}
	
    public static LinkedList<String> readBookLines(Context context, String whichBook) {
    	LinkedList<String> result = new LinkedList<String>();
    	BufferedReader in;
		// Opens asset books/_<whichBook>; a leading mark is stripped and UTF-8 is the default. On
		// IOException the lines collected so far are returned, an empty list if opening failed.
		try {
			in = new BufferedReader(new BomDetectingReader(context.getAssets().open("books" + "/" + "_"
	    			+ whichBook), "UTF-8"), 8*1024);
			String str;
		    while ((str = in.readLine()) != null) {
		        result.add(str);
		    }
		    in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return result;
    }
}
