/*
 * Static checks for email addresses, logins, gateway and host names, dotted number addresses,
 * ports, calendar dates and URLs, each answering true or false. Most character checks reject a
 * string as soon as it contains any character from a fixed list. validateEmail splits the address
 * at the first '@' and chains validateLogin with validateHost. validateURL strips a prefix and
 * path, then tries validateHost and then validateIP. Diagnostic text goes to standard output, some
 * of it only when PMConf.debugEnabled is set, and its strings come from decodeString.
 */
package qlc.postmaster.wpm;

import java.util.StringTokenizer;

import postmaster.client.PMConf;

/**
 * Final and made only of static members, so callers use it without creating instances.
 */
public final class Validator
{
	/**
	 * These flags are public, static and non-final, and all start false; a write from any caller
	 * changes them for the whole JVM, and nothing here synchronizes access to them.
	 */
	public static boolean strictMode = false;
	public static boolean flowFlag = false;
	public static boolean dbDebug = false;
	public static boolean strictExp = false;
	public static boolean isSet = false;
	public static boolean bypass = false;

	// EMail address validation

	public static boolean validateEmail(String email)
	{
		// Null fails at once; a leading '@' (index 0) would leave an empty login, and a missing
		// '@' leaves no host, so both fail before any substring is taken.
		if (email == null)
			return false;
		if (email.indexOf('@') == -1 || email.indexOf('@') == 0)
			return false;

		String login = email.substring(0, email.indexOf('@'));
		if (PMConf.debugEnabled)
			System.out.println(decodeString(""));
		// A login holding any character from validateLogin's list ends the check with false before
		// the host is looked at.
		if (!validateLogin(login))
			return false;
		if (PMConf.debugEnabled)
			System.out.println(decodeString(""));

		// The host string is cut from the address and handed to validateHost, whose answer becomes
		// this method's answer.
		String host = email.substring(email.indexOf("") + 1);
		return validateHost(host);
	}
	/**
	 * Returns false at the first listed character found and true only after every test passes; a
	 * null argument throws NullPointerException from the first indexOf rather than returning
	 * false.
	 */
	public static boolean validateGateway(String host)
	{
		if (host.indexOf("") != -1) return false;
		if (host.indexOf('(') != -1) return false;
		if (host.indexOf('@') != -1) return false;
		if (host.indexOf(')') != -1) return false;
		if (host.indexOf("") != -1) return false;
		if (host.indexOf('!') != -1) return false;
		if (host.indexOf('#') != -1) return false;
		if (host.indexOf('$') != -1) return false;
		if (host.indexOf('^') != -1) return false;
		if (host.indexOf('&') != -1) return false;
		if (host.indexOf('*') != -1) return false;
		if (host.indexOf('+') != -1) return false;
		if (host.indexOf('|') != -1) return false;
		if (host.indexOf('{') != -1) return false;
		if (host.indexOf('}') != -1) return false;
		if (host.indexOf(':') != -1) return false;
		if (host.indexOf(';') != -1) return false;
		if (host.indexOf("") != -1) return false;
		if (host.indexOf(',') != -1) return false;
		if (host.indexOf('?') != -1) return false;
		if (host.indexOf('~') != -1) return false;
		if (host.indexOf('/') != -1) return false;
		if (host.indexOf('`') != -1) return false;
		return true;
	}
	/**
	 * Same shape as validateGateway, with a space among the rejected characters; validateEmail
	 * passes only the text before the first '@', so the '@' test cannot fire on that path.
	 */
	public static boolean validateLogin(String login)
	{
		if (login.indexOf("") != -1) return false;
		if (login.indexOf('(') != -1) return false;
		if (login.indexOf('@') != -1) return false;
		if (login.indexOf(')') != -1) return false;
		if (login.indexOf(' ') != -1) return false;
		if (login.indexOf("") != -1) return false;
		if (login.indexOf('!') != -1) return false;
		if (login.indexOf('#') != -1) return false;
		if (login.indexOf('$') != -1) return false;
		if (login.indexOf('^') != -1) return false;
		if (login.indexOf('&') != -1) return false;
		if (login.indexOf('*') != -1) return false;
		if (login.indexOf('+') != -1) return false;
		if (login.indexOf('|') != -1) return false;
		if (login.indexOf('{') != -1) return false;
		if (login.indexOf('}') != -1) return false;
		if (login.indexOf(':') != -1) return false;
		if (login.indexOf(';') != -1) return false;
		if (login.indexOf("") != -1) return false;
		if (login.indexOf(',') != -1) return false;
		if (login.indexOf('?') != -1) return false;
		if (login.indexOf('~') != -1) return false;
		if (login.indexOf('/') != -1) return false;
		if (login.indexOf('`') != -1) return false;
		return true;
	}

