/*
 * Stand-in for FMOD Ex (libfmodex), the engine's sound library. GameEngineInterface
 * only loads it; the engine stand-in plays no sound, so this library is empty.
 */
