package com.calvonex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// These routines mimic the action of various shell scripts
// for java code

public class ShellSupport {
	
	private static final String ENC_START = "%";
	
	/**
	 * Entries have the form "KEY=VALUE", which is the form exec expects for envp.
	 */
	public static List<String> getenv() throws SecurityException {
		Map<String,String> env = System.getenv();
		Iterator<String> iterator = env.keySet().iterator();
		List<String> vars = new ArrayList<String>();
		while (iterator.hasNext())
		{
			final String key = iterator.next();
			final String value = env.get(key);
			vars.add(key + "=" + value);
		}
		return vars;
	}
	
	// Expand variables in the form ${VAR} in the input line
	// src is not modified.
	public static String ExpandVars(String src, Map<String, String> vars) {	
	
		int i=0, j=0, j2=0;
		String varName = null;
		String value = null;
		String expandedv = new String();
		
		final String MARKER = "${";
		final String TERM = "}";
		
		// Stops once no marker or no terminator is left
		while (i > -1 && j2 > -1) {
			i = src.indexOf(MARKER, i);
			// Starting at i, look for a marker and add everything up to there onto
			// the expanded string.
			if (i > -1) {
				expandedv = expandedv.concat(src.substring(j, i));
				// We found a marker, now find the terminator
				j2 = src.indexOf(TERM, i);
				// Starting at i, look for a terminator
				if (j2 > -1) {
					// Found it
					varName = src.substring(i+MARKER.length(),j2);
					// This is the name of the variable we need to expand
					value=vars.get(varName);
					// Look for it in the master list
					if (value != null) {
						// Found it, now expand.
						expandedv = expandedv.concat(value);
					}
					// Scanning resumes after the "}". Text up to the next marker is copied on the
					// next pass.
					j = j2 + TERM.length();
					i = j;
				} else {
					// No terminator found - just add the rest of the line on
					// and move on
					expandedv = expandedv.concat(src.substring(i, src.length()));
				}
			} else {
				// No marker found - just add the rest of the line on
				// and move on
				expandedv = expandedv.concat(src.substring(j, src.length()));
			}
		}
		return expandedv;
	}
	
	// URL-encode the characters of a file path, keeping '/', ':' and '\\'
	// as they are
	static public String URLEncodePath(String path, String encoding) throws UnsupportedEncodingException {
		// Any '%' makes the whole path count as encoded, so it is returned unchanged.
		if (path.indexOf(ENC_START)!=-1) {
			return path; // Already encoded
		}

		char[] chars = path.toCharArray();
		String expandedv = new String();
		for(int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// A character outside the basic multilingual plane is a surrogate pair, encoded whole.
			String frag = new String(chars, i, Character.charCount(path.codePointAt(i)));
			String encodeFrag;
			switch(c) {
				case '/' :
				case ':' :
				case '\\' :
					encodeFrag = frag;
					break;
				default:
					// URLEncoder turns a space into '+', so "C:\a b" becomes "C:\a+b". encoding
					// must name a supported charset, or an UnsupportedEncodingException is thrown.
					encodeFrag = URLEncoder.encode(frag, encoding);
			}

			expandedv = expandedv.concat(encodeFrag);
			i += frag.length() - 1;
		}
		return expandedv;
	}
}
