import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.talend.maplang.mql.interpreter.MqlInterpreterFactory;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreter;

/**
 * Runs an MQL script over a JSON document and prints the result: RunScript <script file> <json file>.
 * The document is the script's input named "input".
 */
public class RunScript {

    public static void main(String[] args) throws Exception {
        // Both files are read as UTF-8. With fewer than two arguments, args[0] or args[1] throws
        // ArrayIndexOutOfBoundsException before evaluation starts.
        String script = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
        String json = Files.readString(Path.of(args[1]), StandardCharsets.UTF_8);
        JsonMqlInterpreter interpreter = MqlInterpreterFactory.createForJson();
        interpreter.setScript(script);
        // The script reaches the JSON text under this name.
        interpreter.setInput("input", json);
        System.out.println(interpreter.evalAsString());
    }
}
