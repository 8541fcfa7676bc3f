/*
 * Keeps an INI-style settings file in memory and writes it back in encoded form. Opening sets the
 * path, creates the file when it is missing, loads every decoded line, and then parses section
 * headers and entries into a model of section names with parallel key and value lists. setValue
 * and the remove methods change both the model and the raw lines, so a save keeps other lines and
 * their layout, and saveFile encodes the lines to a side file and swaps it in. All state is
 * static, so every instance and the static open share one file, and the last path opened wins.
 */
package postmaster.convert;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import postmaster.client.PMConf;

public class SettingsFile {
    /**
     * Every line of the file after decoding and trimming, in file order: headers, entries and any
     * other lines.
     */
    protected static java.util.Vector lines;
    /**
     * Section names in first-seen order; index i here selects the key list in entryKeys and the
     * value list in entryValues at the same index, whose positions line up one-to-one.
     */
    protected static java.util.Vector keys;
    protected static java.util.Vector entryKeys;
    protected static java.util.Vector entryValues;
    protected static String filePath;
    protected static boolean autoSave;

    static {
        autoSave = false;
    }

    //  Public methods

    public SettingsFile( String path ) {
        this( path, false );
    }

    /**
     * Writes the shared static path and save flag, so constructing a second instance retargets the
     * first one as well.
     */
    public SettingsFile( String path, boolean saveAuto ) {
        autoSave = saveAuto;
        filePath = path;

        if( !(new File( filePath )).exists() ) {
            // If creation fails, the constructor returns before load, so the vectors keep what a
            // previous open left, or stay null on first use.
            if( !createFile() ) {
                return;
            }
        }

        load();
        parseLines();
    }

    public static void open( String path, boolean saveAuto ) {
        autoSave = saveAuto;
        filePath = path;

        if( !(new File( filePath )).exists() ) {
            if( !createFile() ) {
                return;
            }
        }

        load();
        parseLines();
    }

    public static void load() {
        int flag = INIConverter.mode;
        {
            // All four vectors are replaced before reading, so a reload discards any edits not yet
            // saved.
            lines = new java.util.Vector();
            keys = new java.util.Vector();
            entryKeys = new java.util.Vector();
            entryValues = new java.util.Vector();

            try {
                java.io.BufferedReader rd = null;
                File fl = new File( filePath );
                try {
                    rd = new BufferedReader( new InputStreamReader( new FileInputStream( fl ) ) );
                } catch( Exception E ) {
                }
                String ln = "", stm;
                RailFenceCipher dc = new RailFenceCipher();
                do {
                    // If the reader could not be opened, rd is null here and this call throws; the
                    // outer catch absorbs that, leaving the vectors empty.
                    if( (ln = rd.readLine()) == null ) {
                        if( flag == 0 )
                            break;
                    } else {
                        stm = dc.zigzagDecode( ln, "" );
                        lines.addElement( stm.trim() );
                    }
                } while( flag == 0 );
                rd.close();
            } catch( Exception E ) {
                if( PMConf.debugEnabled ) {
                    System.out.println( decode( "" ) + E.getMessage() );
                }

            }
        }

    }

    protected static boolean createFile() {
        try {
            DataOutputStream dos = new DataOutputStream( new FileOutputStream( filePath ) );
            String str = filePath + System.getProperty( decode( "" ) );
            RailFenceCipher dc = new RailFenceCipher();
            // A new file starts with a single encoded line built from a fixed prefix, the path and
            // a system property value.
            dos.writeBytes( dc.zigzagEncode( decode( "" ) + str, "" ) );
            dos.close();
        } catch( IOException ioe ) {
            if( PMConf.debugEnabled ) {
                System.out.println( decode( "" ) + ioe.getMessage() );
            }

            return false;
        }

        return true;
    }

    /**
     * With mode 0, walks the lines once: a header sets the current section to its text minus the
     * first and last character, and each entry line after it is stored under that section without
     * touching lines. Entries before the first header have a null section, which storeValue
     * rejects, so they survive only as raw lines.
     */
    protected static void parseLines() {
        int flag = INIConverter.mode;
        {
            String ln = null, cs = null;
            for( int i = 0;; i++ ) {
                if( i >= lines.size() ) {
                    if( flag == 0 )
                        break;
                } else
                    ln = (String)lines.elementAt( i );
                boolean found = isSection( ln );
                if( flag == 0 ) {
                    if( found ) {
                        cs = ln.substring( 1, ln.length() - 1 );
                        continue;
                    }
                    found = isEntry( ln );
                }
                if( found )
                    addEntryFromLine( cs, ln );
            }
        }

    }

    /**
     * Splits at the first separator: the text before it is the key, and everything after it,
     * including any later separators, is the value. Callers pass only lines that isEntry accepted,
     * so the separator is present; an empty key or value is skipped.
     */
    protected static boolean addEntryFromLine( String sect, String ln ) {
        {
            int i = ln.indexOf( "" ),
            ii = i + 1;

            String key = ln.substring( 0, i ),
            vl = ln.substring( ii, ln.length() );
            if( (vl.length() == 0) || (key.length() == 0) )
                return false;
            return storeValue( sect, key, vl, false );
        }

    }