	/**
	 * Like validateLogin, but no test here looks for '@' or '!'; the extra braces only form a
	 * nested block and change nothing.
	 */
	public static boolean validateRemoteLogin(String login)
	{
		{
			if (login.indexOf("") != -1) return false;
			if (login.indexOf('(') != -1) return false;
			if (login.indexOf(')') != -1) return false;
			if (login.indexOf(' ') != -1) return false;
			if (login.indexOf("") != -1) return false;
			if (login.indexOf('#') != -1) return false;
			if (login.indexOf('$') != -1) return false;
			if (login.indexOf('^') != -1) return false;
			if (login.indexOf('&') != -1) return false;
			if (login.indexOf('*') != -1) return false;
			if (login.indexOf('+') != -1) return false;
			if (login.indexOf('|') != -1) return false;
			if (login.indexOf('{') != -1) return false;
			if (login.indexOf('}') != -1) return false;
			if (login.indexOf(':') != -1) return false;
			if (login.indexOf(';') != -1) return false;
			if (login.indexOf("") != -1) return false;
			if (login.indexOf(',') != -1) return false;
			if (login.indexOf('?') != -1) return false;
			if (login.indexOf('~') != -1) return false;
			if (login.indexOf('/') != -1) return false;
			if (login.indexOf('`') != -1) return false;
		}
		return true;
	}
	// IP address validation

	public static boolean validateIP(String ip)
	{
		if (ip.indexOf(decodeString("")) != -1) return false;

		StringTokenizer tokens = new StringTokenizer(ip, "");
		// The string must split into exactly four tokens; a count of three or five fails before
		// any token is parsed.
		if (tokens.countTokens() != 4)
			return false;
		while (tokens.hasMoreTokens())
		{
			String testIP = tokens.nextToken();
			try
			{
				// Each token must parse as a decimal int from 0 to 255: "256" and "-1" fail the
				// range test, and "a1" throws NumberFormatException, which is caught and turned
				// into false.
				int val = Integer.parseInt(testIP);
				if (val < 0 || val > 255)
					return false;
			}
			catch (NumberFormatException exc)
			{
				return false;
			}
		}
		return true;
	}


	// Host name validation

	public static boolean validateHost(String host)
	{
		if (host == null) return false;
		// The dot test also guards the charAt below, because a string with no dot returns here and
		// never reaches host.length() - 1.
		if (host.indexOf('.') == -1) return false;

		// Rejecting a trailing dot also means every dot has a following character, which keeps
		// charAt(nextDot + 1) in the loop below in range.
		if (host.charAt(host.length() - 1) == '.') return false;
		// Names shorter than four characters fail outright, so "a.b" is rejected while "ab.c" goes
		// on to the character tests.
		if (host.length() >= 4)
		{
			if (host.indexOf("") != -1) return false;
			if (host.indexOf('(') != -1) return false;
			if (host.indexOf('@') != -1) return false;
			if (host.indexOf(')') != -1) return false;
			if (host.indexOf(' ') != -1) return false;
			if (host.indexOf("") != -1) return false;
			if (host.indexOf('!') != -1) return false;
			if (host.indexOf('#') != -1) return false;
			if (host.indexOf('$') != -1) return false;
			// '%' is rejected here; the login and gateway checks do not test for it.
			if (host.indexOf('%') != -1) return false;
			if (host.indexOf('^') != -1) return false;
			if (host.indexOf('&') != -1) return false;
			if (host.indexOf('*') != -1) return false;
			if (host.indexOf('+') != -1) return false;
			if (host.indexOf('|') != -1) return false;
			if (host.indexOf('{') != -1) return false;
			if (host.indexOf('}') != -1) return false;
			if (host.indexOf(':') != -1) return false;
			if (host.indexOf(';') != -1) return false;
			if (host.indexOf("") != -1) return false;
			if (host.indexOf(',') != -1) return false;
			if (host.indexOf('?') != -1) return false;
			if (host.indexOf('~') != -1) return false;
			if (host.indexOf('/') != -1) return false;
			if (host.indexOf('`') != -1) return false;

			// Reject two dots in a row
			int nextDot = host.indexOf('.', 0);
			char next;
			// Each pass jumps to the next dot with indexOf from just past the previous one;
			// "a..b.com" fails at the first dot, because the character after it is '.'.
			while (nextDot != -1)
			{
				next = host.charAt(nextDot + 1);
				if (next == '.')
					return false;
				nextDot = host.indexOf('.', nextDot + 1);
			}
			return true;
		}
		else
			return false;
	}


