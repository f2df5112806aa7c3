package eldetia.game.IMarket;

/**
 * The host's side, handed to a game engine plug-in.
 */
public interface IPluginRuntimeProxy {
}
