package atg.endeca.index.events;

import static org.junit.Assert.assertTrue;

import atg.nucleus.Nucleus;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: a message sent through the configured source shows in the log with its port and JMS type. */
public class IndexingMessageSourceTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void sentMessageIsLoggedWithPortAndType() throws Exception {
    File config = mFolder.getRoot();
    new File(config, "atg").mkdirs();
    Files.writeString(new File(config, "atg/Source.properties").toPath(),
        "$class=atg.endeca.index.events.IndexingMessageSource\nindexingPortName=IndexingOutput\nindexingJMSType=test.Done\n");
    Nucleus nucleus = Nucleus.startNucleus(config);
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    try {
      IndexingMessageSource source = (IndexingMessageSource) nucleus.resolveName("/atg/Source");
      IndexingMessage message = new IndexingMessage();
      message.setOwnerName("Admin");
      message.setOwnerPath("/atg/Admin");
      message.setStatus("COMPLETE");
      System.setOut(new PrintStream(log, true));
      source.sendIndexingMessage(message);
    } finally {
      System.setOut(out);
      nucleus.stopNucleus();
    }
    String text = log.toString();
    assertTrue(text, text.contains("/atg/Source"));
    assertTrue(text, text.contains("port IndexingOutput, JMS type test.Done"));
    assertTrue(text, text.contains("IndexingMessage[Admin\t/atg/Admin\t"));
    assertTrue(text, text.contains("\tCOMPLETE]"));
  }
}
