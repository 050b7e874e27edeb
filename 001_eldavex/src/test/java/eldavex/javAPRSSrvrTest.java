/*
 * Drives the worker end to end, checking what reaches the raw and APRS areas, an APRS-IS client,
 * an upstream server, a serial radio and the status page. Most tests call start first, which
 * writes the shared config.xml and fills the radio field with the connection the worker opens. The
 * worker's get returning marks its setup as done. Text crosses every socket as ISO-8859-1, so each
 * byte maps to one char.
 */
package eldavex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the worker as the program does, on a config.xml in the working directory, with a
 * ServerSocket as the radio.
 */
class javAPRSSrvrTest
{
  /**
   * A DPRS line whose CRC several tests expect to pass. After gating, its TNC2 part after the
   * first comma reaches the hub with qAR and IGateCall appended to its path.
   */
  static final String GOODLINE = "$$CRC24B8,KJ4ABC-7>API282,DSTAR*:!3345.38N/08423.20W>/Test\r";

  private final JTextArea plaintextarea = new JTextArea();
  private final JTextArea aprstextarea = new JTextArea();
  private Socket radio;


  /**
   * The system picks an unused port. The socket closes before returning, so the worker can bind
   * that port itself.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }


  /**
   * Polls every 20 ms and fails with "timed out" after 10 seconds, because the worker's threads
   * update the areas at their own pace.
   */
  static void waitFor(BooleanSupplier cond) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }


  static BufferedReader reader(Socket socket) throws Exception
  {
    // A line that never comes throws SocketTimeoutException after 10 seconds instead of hanging
    // the test.
    socket.setSoTimeout(10000);
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
  }


  static void write(Socket socket, String text) throws Exception
  {
    socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
  }


  /**
   * Writes config.xml with a free status port and the entries given, key then value, and runs the
   * worker until its setup is done; the radio is on TCP unless SerialPortName is given.
   */
  javAPRSSrvr start(String... entries) throws Exception
  {
    // The listener only has to live until the worker connects; the accepted socket stays open
    // after the listener closes.
    try (ServerSocket radiolistener = new ServerSocket(0))
    {
      Properties props = new Properties();
      props.setProperty("ServerCall", "N0CALL");
      props.setProperty("IGateCall", "N0CALL-10");
      props.setProperty("StatusPort", String.valueOf(freePort()));
      props.setProperty("TCPSerialPort", "localhost:" + radiolistener.getLocalPort());
      // Entries come as key, value pairs and may override the defaults set above.
      for (int i = 0; i < entries.length; i += 2)
        props.setProperty(entries[i], entries[i + 1]);
      // A serial radio replaces the TCP one, so no connection is accepted below.
      if (props.containsKey("SerialPortName"))
        props.remove("TCPSerialPort");
      try (OutputStream out = new FileOutputStream("config.xml"))
      {
        props.storeToXML(out, null);
      }
      javAPRSSrvr worker = new javAPRSSrvr(plaintextarea, aprstextarea);
      worker.execute();
      if (props.containsKey("TCPSerialPort"))
        radio = radiolistener.accept();
      // Setup must finish within 10 seconds. A setup error surfaces here as an ExecutionException.
      worker.get(10, TimeUnit.SECONDS);
      return worker;
    }
  }


  @AfterAll
  static void removeConfig()
  {
    new File("config.xml").delete();
  }


  @Test
  void radioBytesReachRawAreaAndSendDataReachesRadio() throws Exception
  {
    javAPRSSrvr worker = start();
    write(radio, "hello radio\r");
    // The raw area is expected to hold the radio's bytes exactly, CR included.
    waitFor(() -> plaintextarea.getText().equals("hello radio\r"));
    worker.SendData("hi\u00e9\r");
    // In UTF-8 the é takes two bytes, so h, i, those two bytes and the CR make the five bytes read
    // back.
    assertEquals("hi\u00e9\r", new String(radio.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
  }


  @Test
  void setupErrorEndsTheWorker()
  {
    // With no config.xml, setup fails, and get rethrows the FileNotFoundException as the cause of
    // an ExecutionException.
    new File("config.xml").delete();
    javAPRSSrvr worker = new javAPRSSrvr(plaintextarea, aprstextarea);
    worker.execute();
    ExecutionException ex = assertThrows(ExecutionException.class, () -> worker.get(10, TimeUnit.SECONDS));
    assertInstanceOf(FileNotFoundException.class, ex.getCause());
  }


  @Test
  void igateGatesGoodDPRSLinesToAPRSArea() throws Exception
  {
    start();
    // Both lines go in one write, and only the second is expected to be gated. The radio's lines
    // are handled in the order read, so once the second appears the first has already been judged.
    write(radio, "$$CRC24B9,KJ4ABC-8>API282,DSTAR*:>bad\r" + GOODLINE);
    waitFor(() -> aprstextarea.getText().contains("KJ4ABC-7>API282,DSTAR*,qAR,N0CALL-10:!3345.38N/08423.20W>/Test"));
    assertFalse(aprstextarea.getText().contains("KJ4ABC-8"));
  }


  @Test
  void clientPortGetsRFPacketsAndItsMessagesReachRF() throws Exception
  {
    int aprsport = freePort();
    start("APRSPort", String.valueOf(aprsport));
    try (Socket client = new Socket("localhost", aprsport))
    {
      BufferedReader fromserver = reader(client);
      assertEquals("# eldavex 1.0", fromserver.readLine());
      write(client, "user N0CALL pass 13023 vers test 1\r\n");
      assertEquals("# logresp N0CALL verified, server N0CALL", fromserver.readLine());
      write(radio, GOODLINE);
      // Its path has one used digipeater, and KJ4ABC-7 is expected to count as heard on RF, which
      // lets the message below go to the radio.
      assertEquals("KJ4ABC-7>API282,DSTAR*,qAR,N0CALL-10:!3345.38N/08423.20W>/Test", fromserver.readLine());
      write(client, "N0CALL>APRS::KJ4ABC-7 :hello{1\r\n");
      // The $$CRC prefix is left unchecked. The third-party body keeps only the message's source
      // and destination, N0CALL>APRS, then adds TCPIP and the starred IGate call before the
      // payload.
      assertTrue(reader(radio).readLine().endsWith(",N0CALL-10>APZELD:}N0CALL>APRS,TCPIP,N0CALL-10*::KJ4ABC-7 :hello{1"));
    }
  }


  @Test
  void statusPageNamesThePorts() throws Exception
  {
    start("APRSPort", String.valueOf(freePort()));
    String page = new String(new URL("http://127.0.0.1:" + javAPRSSrvr.statusport + "/").openStream().readAllBytes(),
        StandardCharsets.UTF_8);
    // The page is passed as the failure message, so a failed check shows what was served.
    assertTrue(page.contains("Running"), page);
    assertTrue(page.contains("APRS Full Feed"), page);
    assertTrue(page.contains("Status and HTTP/WebSocket port"), page);
  }


  @Test
  void upstreamLinkLogsInAndCarriesPacketsBothWays() throws Exception
  {
    try (ServerSocket upstreamlistener = new ServerSocket(0))
    {
      start("passcode", "13023", "UpstreamServers", "localhost:" + upstreamlistener.getLocalPort(),
          "Latitude", "33.7563", "Longitude", "-84.3867", "Comment", "Test");
      Socket upstream = upstreamlistener.accept();
      BufferedReader fromserver = reader(upstream);
      // The upstream link logs in with ServerCall, the configured passcode and the software name
      // and version.
      assertEquals("user N0CALL pass 13023 vers eldavex 1.0", fromserver.readLine());
      write(radio, GOODLINE);
      assertEquals("KJ4ABC-7>API282,DSTAR*,qAR,N0CALL-10:!3345.38N/08423.20W>/Test", fromserver.readLine());
      write(upstream, "# logresp N0CALL verified\r\nW5ABC>APRS,TCPIP*,qAC,T2TEST:>from upstream\r\n");
      waitFor(() -> aprstextarea.getText().contains("W5ABC>APRS,TCPIP*,qAC,T2TEST:>from upstream"));
      // The first beacon waits 10 seconds after the IGate starts, so the read timeout is raised to
      // 20 seconds.
      upstream.setSoTimeout(20000);
      // Worked through: 33.7563 rounds to 202538 hundredths of a minute, giving 33 degrees and
      // 45.38 minutes N. For -84.3867, 506320 gives 84 degrees and 23.20 minutes, W because it is
      // negative. D and & sit where the symbol's table and code go, and qAC with ServerCall
      // follows as for any client line.
      assertEquals("N0CALL-10>APZELD,TCPIP*,qAC,N0CALL:!3345.38ND08423.20W&Test", fromserver.readLine());
      upstream.close();
    }
  }


  @Test
  void serialRadioThroughTheAddon() throws Exception
  {
    Path dir = Files.createTempDirectory("radio");
    // socat links two raw pseudo-terminals with echo off, so bytes written to one end come out of
    // the other. The radio end goes to the worker as SerialPortName.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("radio"),
        "pty,raw,echo=0,link=" + dir.resolve("other")).start();
    try
    {
      // socat makes its links after it starts, so the test waits for them before starting the
      // worker.
      waitFor(() -> Files.exists(dir.resolve("other")));
      javAPRSSrvr worker = start("SerialPortName", dir.resolve("radio").toString());
      try (FileOutputStream toradio = new FileOutputStream(dir.resolve("other").toFile());
          FileInputStream fromradio = new FileInputStream(dir.resolve("other").toFile()))
      {
        toradio.write("serial hello\r".getBytes(StandardCharsets.US_ASCII));
        waitFor(() -> plaintextarea.getText().equals("serial hello\r"));
        worker.SendData("hi\r");
        byte[] sent = new byte[3];
        // readFully on the terminal has no timeout of its own, so the whole read is bounded to 10
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new DataInputStream(fromradio).readFully(sent));
        assertEquals("hi\r", new String(sent, StandardCharsets.US_ASCII));
      }
    }
    finally
    {
      socat.destroy();
    }
  }
}
