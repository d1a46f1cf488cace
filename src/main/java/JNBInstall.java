/*
 * Installs or removes a set of .NET-side files and a Windows service, driven by command-line
 * flags. main parses -install, -uninstall and -version, and the constructor then sets the shared
 * static fields that later steps read. Install extracts matching entries from the jar this class
 * runs from into InstallHome, records that path in install.loc beside the jar, then registers and
 * starts the service through external commands. Uninstall reads install.loc back, stops and
 * removes the service, then deletes the installed tree and the record.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/* Install the native side of JNBridge:
 * Opens the jar and copies the .NET side files for the requested
 * .NET version into the ColdFusion directory, then registers and
 * starts the .NET service.
*/
public class JNBInstall {
  /**
   * Set by the constructor from the -version argument; installJNBFiles only acts on "v1" or "v2".
   */
  public static String version = "";
  public static String basedir = "";
  /**
   * Shared target directory: basedir plus outputPath on install, or the path read from install.loc
   * on uninstall; the service and registry helpers build paths from it.
   */
  public static String InstallHome = "";
  public static String fsp = System.getProperty("file.separator");
  /**
   * Subdirectory name created under the server root to hold the extracted files.
   */
  public static String outputPath = "jnbridge";

  /**
   * Static fields are filled here before any install step runs, because installJNBFiles and
   * createService read them rather than taking parameters; an empty arg sets them but extracts
   * nothing.
   */
  JNBInstall(String which, String arg) {
    if (which.equalsIgnoreCase("install")) {
      basedir = getCFDir();
      InstallHome = basedir + fsp + outputPath;
      version = arg;
      if (!arg.equals("")) {
          installJNBFiles();
      }
    } else if (which.equalsIgnoreCase("uninstall")) {
      removeJNBInstallation();
    }
  }

  /**
   * Relies on install.loc written by a previous install; if it is missing the error is printed and
   * InstallHome becomes null.
   */
  private void removeJNBInstallation() {
    basedir = getInstallerLoc();
    Properties props = new Properties();
    try {
      FileInputStream instream = new FileInputStream(basedir + "install.loc");
      props.load(instream);
      instream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    InstallHome = props.getProperty("installLoc");
    try {
        removeService();
        // wait for 1 sec
        Thread.sleep(1000);
    } catch (InterruptedException e) {
        e.getStackTrace();
    }
    System.out.println("Removing ColdFusion .NET extension files from " + InstallHome);
    // install.loc is kept unless the whole tree was deleted, so a partial removal still leaves the
    // recorded location.
    if (deleteDir(new File(InstallHome))) {
      new File(basedir + "install.loc").delete();
    }
  }

  /**
   * Depth-first delete: children go first because a non-empty directory cannot be removed; the
   * first failure stops the walk and returns false, leaving the remaining files in place.
   */
  public static boolean deleteDir(File dir) {
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i=0; i<children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }
    return dir.delete();
  }
 
  private String getCFDir() {
   // Read from a JVM system property (a -D option); when it is absent or empty the user is
   // prompted instead.
   String CFHomeDir = System.getProperty("COLDFUSION.DIR");
   if (CFHomeDir==null || CFHomeDir.equalsIgnoreCase("")) {
     CFHomeDir = getUserInput();
   }
   return CFHomeDir;
  }

  private boolean isJNBInstalled() {
   // Presence of the main executable in InstallHome is used as the marker of an existing
   // installation.
   return (new File(InstallHome + fsp +"JNBDotNetSide.exe").exists());
  }

  private String getJNBInstallation() {
    // Turns the jar URL path into a Windows path: e.g. "/C:/my%20dir/lib/JNBridge.jar" becomes
    // "C:\my dir\lib\.." after the jar name is removed, slashes flipped and ".." appended.
    String jnblocation = JNBInstall.class.getProtectionDomain().
    getCodeSource().getLocation().getPath().replaceFirst("/","").replaceAll("%20"," ");
    jnblocation = jnblocation.replaceAll("JNBridge.jar","");
    jnblocation = jnblocation.replaceAll("/","\\\\")+"..";
    return jnblocation;
  }

