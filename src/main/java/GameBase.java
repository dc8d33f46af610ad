/**
 * The type FlagTracker and TextCache.readBytes take their host as; GameCanvas implements it.
 */
interface GameBase {
}
