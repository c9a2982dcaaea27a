package com.cynoro.dalrefen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

	// Reads a UTC date in the given pattern and returns it in the device's time zone, same pattern.
	public static String UTCToLocalTime(String date, String pattern) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date temp = simpleDateFormat.parse(date);
		SimpleDateFormat output = new SimpleDateFormat(pattern);
		output.setTimeZone(TimeZone.getDefault());
		return output.format(temp);
	}

	// Reads a date in the device's time zone in the given pattern and returns it in UTC, same pattern.
	public static String LocalTimeToUTC(String date, String pattern) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		Date temp = simpleDateFormat.parse(date);
		SimpleDateFormat output = new SimpleDateFormat(pattern);
		output.setTimeZone(TimeZone.getTimeZone("UTC"));
		return output.format(temp);
	}
}
