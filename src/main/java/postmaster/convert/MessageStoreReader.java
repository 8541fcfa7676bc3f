package postmaster.convert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import postmaster.client.PMConf;

public class MessageStoreReader {

	// Initialisations
	public int pageCount = 0;
	public int sectionCount = 0;
	public long totalLength = 0L;
	public long runningLength = 0L;
	public RandomAccessFile file = null;
	public Vector sections = new Vector();
	public boolean opened = false;
	public RailFenceScrambler decoder = new RailFenceScrambler();
	public FileRecord currentSection = new FileRecord();
	public boolean verbose = false;
	public boolean closed = false;

	private static String fromPrefix = decryptString("");
	private static String separator = File.separator;
	private static String separatorPair = separator +
			decryptString("") + separator;
	public int bufferSize = 1024;
	public int firstIndex = 1;
	private int scanPosition;

	
	// Test Main
	public static void main(String[] args) {
		int mode = INIConverter.mode;
		MessageStoreReader thisMain = new MessageStoreReader();

		if (mode == 0) {

			if (PMConf.debugEnabled) System.out.println(decryptString(""));

			try {
				thisMain.scanFile(decryptString(""));
			} catch (Exception ex) {
				if (PMConf.debugEnabled) System.out.println(
						decryptString("") + ex.getMessage());
			}
		}
		boolean qq = PMConf.debugEnabled;

		if (mode == 0) {
			if (qq) System.out.println(decryptString(""));
			qq = PMConf.debugEnabled;
		}
		if (qq) System.out.println(
				decryptString("") +
				thisMain.getSectionCount());

		try {
			thisMain.openSection(2);
		} catch (Exception jj) {}
	}
	
	// Returns how many Pages there are
	public int getSectionCount() {
		return sections.size();
	}
	

