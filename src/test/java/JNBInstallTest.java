/*
 * Runs the installer end to end in a separate JVM started from the filesystem root, feeding it
 * standard input and checking its merged output, exit code and the files it leaves under a
 * temporary ColdFusion folder. Most tests launch it through the WindowsHost source file so it acts
 * as on Windows; one runs the jar directly to check refusals. The exit field holds the code from
 * the latest java call, so each exit assertion must follow the call it checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs JNBridge.jar in a java process from the root folder, as on Windows
 * through stubs/WindowsHost.java, against a temporary ColdFusion folder.
*/
public class JNBInstallTest {
  @Rule public TemporaryFolder cfdir = new TemporaryFolder();
  static String jar = new File("target/JNBridge.jar").getAbsolutePath();
  static String host = new File("stubs/WindowsHost.java").getAbsolutePath();
  int exit;

  /**
   * Writes all input, then closes stdin so prompts see end of stream instead of waiting. Output is
   * read fully before waitFor, so a full pipe cannot stall the child.
   */
  private String java(String input, String... args) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.addAll(Arrays.asList(args));
    Process proc = new ProcessBuilder(cmd).directory(new File("/")).redirectErrorStream(true).start();
    proc.getOutputStream().write(input.getBytes());
    proc.getOutputStream().close();
    String out = new String(proc.getInputStream().readAllBytes());
    exit = proc.waitFor();
    return out;
  }

  private String read(String name) throws Exception {
    return Files.readString(new File(cfdir.getRoot(), "jnbridge/" + name).toPath());
  }

  // install.loc is written in / under the Windows form of the jar's folder
  @After
  public void removeInstallLoc() {
    new File("/", jar.substring(1).replace("JNBridge.jar", "").replace('/', '\\') + "install.loc").delete();
  }

  @Test
  public void installV2FromProperty() throws Exception {
    // here the Windows path <root>/jnbridge\CF8DotNetsvc.exe names a file in <root>: record its arguments
    File svc = cfdir.newFile("jnbridge\\CF8DotNetsvc.exe");
    // The script writes its arguments to a sibling file whose name is its own path plus .args.
    Files.writeString(svc.toPath(), "#!/bin/sh\necho \"$@\" > \"$0.args\"\n");
    svc.setExecutable(true);
    String out = java("", "-DCOLDFUSION.DIR=" + cfdir.getRoot(), "-cp", jar, host, "-install", "-version", "v2");
    assertTrue(out, out.contains("Installing ColdFusion .NET integration files for 2.0"));
    assertTrue(read("JNBDotNetSide.exe").contains(".NET 2.0"));
    assertTrue(read("CF8DotNetsvc.exe").contains("CF8DotNetsvc.exe"));
    assertFalse(new File(cfdir.getRoot(), "jnbridge/1.x-targeted").exists());
    assertEquals(0, exit);
    File args = new File(svc.getPath() + ".args");
    // Polls up to 100 times at 50 ms, about five seconds, until the recorded arguments appear.
    for (int i = 0; i < 100 && args.length() == 0; i++) Thread.sleep(50);
    assertEquals("-remove \"ColdFusion 8 .NET Service\"\n", Files.readString(args.toPath()));
    // a ColdFusion root that is a file: the failed extraction is reported
    out = java("", "-DCOLDFUSION.DIR=" + svc, "-cp", jar, host, "-install", "-version", "v2");
    assertTrue(out, out.contains("FileNotFoundException"));
  }

  @Test
  public void installV1AsksForRootUntilGiven() throws Exception {
    String out = java("\n" + cfdir.getRoot() + "\n", "-cp", jar, host, "-install", "-version", "v1");
    // Limit -1 keeps trailing empty parts, so a prompt at the very end still counts. Two prompts
    // mean the blank first line was refused and the second line accepted.
    assertEquals(out, 2, out.split("Enter coldfusion root directory: ", -1).length - 1);
    assertTrue(read("JNBDotNetSide.exe").contains(".NET 1.x"));
  }

  @Test
  public void uninstallRemovesInstalledFiles() throws Exception {
    java("", "-DCOLDFUSION.DIR=" + cfdir.getRoot(), "-cp", jar, host, "-install", "-version", "v2");
    // No COLDFUSION.DIR is passed, so the folder must come from what the preceding install
    // recorded.
    String out = java("", "-cp", jar, host, "-uninstall", "-version", "v2");
    assertTrue(out, out.contains("Removing ColdFusion .NET extension files from " + cfdir.getRoot() + "/jnbridge"));
    assertFalse(new File(cfdir.getRoot(), "jnbridge").exists());
  }

  @Test
  public void stripKeepsWhatFollowsTheFirstSeparator() {
    // Only the first '=' separates: "a=b=c" keeps "b=c", and a bare "SystemRoot=" keeps the empty
    // string.
    assertEquals("b=c", JNBInstall.strip("a=b=c", '='));
    assertEquals("", JNBInstall.strip("SystemRoot=", '='));
  }

  @Test
  public void refusesWithoutVersionOrWindows() throws Exception {
    // A missing version is refused first. With a version but the real os.name, the OS check
    // refuses. Both exit with 1.
    assertTrue(java("", "-jar", jar).contains(".NET version not specified"));
    assertEquals(1, exit);
    assertTrue(java("", "-jar", jar, "-install", "-version", "v2").contains("Installation is not supported in this OS"));
    assertEquals(1, exit);
  }
}
