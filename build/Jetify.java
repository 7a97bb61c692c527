// Rewrites the given AARs in place from the old support library to AndroidX, as Gradle's jetifier does.
// Run by build/prepare.sh with jetifier-processor on the class path.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
  public static void main(String[] args) {
    Processor p = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null);
    for (String a : args) {
      File in = new File(a), out = new File(a + ".jetified");
      p.transform2(Set.of(new FileMapping(in, out)), true, false);
      if (!out.renameTo(in)) throw new IllegalStateException("jetify failed: " + a);
    }
  }
}