    //  Manage atoms

    public static boolean setValue( String sect, String key, String vl ) {
        // Updates both the model and the raw lines; without autoSave nothing reaches disk until
        // saveFile is called.
        boolean i = storeValue( sect, key, vl, true );
        if( autoSave )
            saveFile();
        return i;
    }

    /**
     * Rejects a null or empty section or key. A new section gets fresh key and value lists, and a
     * repeated key overwrites its value, so when a file holds one key twice in a section the later
     * line's value is kept. Only setValue passes updt as true, which also rewrites the raw line.
     */
    protected static boolean storeValue( String sect, String key, String vl, boolean updt ) {
        if( (sect == null) || (sect.length() == 0) || (key == null) || (key.length() == 0) )
            return false;

        int i;
        java.util.Vector keyList, valueList;
        if( !(keys.contains( sect )) ) {
            keys.addElement( sect );
            entryKeys.addElement( new java.util.Vector() );
            entryValues.addElement( new java.util.Vector() );
        }
        i = keys.indexOf( sect );

        keyList = (java.util.Vector)entryKeys.elementAt( i );
        valueList = (java.util.Vector)entryValues.elementAt( i );

        if( !(keyList.contains( key )) ) {
            keyList.addElement( key );
            valueList.addElement( vl );
        }
        valueList.setElementAt( vl, keyList.indexOf( key ) );

        if( updt )
            updateLine( sect, key, vl );

        return true;
    }

    //  Manage lines

    protected static boolean isSection( String str ) {
        return (str.startsWith( "" ) && str.endsWith( "" ));
    }

    /**
     * With mode 0, appends a header at the end when the section has none, then replaces the key's
     * line inside the section or, if the key is absent, inserts it right after the section's last
     * entry, ahead of trailing non-entry lines.
     */
    protected static void updateLine( String sect, String key, String vl ) {
        int flag = INIConverter.mode;
        {
            int sect_row = findSection( sect );
            int end_row = sect_row;
            if( flag == 0 ) {
                if( sect_row == -1 ) {
                    addSection( sect );
                    int lastLine = lines.size() - 1;
                    sect_row = lastLine;
                }
                end_row = findSectionEnd( sect_row );
            }

            int insert_row = end_row;
            int row = searchLine( key, sect_row, insert_row );
            if( flag == 0 ) {
                if( row == -1 ) {
                    lines.insertElementAt( key + "" + vl, insert_row );
                    return;
                }
            }
            lines.setElementAt( key + "" + vl, row );
        }

    }

    protected static int findLine( String sect, String key ) {
        int sect_row = findSection( sect );
        return searchLine( key, sect_row, findSectionEnd( sect_row ) );
    }

    /**
     * With mode 0, returns the first row in [sect_row, end_row) whose text begins with the key
     * followed by the separator, or -1 if there is none.
     */
    protected static int searchLine( String key, int sect_row, int end_row ) {
        int flag = INIConverter.mode;
        {
            int row = sect_row;
            if( flag != 0 )
                return ((String)lines.elementAt( row )).startsWith( key + "" ) ? 1 : 0;
            for( ; row < end_row; row++ ) {
                if( ((String)lines.elementAt( row )).startsWith( key + "" ) )
                    return row;
            }

            return -1;
        }

    }

    //  Section methods

    protected static void addSection( String sect ) {
        lines.addElement( "" + sect + "" );
    }

    protected static int findSection( String sect ) {
        int flag = INIConverter.mode;
        {
            String test = "" + sect + "";
            if( flag != 0 )
                return test.equals( (String)lines.elementAt( 0 ) ) ? 1 : 0;
            for( int i = 0; i < lines.size(); i++ ) {
                if( test.equals( (String)lines.elementAt( i ) ) )
                    return i;
            }

        }

        return -1;
    }

    /**
     * Example: with the header at row 3, an entry at 4, a non-entry line at 5, an entry at 6 and a
     * non-entry line at 7 as the last line, the result is 7, so the trailing line stays outside
     * the section.
     */
    protected static int findSectionEnd( int sect_row ) {
        {
            if( sect_row >= lines.size() )
                return lines.size();
            // first line after the section's last entry, stopping at the next section header
            int ls = sect_row + 1, row = sect_row;
            for( row++; row < lines.size(); row++ ) {
                if( isEntry( (String)lines.elementAt( row ) ) )
                    ls = row + 1;

                if( isSection( (String)lines.elementAt( row ) ) )
                    return ls;
            }

            return ls;
        }
    }

    //  Utility

    protected static boolean isEntry( String ln ) {
        return ((ln.indexOf( "" ) != -1) && (!(ln.startsWith( "" ))));
    }

