import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Build step: rewrites an AAR built against the old support library to androidx.
 * Arguments: the input AAR and the output AAR.
 */
public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        if (out.exists() && out.lastModified() >= in.lastModified()) {
            return;
        }
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
    }
}