  /**
   * Same conversion as getJNBInstallation without the trailing "..", so
   * "/C:/my%20dir/lib/JNBridge.jar" gives "C:\my dir\lib\", the folder where install.loc is
   * written and read.
   */
  private String getInstallerLoc() {
    String jnblocation = JNBInstall.class.getProtectionDomain().
    getCodeSource().getLocation().getPath().replaceFirst("/","").replaceAll("%20"," ");
    jnblocation = jnblocation.replaceAll("JNBridge.jar","");
    jnblocation = jnblocation.replaceAll("/","\\\\");
    return jnblocation;
  }

  private String getUserInput() {
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    String inpstr = "";
    try {
      // Keeps prompting on blank lines; readLine returns null at end of input, which ends the loop
      // and is returned as the directory.
      while (inpstr != null && inpstr.equalsIgnoreCase("")) {
       System.out.print("Enter coldfusion root directory: ");
       inpstr =br.readLine();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return inpstr;
  }
  
/* check if this is windows and a .NET version was given,
   then install files and the service
*/
  public static void main(String [] argv) {
    String which="";
    String version="";
    // Flags match case-insensitively and a repeated flag overwrites the earlier value; -version
    // takes the following argument as its value.
    for (int i=0; i < argv.length ; i++) {
      if (argv[i].equalsIgnoreCase("-install"))
        which = "install";
      if (argv[i].equalsIgnoreCase("-uninstall"))
        which = "uninstall";
      if (argv[i].equalsIgnoreCase("-version")) 
        version = argv[i+1];
    }
    // The version check comes before the action, so -uninstall also needs a non-empty -version,
    // and an action other than install or uninstall does nothing.
    if (isWin() && !version.equalsIgnoreCase("")) {
       new JNBInstall(which, version);
    }
    else if (version.equalsIgnoreCase(""))
    {
      System.out.println(".NET version not specified");
      System.exit(1);   
    }
    else {
      System.out.println("Installation is not supported in this OS");
      System.exit(1);
    }
  }

  private void installJNBFiles() {
    String excludeversion = "";
    String targetedversion="";
    // Each version excludes the other's folder: for "v1", entries containing "2.0-targeted" are
    // skipped and files inside "1.x-targeted" are flattened.
    if (version.equals("v1")) {
       System.out.println("Installing ColdFusion .NET integration files for 1.x");
       excludeversion = "2.0-targeted";
       targetedversion="1.x-targeted";
    } 
    if (version.equals("v2")) {
       System.out.println("Installing ColdFusion .NET integration files for 2.0");
       excludeversion = "1.x-targeted";
       targetedversion="2.0-targeted";
    } 
    try { // extract the dotnetside files from this jar
       String jnblocation = JNBInstall.class.getProtectionDomain().
      getCodeSource().getLocation().getPath().replaceFirst("/","").replaceAll("%20"," ");
       ZipFile JNBzipFile = new ZipFile(jnblocation);
       Enumeration enums = JNBzipFile.entries(); 
       while (enums.hasMoreElements()) {
         ZipEntry entry = (ZipEntry)enums.nextElement();
         String filename = entry.getName();
         // Excluded entries are skipped entirely; if version was neither value, excludeversion is
         // empty and every entry is skipped, yet install.loc and the service are still written
         // below.
         if (canInstall(filename, excludeversion)) {           
          if (entry.isDirectory()) {
             File dir = new File(InstallHome + fsp + filename);
             // The targeted folder itself is never created, since its files are written one level
             // up.
             if (!dir.getName().equalsIgnoreCase(targetedversion))
                dir.mkdirs();
          } 
          else {
             File afolder = new File(InstallHome + fsp + filename);
             File parentfolder = afolder.getParentFile();
             // e.g. for v2, entry "x/2.0-targeted/a.dll" has parent "2.0-targeted", so it is
             // written as InstallHome\a.dll rather than in a subfolder.
             if (!parentfolder.getName().equalsIgnoreCase(targetedversion))
                parentfolder.mkdirs();
             else {
               // files of the targeted version go directly into the install root
               filename = afolder.getName();
             }
             BufferedOutputStream destfileOutputStream = new BufferedOutputStream(new 
		       FileOutputStream(InstallHome + fsp + filename));
             copyStream(JNBzipFile.getInputStream(entry), destfileOutputStream);
             destfileOutputStream.close();
          }
        }
      }
      JNBzipFile.close();
      Properties props = new Properties();
      props.setProperty("installLoc", InstallHome);
      // Records the install location beside the jar so uninstall can find it without asking for
      // the server directory again.
      FileOutputStream outstream = new FileOutputStream(getInstallerLoc() + "install.loc");
      props.store(outstream, null);
      outstream.close();
      createService();
    } catch (IOException io) {
      io.printStackTrace();
    }
  }

  private void createService() {
   getInstallerLoc();
   String servicename ="\"ColdFusion 8 .NET Service\"";
   // An existing service of the same name is removed first so the install command does not clash
   // with it.
   String cmd = InstallHome + "\\CF8DotNetsvc.exe -remove " + servicename;
   try {
     System.out.println("creating " + servicename);
     Runtime rt = Runtime.getRuntime();
     rt.exec(cmd);  
     // The service wrapper is given the service name, the executable it hosts and the working
     // directory, each quoted to allow spaces in InstallHome.
     cmd = "\"" + InstallHome + "\\CF8DotNetsvc.exe\"" + " " + "-install " + servicename + " \""
     + InstallHome + "\\JNBDotNetSide.exe\" \"" + InstallHome+ "\""; 
     Process proc = rt.exec(cmd);
     InputStream errStream = proc.getErrorStream();
     // Reads the install process's error output until it closes, which keeps the start command
     // below from running before that stream ends.
     printErrorStream(errStream);
     System.out.println("starting " + servicename);
     cmd = "net  start "+ servicename;
     rt.exec(cmd); 
   } catch(IOException e) {
    e.getStackTrace();
   }
  }

  private void printErrorStream(InputStream stream) {
   try {
   InputStreamReader isr = new InputStreamReader(stream);
   BufferedReader br = new BufferedReader(isr);
   String line = null;
   // Each stderr line is echoed with a prefix; the loop ends when the process closes the stream.
   while ( (line = br.readLine()) != null)
     System.out.println(" Error from create service:" + line);
   } catch (IOException e) {
    e.printStackTrace();
  }
 }  

  private void removeService() {
   String servicename ="\"ColdFusion 8 .NET Service\"";
   // Stops the running service before removing it; InstallHome must already hold the path read
   // from install.loc.
   String cmd = "net  stop "+ servicename; 
   try {
     System.out.println("Stopping " + servicename);
     Runtime rt = Runtime.getRuntime();
     rt.exec(cmd);
     System.out.println("Removing " + servicename);
     cmd = InstallHome + "\\CF8DotNetsvc.exe -remove " + servicename;
     rt.exec(cmd); 
   } catch(IOException e) {
    e.getStackTrace();
   }
  }

  private boolean canInstall(String pth, String excludes) {
    // excludes is used as a regex, so "." in "2.0-targeted" matches any character; an empty
    // excludes gives ".*.*", which matches every path.
    String s = ".*"+excludes+".*"; 
    return !(pth.matches(s));
  }

  private void copyStream(InputStream inStream, BufferedOutputStream outputstream) {
    try {
      if (inStream != null) {
        // A 1024-byte buffer; the spaces are only initial content and are overwritten by each
        // read.
        byte[] bytes = repeatString(" ", 1024).getBytes();
        int r = inStream.read(bytes);
        // read returns -1 at end of entry, and only the first r bytes of each read are written; a
        // null stream writes nothing.
        while (r >= 0) {
          outputstream.write(bytes, 0, r);
          r = inStream.read(bytes);
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
	  
  }

  private String repeatString(String pat, int howmany) {
    StringBuffer repeat = new StringBuffer();
    for (int i = 0; i < howmany; i++) {
      repeat.append(pat);
    }
    return repeat.toString();
  }

  private String getDotNetVersion() {
    String _10Key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\.NETFramework\\policy\\v1.0";
    String _11Key = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\.NETFramework\\policy\\v1.1";
    String _2Key  = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\.NETFramework\\policy\\v2.0";
    boolean Framework2install = false;
    boolean Framework1install = false;
    String systemroot = getSystemRoot();
    // A 2.0 registry key alone is not enough: it is confirmed below by mscorlib.dll in the
    // matching Framework folder.
    if (doesRegistryEntryExist(_2Key)) {
       Framework2install = true;
    } 
    if (doesRegistryEntryExist(_11Key)||doesRegistryEntryExist(_10Key)) {
       Framework1install = true;
    }
    
    if (Framework2install){
        String mscorlib20 = systemroot+ "\\Microsoft.NET\\Framework\\v2.0.50727\\mscorlib.dll"; 
	   Framework2install = (new File(mscorlib20)).exists();
    }
    // 2.0 takes priority; e.g. with the 2.0 key present but its mscorlib.dll missing, and 1.1
    // installed with its dll, the result is "v1".
    if (!Framework2install && Framework1install) {
        String mscorlib11 = systemroot+ "\\Microsoft.NET\\Framework\\v1.1.4322\\mscorlib.dll";
	   Framework1install = (new File(mscorlib11)).exists();
	if (!Framework1install) {
	   String mscorlib = systemroot+ "\\Microsoft.NET\\Framework\\v1.0.3705\\mscorlib.dll";
	   Framework1install = (new File(mscorlib)).exists();
        }
    }
    String netversion = "";
    if (Framework2install)
       netversion = "v2";
    else if (!Framework2install && Framework1install)
      netversion = "v1";
    else {
      netversion="";
      System.out.println(".NET framework not found");
    }
    return netversion; 
  }

   public static String getSystemRoot() {
     String systemroot="";
     try {
       Runtime rt = Runtime.getRuntime();
       Process proc = null;
       String osname = System.getProperty("os.name");
       String[] cmd = new String[3];
       // Windows 95 has command.com instead of cmd.exe; both run "set systemroot", which prints a
       // line such as "SystemRoot=C:\WINDOWS".
       if (osname.equals("Windows 95")) {
         cmd[0] = "command.com";
         cmd[1] = "/C";
         cmd[2] = "set systemroot";
       } else {
         cmd[0] = "cmd.exe";
         cmd[1] = "/C";
         cmd[2] = "set systemroot";
       }
       proc = rt.exec(cmd);
       Thread.sleep(500);
       InputStream stdout = proc.getInputStream();
       InputStreamReader isr = new InputStreamReader(stdout);
       BufferedReader br = new BufferedReader(isr);
       // Only the first output line is read, then reduced to the text after "=", e.g.
       // "C:\WINDOWS".
       systemroot = br.readLine();
    } catch (IOException e) {
     e.getStackTrace();
    } catch (InterruptedException e) {
     e.getStackTrace();
    }
    System.out.println(strip(systemroot,'='));
    return strip(systemroot,'=');
  }

  // returns the part of orig after the first occurrence of p
  public static String strip(String orig, char p) {
     boolean found = false;
     String origstr = "";
      // Characters are appended only after the first p is seen, so a string without p, or an empty
      // one, yields "".
      for(int i=0;i< orig.length();i++) {
         if (found) {
	  origstr = origstr + orig.charAt(i);
         }
         if (orig.charAt(i)==p) {
         found = true;
         }
      }
   return origstr;
  }

  public static boolean doesRegistryEntryExist(String keypath) {
    boolean keyexists=false;
    try {
        getTMPDir();
        Runtime rt = Runtime.getRuntime();
        int i = new Random().nextInt();
        // REGEDIT /E exports the key to a file only when the key exists, so the file's presence
        // serves as the answer; the random suffix keeps concurrent checks apart.
        String tempfile=InstallHome+fsp+"filename"+i+".reg"; 
        String cmds ="REGEDIT /E "+tempfile+" "+keypath; 
        (new File(tempfile)).delete();
        rt.exec(cmds);
        keyexists=(new File(tempfile)).exists();
        (new File(tempfile)).delete();
    } catch(IOException e) {
      e.getStackTrace();
    }
    return keyexists;
    }

 public static String getTMPDir() {
  return System.getProperty("java.io.tmpdir");
 }
  public static boolean isWin () {
    String osname = System.getProperty("os.name").toLowerCase();
    // Checks the lowercased os.name for "windows" or "nt" anywhere, e.g. "windows xp" returns
    // true.
    return osname.matches(".*windows.*")||osname.matches(".*nt.*");
  }
}
