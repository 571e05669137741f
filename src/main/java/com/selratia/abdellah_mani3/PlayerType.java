package com.selratia.abdellah_mani3;

/** The player that plays a screen's tracks. */
public enum PlayerType
{
    /**
     * The only player type.
     */
    STREAM
}
