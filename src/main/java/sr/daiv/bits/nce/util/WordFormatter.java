/*
 * Joins space-separated words with + or %20 chosen by AppConfig.translatorIndex: 0 gives +, 1 and
 * 2 give %20, other values leave the word unchanged.
 */
package sr.daiv.bits.nce.util;

import sr.daiv.AppConfig;

import java.util.HashMap;

//将含空格的词组用“+”或“%20”连接
public class WordFormatter {

	static HashMap<String, String> dictionary = AppConfig.dictionaryUrls;
	
	/**
	 * Example: mode 0 with look, up, it gives look+up+it. A one-element array would get a trailing
	 * separator, which is why encodeSpaces only calls this for two or more words.
	 */
	static String joinWords(int mode, String[] wordArr) {
		String linkChar = "";
		String newStr = "";

		switch (mode) {
		case 1:
			linkChar = "%20";
			break;
		default:
			linkChar = "+";
			break;
		}
		
		int i = 0;
		for (String ele : wordArr) {
			if (i == 0) {
				newStr = ele + linkChar;
			} else if (i == (wordArr.length - 1)) {
				newStr += ele; // no plus after last word
			} else {
				newStr += ele + linkChar; // normal plus between words
			}
			i++;
		}
		System.out.println(newStr);

		return newStr;
	}

	public static String encodeSpaces(String word) {
		String[] words = word.split(" ");

		if (words.length == 1) {
			//do nothing
		} else if (words.length > 1) {
			switch (AppConfig.translatorIndex) {
			case 0:
				word = joinWords(0, words);
				break;
			case 1:
				word = joinWords(1, words);
				break;
			case 2:
				word = joinWords(1, words);
				break;
			default:
				break;
			}
		}

		return word;
	}

}