	// Port number validation

	public static boolean validatePort(String port)
	{
		// Null fails; otherwise the string is parsed with new Integer, and any exception from
		// parsing, as for "80a" or the too-large "99999999999", leads to false.
		if (port == null) return false;

		int res;
		try
		{
			res = new Integer(port).intValue();
		}
		catch (Exception e)
		{
			return false;
		}

		// Accepts 1 to 65535: "0" and "65536" fail, and "8080" passes.
		if (res <= 0 || res > 65535)
			return false;

		return true;
	}


	// Date validation

	public static boolean validateDateX(String day, String month, String year)
	{
		System.out.println(decodeString(""));
		// Parsing is not guarded, so a non-numeric day, month or year throws NumberFormatException
		// out of the method instead of returning false; the print above runs on every call,
		// whatever debugEnabled says.
		int d = Integer.parseInt(day);
		int m = Integer.parseInt(month);
		int y = Integer.parseInt(year);

		System.out.println(new StringBuffer().append(decodeString("")).append(d).append(decodeString("")).append(m).append(decodeString("")).append(y).toString());

		// Month must lie in 0 to 11 and year in 0 to 9999 before any day is checked.
		if (m >= 12 || m < 0) return false;
		if (y < 0 || y > 9999) return false;

		// Gregorian rule: 2000 (divisible by 400) and 2024 (divisible by 4, not by 100) are leap
		// years, while 1900 (divisible by 100, not by 400) is not.
		boolean leapYear = y % 400 == 0 || (y % 4 == 0 && y % 100 != 0);
		if (PMConf.debugEnabled)
			System.out.println(new StringBuffer().append(decodeString("")).append(leapYear).toString());

		if (leapYear)
		{
			switch (m)
			{
				case 0:
					if (d > 0 && d <= 31) return true;
					break;
				case 1:
					// In this zero-based branch, month 1 is February and allows days 1 to 29.
					if (d > 0 && d <= 29) return true;
					break;
				case 2:
					if (d > 0 && d <= 31) return true;
					break;
				case 3:
					if (d > 0 && d <= 30) return true;
					break;
				case 4:
					if (d > 0 && d <= 31) return true;
					break;
				case 5:
					if (d > 0 && d <= 30) return true;
					break;
				case 6:
					if (d > 0 && d <= 31) return true;
					break;
				case 7:
					if (d > 0 && d <= 31) return true;
					break;
				case 8:
					if (d > 0 && d <= 30) return true;
					break;
				case 9:
					if (d > 0 && d <= 31) return true;
					break;
				case 10:
					if (d > 0 && d <= 30) return true;
					break;
				case 11:
					if (d > 0 && d <= 31) return true;
					break;
			}
		}
		else
		{
			// Months counted from 1 here, unlike the leap-year branch
			switch (m)
			{
				case 1:
					if (d > 0 && d <= 31) return true;
					break;
				case 2:
					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					// February in a common year allows days 1 to 28.
					if (d > 0 && d <= 28) return true;
					break;
				case 3:
					if (d > 0 && d <= 31) return true;
					break;
				case 4:
					if (d > 0 && d <= 30) return true;
					break;
				case 5:
					if (d > 0 && d <= 31) return true;
					break;
				case 6:
					if (d > 0 && d <= 30) return true;
					break;
				case 7:
					if (d > 0 && d <= 31) return true;
					break;
				case 8:
					if (d > 0 && d <= 31) return true;
					break;
				case 9:
					if (d > 0 && d <= 30) return true;
					break;
				case 10:
					if (d > 0 && d <= 31) return true;
					break;
				case 11:
					if (d > 0 && d <= 30) return true;
					break;
				case 12:
					if (d > 0 && d <= 31) return true;
					break;
			}
		}

		// Reached when the day is out of range for the month, or when m matches no case in the
		// switch taken.
		return false;
	}

