package com.cytavex.tools.data.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Static file helpers; most failures are swallowed and reported as false or null, the rest surface
 * as IOException.
 */
public class FileUtils {

    private final static String TAG = FileUtils.class.getSimpleName();

    /**
     * Check if the file at the given path exist and return a boolean accordingly.
     * @param filePath String representing teh file path
     * @return true is the file exists
     */
    public static boolean exists(String filePath)
    {
    	boolean exists = false;
		try
		{
			// A null path or any exception yields false.
			if (filePath != null)
			{	
				exists = new File(filePath).exists();
			}
		}
		catch (Exception e) { }
    	return exists;
   	}

    /**
     *
     * @param path String indicating the path to the directory to create.
     * @return True if the directory exists, meaning either that it has been created or that it was already existing. False if error occur while creating the dir.
     */
    public static boolean ensurePath(String path)
    {
    	boolean success = true;
    	
    	File pathFile = new File(path);
		if ( ! pathFile.isDirectory() || ! pathFile.exists()) 
		{
			if ( ! pathFile.exists())
			{
				success = pathFile.mkdirs();
			}
			else if ( ! pathFile.isFile() || ! pathFile.getParentFile().exists())
			{
				success = pathFile.getParentFile().mkdirs();
			}
		}
		return success;
    }

    
    /**
     * If exists a file on the specified path, it will be deleted, and a new file will
     * be created with the given arrays of byte in Input.
     * 
     * @param fileName String represents the full path where the file will be stored
     * @param fileData byte[] array of byte which represents the datas to write into the file 
     * @throws IOException
     */
    public static void saveFile(String fileName, byte[] fileData) throws IOException
    {
    	FileOutputStream fileOutputStream = null;
    	try
    	{
    		// Parent directories are created only when the file is missing; FileOutputStream
    		// truncates an existing file anyway.
    		if (!(new File(fileName).exists()))
    		{
    			new File(fileName).getParentFile().mkdirs();
    			new File(fileName).createNewFile();
    		}
    		fileOutputStream = new FileOutputStream(fileName);
    		fileOutputStream.write(fileData);
			// Closing again in finally is harmless; it covers the case where write throws.
			fileOutputStream.close();
    		
    	}
    	finally
    	{
    		if(fileOutputStream != null)
        	{
        		try { fileOutputStream.close();} catch(Exception E){}
        	}
    	}
    }

    /**
     * If exists a file on the specified path, it will be deleted, and a new file will
     * be created with the given arrays of byte in Input.
     * 
     * @param fileName String that represents the full path 
     * @param fileData byte[] array of bytes which contains datas to write into the file
     * @param offSet int represents the position from which datas will be writen
     * @param length int represents number of bytes to write from "fileData" starting at "offSet"
     * @throws IOException
     */
    public static void saveFile(String fileName, byte[] fileData, int offSet,int length) throws IOException
    {
         FileOutputStream fileOutputStream = null;
         try 
         {
        	 // This overload does not create parent directories, so a missing parent makes
        	 // createNewFile throw.
        	 if (!(new File(fileName).exists()))
        	 {
        		 new File(fileName).createNewFile();
        	 }
			 fileOutputStream = new FileOutputStream(fileName);
  			 fileOutputStream.write(fileData, offSet, length);
  			 fileOutputStream.close();
         }
         finally
         {
        	 if(fileOutputStream != null)
         	 {
        		 try { fileOutputStream.close();} catch(Exception E){}
         	 }
         }
    }
    
    /**
     * Write the given bytes into the file at the given position.
     * 
     * @param fileName String that represents the full path 
     * @param fileData byte[] array of bytes which contains datas to write into the file
     * @param offSet int represents the position from which saving has to start
     * @param length int represents number of bytes to write from "fileData" starting at "offSet"
     * @param destOffSet long represents the position to which datas has to be saved
     * @throws IOException
     */
    public static void saveFile(String fileName, byte[] fileData, int offSet, int length,long destOffSet) throws IOException
    {
        RandomAccessFile f = null;
         try 
         {
        	 // "rws" creates the file if absent without truncating it, so bytes outside the
        	 // written range stay, and each write reaches storage synchronously.
        	 f = new RandomAccessFile(fileName, "rws");
     		 f.seek(destOffSet);        		
  			 f.write(fileData, offSet,length);
  			 f.close();
         }
         finally
         {
        	 if(f != null)
         	 {
        		 try { f.close();} catch(Exception E){}
         	 }
         }
    }