	private String decodeLine(String s) {
		return decoder.validateRailCountAlt(s, "");
	}

//
//  scanFile (String) throws IOException
//
//  Splits the file into sections, each starting at a boundary line.
//
	public void scanFile(String fileName) throws IOException {
		long startOfMessage = 0L;			// 1-based offset of the current section
		long endOfMessage = 0L;				// 1-based offset of the last scanned byte
		long boundaryPos = 0L;				// Offset where the next section begins
		boolean fBoundarySet = false;		// 'true' if the first boundary was found
		int nMsgIndex = 0;
		byte[] buffer = new byte[1024];
		int nBytesRead = 0;
		int i = 0;							// Current position within current buffer
		int nScanned = 0;					// Bytes counted in the current buffer
		int nScanLimit = 0;					// Last position a whole boundary fits into the buffer
		int nFlag = 0;						// Part of a boundary cut off at the end of the previous buffer

		//
		//  Open input file
		//
		File ff = new File(fileName);

		if (!ff.exists()) {
			if (PMConf.debugEnabled) System.out.println(decryptString(""));
			return;
		}

		try {
			file = new RandomAccessFile(ff, "");
		} catch (IOException ee) {
			throw new IOException(decryptString(""));
		}

		// Find the first boundary line
		try {
			do {
				long lTempPtr = file.getFilePointer();
				String s = decodeLine(file.readLine());

				if (s == null) break;

				if (s.startsWith(fromPrefix)) {
					endOfMessage = file.getFilePointer();
					startOfMessage = lTempPtr + 1;
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("") + startOfMessage +
								"" + endOfMessage);
					}
					fBoundarySet = true;
					break;
				}
			} while (true);
		} catch (IOException ee) {
			throw new IOException(decryptString(""));
		}

		if (fBoundarySet) {
			++nMsgIndex;

			try {
				do {
					nBytesRead = file.read(buffer, 0, 1024);
					if (nBytesRead == -1) return;

					nScanLimit = nBytesRead - 4;
					i = 0;
					nScanned = 0;

					while (i < nBytesRead) {
						++endOfMessage;

						if (i == 0) {
							if (nFlag != 0) {
								// Complete a boundary started at the end of the previous buffer
								boolean found = false;
								if (nFlag == 1 && buffer[0] == ' ') {
									boundaryPos = endOfMessage - 5;
									found = true;
								}
								if (nFlag == 2 && buffer[0] == 'm' && buffer[1] == ' ') {
									boundaryPos = endOfMessage - 4;
									found = true;
								}
								if (nFlag == 3 && buffer[0] == 'o' && buffer[1] == 'm'
										&& buffer[2] == ' ') {
									boundaryPos = endOfMessage - 3;
									found = true;
								}
								if (nFlag == 4 && buffer[0] == 'r' && buffer[1] == 'o'
										&& buffer[2] == 'm' && buffer[3] == ' ') {
									boundaryPos = endOfMessage - 2;
									found = true;
								}
								if (nFlag == 5 && buffer[0] == 'F' && buffer[1] == 'r'
										&& buffer[2] == 'o' && buffer[3] == 'm' && buffer[4] == ' ') {
									boundaryPos = endOfMessage - 1;
									found = true;
								}
								nFlag = 0;

								if (found) {
									currentSection = new FileRecord();
									currentSection.index = nMsgIndex;
									currentSection.size = startOfMessage;
									currentSection.timestamp = boundaryPos - startOfMessage + 1;
									sections.addElement(currentSection);
									runningLength += currentSection.timestamp;
									startOfMessage = boundaryPos + 1;
									++nMsgIndex;
								}
							}
						} else if (i < nScanLimit && buffer[i] == 'F' && buffer[i - 1] == '\n'
								&& buffer[i + 1] == 'r' && buffer[i + 2] == 'o'
								&& buffer[i + 3] == 'm' && buffer[i + 4] == ' ') {
							currentSection = new FileRecord();
							currentSection.index = nMsgIndex;
							currentSection.size = startOfMessage;
							boundaryPos = endOfMessage - 1;
							currentSection.timestamp = boundaryPos - startOfMessage + 1;
							sections.addElement(currentSection);
							runningLength += currentSection.timestamp;
							startOfMessage = boundaryPos + 1;
							++nMsgIndex;
						}
						++i;
						++nScanned;
					}

					// End of file: save the last section
					if (endOfMessage >= ff.length()) {
						currentSection = new FileRecord();
						currentSection.index = nMsgIndex;
						currentSection.size = startOfMessage;
						currentSection.timestamp = endOfMessage - startOfMessage + 1;
						sections.addElement(currentSection);
						sections.trimToSize();
						sectionCount = sections.size();
						runningLength += currentSection.timestamp;
						pageCount = sectionCount;
						totalLength = runningLength;
						if (PMConf.debugEnabled)
							System.out.println(pageCount + decryptString(""));
						return;
					}

					// Remember a boundary cut off at the end of this buffer
					if (nBytesRead >= 5 && buffer[nBytesRead - 1] == 'm' && buffer[nBytesRead - 2] == 'o'
							&& buffer[nBytesRead - 3] == 'r' && buffer[nBytesRead - 4] == 'F'
							&& buffer[nBytesRead - 5] == '\n') {
						nScanned -= 5;
						nFlag = 1;
					} else if (nBytesRead >= 4 && buffer[nBytesRead - 1] == 'o' && buffer[nBytesRead - 2] == 'r'
							&& buffer[nBytesRead - 3] == 'F' && buffer[nBytesRead - 4] == '\n') {
						nScanned -= 4;
						nFlag = 2;
					} else if (nBytesRead >= 3 && buffer[nBytesRead - 1] == 'r' && buffer[nBytesRead - 2] == 'F'
							&& buffer[nBytesRead - 3] == '\n') {
						nScanned -= 3;
						nFlag = 3;
					} else if (nBytesRead >= 2 && buffer[nBytesRead - 1] == 'F'
							&& buffer[nBytesRead - 2] == '\n') {
						nScanned -= 2;
						nFlag = 4;
					} else if (nBytesRead >= 1 && buffer[nBytesRead - 1] == '\n') {
						nScanned -= 1;
						nFlag = 5;
					}
				} while (true);
			} catch (IOException ee) {
				// Keep what was scanned before the read error
			}

			currentSection = new FileRecord();
			currentSection.index = nMsgIndex;
			currentSection.size = startOfMessage;
			currentSection.timestamp = endOfMessage - startOfMessage;
			sections.addElement(currentSection);
			sections.trimToSize();
			sectionCount = sections.size();
			runningLength += currentSection.timestamp;
			pageCount = sectionCount;
			totalLength = runningLength;
			if (PMConf.debugEnabled)
				System.out.println(pageCount + decryptString(""));
			return;
		}

		if (PMConf.debugEnabled) System.out.println(decryptString(""));

		try {
			file.close();
		} catch (IOException ee) {
			file = null;
		}
	}
	
	
	public InputStream openSection(int nSection) throws IOException {
		long l;		// Misc.
		InputStream oResult = null;
	
		// Validate call request.
		if (this.closed) throw new IOException(decryptString(""));
		if (sectionCount < 1) throw new IOException(decryptString(""));
		if (nSection > sectionCount) throw new IOException(decryptString(""));
		currentSection = (FileRecord) sections.elementAt(nSection - 1);
		if (currentSection.dirty) {
			throw new IOException(
				decryptString("") +
				nSection + decryptString(""));
		}
	
		// Go to the saved FileRecord
		try {
			file.seek(currentSection.size - 1);
		} catch (IOException ex) {
			throw new IOException(decryptString(""));
		}
		if (PMConf.debugEnabled) {
			System.out.println(
				decryptString("") + currentSection.index +
				decryptString("") + currentSection.timestamp +
				decryptString(""));
		}
		
		try {
			file.readLine();  // Step past the boundary line
			l = file.getFilePointer() - (currentSection.size - 1);
			try {
				oResult = new SegmentInputStream(currentSection, file);
			} catch (IOException ex) {
				if (PMConf.debugEnabled) System.out.println(
						decryptString("") + ex.getMessage());
			}
			return oResult;
		} catch (IOException ex) {
			throw new IOException(decryptString("") + ex);
		}
	}
	
	// XORs each character with a repeating five-value key
	private static String decryptString(String s) {
		if (s.length() == 0) return s;
		char workArray[] = s.toCharArray();
		int len = workArray.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0: key = 39; break;
				case 1: key = 32; break;
				case 2: key = 31; break;
				case 3: key = 67; break;
				default: key = 81; break;
			}
			workArray[i] = (char) (workArray[i] ^ key);
			++i;
		} while (i < len);
	
		return (new String(workArray));
	}
	
}
