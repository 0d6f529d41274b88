/*
 * Copies per-owner configuration files on disk under the richtable and xml trees of ./config,
 * either from one owner to several others at a given level or from a user and a terminal up to the
 * site level. The public methods build level and owner directory paths and pass them to
 * copyDirFilesToDir, which copies each direct child through copyFileToDir and copyFile. copyFile
 * first writes a .tmp file beside the target, so a failed stream copy leaves an existing target
 * untouched.
 */
package com.ge.med.dragon.rispacs.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigurationFileProcessor {
   private static final Logger logger = Logger.getLogger(ConfigurationFileProcessor.class);
   private static final String ROOT_PATH = "./config/";
   /**
    * The path ends with the platform separator, so a level name can be appended directly.
    */
   private static String richtablePath = "./config/richtable/RISCLIENT_CATEGORY" + File.separator;
   private static String xmlPath = "./config/xml/RISCLIENT_CATEGORY" + File.separator;

   /**
    * For each destination owner, creates the richtable and xml directories under level/owner and
    * copies the source owner's files into them, overwriting files of the same name. Files in the
    * destination that the source lacks are kept. A missing source directory copies nothing, but
    * the destination directories are still created. Failures on single files are only logged.
    */
   public void copyFilesToOthers(String sourceOwnerID, String level, String[] destOwnerIDs) throws Exception {
      String sourceOwnerRichtablePath = null;
      String sourceOwnerXmlPath = null;
      sourceOwnerRichtablePath = richtablePath + level + File.separator + sourceOwnerID;
      sourceOwnerXmlPath = xmlPath + level + File.separator + sourceOwnerID;

      for(String destOwnerID : destOwnerIDs) {
         String destOwnerRichtablePath = richtablePath + level + File.separator + destOwnerID;
         this.createNonexistentDir(destOwnerRichtablePath);
         this.copyDirFilesToDir(sourceOwnerRichtablePath, destOwnerRichtablePath);
         String destOwnerXmlPath = xmlPath + level + File.separator + destOwnerID;
         this.createNonexistentDir(destOwnerXmlPath);
         this.copyDirFilesToDir(sourceOwnerXmlPath, destOwnerXmlPath);
      }

   }

   public void copyFilesToDefault(ContextParameter contextParameter) throws Exception {
      // A null or empty userID or terminalID gives a null source path, which copyDirFilesToDir
      // skips. From the terminal directory, only the xml tree is copied.
      String sourceUserRichtablePath = StringUtils.isEmpty(contextParameter.userID)?null:richtablePath + "USER_LEVEL" + File.separator + contextParameter.userID;
      String sourceUserXmlPath = StringUtils.isEmpty(contextParameter.userID)?null:xmlPath + "USER_LEVEL" + File.separator + contextParameter.userID;
      String sourceTerminalXmlPath = StringUtils.isEmpty(contextParameter.terminalID)?null:xmlPath + "TERMINAL_LEVEL" + File.separator + contextParameter.terminalID;
      String destSiteRichtablePath = richtablePath + "SITE_LEVEL";
      String destSiteXmlPath = xmlPath + "SITE_LEVEL";
      this.copyDirFilesToDir(sourceUserRichtablePath, destSiteRichtablePath);
      this.copyDirFilesToDir(sourceUserXmlPath, destSiteXmlPath);
      // Runs after the user xml copy, so a file present in both the user and terminal directories
      // ends up with the terminal version at site level.
      this.copyDirFilesToDir(sourceTerminalXmlPath, destSiteXmlPath);
   }

   private void copyDirFilesToDir(String sourceDirName, String destDirName) {
      // Does nothing for an empty name or a missing source. listFiles returns null when the path
      // is not a readable directory, and that case is also skipped.
      if(!StringUtils.isEmpty(sourceDirName) && this.fileExists(sourceDirName)) {
         File[] childFiles = (new File(sourceDirName)).listFiles();
         if(childFiles != null) {
            for(File childFile : childFiles) {
               // The destination is created only once there is a child to copy, so an empty source
               // leaves no new directory behind.
               this.createNonexistentDir(destDirName);
               this.copyFileToDir(childFile.getAbsolutePath(), destDirName, true);
            }
         }
      }

   }

   private boolean fileExists(String pathName) {
      // Treats a null or empty path as absent instead of letting File resolve it.
      return StringUtils.isEmpty(pathName)?false:(new File(pathName)).exists();
   }

   /**
    * Returns false only when mkdirs throws SecurityException. The boolean that mkdirs returns is
    * not checked.
    */
   private boolean createNonexistentDir(String dirName) {
      if(!this.fileExists(dirName)) {
         try {
            (new File(dirName)).mkdirs();
         } catch (SecurityException se) {
            logger.error("Cannot create nonexistend directory: " + dirName, se);
            return false;
         }
      }

      return true;
   }

   /**
    * Keeps the source file name, so ./a/b.xml copied to directory d becomes d/b.xml. An empty
    * source counts as success with nothing copied, and an empty destination counts as failure.
    */
   private boolean copyFileToDir(String copySrc, String copyDestDir, boolean overwriteExistDest) {
      if(StringUtils.isEmpty(copySrc)) {
         logger.warn("Copy source empty. Nothing to be copied.");
         return true;
      } else if(StringUtils.isEmpty(copyDestDir)) {
         logger.error("Move destination empty. Cannot copy source: " + copySrc);
         return false;
      } else {
         File source = new File(copySrc);
         return this.copyFile(copySrc, copyDestDir + File.separator + source.getName(), overwriteExistDest);
      }
   }

   /**
    * Returns true only once the target holds the full copy. When overwriteExistDest is false, an
    * existing target is left alone and false is returned. When the target is missing, its parent
    * directory is created first.
    */
   private boolean copyFile(String copySrc, String copyDest, boolean overwriteExistDest) {
      if(!StringUtils.isEmpty(copySrc) && !StringUtils.isEmpty(copyDest)) {
         File source = new File(copySrc);

         try {
            if(source.exists()) {
               File dest = new File(copyDest);
               // An existing destination is replaced only after the copy to a temporary file
               // beside it has succeeded.
               if(dest.exists()) {
                  if(!overwriteExistDest) {
                     return false;
                  }
               } else if(!this.createNonexistentDir(dest.getParent())) {
                  logger.error("Cannot create move destination parent: " + dest.getParent());
                  return false;
               }

               // The .tmp file sits in the same directory as the target, so the final renameTo
               // stays within one directory.
               File temp = new File(copyDest + ".tmp");
               try {
                  this.copy(source, temp);
               } catch (IOException e) {
                  logger.error("copy file error: " + copyDest, e);
                  // Removes the partial temporary file so that a failed copy adds nothing beside
                  // the target.
                  temp.delete();
                  return false;
               }

               // File.renameTo is not guaranteed to replace an existing file on every platform, so
               // the old target is deleted explicitly first.
               if(dest.exists() && !dest.delete()) {
                  logger.error("Cannot delete the existing move destinaiton: " + copyDest);
                  temp.delete();
                  return false;
               }

               // If this rename fails, the .tmp file stays on disk and the old target has already
               // been deleted.
               if(!temp.renameTo(dest)) {
                  logger.error("Cannot rename copied file to: " + copyDest);
                  return false;
               }
               return true;
            } else {
               logger.error("Copy source doesn\'t exist!");
               return false;
            }
         } catch (SecurityException se) {
            logger.error("Cannot copy from \'" + copySrc + "\' to \'" + copyDest + "\'", se);
            return false;
         }
      } else {
         logger.error("Invalid parameter");
         return false;
      }
   }

   /**
    * Streams the file in 1024-byte chunks, and read returning -1 at end of file ends the loop.
    * Both streams go through closeQuietly, which ignores null, so a failure while opening either
    * stream still closes the other one.
    */
   private void copy(File src, File dst) throws IOException {
      InputStream in = null;
      OutputStream out = null;
      byte[] buf = new byte[1024];

      try {
         in = new FileInputStream(src);
         out = new FileOutputStream(dst);

         int len;
         while((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
         }
      } finally {
         IOUtils.closeQuietly(in);
         IOUtils.closeQuietly(out);
      }

   }
}