	/**
	 * Same flow as validateDateX, but months run from 0 to 11 in both branches, so month 1 is
	 * February: day 29 passes for year 2024 and fails for 2023.
	 */
	public static boolean validateDate(String day, String month, String year)
	{
		System.out.println(decodeString(""));
		int d = Integer.parseInt(day);
		int m = Integer.parseInt(month);
		int y = Integer.parseInt(year);

		System.out.println(new StringBuffer().append(decodeString("")).append(d).append(decodeString("")).append(m).append(decodeString("")).append(y).toString());

		if (m >= 12 || m < 0) return false;
		if (y < 0 || y > 9999) return false;

		boolean leapYear = y % 400 == 0 || (y % 4 == 0 && y % 100 != 0);
		if (PMConf.debugEnabled)
			System.out.println(new StringBuffer().append(decodeString("")).append(leapYear).toString());

		if (leapYear)
		{
			switch (m)
			{
				case 0:
					if (d > 0 && d <= 31) return true;
					break;
				case 1:
					if (d > 0 && d <= 29) return true;
					break;
				case 2:
					if (d > 0 && d <= 31) return true;
					break;
				case 3:
					if (d > 0 && d <= 30) return true;
					break;
				case 4:
					if (d > 0 && d <= 31) return true;
					break;
				case 5:
					if (d > 0 && d <= 30) return true;
					break;
				case 6:
					if (d > 0 && d <= 31) return true;
					break;
				case 7:
					if (d > 0 && d <= 31) return true;
					break;
				case 8:
					if (d > 0 && d <= 30) return true;
					break;
				case 9:
					if (d > 0 && d <= 31) return true;
					break;
				case 10:
					if (d > 0 && d <= 30) return true;
					break;
				case 11:
					if (d > 0 && d <= 31) return true;
					break;
			}
		}
		else
		{
			switch (m)
			{
				case 0:
					if (d > 0 && d <= 31) return true;
					break;
				case 1:
					if (PMConf.debugEnabled)
						System.out.println(decodeString(""));
					// A common-year February stops at 28, so day 29, month 1, year 2023 falls
					// through to the final return false.
					if (d > 0 && d <= 28) return true;
					break;
				case 2:
					if (d > 0 && d <= 31) return true;
					break;
				case 3:
					if (d > 0 && d <= 30) return true;
					break;
				case 4:
					if (d > 0 && d <= 31) return true;
					break;
				case 5:
					if (d > 0 && d <= 30) return true;
					break;
				case 6:
					if (d > 0 && d <= 31) return true;
					break;
				case 7:
					if (d > 0 && d <= 31) return true;
					break;
				case 8:
					if (d > 0 && d <= 30) return true;
					break;
				case 9:
					if (d > 0 && d <= 31) return true;
					break;
				case 10:
					if (d > 0 && d <= 30) return true;
					break;
				case 11:
					if (d > 0 && d <= 31) return true;
					break;
			}
		}

		return false;
	}

	/**
	 * A null url throws NullPointerException from toLowerCase; lowercasing and trimming first
	 * makes the prefix tests case-insensitive and keeps leading spaces from hiding a prefix.
	 */
	public static boolean validateURL(String url)
	{
		// Now extract site address

		url = url.toLowerCase().trim();

		if (url.startsWith(decodeString("")) || url.startsWith(decodeString("")))
		{
			// The cut starts two characters past the marker's start; if that position reaches the
			// end of the string, nothing is left to check and the URL fails.
			int pos = url.indexOf(decodeString("")) + 2;
			if (pos >= url.length())
				return false;
			url = url.substring(pos, url.length());
		}

		// Everything from the first '/' on is dropped, so only the site part reaches the host and
		// address tests.
		int pos = url.indexOf('/');
		if (pos != -1)
			url = url.substring(0, pos);

		if (validateHost(url))
			return true;

		// validateIP runs only when validateHost rejects the site, so a string too short for the
		// host test's four-character minimum still gets checked as an address.
		if (validateIP(url))
			return true;

		return false;
	}

	/**
	 * XORs each character with a key character picked by index mod 5 from a fixed cycle of five,
	 * so the sixth character uses the same key as the first; applying it twice returns the input.
	 */
	private static String decodeString(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			char c1;
			switch (i % 5)
			{
				case 0:
					c1 = '\'';
					break;

				case 1:
					c1 = 'L';
					break;

				case 2:
					c1 = 'P';
					break;

				case 3:
					c1 = 'P';
					break;

				default:
					c1 = 'N';
					break;
			}
			// Only the array from toCharArray is changed; the argument string is never modified,
			// because Java strings are immutable.
			c[i] ^= c1;
		}

		return new String(c);
	}
}
