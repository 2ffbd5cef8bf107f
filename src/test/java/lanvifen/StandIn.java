package lanvifen;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/*
 * Starts the I/O module stand-in from stubs/ once for the whole test run, and opens connections
 * to it on port 502 of this machine.
 */
public class StandIn {
  static Process process;

  public static AdamModbus connect() throws Exception {
    if( process == null ) {
      process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "stubs/ModuleStandIn.java").redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      // The stand-in prints one line once it listens.
      new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }
    AdamTCPClient client = new AdamTCPClient();
    if( !client.Connect("127.0.0.1", 502) )
      throw new IllegalStateException("no I/O module stand-in on 127.0.0.1:502");
    return new AdamModbus(client.ClientSocket());
  }
}
