/*
 * Orders contacts by the first character of their sortLetters, comparing char codes.
 */
package cn.welvivik.view.index;

import cn.welvivik.entity.Contact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Contact> {

	public int compare(Contact o1, Contact o2) {
		//这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		String o1Str = o1.sortLetters;
		String o2Str = o2.sortLetters;
		char o1Char = o1Str.charAt(0);
		char o2Char = o2Str.charAt(0);
		// Only first characters count, so "Ab" and "Az" compare equal.
		return o1Char-o2Char;
	}

}
