/* Stand-in for the Windows host: runs JNBInstall as if on Windows.
 * The service tools (CF8DotNetsvc.exe, net start, net stop) are not here,
 * so their commands fail and JNBInstall goes on as it is written.
 * Run: java -cp target/JNBridge.jar stubs/WindowsHost.java -install -version v2
*/
public class WindowsHost {
  public static void main(String[] argv) throws Exception {
    // keep this machine's process launcher, which is chosen by os.name
    Class.forName("java.lang.ProcessImpl");
    System.setProperty("os.name", "Windows XP");
    JNBInstall.main(argv);
  }
}
