/*
 * Copies files and directory trees, deletes recursively, lists by extension, and extracts zip and
 * jar archives. uncompress picks unzip or unjar by file suffix; both resolve every entry through
 * checkInsideDir so output stays under the destination, and delete the source archive only after
 * all entries are written. Failures are printed and reported as a false return rather than thrown.
 */
package com.torsazo.appstore.client2.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{      
	static final String MODULE_NAME = "FileUtils";
	/**
	 * Chunk size in bytes (5120) for every copy and extraction loop here.
	 */
	public static final int FILEUTILS_BUFFER_SIZE = 1024 * 5;
      
	/**
	 * Copies srcFile over desFile in 5 KB chunks; an IOException is printed, not thrown, so a
	 * failed copy can leave a partial desFile. Both streams are closed in the finally block
	 * whatever happens.
	 */
	public static void copyFile(File srcFile, File desFile)
    {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            out = new BufferedOutputStream(new FileOutputStream(desFile));
               
            byte[] buffer = new byte[FILEUTILS_BUFFER_SIZE];             
            while (true) {
                // read returns -1 only at end of stream; each chunk writes just the len bytes
                // actually read.
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
            	e1.printStackTrace();
            }
        }   
    }
      
    /**
     * Creates desDir with any missing parents, then mirrors srcDir into it: files are copied and
     * subdirectories recursed into under the same names. Entries that are neither file nor
     * directory are skipped.
     */
    public static void copyDirectiory(File srcDir, File desDir)
    {
        desDir.mkdirs();
        File[] files = srcDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File srcFile = files[i];
            File desFile = new File(desDir.getAbsolutePath() + File.separator + srcFile.getName());
            if (srcFile.isFile()) {
                    copyFile(srcFile, desFile);
            } else if (srcFile.isDirectory()) {
                    copyDirectiory(srcFile, desFile);
            }
        }
    }
    
    /**
     * Deletes a file, or empties a directory depth-first and then deletes it, because File.delete
     * removes only empty directories. A path that does not exist is neither file nor directory, so
     * nothing happens.
     */
    public static void deleteFile(File srcFile)
    {
    	System.out.println("FileManager -delete file,  sourceFile = " + srcFile);
    	if (srcFile.isFile()) {
    		srcFile.delete();
    	} else if (srcFile.isDirectory()) {
    		
    		File[] files = srcFile.listFiles();
    		for (int i = 0; i < files.length; ++i) {
    			deleteFile(files[i]);
    	    }
    		srcFile.delete();    		
    	}        
    }
    
    /**
     * Returns null for a null, missing or non-directory path; with null extensions every entry is
     * returned, otherwise only names ending in one of the extensions, ignoring case.
     */
    public static File[] listFiles(String sDirPathName, final String[] extensions)
    {
    	if (sDirPathName == null) {
    		return null;
    	}
    	
    	File fDir = new File(sDirPathName);
    	if (!fDir.exists()) {
    		return null;
    	}
    	
    	if (!fDir.isDirectory()) {
    		return null;
    	}
    	
    	
    	if (extensions == null) {
    		
    		return fDir.listFiles();
    		
    	} else {
    		
    		for (int i=0; i<extensions.length; ++i) {
        		// Adds a leading dot and lowercases entries that lack the dot, e.g. "ZIP" becomes
        		// ".zip"; the caller's array is changed in place and null entries are kept but
        		// ignored.
        		if (extensions[i]!=null && !extensions[i].startsWith(".")) {
        			extensions[i] = "."+extensions[i].toLowerCase();
        		} 
        	}
        	
        	return fDir.listFiles(new FilenameFilter() {
        		@Override
                public boolean accept(File dir, String filename)
                {
        			// Lowercasing the name lets "A.ZIP" match ".zip".
        			String filenameLowerCase = filename.toLowerCase();
        			for (int i=0; i<extensions.length; ++i) {
        				if (extensions[i]!=null && filenameLowerCase.endsWith(extensions[i])) {
        					Log.i(MODULE_NAME, "listFiles, got an specified file: "+filenameLowerCase);
        					return true;
        				}
        			}
        			
        			return false;
                }
        	});
        	
    	}
    	
    }
 
    /**
     * Extracts into destPath, or the zip's own folder when destPath is null or blank, then deletes
     * the zip. Returns false on any failure, after deleting the dest folder only if this call made it.
     */
    public static boolean unzip(String zipFileName, String destPath)
    {
    	File destDir = null;
    	// True only when this call created the destination, so the failure path never deletes a
    	// folder that existed beforehand.
    	boolean destMade = false;
        ZipInputStream in = null;
        DataOutputStream out = null;
        
        try {
           	// The name is trimmed and kept trimmed for all later use; a null or non-.zip name ends
           	// as false through the IllegalArgumentException catch, before any folder is touched.
           	if (zipFileName==null || !(zipFileName=zipFileName.trim()).toLowerCase().endsWith(".zip")) {
        		throw new IllegalArgumentException("The string srcFile is not proper: "+zipFileName);
        	}
        	
        	File srcZipFile = new File(zipFileName); 
           	if (!srcZipFile.exists() || !srcZipFile.isFile()) {
           		throw new IllegalArgumentException("The src file do not exist or is not a file: "+zipFileName);
           	}
           	Log.i(MODULE_NAME, "unzip, src file size is: "+srcZipFile.length());
           	
           	// A null or blank destination falls back to the archive's own folder, e.g.
           	// "/sdcard/a/b.zip" extracts into "/sdcard/a".
           	if (destPath == null || (destPath=destPath.trim()).length()==0) {
            	destPath = srcZipFile.getParent();
            }
        	destDir = new File(destPath);
        	// mkdirs runs only when the destination is missing or not a directory; if a plain file
        	// holds that path, mkdirs fails and extraction aborts.
        	if ((!destDir.exists() || !destDir.isDirectory()) && !(destMade = destDir.mkdirs())) {
         		throw new Exception("Creation of the dest folder failed: "+destPath);
         	}
        	
            in = new ZipInputStream(new FileInputStream(srcZipFile));
            
            while (true) {
            	
                ZipEntry entry = in.getNextEntry();
                if (entry == null) {
                    break;
                }
                
                if (entry.isDirectory()) {
                	// Entry names that resolve outside destDir, such as "../x", make
                	// checkInsideDir throw, which aborts the whole extraction.
                	File dir = checkInsideDir(destDir, new File(destPath, entry.getName()));
                	if (!dir.exists() && !dir.mkdirs()) {
                		throw new Exception("Folder creation failed when decompressing: "+entry.getName());
                	}
                	in.closeEntry();
                	continue;
                }
                
                File singleFile = checkInsideDir(destDir, new File(destPath, entry.getName()));
                // Parents are created here because a file entry may come before its directory
                // entry, or have none at all.
                singleFile.getParentFile().mkdirs();
                FileOutputStream fout= new FileOutputStream(singleFile);
                // out is reassigned for every entry and closed after its data; the finally block
                // closes the last one again.
                out = new DataOutputStream(fout);
                
                byte[] b = new byte[FILEUTILS_BUFFER_SIZE];
                while (true) {
                    int len = in.read(b);
                    if (len == -1) {
                        break;
                    }
                    out.write(b,0,len);
                }
                out.close();
                
                in.closeEntry();
            }
            
            in.close();
            // The archive is deleted only after every entry is extracted and the stream closed.
            deleteFile(srcZipFile);
            
        } catch (IllegalArgumentException e1) {
        	e1.printStackTrace();
        	return false;
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	if (destDir != null && destMade) {
        		deleteFile(destDir);
        	}
        	return false;
        	
        } finally {
        	try {
        		if (in != null) {
        			in.close();
        		}
        		if (out != null) {
        			out.close();
        		}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
        }

        return true;
        
    }
    
    /**
     * Works like unzip for .jar files, but splits each entry name at its last "/" to make the
     * parent folder first. JarInputStream consumes a leading manifest itself, so that entry is not
     * written out.
     */
    public static boolean unjar(String jarFileName, String destPath)
    {
    	File destDir = null;
    	boolean destMade = false;
        JarInputStream in = null;
        DataOutputStream out = null;
        
        try {
        	if (jarFileName==null || !(jarFileName = jarFileName.trim()).toLowerCase().endsWith(".jar")) {
        		throw new IllegalArgumentException("The string srcFile is not proper: "+jarFileName);
        	}
        	
        	File srcJarFile = new File(jarFileName); 
           	if (!srcJarFile.exists() || !srcJarFile.isFile()) {
           		throw new IllegalArgumentException("The src file do not exist or is not a file: "+jarFileName);
           	}
           	Log.i(MODULE_NAME, "unjar, src file size is: "+srcJarFile.length());
           	
           	if (destPath == null || (destPath=destPath.trim()).length()==0) {
            	destPath = srcJarFile.getParent();
            }
        	destDir = new File(destPath);
        	if ((!destDir.exists() || !destDir.isDirectory()) && !(destMade = destDir.mkdirs())) {
         		throw new Exception("Creation of the dest folder failed: "+destPath);
         	}
        	
            in = new JarInputStream(new FileInputStream(srcJarFile));
            
            while (true) {
            	
                ZipEntry entry = in.getNextEntry();
                if (entry == null) {
                    break;
                }
                
                String fullDirName = entry.getName();
                int posEndDirName = fullDirName.lastIndexOf("/");
                File singleFile = null;
                File fDir = null;
                // For "res/img/a.png", pDir is "res/img" and cDir is "a.png"; a name ending in "/"
                // gives an empty cDir and is only a folder.
                if (posEndDirName != -1) {
                	String pDir = fullDirName.substring(0, posEndDirName);
                	String cDir = fullDirName.substring(posEndDirName + 1);
                	
                	fDir = checkInsideDir(destDir, new File(destPath, pDir));
                	if (!fDir.exists()) {
       					fDir.mkdirs();
                	}
                	if (cDir.length() == 0) {
                		continue;
                	}
                	
                	// The file path is checked again, since only its parent was checked above.
                	singleFile = checkInsideDir(destDir, new File(fDir, cDir));
                	
                } else {
                	// A name without "/" lands directly in the destination folder.
                	singleFile = checkInsideDir(destDir, new File(destPath, entry.getName()));
                }
                
                FileOutputStream fout= new FileOutputStream(singleFile);
                out = new DataOutputStream(fout);
                
                byte[] b = new byte[FILEUTILS_BUFFER_SIZE];
                while (true) {
                    int len = in.read(b);
                    if (len == -1) {
                        break;
                    }
                    out.write(b,0,len);
                }
                
                out.close();
                in.closeEntry();
            }
            
            in.close();
            deleteFile(srcJarFile);
            
        } catch (IllegalArgumentException e1) {
        	e1.printStackTrace();
        	return false;
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	if (destDir != null && destMade) {
        		deleteFile(destDir);
        	}
        	return false;
        	
        } finally {
        	try {
        		if (in != null) {
        			in.close();
        		}
        		if (out != null) {
        			out.close();
        		}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
        }

       	return true;
    	
    }
    
    /**
     * Canonicalizes both paths, resolving ".." and links, and accepts the target only if it equals
     * the base or lies under it. The separator is appended so that "/data/app2" is not taken as
     * inside "/data/app". The IOException it throws sends unzip and unjar to their cleanup path.
     */
    private static File checkInsideDir(File baseDir, File target) throws IOException
    {
    	String basePath = baseDir.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
    		throw new IOException("Entry is outside of the dest folder: " + target.getPath());
    	}
    	return target;
    }
    
    /**
     * Needs an existing file: ".zip" goes to unzip; ".jar" goes to unjar when procJar is set, and
     * otherwise returns true with nothing extracted; any other suffix, or a null or missing path,
     * gives false. Existence is tested on the name as given, the suffix on the trimmed name.
     */
    public static boolean uncompress(String srcFile, String destPath, boolean procJar)
    {
    	if (srcFile!=null) {

    		File srcFileObj = new File(srcFile);
    		if (srcFileObj.exists() && srcFileObj.isFile()) {
    			
    			Log.i(MODULE_NAME, "uncompress, the size of source file is: "+srcFileObj.length());
    			
    			String trimmedSrcFile=srcFile.trim();
    			if (trimmedSrcFile.toLowerCase().endsWith(".zip")) {
    	    		return unzip(trimmedSrcFile, destPath);
    	    		
    			} else if (((trimmedSrcFile=trimmedSrcFile.trim()).toLowerCase().endsWith(".jar")) && procJar) {
    	    		return unjar(trimmedSrcFile, destPath);
    	    		
    			} else if (trimmedSrcFile.trim().toLowerCase().endsWith(".jar")) {
    				return true;
    				
    			}
    		}
    		
    	}
    	
    	return false;
    }
    
    /**
     * Manual entry point that extracts a fixed local archive into its own folder with jar handling
     * on.
     */
    public static void main(String args[])
    {
    	uncompress("D:/temp/QQ2010.zip", null, true);
    }
      
}
