package engine

import channels.Messenger

/**
 * The engine's messenger, handed in by the host.
 */
interface EngineMessenger : Messenger
