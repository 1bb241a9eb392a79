// Rewrites the android.support.* references of pre-AndroidX libraries to AndroidX (java build/Jetify.java OUTDIR AAR...).
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (int i = 1; i < args.length; i++) {
            File in = new File(args[i]);
            File out = new File(args[0], in.getName());
            processor.transform2(Collections.singleton(new FileMapping(in, out)), false, true);
            if (!out.exists()) {
                Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
