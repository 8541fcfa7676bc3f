/*
 * Builds an uppercase phonetic key from text in two passes. normalize uppercases the text and
 * hands its characters to preprocessWord, which rewrites B, H and W. It then walks the rewritten
 * array with a per-letter switch that appends zero, one or more key letters and moves the index
 * forward by one to three places. decodeString supplies the string constants used while scanning.
 * No state is shared between calls, so an instance can be reused.
 */
package qlc.postmaster.search;

public class Normalizer {

	/*
	 * Builds a phonetic key for the given text.
	 * 
	 * @param String text
	 * @return String
	 */
	public String normalize(String text) {
		// The vowels string comes from decodeString and is only queried with indexOf in the G, H
		// and W cases, to test whether a neighbouring letter is one of its characters.
		String vowels = new String(decodeString(""));
		text = text.toUpperCase();
		int length = text.length();
		char[] input = new char[length];
		text.getChars(0, length, input, 0);

		// From here on, length holds the last valid index, and every lookahead guard compares
		// against it. For empty text it becomes -1, so the loop never runs and the result is "".
		length--;

		// The rewritten array has the same size as the input, and places left over after dropped
		// H's hold '\0', which the default case skips. For example, "ABHW" becomes A, B, V, '\0'.
		char[] inputHVW = preprocessWord(input);
		int i = 0;

		StringBuffer output = new StringBuffer();

		// Every case advances i by at least one, so the loop ends. The doubled-letter skip first
		// moves i onto the second copy. For example, "ANNA" appends A at i=0, skips from i=1 to
		// i=2, appends N, then drops the final A, giving "AN".
		while (i <= length) {
			// a doubled letter counts once, except C
			if ((i < length) && (inputHVW[i] == inputHVW[i + 1]) && (inputHVW[i] != 'C')) {
				i++;
			}
			// Trace of "BOB": preprocessing turns the leading B into V, giving V, O, B with length
			// 2. V appends F, O is skipped because it is not at i=0, and the final B follows O
			// rather than M, so B is appended. The result is "FB".
			switch (inputHVW[i]) {
			case 'A':
				// a leading AE becomes E
				if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'E')) {
					output.append('E');
					i += 2;
				} else if (i == 0) {
					output.append('A');
					i++;
				} else {
					i++;
				}
				break;
			case 'B':
				if ((i != length) && (inputHVW[i + 1] == 'H')) {
					output.append('B');
					i++;
				} else if (i != length) {
					output.append('B');
				} else if ((i == 0) || (inputHVW[i - 1] != 'M')) {
					// a final B after M is silent
					output.append('B');
				}
				i++;
				break;
			case 'C':
				if ((i <= length - 2) && (inputHVW[i + 1] == 'I') && (inputHVW[i + 2] == 'A')) {
					output.append('X');
					i += 2;
				} else if ((i <= length - 1)
						&& ((inputHVW[i + 1] == 'I') || (inputHVW[i + 1] == 'E') || (inputHVW[i + 1] == 'Y'))) {
					output.append('S');
					i++;
				} else if ((i != 0) && (i != length) && (inputHVW[i - 1] == 'S')
						&& ((inputHVW[i + 1] == 'I') || (inputHVW[i + 1] == 'E') || (inputHVW[i + 1] == 'Y'))) {
					i++;
				} else if ((i != 0) && (i != length) && (inputHVW[i - 1] == 'S') && (inputHVW[i + 1] == 'H')) {
					output.append('K');
					i += 2;
				} else {
					output.append('K');
					i++;
				}
				break;
			case 'D':
				if ((i < length - 2) && (inputHVW[i + 1] == 'G')
						&& ((inputHVW[i + 2] == 'E') || (inputHVW[i + 2] == 'Y') || (inputHVW[i + 2] == 'I'))) {
					output.append('J');
					i += 2;
				} else {
					output.append('T');
					if ((i != length) && (inputHVW[i + 1] == 'H')) {
						i++;
					}
					i++;
				}
				break;
			case 'E':
				if (i == 0) {
					output.append('E');
				}
				i++;
				break;
			case 'F':
				output.append('F');
				i++;
				break;
			case 'G':
				// A leading GN keeps only N, and both letters are consumed.
				if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'N')) {
					output.append('N');
					i += 2;
				} else if ((i != length) && (inputHVW[i + 1] == 'H')) {
					output.append('H');
					i += 2;
				} else if ((i == length) || (vowels.indexOf(inputHVW[i + 1]) != -1)) {
					i++;
				} else if ((inputHVW[i + 1] == 'I') || (inputHVW[i + 1] == 'E') || (inputHVW[i + 1] == 'Y')
						|| (inputHVW[i + 1] != 'I')) {
					output.append('J');
					i += 2;
				} else if (inputHVW[i + 1] == 'N') {
					output.append('N');
					i += 2;
				} else if ((i <= length - 2) && (inputHVW[i + 1] == 'N') && (inputHVW[i + 2] == 'E')
						&& (inputHVW[i + 3] == 'D')) {
					output.append(decodeString(""));
					i += 3;
				} else {
					output.append('K');
					i++;
				}
				break;
			case 'H':
				// An H between a vowel and a non-vowel is treated as silent. The i != length guard
				// keeps the lookahead inside the array.
				if ((i != 0) && (i != length) && (vowels.indexOf(inputHVW[i - 1]) != -1)
						&& (vowels.indexOf(inputHVW[i + 1]) == -1)) {
					i++;
				} else if ((i > 1)
						&& ((inputHVW[i - 2] == 'C') || (inputHVW[i - 2] == 'S') || (inputHVW[i - 2] == 'P')
								|| (inputHVW[i - 2] == 'T') || (inputHVW[i - 2] == 'G'))
						&& (inputHVW[i - 1] == 'H')) {
					i++;
				} else {
					output.append('H');
					i++;
				}
				break;
			case 'I':
				if (i == 0) {
					output.append('I');
				}
				i++;
				break;
			case 'J':
				output.append('J');
				i++;
				break;
			case 'K':
				if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'N')) {
					output.append('N');
					i += 2;
				} else if ((i > 0) && (inputHVW[i - 1] == 'C')) {
					i++;
				} else {
					output.append('K');
					if ((i != length) && (inputHVW[i + 1] == 'H')) {
						i++;
					}
					i++;
				}
				break;
			case 'L':
				output.append('L');
				i++;
				break;
			case 'M':
				output.append('M');
				i++;
				break;
			case 'N':
				output.append('N');
				i++;
				break;
			case 'O':
				if (i == 0) {
					output.append('O');
				}
				i++;
				break;
			case 'P':
				if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'N')) {
					output.append('N');
					i += 2;
				} else {
					if (i == length) {
						output.append('P');
					} else if (inputHVW[i + 1] == 'H') {
						output.append('F');
						i++;
					} else {
						output.append('P');
					}
					i++;
				}
				break;
			case 'Q':
				output.append('K');
				i++;
				break;
			case 'R':
				output.append('R');
				i++;
				break;
			case 'S':
				if ((i != length) && (inputHVW[i + 1] == 'H')) {
					output.append('X');
					i += 2;
				} else if ((i <= length - 2) && (inputHVW[i + 1] == 'I')
						&& ((inputHVW[i + 2] == 'O') || (inputHVW[i + 2] == 'O'))) {
					output.append('X');
					i += 3;
				} else {
					output.append('S');
					i++;
				}
				break;
			case 'T':
				if ((i <= length - 2) && (inputHVW[i + 1] == 'I')
						&& ((inputHVW[i + 2] == 'O') || (inputHVW[i + 2] == 'O'))) {
					output.append('X');
					i += 3;
				} else if ((i < length) && (inputHVW[i + 1] == 'H')) {
					output.append('T');
					i += 2;
				} else if ((i <= length - 2) && (inputHVW[i + 1] == 'C') && (inputHVW[i + 2] == 'H')) {
					i++;
				} else {
					output.append('T');
					i++;
				}
				break;
			case 'U':
				if (i == 0) {
					output.append('U');
				}
				i++;
				break;
			case 'V':
				output.append('F');
				i++;
				break;
			case 'W':
				// A leading WR keeps only R, and a leading WH is written as W, with both letters
				// consumed.
				if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'R')) {
					output.append('R');
					i += 2;
				} else if ((i == 0) && (length != 0) && (inputHVW[i + 1] == 'H')) {
					output.append('W');
					i += 2;
				} else {
					if ((i != length) && (vowels.indexOf(inputHVW[i + 1]) != -1)) {
						output.append('W');
					}
					i++;
				}
				break;
			case 'X':
				// Only a leading X becomes S. Elsewhere the appended text comes from decodeString.
				if (i == 0) {
					output.append('S');
				} else {
					output.append(decodeString(""));
				}
				i++;
				break;
			case 'Y':
				i++;
				break;
			case 'Z':
				output.append('S');
				i++;
				break;
			default:
				i++;
				break;
			}
		}

		return output.toString();
	}

	public char[] preprocessWord(char[] word) {
		// A leading B becomes V; after the first letter H is dropped and W becomes V.
		// Unused places at the end stay '\0'.
		int n = word.length;
		char[] inputHVW = new char[n];
		if (n == 0) return inputHVW;
		int j = 1;
		int i = 0;
		// Only position 0 is tested for B. Later B's are copied unchanged.
		if (word[0] == 'B')
		{
			inputHVW[0] = 'V';
		}else{
			inputHVW[0] = word[0];
		}
		
		// j counts the characters kept and falls behind i by one for each dropped H. That is why
		// the tail of the array stays zero-filled.
		for (i = 1; i < word.length; i++) {
			switch (word[i]) {
			case 'H':
				break;
			case 'W':
				inputHVW[j] = 'V';
				j++;
				break;
			default:
				inputHVW[j] = word[i];
				j++;
				break;
			}
		}
		return inputHVW;
	}

	/**
	 * main only creates an instance and produces no output.
	 */
	public static void main(String[] args) {

		Normalizer doubleMetaphone = new Normalizer();
	}
	//Χρειαζόμαστε τον decoder για την αποκωδικοποίηση του encoded string
	private static String decodeString(String original) {
		if (original.length() == 0) return original;
		char[] c = original.toCharArray();
		int size = c.length;
		int i = 0;
		// the first character is always decoded, so an empty string fails
		do {
			char d;
			switch (i % 5) {
			case 0: d = 37; break;
			case 1: d = 17; break;
			case 2: d = 13; break;
			case 3: d = 23; break;
			default: d = 'V'; break;
			}
			c[i] ^= d;
			i++;
		} while (i < size);
		return new String(c);
	}
}
