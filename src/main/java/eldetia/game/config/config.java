package eldetia.game.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The game's settings from assets/config.ini, one instance for the whole app.
 */
public class config extends Properties {

    private static config s_instance;
    /** IsCheckNetwork=1: ask for a network before talking to the server. */
    public boolean m_bCheckNetwork = true;

    public static config GetInstance() {
        if (s_instance == null) {
            s_instance = new config();
        }
        return s_instance;
    }

    public void init(InputStream p_stream) {
        try (InputStreamReader reader = new InputStreamReader(p_stream, StandardCharsets.UTF_8)) {
            load(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_bCheckNetwork = "1".equals(getProperty("IsCheckNetwork"));
    }
}
