package com.mibeno.inc.burung.puyuh.fighter;

/** How the screens' audio plays; they pass its ordinal as the PLAYER_TYPE extra. */
public enum PlayerType { STREAM }
