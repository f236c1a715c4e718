/*
 * Builds a random decimal-digit string of the given length using SecureRandom; a zero or negative
 * length gives an empty string.
 */
package com.garbelio.nbc2;

import java.security.SecureRandom;

public class CommonTool {

	public static String generateCode(int length){
		String return_val = "";
		SecureRandom r = new SecureRandom();
		while(length>return_val.length()){
			int tmp = r.nextInt(10);
			return_val += tmp;
		}
		return return_val;
	}

};
