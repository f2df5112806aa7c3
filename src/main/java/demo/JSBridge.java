package demo;

/**
 * Bridge between the game and the activity that hosts it.
 */
public class JSBridge {
    public static MainActivity mMainActivity;
}
