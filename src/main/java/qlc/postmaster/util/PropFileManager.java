/*
 * Reads, writes and deletes Java properties files below a base directory, and lists files
 * recursively. Load, save and delete all resolve the file through getAbsPath, which inserts one
 * subfolder per nesting level named by the file name's trailing characters, so a file must be
 * loaded or deleted with the same name and nesting it was saved with. saveProp creates the folders
 * before writing.
 */
package qlc.postmaster.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class PropFileManager
{
    /**
	 *
	 * Crea un vector con todos los archivos que se encuentran en el
	 * directorio absFromPath
	 */
    public Vector populateFolder(String absFromPath){
        Vector vec;
        vec = new Vector();
        // A path that is not a directory yields an empty vector rather than an error.
        if(new File(absFromPath).isDirectory())
            listFolder(absFromPath, vec);
        return vec;
    }

    private void listFolder(String path, Vector retorno){
        File folders;
        File[] files;
        int i = 0;
        if(new File(path).isFile() == true)
            return;
        else{
            folders = new File(path);
            files = folders.listFiles();
            while(i < files.length){
                // Subfolders are walked depth-first, so their files are added at the point the
                // folder is met.
                if(files[ i ].isDirectory())
                    listFolder(files[ i ].getAbsolutePath(), retorno);
                else
                    retorno.add(files[ i ].getAbsolutePath());
                i++;
            }
        }
    }

    public Properties loadProp(String absFromPath, String propName, int nesting) throws IOException{
        String absPropPath;
        absPropPath = getAbsPath(absFromPath, propName, nesting);
        return loadPropFromAbsPath(absPropPath);
    }

    public Properties loadPropFromAbsPath(String absPropPath) throws IOException{
        Properties propToReturn;
        FileInputStream fIS;
        fIS = new FileInputStream(absPropPath);
        propToReturn = new Properties();
        try{
            // The stream is closed even when loading fails, and the exception still reaches the
            // caller.
            propToReturn.load(fIS);
        } finally{
            fIS.close();
        }
        return propToReturn;
    }

    public void saveProp(String absToPath, String propName, Properties prop, int nesting, String comments) throws IOException{
        String absPropPath;
        File propPath;
        FileOutputStream fos;
        absPropPath = getAbsPath(absToPath, propName, nesting);
        propPath = new File(getAbsParentPath(absToPath, propName, nesting));
        // mkdirs creates every missing nesting folder in one call.
        if(propPath.exists() == false)
            propPath.mkdirs();
        fos = new FileOutputStream(absPropPath);
        prop.store(fos, comments);
        fos.close();
    }

    public void saveProp(String someAbsPath, String propName, Properties prop, int nesting) throws IOException{
        saveProp(someAbsPath, propName, prop, nesting, "");
    }

    public void delProp(String someAbsPath, String propName, int nesting) throws IOException{
        String absPropPath;
        File propPath;
        absPropPath = getAbsPath(someAbsPath, propName, nesting);
        propPath = new File(absPropPath);
        // A missing file is not an error; nothing happens.
        if(propPath.exists())
            propPath.delete();
    }

    public String getAbsPath(String fromPath, String propName, int nesting){
        return getAbsParentPath(fromPath, propName, nesting) + File.separator + propName;
    }

    /** one subfolder per nesting level, named by the last characters of propName */
    public String getAbsParentPath(String fromPath, String propName, int nesting){
        String parentAbsPath;
        int i;
        int propNameLen;
        String nestingLetter;
        i = 0;
        parentAbsPath = new String(fromPath);
        propNameLen = propName.length();
        // Nesting must not exceed the name length, or substring gets a negative index and throws;
        // zero or less leaves fromPath unchanged.
        while(i < nesting){
            // Takes the name's characters from the end: "abc" with nesting 2 under "/base" gives
            // "/base/c/b", so the file is "/base/c/b/abc".
            nestingLetter = propName.substring(propNameLen - 1, propNameLen);
            parentAbsPath += File.separator + nestingLetter;
            i++;
            propNameLen--;
        }
        return parentAbsPath;
    }

    public static void main (String[] args) throws Exception{
        Properties prop;
        PropFileManager f1;
        f1 = new PropFileManager();
        prop = new Properties();
        prop.setProperty(xorDecode(""), xorDecode(""));
        prop.setProperty(xorDecode(""), xorDecode(""));
        f1.delProp("", xorDecode(""), 2);
    }
    
    /**
     * XORs each character with one of five keys chosen by its index modulo 5; an empty string
     * comes back unchanged.
     */
    private static String xorDecode(String what){
    	if (what.length() == 0) return what;
    	char[] crypted = what.toCharArray();
    	int lcv = 0;
    	int key;
    	do{
    		switch(lcv % 5){
    			case 0:
    				key = 42;
    				break;
    			case 1:
    				key = 34;
    				break;
    			case 2:
    				key = 120;
    				break;
    			case 3:
    				key = 52;
    				break;
    			default:
    				key = 112;
    				break;
    		}
    		crypted[lcv] = (char)(crypted[lcv] ^ key);
    	} while (++lcv < crypted.length);
    	return new String(crypted);
    }
}
