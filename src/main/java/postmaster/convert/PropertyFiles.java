package postmaster.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Utility class for reading, writing and deleting Properties</p>
 * <p>Property files are spread over subdirectories named after the last characters of the profile name.</p>
 */
public class PropertyFiles
{
    /**
     * returns all Files below Directory as Vector
     */
    public Vector listFiles(String folderName)
    {
        Vector v = new Vector();
        File file = new File(folderName);        
        if (file.isDirectory() == true)
        {
            collectFiles(folderName, v);
        }
        return v;
    }

    private void collectFiles(String folderName, Vector v)
    {
    	File file = new File(folderName);        
        if (file.isFile() == true)
        {
            return;        
        }
        
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if ( files[i].isDirectory() ){
                collectFiles(files[i].getAbsolutePath(), v);
            }
            else
            {
                v.add(files[i].getAbsolutePath());
            }
        }
    }
    
    /**
     * loads a Property from disk in Form of a String
     */
    public Properties loadProperties(String prefixWithSeparator, String profilename, int prefixDeep) throws IOException
    {
    	return loadFile(buildFilePath(prefixWithSeparator, profilename, prefixDeep));
    }

    /**
     * loads a Property file from a file path
     */
    public Properties loadFile(String fileURL) throws IOException
    {
    	FileInputStream fileInput = new FileInputStream(fileURL);
        Properties p = new Properties();
        p.load(fileInput);
        return p;
    }    
    
    /**
     * saves a Property to Disk in the prefixWithSeparator Directory in the Filename profilename
     */    
     public void saveProperties(String prefixWithSeparator, String profilename, Properties p, int prefixDeep, String comment) throws IOException
     {
         String filePath = buildFilePath(prefixWithSeparator, profilename, prefixDeep);
         File checkDir = new File( buildDirPath(prefixWithSeparator, profilename, prefixDeep));
         if (checkDir.exists() == false)
         {
             checkDir.mkdirs();
         }

        FileOutputStream fileOutput = new FileOutputStream(filePath);
        p.store(fileOutput, comment);

        fileOutput.close();
    }

    /**
     * saves a Property to Disk in the prefixWithSeparator Directory in the Filename profilename
     */    
     public void saveProperties(String prefixWithSeparator, String profilename, Properties p, int prefixDeep) throws IOException
     {
        saveProperties(prefixWithSeparator, profilename, p, prefixDeep, "");
     }
   
    /**
     * deletes a Property from Disk in the prefixWithSeparator Directory in the Filename profilename
     */
    public void deleteProperties(String prefixWithSeparator, String profilename, int prefixDeep) throws IOException
    {
        String filePath = buildFilePath(prefixWithSeparator, profilename, prefixDeep);
        
        File deleteFile = new File(filePath);
        if (deleteFile.exists() == true)
        {
            deleteFile.delete();
        }
    }
    
    /**
     * builds the filename of a Property from the profile name, the deep of the Direktory and the prefixWithSeparator Directory which all lies below
     */
    public String buildFilePath(String prefixWithSeparator, String profileName, int prefixDeep)
    {
        String prefixDirectory = buildDirPath(prefixWithSeparator, profileName, prefixDeep);
        String propsFilePath = prefixDirectory +  File.separator + profileName;        
        return propsFilePath;
    }

    /**
     * builds the directory path below prefixWithSeparator, one subfolder per character taken from the end of the profile name
     */
    public String buildDirPath(String prefixWithSeparator, String profileName, int prefixDeep)
    {
    	String prefixDirectory = new String(prefixWithSeparator);
        
        int pos = profileName.length();
        for (int i = 0; i < prefixDeep; i++)
        {
            String subDir;
            subDir = profileName.substring(pos - 1, pos);  
            prefixDirectory = prefixDirectory + File.separator + subDir;
            pos--;
        }
        
        return prefixDirectory;
    }


    public static void main(String[] args) throws Exception
    {
        PropertyFiles files = new PropertyFiles();
        
        Properties props = new Properties();
        props.setProperty(xorString(""), xorString(""));
        props.setProperty(xorString(""), xorString(""));
        files.deleteProperties("", xorString(""), 2);
    }

	private static String xorString(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (((int) chars[i]) ^ ((i % 5 == 0) ? 9
					: ((i % 5 == 1) ? 39 : ((i % 5 == 2) ? 101 : ((i % 5 == 3) ? 127 : 78)))));
		return new String(chars);
	}
}