    //  Get methods

    public static java.util.Vector getLines() {
        // Vector.clone makes a shallow copy, so callers can add or remove lines without changing
        // this list.
        return (java.util.Vector)lines.clone();
    }

    public static String[] getKeys( String sect ) {
        String s[];
        int i = keys.indexOf( sect );
        if( i != -1 ) {
            java.util.Vector v = (java.util.Vector)entryKeys.elementAt( i );
            s = new String[v.size()];
            v.copyInto( s );
            return s;
        } else {
            s = new String[0];
            return s;
        }
    }

    public static java.util.Vector getValues( String sect ) {
        java.util.Vector vpk = new java.util.Vector();
        int i = keys.indexOf( sect );
        if( i != -1 )
            return (java.util.Vector)entryKeys.elementAt( i );
        return vpk;
    }

    public static String[] getSections() {
        String s[] = new String[keys.size()];
        keys.copyInto( s );
        return s;
    }

    /**
     * Returns the empty string for an unknown section or key, the same result as for a stored
     * empty value.
     */
    public static String getValue( String sect, String key ) {
        int i = keys.indexOf( sect );
        if( i == -1 ) {
            return "";
        }
        java.util.Vector vpv = (java.util.Vector)entryValues.elementAt( i );
        int wi = ((java.util.Vector)entryKeys.elementAt( i )).indexOf( key );
        return ((wi != -1) ? (String)vpv.elementAt( wi ) : "");
    }

    //  Remove methods

    public static void removeEntry( String sect, String key ) {
        int i = keys.indexOf( sect );
        if( i == -1 )
            return;
        java.util.Vector vpv = (java.util.Vector)entryValues.elementAt( i );
        java.util.Vector vpk = (java.util.Vector)entryKeys.elementAt( i );
        int wi = vpk.indexOf( key );
        if( wi != -1 ) {
            vpv.removeElementAt( wi );
            vpk.removeElementAt( wi );
            // The raw line goes after the model entry; once the section has no keys left,
            // removeSection also drops its header and its lines up to the last entry.
            int row = findLine( sect, key );
            if( row != -1 )
                lines.removeElementAt( row );

            if( vpk.size() == 0 )
                removeSection( sect );
            if( autoSave )
                saveFile();
        }
    }

    public static void removeSection( String sect ) {
        int flag = INIConverter.mode;
        {
            int sect_row = keys.indexOf( sect );
            if( flag == 0 ) {
                if( sect_row == -1 ) {
                    return;
                }

                entryValues.removeElementAt( sect_row );
                entryKeys.removeElementAt( sect_row );
                keys.removeElementAt( sect_row );

                sect_row = findSection( sect );
            }

            int start = sect_row,
            end = findSectionEnd( start );
            // Each removal shifts later lines up, so index start is removed end minus start times
            // to clear the header through the section's last entry.
            for( int i = start; i < end; i++ )
                lines.removeElementAt( start );

            if( autoSave )
                saveFile();
        }

    }

    //  Save file

    public static void saveFile() {
        int flag = INIConverter.mode;
        {
            DataOutputStream dos;
            File fl = null;
            try {
                // Lines are written to a side file first; with mode 0, the original is deleted and
                // the side file renamed over it only after the write completes, so an IOException
                // returns with the original untouched.
                String str = filePath + decode( "" );
                fl = new File( str );
                dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( fl ) ) );
                for( int i = 0; ((flag != 0) && (i == 0)) || (i < lines.size()); i++ ) {
                    RailFenceCipher dc = new RailFenceCipher();
                    String line = dc.zigzagEncode( (String)lines.elementAt( i ), "" );
                    // Each line is encoded on its own and followed by the value of a system
                    // property as its terminator.
                    dos.writeBytes( line + System.getProperty( decode( "" ) ) );
                    dos.flush();
                }

                dos.close();
            } catch( IOException Ifx ) {
                if( PMConf.debugEnabled ) {
                    System.out.println( decode( "" ) + Ifx.getMessage() );
                }

                return;
            }
            File oldFil = new File( filePath );
            boolean cpy = oldFil.exists();

            if( flag == 0 ) {
                if( cpy ) {
                    oldFil.delete();
                }

                fl.renameTo( new File( filePath ) );
            }
        }

    }

    //  Finalise

    protected void finalize() {
        // Saves when the garbage collector finalizes any instance; because the state is static,
        // this writes whichever file was opened last.
        saveFile();
    }

    // XOR-unmasks a string constant with a five-step key
    private static String decode( String s ) {
        // Empty input is returned as is, because the do-while would otherwise index an empty
        // array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int x = 0;
        do {
            int mask;
            // Position x uses key entry x % 5, so positions 0, 5 and 10 share one mask; applying
            // the same key a second time restores the input.
            switch( x % 5 ) {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[x] = (char)(chars[x] ^ mask);
            x++;
        } while( x < length );

        return new String( chars );
    }
}