    /**
     *
     * @param filename String that represents the full path to which data has to be read
     * @return byte[] array of bytes contained in the file
     * @throws IOException
     */
    public static byte[] getFile(String filename) throws IOException
    {
    	FileInputStream fileInputStream 	= null;
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try
    	{
    		fileInputStream = new FileInputStream(filename);
    		int i = 0;
    		byte[] buffer = new byte[128];
    		// Stops when read returns -1 at end of stream; the 128-byte buffer only sets the chunk
    		// size.
    		while((i=fileInputStream.read(buffer, 0, buffer.length))>0)
    		{
    			byteArrayOutputStream.write(buffer, 0, i);	    	             
    		}
        	return byteArrayOutputStream.toByteArray();						
    	}
    	finally
    	{
    		if(fileInputStream != null)
        	{
    			try { fileInputStream.close();} catch(Exception E){}
        	}
    		if(byteArrayOutputStream != null)
        	{
    			try { byteArrayOutputStream.close();} catch(Exception E){}
        	}
    	}
    }
    

   	/**
   	 * 
   	 * @param inputStream InputStream that represents the input stream from which contents has to be retrieved
   	 * @return byte[] array of bytes read from the InputStream in input
   	 * @throws IOException
   	 */
    public static byte[] getContent(InputStream inputStream) throws IOException	 
	{			
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try
		{
			int i = 0;
			byte[] buffer = new byte[128];
        
			while((i=inputStream.read(buffer, 0, buffer.length))>0)
			{
				bao.write(buffer, 0, i);	    	             
			}
			return bao.toByteArray();
		}
		finally
		{
			// The caller's stream is always closed here, even on success.
			if(inputStream != null)
			{
				try {inputStream.close();} catch(Exception E){}
			}
			if(bao != null)
			{
				try {bao.close();} catch(Exception E){}
			}
		}
	}
    
    /**
     * Create the file corresponding to the given path.
     *
     * @param fileName String representing the full path where the file has to be created
     * @return boolean, true if created else false
     */
    public static boolean createFile(String fileName)
    {
    	boolean success = false;
    	File f = new File(fileName);
    	try
    	{
    		// Returns false when the file already exists or an IOException occurs.
    		success = f.createNewFile();
    	}
    	catch (IOException e){e.getMessage();}
    	
    	return success;
    }
    
    /**
     * Delete a file from the corresponding path. Once deleted, an empty file is recreated,
     * synced and deleted again.
     *
     * @param path String representing the full path to which file has to be deleted.
     * @return boolean true if file is deleted, false otherwise
     */
    public static boolean deleteFile(String path) 
    {
    	boolean success = false;
    	if  (path != null) 
    	{
			File file 		= new File(path);
			success 		= file.delete();
			if(success)
			{
				try 
				{
					// After deletion an empty file is created, synced and deleted again; the
					// result reflects only the first delete.
					file.createNewFile();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					fileOutputStream.getFD().sync();
					fileOutputStream.close();
					file.delete();
				} catch (IOException e) {e.getMessage();}
				
			}
		}
    	return success;
    }
     
    /**
     * Delete the directory located on the path in Input.
     * @param dir String representing the full path to which the directory has to be deleted
     * @return Return true if everything is deleted successfully
     */
    public static boolean deleteDir(String dir)
    {
    	boolean success = true;
    	File file;
    	if (dir == null)
    	{
    		success = false;
    	}
    	else
    	{
    		file = new File(dir);
    		if (file.exists() && file.isDirectory())
    		{
    			List<String> files = Arrays.asList(file.list());
    			for (String f : files)
    			{
    				// Entries that are not plain files are deleted recursively; a failure is
    				// recorded but the loop goes on with the rest.
    				File child = new File(file.getAbsolutePath()+"/"+f);
    				if (child.isFile())
    				{
    					if (!child.delete())
    					{
    						success = false;
    					}
    				}
    				else
    				{
    					if(!deleteDir(file.getAbsolutePath()+"/"+f))
    					{
    						success = false;
    					}
    				}
    			}
    			// The directory is deleted last because it must be empty by then.
    			if (!file.delete())
    			{
    				success = false;
    			}
    		}
    		else
    		{
    			// A missing path or a path that is not a directory yields false.
    			success = false;
    		}
    	}
    	return success;
    }
    
    public static boolean isSDCardMounted()
    {
    	// Only the exact mounted state counts; a read-only mount returns false.
    	return (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);
    }

	public static boolean isSDCardReadable()
	{
		File sdDir = Environment.getExternalStorageDirectory();
		return sdDir.canRead();
	}
}
